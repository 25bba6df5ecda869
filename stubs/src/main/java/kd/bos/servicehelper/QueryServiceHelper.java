// Stand-in for the platform's class: queries the selected columns of the in-memory store (a reference column gives its id).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DataSet dataSet = queryDataSet(entityName, entityName, selectFields, filters, null);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String name : dataSet.getRowMeta().getFieldNames()) {
            rowType.addProperty(new DynamicProperty(name, null, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        String[] names = dataSet.getRowMeta().getFieldNames();
        dataSet.forEach(row -> {
            DynamicObject one = new DynamicObject(rowType);
            for (int i = 0; i < names.length; i++) {
                one.set(names[i], row.get(i));
            }
            rows.add(one);
        });
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, 0);
    }

    /** Columns read like "id, name as n, team.name"; names that the entity cannot give are left out. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys, int top) {
        List<DynamicObject> found = DataStore.select(entityName, filters, orderBys, 0, top);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> sources = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] words = field.trim().split("\\s+(?i:as)\\s+");
            if (readable(type, words[0])) {
                sources.add(words[0]);
                names.add(words.length > 1 ? words[1] : words[0]);
            }
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject one : found) {
            Object[] row = new Object[sources.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = DataStore.valueOf(one, sources.get(i));
            }
            rows.add(row);
        }
        return new DataSet(names.toArray(new String[0]), rows);
    }

    private static boolean readable(DynamicObjectType type, String field) {
        int dot = field.indexOf('.');
        if (dot < 0) {
            return DataStore.fieldOf(type, field) != null;
        }
        DynamicProperty head = type.getProperties().get(field.substring(0, dot));
        return head != null && head.getRefEntity() != null
                && readable(EntityMetadataCache.getDataEntityType(head.getRefEntity()), field.substring(dot + 1));
    }

    public static boolean exists(String entityName, Object pk) {
        return DataStore.find(entityName, pk) != null;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !DataStore.select(entityName, filters, null, 0, 1).isEmpty();
    }
}
