/*
 * Tests the team export by reading its bytes back with Apache POI and checking the sheet "团队信息"
 * row by row. The sheet has three sections, team, roles and members, each under a title row; the
 * members section appears only when the flag is true. An unknown team must fail with "export excel
 * failed" and keep the cause. Each test composes a new team under a new user.
 */
package kd.odc.tf.business.application.team;

import static kd.odc.tf.business.TestRecords.add;
import static kd.odc.tf.business.TestRecords.bindNewUser;
import static kd.odc.tf.business.TestRecords.map;
import static kd.odc.tf.business.TestRecords.maps;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.odc.tf.business.domain.team.RoleDomainService;
import kd.odc.tf.business.domain.team.TeamDomainService;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

class TeamExportAppTest {

    private final TeamExportApp exportApp = new TeamExportApp();

    @Test
    void exportWritesTeamRolesAndMembersSections() throws Exception {
        long teamId = composeTeam();
        // The members that composeTeam adds are expected to show the team's creation day as
        // "yyyy-MM-dd", which is what %tF gives.
        Date created = new TeamDomainService().queryTeamById(teamId).getDate("createtime");
        String day = String.format("%tF", created);
        // 加入日期 is the member's own date, not the team's.
        long qa = new RoleDomainService().queryTeamRole(teamId)[2].getLong("id");
        // This member of QA is stored directly, with its own createtime.
        add("tf_role_member", "team", teamId, "team_role", qa, "person", add("hrpi_person", "number", "P3",
            "name", "Cy"), "createtime", new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-02"));

        Sheet sheet = sheet(exportApp.getTeamExcelByteArray(true, teamId));

        assertEquals(Arrays.asList("一、团队信息"), row(sheet, 0));
        // Header rows are padded with empty cells to seven columns, while data rows end at their
        // last value. The team size cell shows minSize, 3.
        assertEquals(Arrays.asList("团队名称", "团队目标", "团队规模", "组建日期", "", "", ""), row(sheet, 1));
        assertEquals(Arrays.asList("T", "Ship", "3", "2024-03-01"), row(sheet, 2));
        assertEquals(Arrays.asList("二、角色信息"), row(sheet, 3));
        // The columns are team, role, responsibility, requirement, parent role name, responsible
        // (是 or 否) and estimated size. Lead has no parent, and QA has no size, so it shows "0".
        assertEquals(Arrays.asList("T", "Lead", "Decide", "", "", "是", "1"), row(sheet, 5));
        assertEquals(Arrays.asList("T", "Dev", "Build", "Java", "Lead", "否", "2"), row(sheet, 6));
        assertEquals(Arrays.asList("T", "QA", "", "", "Lead", "否", "0"), row(sheet, 7));
        assertEquals(Arrays.asList("三、成员信息"), row(sheet, 8));
        assertEquals(Arrays.asList("工号", "姓名", "担任的角色", "加入日期", "团队名称", "", ""), row(sheet, 9));
        assertEquals(Arrays.asList("P1", "Alice", "Lead", day, "T"), row(sheet, 10));
        assertEquals(Arrays.asList("P2", "Bob", "Dev", day, "T"), row(sheet, 11));
        assertEquals(Arrays.asList("P3", "Cy", "QA", "2024-05-02", "T"), row(sheet, 12));
        // getLastRowNum is zero-based, so 12 means 13 rows in all.
        assertEquals(12, sheet.getLastRowNum());
    }

    @Test
    void exportWithoutMembersEndsAfterRoles() throws Exception {
        long teamId = composeTeam();

        Sheet sheet = sheet(exportApp.getTeamExcelByteArray(false, teamId));

        assertEquals(Arrays.asList("T", "QA", "", "", "Lead", "否", "0"), row(sheet, 7));
        // With the flag false, the last row is QA's role row, 7.
        assertEquals(7, sheet.getLastRowNum());
    }

    @Test
    void unknownTeamFailsWithCause() {
        bindNewUser();
        // An id of -1 matches no team, so the export fails.
        RuntimeException e = assertThrows(RuntimeException.class,
            () -> exportApp.getTeamExcelByteArray(true, -1L));
        assertEquals("export excel failed", e.getMessage());
        assertNotNull(e.getCause());
    }

    private long composeTeam() {
        bindNewUser();
        long alice = add("hrpi_person", "number", "P1", "name", "Alice");
        long bob = add("hrpi_person", "number", "P2", "name", "Bob");
        Object id = new TeamApp().composeTeam(
            map("name", "T", "target", "Ship", "minSize", 3, "startDate", "2024-03-01"),
            maps(map("name", "Lead", "responsible", true, "responsibility", "Decide", "estimatedSize", 1),
                map("name", "Dev", "responsible", false, "responsibility", "Build", "requirement", "Java",
                    "estimatedSize", 2),
                map("name", "QA", "responsible", false)),
            maps(map("roleName", "Lead", "personId", alice), map("roleName", "Dev", "personId", bob))).get("id");
        return Long.parseLong((String) id);
    }

    private static Sheet sheet(byte[] excel) throws Exception {
        // getSheet returns null when no sheet has this name, which is why the assertion follows.
        Sheet sheet = WorkbookFactory.create(new ByteArrayInputStream(excel)).getSheet("团队信息");
        assertNotNull(sheet);
        return sheet;
    }

    private static List<String> row(Sheet sheet, int index) {
        List<String> cells = new ArrayList<>();
        // Iterating a row gives only the cells that exist, and getStringCellValue throws on a
        // numeric cell, so every cell, numbers included, must have been written as text.
        for (Cell cell : sheet.getRow(index)) {
            cells.add(cell.getStringCellValue());
        }
        return cells;
    }
}
