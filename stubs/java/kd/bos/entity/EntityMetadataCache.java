package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.io.ByteStreams;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FieldProp.Kind;

/**
 * Stand-in of the platform: reads entity schemas from the classpath ("schemas/&lt;entity&gt;.json").
 * A schema names its fields ("text", "text=A", "long", "int", "decimal", "date", "bool",
 * "ref:&lt;entity&gt;", "mulref:&lt;entity&gt;"), its entries, the table it shares ("storage"), the
 * schema it starts from ("extends"), its caption and its required fields.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        return CACHE.computeIfAbsent(entityName, EntityMetadataCache::build);
    }

    private static JSONObject readSchema(String entityName) {
        String path = "schemas/" + entityName + ".json";
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("no schema for entity " + entityName);
            }
            byte[] bytes = ByteStreams.toByteArray(in);
            JSONObject schema = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField);
            String parent = schema.getString("extends");
            if (parent == null) {
                return schema;
            }
            JSONObject merged = readSchema(parent);
            for (String key : new String[]{"fields", "entries"}) {
                JSONObject own = schema.getJSONObject(key);
                if (own != null) {
                    JSONObject base = merged.getJSONObject(key);
                    if (base == null) {
                        merged.put(key, own);
                    } else {
                        base.putAll(own);
                    }
                }
            }
            merged.put("storage", schema.containsKey("storage") ? schema.get("storage") : merged.get("storage"));
            merged.put("caption", schema.get("caption"));
            if (schema.containsKey("required")) {
                merged.put("required", schema.get("required"));
            }
            return merged;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MainEntityType build(String entityName) {
        JSONObject schema = readSchema(entityName);
        String storage = schema.getString("storage");
        MainEntityType type = new MainEntityType(entityName, storage == null ? entityName : storage,
                schema.getString("caption"));
        addFields(type, fieldsOf(schema.getJSONObject("fields")));
        JSONObject entries = schema.getJSONObject("entries");
        if (entries != null) {
            for (String entryName : entries.keySet()) {
                EntityType entryType = new EntityType(entryName);
                Map<String, String> entryFields = new LinkedHashMap<>();
                entryFields.put("seq", "int");
                entryFields.putAll(fieldsOf(entries.getJSONObject(entryName)));
                addFields(entryType, entryFields);
                FieldProp entryProp = new FieldProp(entryName, Kind.ENTRY, null);
                entryProp.setItemType(entryType);
                type.getProperties().put(entryName, entryProp);
            }
        }
        if (schema.getJSONArray("required") != null) {
            type.getRequired().addAll(schema.getJSONArray("required").toJavaList(String.class));
        }
        return type;
    }

    private static Map<String, String> fieldsOf(JSONObject fields) {
        Map<String, String> result = new LinkedHashMap<>();
        if (fields != null) {
            for (String key : fields.keySet()) {
                result.put(key, fields.getString(key));
            }
        }
        return result;
    }

    private static void addFields(EntityType type, Map<String, String> fields) {
        if (!fields.containsKey("id")) {
            type.getProperties().put("id", new FieldProp("id", Kind.LONG, null));
        }
        for (Map.Entry<String, String> field : fields.entrySet()) {
            type.getProperties().put(field.getKey(), parseSpec(type.getName(), field.getKey(), field.getValue()));
        }
    }

    private static FieldProp parseSpec(String owner, String name, String spec) {
        if (spec.startsWith("ref:")) {
            return new BasedataProp(name, spec.substring(4));
        }
        if (spec.startsWith("mulref:")) {
            EntityType itemType = new EntityType(owner + "." + name);
            itemType.getProperties().put("id", new FieldProp("id", Kind.LONG, null));
            itemType.getProperties().put("fbasedataid", new BasedataProp("fbasedataid", spec.substring(7)));
            itemType.getProperties().put("fbasedataid_id", new FieldProp("fbasedataid_id", Kind.LONG, null));
            FieldProp prop = new FieldProp(name, Kind.MULREF, null);
            prop.setItemType(itemType);
            return prop;
        }
        int eq = spec.indexOf('=');
        String kind = eq < 0 ? spec : spec.substring(0, eq);
        return new FieldProp(name, Kind.valueOf(kind.toUpperCase()), eq < 0 ? null : spec.substring(eq + 1));
    }
}
