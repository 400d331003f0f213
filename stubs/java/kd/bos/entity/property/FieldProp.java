package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;

/**
 * Stand-in of the platform: a property read from an entity schema. Its kind tells how values
 * are stored: TEXT, LONG, INT, DECIMAL, DATE, BOOL, REF, MULREF or ENTRY.
 */
public class FieldProp implements IDataEntityProperty {

    public enum Kind { TEXT, LONG, INT, DECIMAL, DATE, BOOL, REF, MULREF, ENTRY }

    private final String name;
    private final Kind kind;
    private final String defaultText;
    private EntityType itemType;

    public FieldProp(String name, Kind kind, String defaultText) {
        this.name = name;
        this.kind = kind;
        this.defaultText = defaultText;
    }

    @Override
    public String getName() {
        return name;
    }

    public Kind getKind() {
        return kind;
    }

    public String getDefaultText() {
        return defaultText;
    }

    /** The row type of an entry or of a multi-select reference. */
    public EntityType getItemType() {
        return itemType;
    }

    public void setItemType(EntityType itemType) {
        this.itemType = itemType;
    }
}
