package kd.odc.tf.business.application.team;

import static kd.odc.tf.business.TestRecords.add;
import static kd.odc.tf.business.TestRecords.bindNewUser;
import static kd.odc.tf.business.TestRecords.map;
import static kd.odc.tf.business.TestRecords.maps;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import kd.odc.tf.common.dto.PageDto;
import kd.odc.tf.common.dto.TeamStatisticDto;

import org.junit.jupiter.api.Test;

class TeamAppTest {

    private final TeamApp teamApp = new TeamApp();

    @Test
    void composedTeamIsPagedWithItsCountsAndLeader() {
        long userId = bindNewUser();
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
        assertEquals(3, team.getMemberCount());
        assertEquals("Alice", team.getLeader().getName());
        assertEquals("http://localhost:8080/a/alice.png?access_token=session-" + userId, team.getLeader().getAvatarUrl());
    }
}
