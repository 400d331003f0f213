package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * Stand-in of the platform's operation service. "save_validate" checks each record's required
 * fields (the schema's "required" list); "save" checks them too and writes the records that pass.
 */
public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        // Only these two keys are handled and any other operation throws; the option is ignored,
        // and the platform's other validators and operation plugins do not run, only the
        // required-field check.
        if (!"save".equals(operationKey) && !"save_validate".equals(operationKey)) {
            throw new IllegalArgumentException("unsupported operation " + operationKey);
        }
        OperationResult result = new OperationResult();
        for (DynamicObject dataEntity : dataEntities) {
            String missing = null;
            for (String field : ((MainEntityType) dataEntity.getDataEntityType()).getRequired()) {
                if (SWCObjectUtils.isEmpty(dataEntity.get(field))) {
                    missing = field;
                    break;
                }
            }
            if (missing != null) {
                Object pk = dataEntity.getPkValue();
                String message = "“" + missing + "”不能为空。";
                result.getAllErrorOrValidateInfo().add(new IOperateInfo() {
                    @Override
                    public Object getPkValue() {
                        return pk;
                    }

                    @Override
                    public String getMessage() {
                        return message;
                    }
                });
                continue;
            }
            if ("save".equals(operationKey)) {
                MemoryStore.save(dataEntity);
            }
            result.getSuccessPkIds().add(dataEntity.getPkValue());
        }
        return result;
    }
}
