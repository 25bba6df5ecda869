// Stand-in for the platform's class: the type of a data package, its fields by name.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public IDataEntityProperty findProperty(String name) {
        return properties.get(name);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }
}
