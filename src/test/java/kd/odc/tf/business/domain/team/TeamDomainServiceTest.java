/*
 * Tests TeamDomainService reads. queryTeamByPage returns a map holding a data list of row maps and
 * a pagination map, and queryTeamById loads one team. Pages are filtered by creator so that only
 * this test user's teams are counted.
 */
package kd.odc.tf.business.domain.team;

import static kd.odc.tf.business.TestRecords.bindNewUser;
import static kd.odc.tf.business.TestRecords.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

import org.junit.jupiter.api.Test;

class TeamDomainServiceTest {

    private final TeamDomainService teams = new TeamDomainService();

    @Test
    @SuppressWarnings("unchecked")
    void queryTeamByPageGivesThatPageAndTheTotalOnlyWhenAsked() throws InterruptedException {
        long userId = bindNewUser();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ids.add(teams.addTeam(map("name", "T", "target", "Ship", "minSize", 2, "maxSize", 9, "department", 7L)));
            Thread.sleep(5);
        }
        QFilter mine = new QFilter("creator", "=", userId);

        // Page 1 without the total flag gets pagination with no total key. Page 2 with the flag
        // adds total 3, the count of all matches, while its data holds just the one remaining row.
        Map<String, Object> first = teams.queryTeamByPage(1, 2, false, mine);
        Map<String, Object> second = teams.queryTeamByPage(2, 2, true, mine);
        assertEquals(map("page_no", 1, "page_size", 2), first.get("pagination"));
        assertEquals(map("page_no", 2, "page_size", 2, "total", 3), second.get("pagination"));
        List<Map<String, Object>> rows = new ArrayList<>((List<Map<String, Object>>) first.get("data"));
        assertEquals(2, rows.size());
        rows.addAll((List<Map<String, Object>>) second.get("data"));
        assertEquals(3, rows.size());
        // Together the two pages hold each created team exactly once, whatever order the query
        // uses.
        assertEquals(new HashSet<>(ids), new HashSet<>(Arrays.asList(rows.get(0).get("id"), rows.get(1).get("id"),
            rows.get(2).get("id"))));
        // Row maps use column names (min_size for the minSize input) and carry status C.
        assertEquals(map("id", rows.get(2).get("id"), "name", "T", "target", "Ship", "min_size", 2, "max_size", 9,
            "department", 7L, "status", "C"), rows.get(2));

        // With no match, data is empty and total is 0 rather than left out.
        Map<String, Object> none = teams.queryTeamByPage(1, 2, true, mine.and("name", "=", "none"));
        assertEquals(0, ((List<?>) none.get("data")).size());
        assertEquals(map("page_no", 1, "page_size", 2, "total", 0), none.get("pagination"));
    }

    @Test
    void queryTeamByIdGivesTheTeamOrNull() {
        bindNewUser();
        long id = teams.addTeam(map("name", "T", "target", "Ship", "minSize", 2));
        assertEquals("Ship", teams.queryTeamById(id).getString("target"));
        assertNull(teams.queryTeamById(1L));
    }
}
