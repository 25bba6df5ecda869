/*
 * Tests RoleDomainService on a team built with TeamApp.composeTeam. batchUpdateTeamMemberByRole
 * replaces whoever fills a role, deleteTeamRoleMember removes one member row by its id, and
 * updateTeamRole saves changes made to loaded role objects. Members are compared as a map from
 * role name to person id, built from queryTeamMember.
 */
package kd.odc.tf.business.domain.team;

import static kd.odc.tf.business.TestRecords.add;
import static kd.odc.tf.business.TestRecords.bindNewUser;
import static kd.odc.tf.business.TestRecords.map;
import static kd.odc.tf.business.TestRecords.maps;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.odc.tf.business.application.team.TeamApp;
import kd.odc.tf.common.dto.TeamRoleMemberDto;

import org.junit.jupiter.api.Test;

class RoleDomainServiceTest {

    private final RoleDomainService roles = new RoleDomainService();

    @Test
    void membersAreReplacedByRoleAndDeletedOneByOne() {
        bindNewUser();
        long ann = add("hrpi_person", "name", "Ann");
        long bob = add("hrpi_person", "name", "Bob");
        // composeTeam takes the team fields, two roles, and one member per role (Ann fills both).
        // It returns the new team's id as a string.
        long teamId = Long.parseLong((String) new TeamApp().composeTeam(map("name", "T", "target", "Ship", "minSize", 2),
            maps(map("name", "Lead", "responsible", true), map("name", "Dev", "responsible", false)),
            maps(map("roleName", "Lead", "personId", ann), map("roleName", "Dev", "personId", ann))).get("id"));
        Map<String, Long> r = Arrays.stream(roles.queryTeamRole(teamId))
            .collect(Collectors.toMap(role -> role.getString("name"), role -> role.getLong("id")));

        TeamRoleMemberDto dev = new TeamRoleMemberDto();
        dev.setTeamId("" + teamId);
        dev.setTeamRoleId("" + r.get("Dev"));
        dev.setPersonId("" + bob);
        // Only the Dev role is in the batch, so Dev changes to Bob while Lead keeps Ann.
        roles.batchUpdateTeamMemberByRole(Arrays.asList(dev));
        assertEquals(map("Lead", ann, "Dev", bob), membersOf(teamId));

        // The row is found by person id, because deletion takes the member row's own id.
        roles.deleteTeamRoleMember(Arrays.stream(roles.queryTeamMember(teamId))
            .filter(m -> m.getLong("person_id") == bob).findFirst().get().getLong("id"));
        assertEquals(map("Lead", ann), membersOf(teamId));
    }

    @Test
    void updateTeamRoleSavesTheGivenRoles() {
        bindNewUser();
        long teamId = new TeamDomainService().addTeam(map("name", "T", "target", "Ship", "minSize", 2));
        roles.addTeamRole(maps(map("name", "Lead", "responsible", true)), "" + teamId);
        DynamicObject[] loaded = roles.queryTeamRole(teamId);
        loaded[0].set("responsibility", "Leads");
        roles.updateTeamRole(loaded);
        assertEquals("Leads", roles.queryTeamRole(teamId)[0].getString("responsibility"));
    }

    private Map<String, Object> membersOf(long teamId) {
        // Collectors.toMap throws on a repeated role name, so this also checks that each role has
        // one member.
        return Arrays.stream(roles.queryTeamMember(teamId))
            .collect(Collectors.toMap(m -> m.getString("team_role.name"), m -> m.getLong("person_id")));
    }
}
