/*
 * Tests HRBaseServiceHelper, a wrapper for one entity built with create or the constructor. The
 * first test saves three teams and runs each query, count, existence and delete method on them in
 * turn, so every step relies on the rows left by the earlier ones. The second rebuilds entry rows
 * with BillBuildUtils.buildEntryEntity and empties them with genEmptyEntryColl.
 */
package kd.odc.tf.business.infra.util;

import static kd.odc.tf.business.TestRecords.add;
import static kd.odc.tf.business.TestRecords.bindNewUser;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;

class HRBaseServiceHelperTest {

    @Test
    void helperSavesQueriesCountsAndDeletes() {
        long user = bindNewUser();
        HRBaseServiceHelper teams = HRBaseServiceHelper.create("tf_team");
        // Each query is narrowed to this user's teams so rows from other tests cannot change
        // counts or order.
        QFilter[] mine = {new QFilter("creator", "=", user)};
        long[] ids = new long[3];
        for (int i = 0; i < 3; i++) {
            DynamicObject team = teams.generateEmptyDynamicObject();
            team.set("name", "T" + i);
            team.set("creator", user);
            ids[i] = ((DynamicObject) teams.saveOne(team)).getLong("id");
        }
        // A role linked to the first team, used below to read the team's name through a dotted
        // field.
        long role = add("tf_team_role", "name", "Dev", "team", ids[0]);

        assertEquals("T1", teams.queryOne(ids[1]).getString("name"));
        assertEquals("T1", teams.queryOne("name", ids[1]).getString("name"));
        // Sorted by name descending, T2 comes first.
        assertEquals(ids[2], teams.queryOne("id", mine, "name desc").getLong("id"));
        DynamicObject[] top = teams.query("id", mine, "name desc", 2);
        assertEquals(Arrays.asList(ids[2], ids[1]), Arrays.asList(top[0].getLong("id"), top[1].getLong("id")));
        // Page 2 of size 2 over T0, T1, T2 sorted ascending holds only T2.
        DynamicObject[] page2 = teams.queryByPage("id", mine, "name", 2, 2);
        assertEquals(1, page2.length);
        assertEquals(ids[2], page2[0].getLong("id"));
        assertTrue(teams.isExists(ids[0]));
        assertTrue(teams.isExists(new QFilter("name", "=", "T0").and("creator", "=", user)));
        assertFalse(teams.isExists(new QFilter("name", "=", "T9").and("creator", "=", user)));
        assertEquals(3, teams.count("tf_team", mine));
        assertEquals(3, teams.loadDynamicObjectArray(mine).length);
        assertEquals("T0", teams.loadSingle(ids[0]).getString("name"));
        DynamicObject[] roleRows = HRBaseServiceHelper.create("tf_team_role")
            .queryOriginalArray("name, team.name", new QFilter[] {new QFilter("id", "=", role)});
        assertEquals("T0", roleRows[0].getString("team.name"));

        teams.deleteOne(ids[0]);
        assertFalse(teams.isExists(ids[0]));
        // After the two single deletes, deleteByFilter removes the one remaining team and reports
        // 1, so queryOne then finds nothing.
        teams.delete(new Object[] {ids[1]});
        assertEquals(1, teams.deleteByFilter(mine));
        assertNull(teams.queryOne(mine));
    }

    @Test
    void entryRowsAreRebuiltFromDtos() {
        bindNewUser();
        HRBaseServiceHelper bills = new HRBaseServiceHelper("tf_test_bill");
        DynamicObject bill = bills.generateEmptyDynamicObject();
        // A row with text old is added first, to show that building replaces rows instead of
        // appending.
        DynamicObject old = bills.generateEmptyEntryDynamicObject("entryentity");
        old.set("text", "old");
        bill.getDynamicObjectCollection("entryentity").add(old);
        BiConsumer<String, DynamicObject> mapper = (text, row) -> row.set("text", text);

        // The null item yields no row, so rows a and b are built. The later call with an empty
        // list should leave them as they are, as the saved bill shows.
        BillBuildUtils.buildEntryEntity(bills, bill, "entryentity", Arrays.asList("a", null, "b"), mapper);
        BillBuildUtils.buildEntryEntity(bills, bill, "entryentity", Collections.emptyList(), mapper);
        long id = ((DynamicObject) bills.saveOne(bill)).getLong("id");

        DynamicObject loaded = bills.loadSingle(id);
        assertEquals(Arrays.asList("a", "b"), loaded.getDynamicObjectCollection("entryentity").stream()
            .map(row -> row.getString("text")).collect(Collectors.toList()));
        // genEmptyEntryColl returns the bill's own entry collection, now cleared, together with
        // the row type, so updateOne stores the bill with no rows.
        Pair<DynamicObjectCollection, DynamicObjectType> emptied = bills.genEmptyEntryColl(loaded, "entryentity");
        assertSame(emptied.getLeft(), loaded.getDynamicObjectCollection("entryentity"));
        assertEquals("entryentity", emptied.getRight().getName());
        bills.updateOne(loaded);
        assertTrue(bills.queryOne(id).getDynamicObjectCollection("entryentity").isEmpty());
    }
}
