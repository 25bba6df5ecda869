/*
 * Tests small utility classes: config lookup and image URLs, filter grid columns, dates in the
 * user's format, comparison by value, HTML template filling, turning model text into JSON, and id
 * and paging helpers. Tests that read stored settings or user formats bind a user first.
 */
package kd.odc.tf.business.infra.util;

import static kd.odc.tf.business.TestRecords.bindNewUser;
import static kd.odc.tf.business.TestRecords.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.form.control.FilterGrid;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void configValueAndImageUrl() {
        bindNewUser();
        assertEquals("tf_team_flow", CommonUtils.getValueByConfigNum("team_flow"));
        // An unknown config number gives an empty string, not null.
        assertEquals("", CommonUtils.getValueByConfigNum("no_such_number"));
        // A relative path is trimmed and prefixed with a base address. A value that already starts
        // with a scheme, matched ignoring case, is returned unchanged.
        assertEquals("http://localhost:8080/a/b.png", CommonUtils.getImageFullUrl(" a/b.png "));
        assertEquals("HTTPS://cdn/b.png", CommonUtils.getImageFullUrl("HTTPS://cdn/b.png"));
    }

    @Test
    void filterColumnsLeaveOutPictures() {
        FilterGrid grid = new FilterGrid();
        FilterGridUtils.setFilterControl("hrpi_person", grid);
        // Columns come back as id, number, name in that order. A blank or unknown form leaves the
        // grid with no columns.
        assertEquals(Arrays.asList("id", "number", "name"),
            grid.getFilterColumns().stream().map(column -> column.get("fieldName")).collect(Collectors.toList()));
        assertEquals("hrpi_person", grid.getEntityNumber());

        FilterGridUtils.setFilterControl(" ", grid);
        assertTrue(grid.getFilterColumns().isEmpty());
        FilterGridUtils.setFilterControl("no_such_form", grid);
        assertTrue(grid.getFilterColumns().isEmpty());
    }

    @Test
    void dateFieldsUseTheUserFormat() {
        bindNewUser();
        // Calendar months count from 0, so month 2 prints as 03.
        Date date = new GregorianCalendar(2024, 2, 5, 13, 4, 5).getTime();
        assertEquals("2024-03-05", HRInteDateTimeUtil.formatDate("tf_team", "start_date", date));
        // The same date prints as a date or as a time, depending on the field's entity.
        assertEquals("13:04:05", HRInteDateTimeUtil.formatDate("tf_test_bill", "clock", date));
        assertEquals("", HRInteDateTimeUtil.formatDate("tf_team", "start_date", null));
    }

    @Test
    void objectsCompareByMeaning() {
        DynamicObject team = BusinessDataServiceHelper.newDynamicObject("tf_team");
        DynamicObject sameId = BusinessDataServiceHelper.newDynamicObject("tf_team");
        team.set("id", 7L);
        sameId.set("id", "7");
        sameId.set("name", "other");
        OrmLocaleValue none = new OrmLocaleValue();
        OrmLocaleValue blank = new OrmLocaleValue();
        blank.put(OrmLocaleValue.CURRENT_LANG, "  ");
        OrmLocaleValue text = new OrmLocaleValue();
        text.put(OrmLocaleValue.CURRENT_LANG, " x ");
        OrmLocaleValue sameText = new OrmLocaleValue();
        sameText.put(OrmLocaleValue.CURRENT_LANG, "x");

        assertTrue(HRObjectUtils.equals(" a ", "a"));
        assertFalse(HRObjectUtils.equals(null, "a"));
        // Objects with equal ids are equal even when one id is a string and their other fields
        // differ.
        assertTrue(HRObjectUtils.equals(team, sameId));
        // Locale values compare by trimmed current-language text, and a missing text equals a
        // blank one.
        assertTrue(HRObjectUtils.equals(text, sameText));
        assertTrue(HRObjectUtils.equals(none, blank));
        assertFalse(HRObjectUtils.equals(text, none));
        assertTrue(HRObjectUtils.isEmpty(" ") && HRObjectUtils.isEmpty(none) && HRObjectUtils.isEmpty(blank));
        assertTrue(HRObjectUtils.isEmpty(BusinessDataServiceHelper.newDynamicObject("tf_team")));
        // A new, unset object counts as empty, but the number 0 does not.
        assertFalse(HRObjectUtils.isEmpty(team) || HRObjectUtils.isEmpty(text) || HRObjectUtils.isEmpty(0));
    }

    @Test
    void templateValuesAreMappedAndEscaped() {
        HtmlTemplateParser parser = new HtmlTemplateParser();
        // Each {key} is mapped through the first map to a field of the data map. Values are
        // HTML-escaped, newlines become <br/> and $1 stays literal. A key with no mapping is left
        // as written.
        assertEquals("<p>A&amp;B &lt;i&gt;<br/>$1 {其他}</p>", parser.parseTemplate("<p>{姓名} {其他}</p>",
            Collections.singletonMap("姓名", "name"), map("name", "A&B <i>\n$1")));
        assertEquals("", parser.parseTemplate(null, null, null));
    }

    @Test
    void modelTextIsCleanedIntoJson() {
        assertEquals(1, LLMJsonUtils.parseJson("```json\n{\"a\": 1}\n```").getIntValue("a"));
        // Literal backslash-n sequences are read as newlines, so the object parses and the value
        // gets a real line break.
        assertEquals("x\ny", LLMJsonUtils.parseJson("\\n{\\n\"a\": \"x\\ny\"}\\n").getString("a"));
        // Backslash-escaped quotes around keys and values are unescaped before parsing.
        assertEquals("x", LLMJsonUtils.parseJson("{\\\"a\\\": \\\"x\\\"}").getString("a"));
        assertNull(LLMJsonUtils.parseJson("not json"));
        assertNull(LLMJsonUtils.parseJson(" "));
        // Text around the array is ignored, and a nested array counts as one item, giving 2. Text
        // with no opening bracket gives null.
        assertEquals(2, LLMJsonUtils.parseJsonArray("roles: [{\"name\": \"Dev\"}, [1]] done").size());
        assertNull(LLMJsonUtils.parseJsonArray("no array ]"));
        assertEquals("say \"hi\"\nok",
            LLMJsonUtils.parseJsonArray("[{\"name\": \"say \\\"hi\\\"\\nok\"}]").getJSONObject(0).getString("name"));
        assertEquals("Dev", LLMJsonUtils.parseJsonArray("[{\\\"name\\\": \\\"Dev\\\"}]").getJSONObject(0).getString("name"));
    }

    @Test
    void idsAndPagination() {
        // 62 in base 62 is one sixty-two and no units, so 10.
        assertEquals("10", UniqueIdUtil.encodeBase62("62"));
        assertNotEquals(UniqueIdUtil.generateGlobalUniqueId(), UniqueIdUtil.generateGlobalUniqueId());
        // With the total flag false, the page map has no total key even though 25 is passed.
        assertEquals(map("page_no", 2, "page_size", 10), PageUtils.constructPageResult(2, 10, false, 25));
    }
}
