package kd.bos.orm;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in of the platform's database: tables of rows (storage name to rows by id) and named
 * sequences, read from and written back to a JSON data file. Rows hold plain values: texts,
 * numbers, booleans, "yyyy-MM-dd" dates, ids of references, id lists of multi-select references
 * and nested row lists of entries.
 */
public final class MemoryStore {

    private static final String SEQUENCES = "_sequences";
    private static Map<String, Map<Object, Map<String, Object>>> tables = new LinkedHashMap<>();
    private static Map<String, Long> sequences = new LinkedHashMap<>();

    private MemoryStore() {
    }

    public static synchronized void load(File dataFile) throws IOException {
        // Loading replaces every table and sequence with the file's content, and later writes
        // reach the file only when save(File) runs, unlike a database that keeps each write.
        tables = new LinkedHashMap<>();
        sequences = new LinkedHashMap<>();
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        JSONObject data = JSON.parseObject(text, Feature.OrderedField);
        for (String table : data.keySet()) {
            if (SEQUENCES.equals(table)) {
                data.getJSONObject(table).forEach((key, value) -> sequences.put(key, ((Number) value).longValue()));
                continue;
            }
            Map<Object, Map<String, Object>> rows = table(table);
            for (Object row : data.getJSONArray(table)) {
                Map<String, Object> map = (Map<String, Object>) row;
                rows.put(normalizeId(map.get("id")), map);
            }
        }
    }

    public static synchronized void save(File dataFile) throws IOException {
        Map<String, Object> data = new LinkedHashMap<>();
        tables.forEach((table, rows) -> data.put(table, new ArrayList<>(rows.values())));
        data.put(SEQUENCES, sequences);
        Files.write(dataFile.toPath(), JSON.toJSONString(data, SerializerFeature.PrettyFormat)
                .getBytes(StandardCharsets.UTF_8));
    }

    private static Map<Object, Map<String, Object>> table(String storage) {
        return tables.computeIfAbsent(storage, key -> new LinkedHashMap<>());
    }

    public static Object normalizeId(Object id) {
        return id instanceof Number ? ((Number) id).longValue() : id;
    }

    /** Next value of a named sequence; the id sequence starts above every stored id. */
    public static synchronized long nextSequence(String name) {
        Long last = sequences.get(name);
        if (last == null) {
            last = "id".equals(name) ? maxStoredId() : 0L;
        }
        sequences.put(name, last + 1);
        return last + 1;
    }

    private static long maxStoredId() {
        long max = 100000L;
        for (Map<Object, Map<String, Object>> rows : tables.values()) {
            for (Object id : rows.keySet()) {
                if (id instanceof Long) {
                    max = Math.max(max, (Long) id);
                }
            }
        }
        return max;
    }

    /** A copy of all tables, for a transaction to restore on rollback. */
    public static synchronized Object snapshot() {
        return JSON.parseObject(JSON.toJSONString(tables), Feature.OrderedField);
    }

    public static synchronized void restore(Object snapshot) {
        Map<String, Map<Object, Map<String, Object>>> copy = new LinkedHashMap<>();
        ((JSONObject) snapshot).forEach((table, rows) -> {
            Map<Object, Map<String, Object>> restored = new LinkedHashMap<>();
            ((Map<String, Object>) rows).values().forEach(row -> {
                Map<String, Object> map = (Map<String, Object>) row;
                restored.put(normalizeId(map.get("id")), map);
            });
            copy.put(table, restored);
        });
        tables = copy;
    }

    public static synchronized DynamicObject find(String entityName, Object id) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, Object> row = table(type.getStorage()).get(normalizeId(id));
        return row == null ? null : toObject(type, row);
    }

    public static synchronized List<DynamicObject> query(String entityName, QFilter[] filters, String orderBy,
                                                         int start, int limit) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> row : table(type.getStorage()).values()) {
            DynamicObject obj = toObject(type, row);
            if (QFilter.testAll(filters, obj)) {
                result.add(obj);
            }
        }
        // Each comma-separated part, trimmed, is read as a property name and sorted ascending; the
        // platform's order text also takes asc or desc after a name, which this stub does not
        // parse, so such a word becomes part of the key.
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = (a, b) -> 0;
            for (String part : orderBy.split(",")) {
                String key = part.trim();
                order = order.thenComparing((a, b) -> QFilter.compareValues(a.get(key), b.get(key)));
            }
            result.sort(order);
        }
        int from = Math.min(start, result.size());
        int to = limit < 0 ? result.size() : Math.min(result.size(), from + limit);
        return new ArrayList<>(result.subList(from, to));
    }

    /** Writes a record: gives ids to it and its entry rows, keeps stored columns it does not have. */
    public static synchronized void save(DynamicObject obj) {
        MainEntityType type = (MainEntityType) obj.getDataEntityType();
        Map<String, Object> row = toRow(obj);
        Map<Object, Map<String, Object>> rows = table(type.getStorage());
        Map<String, Object> stored = rows.get(row.get("id"));
        Map<String, Object> merged = stored == null ? new LinkedHashMap<>() : new LinkedHashMap<>(stored);
        merged.putAll(row);
        rows.put(row.get("id"), merged);
    }

    public static DynamicObject toObject(EntityType type, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(type);
        for (String name : type.getProperties().keySet()) {
            FieldProp prop = (FieldProp) type.getProperties().get(name);
            if (!row.containsKey(name)) {
                continue;
            }
            Object value = row.get(name);
            if (prop.getKind() == FieldProp.Kind.ENTRY) {
                DynamicObjectCollection coll = obj.getDynamicObjectCollection(name);
                for (Object entryRow : (List<Object>) value) {
                    coll.add(toObject(prop.getItemType(), (Map<String, Object>) entryRow));
                }
            } else if (prop.getKind() == FieldProp.Kind.MULREF) {
                DynamicObjectCollection coll = obj.getDynamicObjectCollection(name);
                for (Object id : (List<Object>) value) {
                    DynamicObject item = new DynamicObject(prop.getItemType());
                    item.set("fbasedataid", id);
                    item.set("fbasedataid_id", id);
                    coll.add(item);
                }
            } else {
                obj.set(name, value);
            }
        }
        return obj;
    }

    private static Map<String, Object> toRow(DynamicObject obj) {
        EntityType type = obj.getDataEntityType();
        Object id = obj.getPkValue();
        if (id == null || Long.valueOf(0L).equals(id)) {
            obj.set("id", nextSequence("id"));
        }
        Map<String, Object> row = new LinkedHashMap<>();
        for (String name : type.getProperties().keySet()) {
            FieldProp prop = (FieldProp) type.getProperties().get(name);
            if (prop.getKind() == FieldProp.Kind.ENTRY) {
                List<Object> entryRows = new ArrayList<>();
                DynamicObjectCollection coll = obj.getDynamicObjectCollection(name);
                for (int i = 0; i < coll.size(); i++) {
                    DynamicObject entry = coll.get(i);
                    if (entry.getInt("seq") == 0) {
                        entry.set("seq", i + 1);
                    }
                    entryRows.add(toRow(entry));
                }
                row.put(name, entryRows);
            } else if (prop.getKind() == FieldProp.Kind.MULREF) {
                List<Object> ids = new ArrayList<>();
                obj.getDynamicObjectCollection(name).forEach(item -> ids.add(item.getLong("fbasedataid_id")));
                row.put(name, ids);
            } else {
                row.put(name, plain(prop, obj.get(name + (prop.getKind() == FieldProp.Kind.REF ? ".id" : ""))));
            }
        }
        return row;
    }

    private static Object plain(FieldProp prop, Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            // Dates are stored as text, with a midnight time dropped to leave yyyy-MM-dd, where a
            // database column keeps the date value itself.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value).replace(" 00:00:00", "");
        }
        return value != null && prop.getKind() == FieldProp.Kind.TEXT ? value.toString() : value;
    }
}
