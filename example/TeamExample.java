/*
 * The example host: it does the platform's part (binds a user and adds the platform's records that
 * the jobs read), then calls the module as the platform would and prints each result as JSON.
 */
import com.alibaba.fastjson.JSON;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.odc.tf.business.application.team.TeamApp;
import kd.odc.tf.business.application.team.TeamExportApp;
import kd.odc.tf.business.application.team.TeamRoleAction;
import kd.odc.tf.business.domain.infra.ChatInfraApp;

/**
 * Runs as a console program: it stores the records first, then calls the jobs in an order where
 * later calls use earlier results, such as the team id from composeTeam and the sessionId from the
 * first chat.
 */
public class TeamExample {

    public static void main(String[] args) throws IOException {
        // The user is bound before any save or query, because the jobs run as this user; the test
        // host binds a new user per test so that each test sees only its own teams and sessions.
        RequestContext.bind(1001L, "tenant", "account", "session-1001");
        // The returned ids are passed below as personId. Alice has an avatar path and Bob has
        // none, so the team page shows a leader with and without an avatar.
        long alice = add("hrpi_person", "number", "P001", "name", "Alice", "avatar", "avatar/alice.png");
        long bob = add("hrpi_person", "number", "P002", "name", "Bob");
        // The jobs read these assistant, process and prompt records, and each is found by its
        // number.
        add("gai_gpt_assistant_config", "number", "tf_team_assistant");
        add("gai_gpt_assistant_config", "number", "tf_responsibility_assistant");
        add("gai_process", "number", "tf_team_flow");
        add("gai_process", "number", "tf_responsibility_flow");
        add("gai_prompt", "number", "tf_role_prompt", "prompt_tag", "Suggest roles for a team");
        // There are three standard roles with the same field set; two of them share names with the
        // roles passed to match_role below.
        add("tf_std_role", "number", "SR1", "name", "Product manager", "responsibility", "Owns the product",
            "classification", "Management", "industry", "IT", "enable", "1", "status", "C");
        add("tf_std_role", "number", "SR2", "name", "Developer", "responsibility", "Writes the code",
            "classification", "Engineering", "industry", "IT", "enable", "1", "status", "C");
        add("tf_std_role", "number", "SR3", "name", "Tester", "responsibility", "Tests the product",
            "classification", "Engineering", "industry", "IT", "enable", "1", "status", "C");

        TeamApp teamApp = new TeamApp();
        // The keys are camel-case field names; startDate is "yyyy-MM-dd" text, and teamStatus is
        // text as well.
        Map<String, Object> team = map("name", "Launch team", "target", "Ship version 1", "minSize", 3,
            "maxSize", 5, "startDate", "2026-12-01", "teamStatus", "1");
        // Exactly one role has responsible true; the tests show that composeTeam throws and saves
        // nothing when two roles are responsible.
        List<Map> roles = list(
            map("name", "Lead", "responsibility", "Leads the team", "requirement", "5 years", "responsible", true,
                "estimatedSize", 1),
            map("name", "Developer", "responsibility", "Writes the code", "requirement", "Java", "responsible", false,
                "estimatedSize", 2),
            map("name", "Tester", "responsibility", "Tests the product", "requirement", "Care", "responsible", false,
                "estimatedSize", 1));
        // Members name their role by roleName because the roles have no ids before composeTeam
        // saves them. Bob holds two roles, so the team page counts three members although there
        // are only two people.
        List<Map> members = list(map("roleName", "Lead", "personId", alice),
            map("roleName", "Developer", "personId", bob), map("roleName", "Tester", "personId", bob));
        // The result holds the new team's "id" as a String, which is why it is cast and parsed
        // below.
        Map<String, Object> composed = teamApp.composeTeam(team, roles, members);
        print("composeTeam", composed);
        print("queryTeamByPage", teamApp.queryTeamByPage(map("pageNo", 1, "pageSize", 10)));

        // true asks for the members section as well; the export test shows that false ends the
        // sheet after the roles.
        byte[] excel = new TeamExportApp().getTeamExcelByteArray(true, Long.valueOf((String) composed.get("id")));
        // The stream is closed by try-with-resources even if the write throws.
        try (FileOutputStream out = new FileOutputStream("team.xlsx")) {
            out.write(excel);
        }
        print("getTeamExcelByteArray", "team.xlsx, " + excel.length + " bytes");

        Map<String, String> action = new HashMap<>();
        // The role list is a JSON array wrapped in a fenced code block, the shape a model reply
        // takes.
        action.put("role_list", "```json\n[{\"name\": \"Developer\"}, {\"name\": \"Tester\"}]\n```");
        print("TeamRoleAction.invokeAction", new TeamRoleAction().invokeAction("match_role", action));

        ChatInfraApp chatApp = new ChatInfraApp();
        // The first message has no sessionId; the sessionId in its result is passed back so that
        // the second message continues the same session.
        Map<String, Object> first = chatApp.chat(map("agentId", "team_create", "role", "user",
            "content", "Form a launch team", "status", "1"));
        print("chat", first);
        // This message is the assistant's side of the exchange and sets isCallLLM to true.
        print("chat", chatApp.chat(map("agentId", "team_create", "sessionId", first.get("sessionId").toString(),
            "role", "assistant", "content", "Here is a team", "status", "1", "isCallLLM", true)));
        print("getHistory", chatApp.getHistory("team_create"));
    }

    /**
     * The varargs are read as name, value pairs: ("name", "Bob") sets one field. An odd count
     * throws ArrayIndexOutOfBoundsException at i + 1. The id is read after the save.
     */
    private static long add(String entity, Object... fieldsAndValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            row.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
        return row.getLong("id");
    }

    /**
     * This uses the same pair layout as add, and a repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static List<Map> list(Map... maps) {
        List<Map> list = new ArrayList<>();
        for (Map one : maps) {
            list.add(one);
        }
        return list;
    }

    /**
     * The true flag makes fastjson pretty-print the result on several lines.
     */
    private static void print(String call, Object result) {
        System.out.println(call + ": " + JSON.toJSONString(result, true));
    }
}
