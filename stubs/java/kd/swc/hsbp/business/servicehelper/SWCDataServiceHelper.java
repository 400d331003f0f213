package kd.swc.hsbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform: reads and writes the records of one entity in the store. Queries give
 * whole records, whatever property list is asked for.
 */
public class SWCDataServiceHelper {

    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return MemoryStore.query(entityName, filters, null, 0, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(Object[] pks) {
        return query("id", new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))});
    }

    public DynamicObject queryOne(Object pk) {
        return pk == null ? null : MemoryStore.find(entityName, pk);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        List<DynamicObject> rows = MemoryStore.query(entityName, filters, null, 0, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int count(QFilter[] filters) {
        return MemoryStore.query(entityName, filters, null, 0, -1).size();
    }

    public Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            MemoryStore.save(dataEntity);
        }
        return dataEntities;
    }

    public Object[] save(DynamicObjectCollection dataEntities) {
        return save(dataEntities.toArray(new DynamicObject[0]));
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return new DynamicObject(((FieldProp) type.getProperty(entryName)).getItemType());
    }

    public DynamicObject generateEmptyEntryDynamicObject(DynamicObject parent, String entryName) {
        return new DynamicObject(((FieldProp) parent.getDataEntityType().getProperty(entryName)).getItemType());
    }
}
