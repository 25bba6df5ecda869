// Stand-in for the platform's class: a field of a type, turning the values set into it into its type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private static final String SIMPLE_TYPES = ",long,int,boolean,text,date,datetime,time,picture,";

    private final String name;
    /** long, int, boolean, text, date, datetime, time, picture, null (no conversion) or the referenced entity's name. */
    private final String type;
    private final DynamicObjectType entryType;

    public DynamicProperty(String name, String type, DynamicObjectType entryType) {
        this.name = name;
        this.type = type;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /** The type of an entry's rows, or null for a plain field. */
    public DynamicObjectType getEntryType() {
        return entryType;
    }

    /** The referenced entity, or null when this field is no reference. */
    public String getRefEntity() {
        return type == null || entryType != null || SIMPLE_TYPES.contains("," + type + ",") ? null : type;
    }

    public Object convert(Object value) {
        if (value == null || type == null || entryType != null) {
            return value;
        }
        if (value instanceof DynamicObject && !"text".equals(type)) {
            value = ((DynamicObject) value).get("id");
        }
        switch (type) {
            case "text":
            case "picture":
                return value.toString();
            case "int":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "boolean":
                return value instanceof Boolean ? value : "true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim());
            case "date":
            case "datetime":
            case "time":
                return value instanceof Number ? new Date(((Number) value).longValue()) : new Date(((Date) value).getTime());
            default:
                // long 与引用字段都按 long 保存
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }
    }
}
