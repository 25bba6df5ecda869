/*
 * Test helpers that act as the host: bindNewUser gives each test a new user, and the static add,
 * map and maps functions build stored records and parameter maps from name, value pairs. The tests
 * import them statically and call bindNewUser before any job, since saves and queries run as the
 * bound user.
 */
package kd.odc.tf.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The host's part for the tests: binds a new user, so each test sees only its own teams and
 * sessions, and adds the platform's records that the jobs read.
 */
public final class TestRecords {

    private TestRecords() {
    }

    public static long bindNewUser() {
        // A new generated id per call keeps each test's teams apart from those of earlier tests.
        long userId = ID.genLongId();
        // The session token is "session-" plus the user id; the avatar URL test expects exactly
        // this value after access_token=.
        RequestContext.bind(userId, "tenant", "account", "session-" + userId);
        return userId;
    }

    /**
     * Pairs are name, value; an odd count throws ArrayIndexOutOfBoundsException at i + 1. It
     * returns the id the record holds after the save.
     */
    public static long add(String entity, Object... fieldsAndValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row.getLong("id");
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("rawtypes")
    public static List<Map> maps(Map... maps) {
        // The array is copied into an ArrayList, so the list can be changed; calling maps() with
        // no arguments gives an empty list.
        return new ArrayList<>(Arrays.asList(maps));
    }
}
