package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform: loads records from the store (whole records; the property list is
 * not needed to read them).
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, 0, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
                                       String orderBy, int pageIndex, int pageSize) {
        List<DynamicObject> rows = MemoryStore.query(entityName, filters, orderBy,
                pageSize < 0 ? 0 : pageIndex * pageSize, pageSize);
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        // The record is read straight from the store with no cache kept, unlike the platform's
        // cached load.
        return MemoryStore.find(entityName, pk);
    }
}
