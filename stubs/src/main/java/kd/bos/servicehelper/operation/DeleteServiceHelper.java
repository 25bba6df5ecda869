// Stand-in for the platform's class: deletes rows of the in-memory store by pk or by filter.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(IDataEntityType type, Object[] pks) {
        return DataStore.delete(type.getName(), Arrays.asList(pks));
    }

    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(entityName, DataStore.select(entityName, filters, null, 0, 0).stream()
                .map(row -> row.get("id")).collect(Collectors.toList()));
    }
}
