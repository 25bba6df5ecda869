/*
 * Checks that TeamRoleAction's getStdRole action turns a role list from a model reply into the
 * matching enabled standard roles, and returns every enabled role when the list is blank or cannot
 * be parsed. The action is called through invokeAction with a role_list parameter, and its
 * std_role string is parsed as a JSON array.
 */
package kd.odc.tf.business.application.team;

import static kd.odc.tf.business.TestRecords.add;
import static kd.odc.tf.business.TestRecords.bindNewUser;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TeamRoleActionTest {

    private final TeamRoleAction action = new TeamRoleAction();

    @Test
    void stdRolesAreMatchedByNameOrAllGivenWhenRoleListIsBlankOrUnreadable() {
        // The user id is appended to every role name so that the checks below only match roles
        // this test saved.
        String u = "" + bindNewUser();
        long arch = add("tf_std_role", "name", "Arch" + u, "responsibility", "Designs", "classification", "Eng",
            "industry", "IT", "enable", "1", "status", "C");
        add("tf_std_role", "name", "Dev" + u, "enable", "1", "status", "C");
        add("tf_std_role", "name", "Off" + u, "enable", "0", "status", "C");

        // The list comes wrapped in a fenced json block. Off is named too, but it has enable 0, so
        // only Arch should come back.
        JSONArray matched = stdRoles("```json\n[{\"name\":\"Arch" + u + "\"},{\"name\":\"Off" + u + "\"}]\n```");

        assertEquals(1, matched.size());
        JSONObject role = matched.getJSONObject(0);
        // A matched role has exactly five keys: the four Chinese-named fields below and the id as
        // a string.
        assertEquals(5, role.size());
        assertEquals("Arch" + u, role.get("角色名称"));
        assertEquals("Designs", role.get("角色职责"));
        assertEquals("Eng", role.get("角色分类"));
        assertEquals("IT", role.get("角色所属行业"));
        assertEquals(String.valueOf(arch), role.get("角色ID"));
        for (String roleList : new String[] {"", "not json"}) {
            String all = stdRoles(roleList).toJSONString();
            assertTrue(all.contains("\"Arch" + u + "\"") && all.contains("\"Dev" + u + "\""), roleList);
            assertFalse(all.contains("\"Off" + u + "\""), roleList);
        }
    }

    private JSONArray stdRoles(String roleList) {
        Map<String, String> params = new HashMap<>();
        params.put("role_list", roleList);
        return JSON.parseArray(action.invokeAction("getStdRole", params).get("std_role"));
    }
}
