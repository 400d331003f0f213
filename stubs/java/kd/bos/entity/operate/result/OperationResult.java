package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the platform: the outcome of an operation.
 */
public class OperationResult {

    private final List<IOperateInfo> errors = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** The stand-in's operations report errors per record only, never one for the whole operation. */
    public String getMessage() {
        return null;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
