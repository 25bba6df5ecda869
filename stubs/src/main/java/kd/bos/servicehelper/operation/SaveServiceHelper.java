// Stand-in for the platform's class: saves data packages into the in-memory store and gives them back.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        return DataStore.save(dataEntities);
    }
}
