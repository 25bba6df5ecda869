// Stand-in for the platform's class: an entity's main type, its fields and its entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getProperties().forEach((name, property) -> {
            if (property.getEntryType() == null) {
                fields.put(name, property);
            }
        });
        return fields;
    }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> entities = new LinkedHashMap<>();
        getProperties().forEach((name, property) -> {
            if (property.getEntryType() != null) {
                entities.put(name, (EntityType) property.getEntryType());
            }
        });
        return entities;
    }
}
