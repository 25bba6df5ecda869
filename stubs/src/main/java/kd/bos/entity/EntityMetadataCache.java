// Stand-in for the platform's class: loads and caches each entity's schema from metadata/<entity>.json.
package kd.bos.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

import org.apache.commons.io.IOUtils;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String name) {
        MainEntityType type = CACHE.get(name);
        if (type != null) {
            return type;
        }
        // The schema comes from a JSON resource on the classpath, each field's text giving its
        // type and a nested object giving an entry, whereas the platform takes entity metadata
        // from its own metadata service, not from such files.
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) {
                throw new KDException(new ErrorCode("bos.entityNotFound", "entity %s has no metadata"), name);
            }
            type = new MainEntityType(name);
            fill(type, JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8), Feature.OrderedField));
        } catch (IOException e) {
            throw new KDException(new ErrorCode("bos.entityNotFound", "entity %s has no metadata"), name);
        }
        CACHE.put(name, type);
        return type;
    }

    private static void fill(DynamicObjectType type, JSONObject fields) {
        fields.forEach((field, fieldType) -> {
            if (fieldType instanceof JSONObject) {
                EntityType entry = new EntityType(field);
                fill(entry, (JSONObject) fieldType);
                type.addProperty(new DynamicProperty(field, null, entry));
            } else if ("picture".equals(fieldType)) {
                type.addProperty(new PictureProp(field));
            } else if ("date".equals(fieldType) || "datetime".equals(fieldType) || "time".equals(fieldType)) {
                type.addProperty(new DateTimeProp(field, (String) fieldType));
            } else {
                type.addProperty(new DynamicProperty(field, (String) fieldType, null));
            }
        });
    }
}
