package kd.swc.hsbp.business.historynew;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;

/**
 * Stand-in of the platform's history versions. A record's current data lives under its own id
 * (its "boid"); saving a new version keeps the old data as a non-current row and writes the new
 * version as the current data of the boid record.
 */
public final class BaseDataHisHelper {

    private BaseDataHisHelper() {
    }

    public static void addHisCurrFilter(QFilter filter) {
        filter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
    }

    public static HisResponse<VersionChangeRespData> saveNoTimeVersion(DynamicObject[] versions, boolean keepHistory) {
        HisResponse<VersionChangeRespData> response = new HisResponse<>();
        for (DynamicObject version : versions) {
            long boid = version.getLong("boid");
            String entityName = version.getDataEntityType().getName();
            DynamicObject current = MemoryStore.find(entityName, boid);
            if (current == null) {
                response.setErrorMessage("历史版本的原数据不存在：" + boid);
                continue;
            }
            if (keepHistory) {
                current.set("id", 0L);
                clearEntryIds(current);
                current.set("iscurrentversion", Boolean.FALSE);
                MemoryStore.save(current);
            }
            version.set("id", boid);
            version.set("iscurrentversion", Boolean.TRUE);
            MemoryStore.save(version);
        }
        return response;
    }

    private static void clearEntryIds(DynamicObject record) {
        EntityType type = record.getDataEntityType();
        type.getProperties().values().stream()
                .filter(prop -> ((FieldProp) prop).getKind() == FieldProp.Kind.ENTRY)
                .forEach(prop -> record.getDynamicObjectCollection(prop.getName()).forEach(row -> row.set("id", 0L)));
    }
}
