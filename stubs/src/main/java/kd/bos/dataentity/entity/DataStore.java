// Stand-in for the platform's database: one in-memory store per JVM, each entity's rows by id.
package kd.bos.dataentity.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

import org.apache.commons.io.IOUtils;

public final class DataStore {

    /**
     * All rows live only in this static map, so nothing saved outlasts the JVM and each JVM holds
     * its own rows, unlike the platform's database, which keeps rows across runs and shares them.
     */
    private static Map<String, LinkedHashMap<Long, Map<String, Object>>> tables = new HashMap<>();

    private DataStore() {
    }

    public static KDException unknownField(String field, DynamicObjectType type) {
        return new KDException(new ErrorCode("bos.fieldNotFound", "field %s is not in entity %s"), field, type.getName());
    }

    /** The value of a field, of a reference's id (team or team_id) or, through references, of a dotted name. */
    public static Object valueOf(DynamicObject row, String name) {
        Map<String, DynamicProperty> properties = row.getDataEntityType().getProperties();
        String field = fieldOf(row.getDataEntityType(), name);
        if (field != null) {
            return row.values.get(field);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && properties.containsKey(name.substring(0, dot))) {
            Object head = row.get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw unknownField(name, row.getDataEntityType());
    }

    /** The field that a name stores in: the name itself, or the reference that a name such as team_id stands for; null when none. */
    public static String fieldOf(DynamicObjectType type, String name) {
        Map<String, DynamicProperty> properties = type.getProperties();
        if (properties.containsKey(name)) {
            return name;
        }
        String base = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        return base != null && properties.containsKey(base) && properties.get(base).getRefEntity() != null ? base : null;
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        Map<String, Object> raw = pk == null || pk.toString().trim().isEmpty() ? null
                : table(entity).get(Long.valueOf(pk.toString().trim()));
        return raw == null ? null : fromRaw(EntityMetadataCache.getDataEntityType(entity), raw);
    }

    /** Fresh copies of the rows that pass every filter, in the given order, from start, at most count (count <= 0: all). */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String order, int start, int count) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> raw : table(entity).values()) {
            DynamicObject row = fromRaw(type, raw);
            boolean pass = true;
            for (int i = 0; filters != null && i < filters.length && pass; i++) {
                pass = filters[i] == null || filters[i].test(row);
            }
            if (pass) {
                rows.add(row);
            }
        }
        if (order != null && !order.trim().isEmpty()) {
            rows.sort(comparator(order));
        }
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = count > 0 ? Math.min(from + count, rows.size()) : rows.size();
        return new ArrayList<>(rows.subList(from, to));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> comparator(String order) {
        Comparator<DynamicObject> result = (a, b) -> 0;
        for (String part : order.split(",")) {
            String[] words = part.trim().split("\\s+");
            Comparator<DynamicObject> one = Comparator.comparing(row -> (Comparable) valueOf(row, words[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            result = result.thenComparing(words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? one.reversed() : one);
        }
        return result;
    }

    /** Copies the packages in; an id of 0 or null first gets a new one. */
    public static synchronized Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Map<String, Object> raw = toRaw(object);
            table(object.getDataEntityType().getName()).put((Long) raw.get("id"), raw);
        }
        return objects;
    }

    public static synchronized int delete(String entity, Collection<?> pks) {
        int count = 0;
        for (Object pk : pks) {
            count += table(entity).remove(Long.valueOf(pk.toString())) == null ? 0 : 1;
        }
        return count;
    }

    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<Long, Map<String, Object>>> copy = new HashMap<>();
        tables.forEach((entity, rows) -> {
            LinkedHashMap<Long, Map<String, Object>> rowsCopy = new LinkedHashMap<>();
            rows.forEach((id, raw) -> rowsCopy.put(id, copyRaw(raw)));
            copy.put(entity, rowsCopy);
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        // Rollback puts back the whole store as it was copied when the outermost transaction
        // opened, so every change saved since then is undone, whoever saved it, and tables first
        // touched since then are dropped and reload their presets on the next touch; a database
        // rollback undoes only the writes of its own transaction.
        tables = (Map<String, LinkedHashMap<Long, Map<String, Object>>>) snapshot;
    }

    /** The entity's rows; the first touch loads its preset rows from data/<entity>.json. */
    private static LinkedHashMap<Long, Map<String, Object>> table(String entity) {
        LinkedHashMap<Long, Map<String, Object>> rows = tables.get(entity);
        if (rows != null) {
            return rows;
        }
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        rows = new LinkedHashMap<>();
        tables.put(entity, rows);
        // An entity's starting rows come from a JSON resource on the classpath, read when its
        // table is first touched, while the platform reads an entity's rows from its database.
        try (InputStream in = DataStore.class.getClassLoader().getResourceAsStream("data/" + entity + ".json")) {
            if (in != null) {
                for (Object preset : JSON.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8))) {
                    DynamicObject row = new DynamicObject(type);
                    ((JSONObject) preset).forEach(row::set);
                    Map<String, Object> raw = toRaw(row);
                    rows.put((Long) raw.get("id"), raw);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("preset rows of " + entity + " unreadable", e);
        }
        return rows;
    }

    private static Map<String, Object> toRaw(DynamicObject object) {
        Object id = object.values.get("id");
        if (id == null || ((Number) id).longValue() == 0L) {
            object.set("id", ID.genLongId());
        }
        Map<String, Object> raw = new HashMap<>();
        object.values.forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                List<Map<String, Object>> entryRows = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(entryRow -> entryRows.add(toRaw(entryRow)));
                value = entryRows;
            }
            raw.put(name, copyValue(value));
        });
        return raw;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromRaw(DynamicObjectType type, Map<String, Object> raw) {
        DynamicObject object = new DynamicObject(type);
        raw.forEach((name, value) -> {
            DynamicProperty property = type.getProperties().get(name);
            if (property != null && property.getEntryType() != null) {
                DynamicObjectCollection entry = object.getDynamicObjectCollection(name);
                ((List<Map<String, Object>>) value).forEach(entryRaw -> entry.add(fromRaw(property.getEntryType(), entryRaw)));
            } else {
                object.values.put(name, copyValue(value));
            }
        });
        return object;
    }

    private static Map<String, Object> copyRaw(Map<String, Object> raw) {
        Map<String, Object> copy = new HashMap<>();
        raw.forEach((name, value) -> copy.put(name, copyValue(value)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Object copyValue(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof List) {
            List<Map<String, Object>> copy = new ArrayList<>();
            ((List<Map<String, Object>>) value).forEach(entryRaw -> copy.add(copyRaw(entryRaw)));
            return copy;
        }
        return value;
    }
}
