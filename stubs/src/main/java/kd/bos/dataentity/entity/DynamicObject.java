// Stand-in for the platform's class: a data package, its type and its values, references read from the store.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {

    private final DynamicObjectType type;
    final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        type.getProperties().values().stream().filter(p -> p.getEntryType() != null)
                .forEach(p -> values.put(p.getName(), new DynamicObjectCollection(p.getEntryType(), this)));
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperties().get(name);
        if (property != null && property.getRefEntity() != null) {
            Object id = values.get(name);
            // Each get of a reference looks the row up in the store again and builds a new package
            // from it, so two reads give different objects and a change made to one is not seen
            // through the other, whereas the platform's package holds the referenced package it
            // was loaded or set with.
            return id == null ? null : DataStore.find(property.getRefEntity(), id);
        }
        return DataStore.valueOf(this, name);
    }

    public void set(String name, Object value) {
        String field = DataStore.fieldOf(type, name);
        if (field == null) {
            throw DataStore.unknownField(name, type);
        }
        values.put(field, type.getProperties().get(field).convert(value));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("true".equals(value.toString()) || "1".equals(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
