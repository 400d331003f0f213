package kd.swc.hsbp.business.servicehelper;

import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.FieldProp;

/**
 * Stand-in of the platform: property lists and copies of history-versioned records.
 */
public final class SWCHisBaseDataHelper {

    private SWCHisBaseDataHelper() {
    }

    /** "id" and the entity's own fields, joined by commas, in schema order. */
    public static String getSelectProperties(String entityName) {
        StringJoiner joiner = new StringJoiner(",");
        for (IDataEntityProperty prop : EntityMetadataCache.getDataEntityType(entityName).getProperties().values()) {
            if (((FieldProp) prop).getKind() != FieldProp.Kind.ENTRY) {
                joiner.add(prop.getName());
            }
        }
        return joiner.toString();
    }

    /**
     * Copies into target every property both have, but the id and the ignored keys; entry rows are
     * copied as new rows.
     */
    public static void transferDynamicObject(DynamicObject source, DynamicObject target, Set<String> ignoreKeys,
                                             Set<String> ignoreEntryKeys) {
        EntityType sourceType = source.getDataEntityType();
        for (IDataEntityProperty prop : target.getDataEntityType().getProperties().values()) {
            String name = prop.getName();
            if ("id".equals(name) || !sourceType.getProperties().containsKey(name)
                    || (ignoreKeys != null && ignoreKeys.contains(name))) {
                continue;
            }
            FieldProp field = (FieldProp) prop;
            if (field.getKind() == FieldProp.Kind.ENTRY) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (DynamicObject sourceRow : source.getDynamicObjectCollection(name)) {
                    DynamicObject row = new DynamicObject(field.getItemType());
                    transferDynamicObject(sourceRow, row, null, null);
                    rows.add(row);
                }
                target.set(name, rows);
            } else if (field.getKind() == FieldProp.Kind.MULREF) {
                target.set(name, new DynamicObjectCollection());
                source.getDynamicObjectCollection(name).forEach(item -> {
                    DynamicObject copy = new DynamicObject(field.getItemType());
                    copy.set("fbasedataid", item.get("fbasedataid_id"));
                    copy.set("fbasedataid_id", item.get("fbasedataid_id"));
                    target.getDynamicObjectCollection(name).add(copy);
                });
            } else {
                target.set(name, source.get(name));
            }
        }
    }
}
