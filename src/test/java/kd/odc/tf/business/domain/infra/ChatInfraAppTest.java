/*
 * Exercises ChatInfraApp. getAIInfo maps an agent id to its configured assistant and process
 * records, chat opens or extends a session and stores each message as a recru_message record, and
 * getHistory lists the current user's sessions for one agent. Calls after the first pass back the
 * sessionId the first one returned. The stored records are then read with
 * BusinessDataServiceHelper to check seq, content and status.
 */
package kd.odc.tf.business.domain.infra;

import static kd.odc.tf.business.TestRecords.add;
import static kd.odc.tf.business.TestRecords.bindNewUser;
import static kd.odc.tf.business.TestRecords.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.Test;

class ChatInfraAppTest {

    private final ChatInfraApp app = new ChatInfraApp();

    @Test
    void aiInfoOfTeamCreateComesFromTheSettings() {
        bindNewUser();
        // The assistant and process records are saved under the numbers that getAIInfo should
        // resolve for team_create.
        add("gai_gpt_assistant_config", "number", "tf_team_assistant");
        add("gai_gpt_assistant_config", "number", "tf_responsibility_assistant");
        add("gai_process", "number", "tf_team_flow");
        add("gai_process", "number", "tf_responsibility_flow");

        Map<String, Object> info = app.getAIInfo("team_create");

        assertAssistant(info.get("teamAssistant"), "tf_team_assistant", "tf_team_flow");
        assertAssistant(info.get("responsibilityAssistant"), "tf_responsibility_assistant", "tf_responsibility_flow");
        // An agent with no settings gives an empty map, not null.
        assertTrue(app.getAIInfo("other_agent").isEmpty());
    }

    @Test
    void chatOpensASessionAddsMessagesAndRewritesOpenOnes() {
        bindNewUser();
        // No sessionId is given, so this call opens a session, and its message gets seq 1.
        Map<String, Object> first = app.chat(map("agentId", "team_create", "role", "user", "content", "hi"));
        Object sessionId = first.get("sessionId");
        // This call passes status 0 and isCallLLM true, and its result should carry the same
        // teamAssistant entry as getAIInfo. The first call passes neither and gets no such key.
        Map<String, Object> second = app.chat(map("agentId", "team_create", "sessionId", sessionId,
            "content", map("text", "draft"), "status", "0", "isCallLLM", true));
        long done = (long) app.chat(map("agentId", "team_create", "sessionId", sessionId,
            "content", map("text", "draft"), "status", "2")).get("messageId");

        assertEquals(sessionId, second.get("sessionId"));
        assertEquals(1, message(first).getInt("message_seq"));
        assertEquals(2, message(second).getInt("message_seq"));
        assertEquals(sessionId, message(second).getLong("session_id"));
        assertFalse(first.containsKey("teamAssistant"));
        assertEquals(app.getAIInfo("team_create").get("teamAssistant"), second.get("teamAssistant"));
        // Passing a messageId rewrites that message instead of adding one. Both the status 0 and
        // the status 2 message end up with the new content as JSON and message_status 1.
        for (Object id : new Object[] {second.get("messageId"), done}) {
            rewrite(sessionId, id, "final");
            assertEquals("{\"text\":\"final\"}", message(id).getString("content_tag"));
            assertEquals("1", message(id).getString("message_status"));
        }
        // Rewriting the same message again, now at status 1, should leave its content unchanged.
        rewrite(sessionId, done, "again");
        assertEquals("{\"text\":\"final\"}", message(done).getString("content_tag"));
    }

    @Test
    void historyHoldsTheUsersSessionsOfTheAgentInSeqOrder() {
        bindNewUser();
        // This session belongs to the user bound before the second bindNewUser, so it must not
        // show up in the history.
        app.chat(map("agentId", "team_create", "content", "not mine"));
        bindNewUser();
        app.chat(map("agentId", "other_agent", "content", "other"));
        Object sessionId = app.chat(map("agentId", "team_create", "content", "a")).get("sessionId");
        app.chat(map("agentId", "team_create", "sessionId", sessionId, "content", "b"));
        // A record added directly with seq 0 shows that messages are ordered by message_seq, not
        // by when they were saved.
        add("recru_message", "session", sessionId, "billstatus", "C", "message_seq", 0, "content_tag", "zero");

        List<Map<String, Object>> history = app.getHistory("team_create");

        assertEquals(1, history.size());
        assertEquals(sessionId, history.get(0).get("sessionId"));
        List<?> messages = (List<?>) history.get(0).get("messageContent");
        assertEquals(Arrays.asList(0, 1, 2), messages.stream().map(m -> ((Map<?, ?>) m).get("seq")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("zero", "a", "b"),
            messages.stream().map(m -> ((Map<?, ?>) m).get("content")).collect(Collectors.toList()));
    }

    private void rewrite(Object sessionId, Object messageId, String text) {
        app.chat(map("agentId", "team_create", "sessionId", sessionId, "messageId", messageId, "content", map("text", text)));
    }

    private static DynamicObject message(Object idOrResult) {
        Object id = idOrResult instanceof Map ? ((Map<?, ?>) idOrResult).get("messageId") : idOrResult;
        return BusinessDataServiceHelper.loadSingle(id, "recru_message");
    }

    /**
     * Checks one assistant entry: skillType is process, and both ids load records with the given
     * numbers.
     */
    private static void assertAssistant(Object info, String assistant, String flow) {
        Map<?, ?> map = (Map<?, ?>) info;
        assertEquals("process", map.get("skillType"));
        assertEquals(assistant, BusinessDataServiceHelper.loadSingle(map.get("assistantId"), "gai_gpt_assistant_config").getString("number"));
        assertEquals(flow, BusinessDataServiceHelper.loadSingle(map.get("skillId"), "gai_process").getString("number"));
    }
}
