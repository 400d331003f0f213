package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in of the platform: a condition on a property path, evaluated on stored records.
 * and/or append to this filter and are read left to right: a.and(b).or(c) is (a AND b) OR c.
 * A property that names no field and is a number is a constant, as in "1 = 1".
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        nests.add(new Object[]{"or", new QFilter(property, cp, value)});
        return this;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject obj) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean test(DynamicObject obj) {
        boolean result = testSelf(obj);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(obj);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj) {
        Object left = read(obj);
        switch (cp) {
            case "=":
                return equalValues(left, value);
            case "!=":
                return left != null && !equalValues(left, value);
            case "in":
                return valuesOf(value).stream().anyMatch(v -> equalValues(left, v));
            case ">=":
                return left != null && compareValues(left, value) >= 0;
            case "<=":
                return left != null && compareValues(left, value) <= 0;
            // Only =, !=, in, >= and <= are evaluated here; other operators the platform accepts,
            // such as > , < or like, throw.
            default:
                throw new IllegalArgumentException("unsupported compare " + cp);
        }
    }

    private Object read(DynamicObject obj) {
        String head = property.split("\\.")[0];
        if (!obj.getDataEntityType().getProperties().containsKey(head) && property.matches("-?\\d+")) {
            return Long.valueOf(property);
        }
        return plain(obj.get(property));
    }

    private static Collection<?> valuesOf(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(Collectors.toList());
        }
        return Collections.singletonList(value);
    }

    private static Object plain(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** Compares as the platform would: references by id, "1" as true, numbers by value. */
    public static boolean equalValues(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return left == right;
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            return DynamicObject.toBoolean(left).equals(DynamicObject.toBoolean(right));
        }
        if (left instanceof Date || right instanceof Date) {
            return DynamicObject.toDate(left).getTime() == DynamicObject.toDate(right).getTime();
        }
        if (left instanceof Number || right instanceof Number) {
            BigDecimal l = number(left);
            BigDecimal r = number(right);
            return l != null && r != null && l.compareTo(r) == 0;
        }
        return left.toString().equals(right.toString());
    }

    public static int compareValues(Object left, Object right) {
        left = plain(left);
        right = plain(right);
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof Date || right instanceof Date) {
            return DynamicObject.toDate(left).compareTo(DynamicObject.toDate(right));
        }
        BigDecimal l = number(left);
        BigDecimal r = number(right);
        if ((left instanceof Number || right instanceof Number) && l != null && r != null) {
            return l.compareTo(r);
        }
        return left.toString().compareTo(right.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString();
        return text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : null;
    }
}
