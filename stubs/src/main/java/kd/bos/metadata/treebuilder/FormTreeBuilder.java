// Stand-in for the platform's class: one filter column a field of the entity, with its fieldName.
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;

public class FormTreeBuilder {

    public static List<Map<String, Object>> buildFilterColumns(MainEntityType entityType, FilterFieldBuildOption option) {
        List<Map<String, Object>> columns = new ArrayList<>();
        entityType.getAllFields().keySet().forEach(name -> {
            Map<String, Object> column = new HashMap<>();
            column.put("fieldName", name);
            columns.add(column);
        });
        return columns;
    }
}
