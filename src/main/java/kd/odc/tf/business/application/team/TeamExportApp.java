/*
 * Builds an in-memory Excel workbook with one sheet about one team: a team section, a role section
 * and, when requested, a member section. getTeamExcelByteArray loads the team, its roles and, if
 * asked, its members, then passes them to TeamRoleSheetHandler. EasyExcel calls that handler once
 * the sheet exists, and it writes every cell directly through POI. A running row index passes
 * through the write* helpers; each helper writes at that index and returns the next free row, so
 * the sections stack with no gaps. The method returns the finished workbook bytes.
 */
package kd.odc.tf.business.application.team;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.write.handler.SheetWriteHandler;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.metadata.holder.WriteWorkbookHolder;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.odc.tf.business.domain.team.RoleDomainService;
import kd.odc.tf.business.domain.team.TeamDomainService;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.joda.time.DateTime;

public class TeamExportApp {
    /**
     * A new instance of each domain service is created per TeamExportApp; nothing else is shared
     * between exports.
     */
    private TeamDomainService teamDomainService = new TeamDomainService();
    private RoleDomainService roleDomainService = new RoleDomainService();

    public byte[] getTeamExcelByteArray(Boolean containsMember, Long teamId) {

        DynamicObject team = teamDomainService.queryTeamById(teamId);
        DynamicObject[] roles = roleDomainService.queryTeamRole(teamId);
        // Stays null unless containsMember is true; the handler only iterates members under the
        // same flag.
        DynamicObject[] members = null;
        if(containsMember){
            members = roleDomainService.queryTeamMember(teamId);
        }


        // 32 KB is only the starting capacity; the buffer grows as the workbook is written.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(32 * 1024)) {

            // doWrite gets an empty list, so EasyExcel adds no data rows of its own and all sheet
            // content comes from the registered handler's afterSheetCreate.
            EasyExcel.write(out)
                    .autoCloseStream(false)
                    .registerWriteHandler(new TeamRoleSheetHandler(containsMember, team, roles, members))
                    .sheet("团队信息")
                    .doWrite(Collections.emptyList());

            return out.toByteArray();
        } catch (Exception e) {
            // Any failure is rethrown unchecked with the original exception kept as the cause.
            throw new RuntimeException("export excel failed", e);
        }
    }

    /**
     * Carries the already loaded data for a single export; one instance is built per call of
     * getTeamExcelByteArray.
     */
    public static class TeamRoleSheetHandler implements SheetWriteHandler {

        private final Boolean containsMember;
        private final DynamicObject team;
        private final DynamicObject[] roles;
        private final DynamicObject[] members;

        public TeamRoleSheetHandler(Boolean containsMember, DynamicObject team, DynamicObject[] roles, DynamicObject[] members) {
            this.containsMember = containsMember;
            this.team = team;
            this.roles = roles;
            this.members = members;
        }

        @Override
        public void afterSheetCreate(WriteWorkbookHolder wbHolder, WriteSheetHolder shHolder) {
            Workbook wb = wbHolder.getWorkbook();
            Sheet sheet = shHolder.getSheet();

            // 列宽，按需调整
            int[] colWidth = {18, 14, 18, 16, 14, 14, 14};
            // POI measures column width in 1/256 of a character, so 18 becomes 4608. The seven
            // widths cover columns 0–6, the same span that titles merge and headers pad to.
            for (int i = 0; i < colWidth.length; i++) {
                sheet.setColumnWidth(i, colWidth[i] * 256);
            }

            // Each style is built once and shared by every cell of its kind, so the workbook holds
            // three cell styles rather than one per cell.
            CellStyle titleStyle = buildTitleStyle(wb);
            CellStyle headerStyle = buildHeaderStyle(wb);
            CellStyle dataStyle = buildDataStyle(wb);

            // Team title at row 0, team header at 1, team data at 2, role title at 3, role
            // header at 4, roles from row 5.
            int row = 0;

            // ===== 第一部分：团队信息 =====
            // 标题
            row = writeSectionTitle(sheet, row, "一、团队信息", titleStyle);
            // 表头
            row = writeHeaderRow(sheet, row, headerStyle,
                    "团队名称", "团队目标", "团队规模", "组建日期"
            );
            // 数据行
            row = writeTeamDataRow(sheet, row, dataStyle, team);

            // ===== 第二部分：角色信息 =====
            row = writeSectionTitle(sheet, row, "二、角色信息", titleStyle);
            row = writeHeaderRow(sheet, row, headerStyle,
                    "团队名称", "角色名称", "角色职责", "任职要求", "上级角色", "是否负责角色", "预计人数"
            );
            // 多行角色数据
            for (DynamicObject role : roles) {
                row = writeRoleDataRow(sheet, row, dataStyle, role);
            }

            // ===== 第三部分：成员信息 =====
            if (containsMember) {
                row = writeSectionTitle(sheet, row, "三、成员信息", titleStyle);
                row = writeHeaderRow(sheet, row, headerStyle,
                        "工号", "姓名", "担任的角色", "加入日期", "团队名称"
                );
                // 多行成员数据
                for (DynamicObject member : members) {
                    row = writeMemberDataRow(sheet, row, dataStyle, member);
                }
            }
        }

        /**
         * The merged region spans columns 0–6 of this one row; only cell 0 gets text and style.
         */
        private int writeSectionTitle(Sheet sheet, int rowIdx, String title, CellStyle style) {
            Row row = sheet.createRow(rowIdx);
            row.setHeightInPoints(20);
            // 合并 7 列
            sheet.addMergedRegion(new CellRangeAddress(rowIdx, rowIdx, 0, 6));
            Cell c = row.createCell(0);
            c.setCellValue(title);
            c.setCellStyle(style);
            return rowIdx + 1;
        }

        /**
         * Header cells take text in argument order starting at column 0.
         */
        private int writeHeaderRow(Sheet sheet, int rowIdx, CellStyle style, String... headers) {
            Row row = sheet.createRow(rowIdx);
            row.setHeightInPoints(18);
            for (int i = 0; i < headers.length; i++) {
                Cell c = row.createCell(i);
                c.setCellValue(headers[i]);
                c.setCellStyle(style);
            }
            // 空列补齐样式（保证边框完整）
            for (int i = headers.length; i <= 6; i++) {
                Cell c = row.createCell(i);
                c.setCellValue("");
                c.setCellStyle(style);
            }
            return rowIdx + 1;
        }

        /**
         * Only columns 0–3 are created, so columns 4–6 of this row have no cells and no border.
         * start_date is rendered as yyyy-MM-dd text.
         */
        private int writeTeamDataRow(Sheet sheet, int rowIdx, CellStyle style, DynamicObject team) {
            DateTime startDate = new DateTime(team.getDate("start_date"));
            Row row = sheet.createRow(rowIdx);
            row.setHeightInPoints(32);
            createCell(row, 0, team.get("name"), style);
            createCell(row, 1, team.get("target"), style);
            createCell(row, 2, team.get("min_size"), style);
            createCell(row, 3, startDate.toString("yyyy-MM-dd"), style);
            return rowIdx + 1;
        }

        private int writeRoleDataRow(Sheet sheet, int rowIdx, CellStyle style, DynamicObject role) {
            Row row = sheet.createRow(rowIdx);
            // A 42-point height leaves room for the wrapped text of the responsibility and
            // requirement columns.
            row.setHeightInPoints(42);
            // Dotted names such as team.name and parent.name read a field of a referenced object.
            createCell(row, 0, role.getString("team.name"), style);
            createCell(row, 1, role.getString("name"), style);
            createCell(row, 2, role.getString("responsibility"), style);
            createCell(row, 3, role.getString("requirement"), style);
            createCell(row, 4, role.getString("parent.name"), style);
            // The boolean flag is written as one of two fixed labels instead of true/false.
            createCell(row, 5, role.getBoolean("responsible") ? "是" : "否", style);
            createCell(row, 6, role.getInt("estimated_size"), style);
            return rowIdx + 1;
        }

        private int writeMemberDataRow(Sheet sheet, int rowIdx, CellStyle style, DynamicObject member) {
            Row row = sheet.createRow(rowIdx);
            DateTime createTime = new DateTime(member.getDate("createtime"));
            row.setHeightInPoints(42);
            createCell(row, 0, member.getString("person.number"), style);
            createCell(row, 1, member.getString("person.name"), style);
            createCell(row, 2, member.getString("team_role.name"), style);
            createCell(row, 3, createTime.toString("yyyy-MM-dd"), style);
            createCell(row, 4, member.getString("team.name"), style);
            return rowIdx + 1;
        }

        /**
         * A null value becomes an empty string, so the cell still gets its border. Every value,
         * numbers included, is stored as text.
         */
        private void createCell(Row row, int col, Object val, CellStyle style) {
            Cell cell = row.createCell(col);
            cell.setCellValue(val == null ? "" : val.toString());
            cell.setCellStyle(style);
        }

        // ===== 样式 =====
        private CellStyle buildTitleStyle(Workbook wb) {
            // The title has no border or fill, only bold 12-point text, because it sits above the
            // bordered table.
            CellStyle style = wb.createCellStyle();
            Font font = wb.createFont();
            font.setBold(true);
            font.setFontHeightInPoints((short) 12);
            style.setFont(font);
            style.setAlignment(HorizontalAlignment.LEFT);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            return style;
        }

        private CellStyle buildHeaderStyle(Workbook wb) {
            // The header uses a solid 25% grey fill, and wrapping is on so long header labels
            // break within the fixed column widths.
            CellStyle style = wb.createCellStyle();
            Font font = wb.createFont();
            font.setBold(true);
            style.setFont(font);
            style.setAlignment(HorizontalAlignment.CENTER);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            style.setWrapText(true);
            style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            setThinBorder(style);
            return style;
        }

        private CellStyle buildDataStyle(Workbook wb) {
            // The data style wraps text and aligns it left, and it carries the same thin border as
            // the header so rows join into a grid.
            CellStyle style = wb.createCellStyle();
            style.setAlignment(HorizontalAlignment.LEFT);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            style.setWrapText(true);
            setThinBorder(style);
            return style;
        }

        private void setThinBorder(CellStyle style) {
            style.setBorderTop(BorderStyle.THIN);
            style.setBorderBottom(BorderStyle.THIN);
            style.setBorderLeft(BorderStyle.THIN);
            style.setBorderRight(BorderStyle.THIN);
        }
    }
}
