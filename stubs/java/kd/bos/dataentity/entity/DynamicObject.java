package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.MemoryStore;

/**
 * Stand-in of the platform: a record or entry row typed by its schema. A reference holds the
 * referenced record or only its id; the record is read from the store when a path goes through it.
 */
public class DynamicObject {

    private final EntityType type;
    private final Map<String, Object> values = new HashMap<>();

    /** A new record with the defaults of its schema. */
    public DynamicObject(EntityType type) {
        this.type = type;
        for (String name : type.getProperties().keySet()) {
            FieldProp prop = prop(name);
            if (prop.getKind() == FieldProp.Kind.ENTRY || prop.getKind() == FieldProp.Kind.MULREF) {
                values.put(name, new DynamicObjectCollection());
            } else if (prop.getDefaultText() != null) {
                values.put(name, convert(prop, prop.getDefaultText()));
            } else if (prop.getKind() == FieldProp.Kind.DECIMAL) {
                values.put(name, BigDecimal.ZERO);
            }
        }
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    private FieldProp prop(String name) {
        FieldProp prop = (FieldProp) type.getProperties().get(name);
        if (prop == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        return prop;
    }

    public void set(String name, Object value) {
        FieldProp prop = prop(name);
        if (prop.getKind() == FieldProp.Kind.ENTRY || prop.getKind() == FieldProp.Kind.MULREF) {
            DynamicObjectCollection coll = getDynamicObjectCollection(name);
            coll.clear();
            if (value != null) {
                coll.addAll((Collection<DynamicObject>) value);
            }
            return;
        }
        values.put(name, convert(prop, value));
    }

    /** Converts a stored or given value to the kind of the property. */
    public static Object convert(FieldProp prop, Object value) {
        if (value == null) {
            return null;
        }
        switch (prop.getKind()) {
            case REF:
                if (value instanceof DynamicObject) {
                    return value;
                }
                return value instanceof Number ? ((Number) value).longValue() : value;
            case LONG:
                if ("id".equals(prop.getName()) && !(value instanceof Number) && !isWholeNumber(value)) {
                    return value;
                }
                return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
            case INT:
                return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
            case DECIMAL:
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case DATE:
                return toDate(value);
            case BOOL:
                return toBoolean(value);
            default:
                return value;
        }
    }

    private static boolean isWholeNumber(Object value) {
        return value.toString().matches("-?\\d+");
    }

    public static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    public static Date toDate(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    /** Reads a property or a dotted path through references. */
    public Object get(String path) {
        int dot = path.indexOf('.');
        String name = dot < 0 ? path : path.substring(0, dot);
        FieldProp prop = prop(name);
        Object value = values.get(name);
        if (prop.getKind() == FieldProp.Kind.REF && value != null && !(value instanceof DynamicObject)) {
            if (dot > 0 && "id".equals(path.substring(dot + 1))) {
                return value;
            }
            DynamicObject ref = MemoryStore.find(((BasedataProp) prop).getBaseEntityId(), value);
            if (ref == null) {
                return null;
            }
            values.put(name, ref);
            value = ref;
        }
        if (dot < 0) {
            return value;
        }
        if (value == null) {
            return null;
        }
        if (!(value instanceof DynamicObject)) {
            throw new IllegalArgumentException(type.getName() + "." + name + " is not a reference");
        }
        return ((DynamicObject) value).get(path.substring(dot + 1));
    }

    public String getString(String path) {
        Object value = get(path);
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        return value != null && toBoolean(value);
    }

    public Date getDate(String path) {
        Object value = get(path);
        return value == null ? null : toDate(value);
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        prop(name);
        return (DynamicObjectCollection) values.get(name);
    }
}
