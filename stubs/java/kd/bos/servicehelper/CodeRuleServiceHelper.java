package kd.bos.servicehelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

/**
 * Stand-in of the platform's code rule: the date followed by the entity's next sequence number,
 * so every number it gives is distinct.
 */
public final class CodeRuleServiceHelper {

    private CodeRuleServiceHelper() {
    }

    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        long seq = MemoryStore.nextSequence("coderule:" + entityName);
        return new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%05d", seq);
    }
}
