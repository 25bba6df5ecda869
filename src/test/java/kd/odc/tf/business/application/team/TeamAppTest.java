/*
 * Tests TeamApp end to end against the stored records. Each test binds a new user first, so page
 * totals and lists hold only that test's teams. The tests write through TeamApp and read back
 * through the domain services, checking the stored fields, the role tree given by parent_id, and
 * the role-to-person links. Helpers at the end build a two-role team and turn roles and members
 * into maps keyed by role name.
 */
package kd.odc.tf.business.application.team;

import static kd.odc.tf.business.TestRecords.add;
import static kd.odc.tf.business.TestRecords.bindNewUser;
import static kd.odc.tf.business.TestRecords.map;
import static kd.odc.tf.business.TestRecords.maps;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.odc.tf.business.domain.team.RoleDomainService;
import kd.odc.tf.business.domain.team.TeamDomainService;
import kd.odc.tf.common.dto.PageDto;
import kd.odc.tf.common.dto.TeamRoleDto;
import kd.odc.tf.common.dto.TeamRoleMemberDto;
import kd.odc.tf.common.dto.TeamStatisticDto;

import org.junit.jupiter.api.Test;

class TeamAppTest {

    private final TeamApp teamApp = new TeamApp();

    /**
     * The domain services read the stored rows directly, so the checks do not depend on TeamApp's
     * own queries.
     */
    private final TeamDomainService teams = new TeamDomainService();

    private final RoleDomainService roles = new RoleDomainService();

    @Test
    void composedTeamIsPagedWithItsCountsAndLeader() {
        long userId = bindNewUser();
        // Only Alice has an avatar path, and Alice is the person who becomes leader.
        long alice = add("hrpi_person", "number", "P1", "name", "Alice", "avatar", "a/alice.png");
        long bob = add("hrpi_person", "number", "P2", "name", "Bob");
        Map<String, Object> id = teamApp.composeTeam(map("name", "T", "target", "Ship", "minSize", 3),
            maps(map("name", "Lead", "responsible", true), map("name", "Dev", "responsible", false),
                map("name", "QA", "responsible", false)),
            maps(map("roleName", "Lead", "personId", alice), map("roleName", "Dev", "personId", bob),
                map("roleName", "QA", "personId", bob)));

        PageDto page = teamApp.queryTeamByPage(map("pageNo", 1, "pageSize", 10));

        assertEquals(1, page.getPagination().getTotal());
        TeamStatisticDto team = (TeamStatisticDto) page.getData().get(0);
        assertEquals(id.get("id"), team.getId());
        assertEquals(3, team.getRoleCount());
        // Bob is linked to both Dev and QA, so three links give a member count of 3.
        assertEquals(3, team.getMemberCount());
        assertEquals("Alice", team.getLeader().getName());
        // The expected URL is the host, then the avatar path, then access_token= and the session
        // token: for user 42 it ends in a/alice.png?access_token=session-42.
        assertEquals("http://localhost:8080/a/alice.png?access_token=session-" + userId, team.getLeader().getAvatarUrl());
    }

    @Test
    void composeTeamByIdReplacesRolesAndMembersAndTwoResponsibleRolesSaveNothing() {
        long userId = bindNewUser();
        long ann = add("hrpi_person", "name", "Ann");
        long bob = add("hrpi_person", "name", "Bob");
        long teamId = compose("T", "1", ann);
        Map<String, DynamicObject> r = rolesOf(teamId);
        // The non-responsible role's parent_id is the id of the responsible role.
        assertEquals(r.get("Lead").getLong("id"), r.get("Dev").getLong("parent_id"));
        assertEquals(map("Lead", ann, "Dev", ann), membersOf(teamId));

        // Passing "id" makes composeTeam update that team instead of creating a new one.
        teamApp.composeTeam(map("id", "" + teamId, "name", "T2", "target", "Ship", "minSize", 2),
            maps(map("name", "Boss", "responsible", true), map("name", "Ops", "responsible", false)),
            maps(map("roleName", "Ops", "personId", bob)));
        r = rolesOf(teamId);
        assertEquals("T2", teams.queryTeamById(teamId).getString("name"));
        // Two roles remain, not four, so the old Lead and Dev were deleted and not kept beside the
        // new roles.
        assertEquals(2, r.size());
        assertEquals(r.get("Boss").getLong("id"), r.get("Ops").getLong("parent_id"));
        assertEquals(map("Ops", bob), membersOf(teamId));

        List<Map> twoLeads = maps(map("name", "A", "responsible", true), map("name", "B", "responsible", true));
        // Two responsible roles make the call throw KDBizException.
        assertThrows(KDBizException.class, () -> teamApp.composeTeam(
            map("id", "" + teamId, "name", "T3", "target", "Ship", "minSize", 2), twoLeads, maps()));
        // The failed call leaves the team name, its role names and its members as they were.
        assertEquals("T2", teams.queryTeamById(teamId).getString("name"));
        assertEquals(r.keySet(), rolesOf(teamId).keySet());
        assertEquals(map("Ops", bob), membersOf(teamId));
        // Without an id the same roles still throw, and no team is created, so the user's total
        // stays 1.
        assertThrows(KDBizException.class, () -> teamApp.composeTeam(
            map("name", "T4", "target", "Ship", "minSize", 2), twoLeads, maps()));
        assertEquals(1, teamApp.queryTeamByPage(map("pageNo", 1, "pageSize", 10)).getPagination().getTotal());
    }

    @Test
    void addTeamNeedsNameTargetAndMinSizeAndReadsStartDate() {
        bindNewUser();
        // The three required keys are removed one at a time, and each removal must throw.
        for (String required : new String[] {"name", "target", "minSize"}) {
            // The map is rebuilt on each pass because remove changes it, and the lambda needs a
            // new effectively final variable each time.
            Map<String, Object> params = map("name", "T", "target", "Ship", "minSize", 2);
            params.remove(required);
            assertThrows(KDBizException.class, () -> teamApp.addTeam(params));
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Object id = teamApp.addTeam(map("name", "T", "target", "Ship", "minSize", 2, "startDate", "2026-12-01")).get("id");
        assertEquals("2026-12-01", day.format(teams.queryTeamById(Long.parseLong((String) id)).getDate("start_date")));
        // Without startDate the start date becomes today's date.
        id = teamApp.addTeam(map("name", "T", "target", "Ship", "minSize", 2)).get("id");
        assertEquals(LocalDate.now().toString(),
            day.format(teams.queryTeamById(Long.parseLong((String) id)).getDate("start_date")));
    }

    @Test
    void updateTeamChangesTheGivenFieldsOfAKnownTeam() {
        bindNewUser();
        String id = (String) teamApp.addTeam(map("name", "T", "target", "Ship", "minSize", 2)).get("id");
        // Only the keys given change: target stays "Ship", and endDate text is read as a date.
        teamApp.updateTeam(map("id", id, "name", "T2", "maxSize", 9, "endDate", "2027-01-31"));
        DynamicObject team = teams.queryTeamById(Long.parseLong(id));
        assertEquals("T2", team.getString("name"));
        assertEquals("Ship", team.getString("target"));
        assertEquals(9, team.getInt("max_size"));
        assertEquals("2027-01-31", new SimpleDateFormat("yyyy-MM-dd").format(team.getDate("end_date")));
        // An id that is not a known team must throw.
        assertThrows(KDBizException.class, () -> teamApp.updateTeam(map("id", "1", "name", "X")));
    }

    @Test
    void deleteTeamRemovesItsRolesAndMembers() {
        bindNewUser();
        long teamId = compose("T", "1", add("hrpi_person", "name", "Ann"));
        teamApp.deleteTeam("" + teamId);
        assertNull(teams.queryTeamById(teamId));
        // Deleting the team also deletes its roles and their members.
        assertEquals(0, roles.queryTeamRole(teamId).length);
        assertEquals(0, roles.queryTeamMember(teamId).length);
    }

    @Test
    void queryTeamByPageGivesTheUsersTeamsNewestFirstByPageAndFilter() throws InterruptedException {
        bindNewUser();
        long ann = add("hrpi_person", "name", "Ann");
        // This team belongs to the first user; once the second user is bound it must not show in
        // any page below.
        compose("Other", "1", ann);
        bindNewUser();
        long t1 = compose("T1", "1", ann);
        // The short sleeps make the creation times differ, so newest-first order is fixed as t3,
        // t2, t1.
        Thread.sleep(5);
        long t2 = compose("T2", "2", ann);
        Thread.sleep(5);
        long t3 = compose("T3", "1", ann);

        PageDto page = teamApp.queryTeamByPage(map("pageNo", 1, "pageSize", 10));
        assertEquals(Arrays.asList("" + t3, "" + t2, "" + t1), ids(page));
        // Page 2 with size 1 skips t3 and returns t2. The total is still 3, because it counts
        // every match and not the page.
        page = teamApp.queryTeamByPage(map("pageNo", 2, "pageSize", 1));
        assertEquals(Arrays.asList("" + t2), ids(page));
        assertEquals(3, page.getPagination().getTotal());
        TeamStatisticDto team = (TeamStatisticDto) page.getData().get(0);
        // The compose helper gives two roles and two member links, Lead and Dev, both held by Ann.
        assertEquals(2, team.getRoleCount());
        assertEquals(2, team.getMemberCount());
        // teamStatus takes a list of values; t2 was made with "2", so it is left out and the total
        // becomes 2.
        page = teamApp.queryTeamByPage(map("pageNo", 1, "pageSize", 10, "teamStatus", Arrays.asList("1")));
        assertEquals(Arrays.asList("" + t3, "" + t1), ids(page));
        assertEquals(2, page.getPagination().getTotal());
        // The id and name filters each pick a single team.
        assertEquals(Arrays.asList("" + t1), ids(teamApp.queryTeamByPage(map("pageNo", 1, "pageSize", 10, "id", "" + t1))));
        assertEquals(Arrays.asList("" + t2), ids(teamApp.queryTeamByPage(map("pageNo", 1, "pageSize", 10, "name", "T2"))));
    }

    @Test
    void teamRolesAreAddedUpdatedAndDeletedWithTheirMembers() {
        bindNewUser();
        long ann = add("hrpi_person", "name", "Ann");
        long teamId = compose("T", "1", ann);
        Map<String, DynamicObject> r = rolesOf(teamId);
        long lead = r.get("Lead").getLong("id");
        long dev = r.get("Dev").getLong("id");

        // addTeamRole returns a list whose first map goes from role name to new id. A
        // non-responsible role added alone gets the current responsible role, Lead, as its parent.
        Object ops = teamApp.addTeamRole(Arrays.asList(role(null, teamId, "Ops", false))).get(0).get("Ops");
        assertEquals(lead, rolesOf(teamId).get("Ops").getLong("parent_id"));
        assertEquals(ops, rolesOf(teamId).get("Ops").getLong("id"));
        // Boss is responsible, so QA added with it gets Boss as its parent, and Lead loses its
        // responsible flag.
        Map<String, Object> added = teamApp.addTeamRole(Arrays.asList(role(null, teamId, "Boss", true), role(null, teamId, "QA", false))).get(0);
        r = rolesOf(teamId);
        assertEquals(added.get("Boss"), r.get("QA").getLong("parent_id"));
        assertEquals(added.get("QA"), r.get("QA").getLong("id"));
        assertFalse(r.get("Lead").getBoolean("responsible"));

        // Renaming QA to Tester means the role is looked up as "Tester" afterwards. A null
        // responsible is passed here.
        TeamRoleDto qa = role(added.get("QA"), teamId, "Tester", null);
        qa.setEstimatedSize(3);
        teamApp.updateTeamRole(qa);
        assertEquals(3, rolesOf(teamId).get("Tester").getInt("estimated_size"));
        // A blank name throws, and so does an id of 1, which is not one of the team's roles.
        assertThrows(KDBizException.class, () -> teamApp.updateTeamRole(role(added.get("Boss"), teamId, "", null)));
        assertThrows(KDBizException.class, () -> teamApp.updateTeamRole(role(1L, teamId, "X", null)));

        TeamRoleDto boss = role(added.get("Boss"), teamId, "Chief", null);
        boss.setRequirement("Care");
        // A batch update changes both roles; Dev keeps its id under the new name Coder.
        teamApp.batchUpdateTeamRole(Arrays.asList(boss, role(dev, teamId, "Coder", null)));
        r = rolesOf(teamId);
        assertEquals("Care", r.get("Chief").getString("requirement"));
        assertEquals(dev, r.get("Coder").getLong("id"));
        // One blank name is enough to make the whole batch throw.
        assertThrows(KDBizException.class,
            () -> teamApp.batchUpdateTeamRole(Arrays.asList(role(dev, teamId, "", null))));

        teamApp.deleteTeamRole(dev);
        assertNull(rolesOf(teamId).get("Coder"));
        // Ann's link to the deleted role is gone, and only her Lead link remains.
        assertEquals(map("Lead", ann), membersOf(teamId));
    }

    @Test
    void batchUpdateTeamMemberReplacesEveryMemberOfTheTeam() {
        bindNewUser();
        long ann = add("hrpi_person", "name", "Ann");
        long bob = add("hrpi_person", "name", "Bob");
        long teamId = compose("T", "1", ann);
        long dev = rolesOf(teamId).get("Dev").getLong("id");
        // The single new link replaces every old one: Ann's Lead and Dev links are both gone.
        teamApp.batchUpdateTeamMember(Arrays.asList(member(teamId, dev, bob)));
        assertEquals(map("Dev", bob), membersOf(teamId));
    }

    private long compose(String name, String teamStatus, long person) {
        Map<String, Object> id = teamApp.composeTeam(
            map("name", name, "target", "Ship", "minSize", 2, "teamStatus", teamStatus),
            maps(map("name", "Lead", "responsible", true), map("name", "Dev", "responsible", false)),
            maps(map("roleName", "Lead", "personId", person), map("roleName", "Dev", "personId", person)));
        return Long.parseLong((String) id.get("id"));
    }

    private Map<String, DynamicObject> rolesOf(long teamId) {
        // Collectors.toMap throws IllegalStateException on a repeated key, so role names must be
        // unique within a team in these tests.
        return Arrays.stream(roles.queryTeamRole(teamId)).collect(Collectors.toMap(r -> r.getString("name"), r -> r));
    }

    private Map<String, Object> membersOf(long teamId) {
        // "team_role.name" reads the name of the role that the member row points to; two members
        // on the same role would throw here.
        return Arrays.stream(roles.queryTeamMember(teamId))
            .collect(Collectors.toMap(m -> m.getString("team_role.name"), m -> m.getLong("person_id")));
    }

    private static List<String> ids(PageDto page) {
        return page.getData().stream().map(t -> ((TeamStatisticDto) t).getId()).collect(Collectors.toList());
    }

    private static TeamRoleDto role(Object id, long teamId, String name, Boolean responsible) {
        TeamRoleDto dto = new TeamRoleDto();
        // A null id stays null, so addTeamRole treats the role as new.
        dto.setId(id == null ? null : id.toString());
        dto.setTeamId("" + teamId);
        dto.setName(name);
        dto.setResponsible(responsible);
        return dto;
    }

    /**
     * Ids are passed as decimal text, which is the form the DTO holds.
     */
    static TeamRoleMemberDto member(long teamId, long roleId, long personId) {
        TeamRoleMemberDto dto = new TeamRoleMemberDto();
        dto.setTeamId("" + teamId);
        dto.setTeamRoleId("" + roleId);
        dto.setPersonId("" + personId);
        return dto;
    }
}
