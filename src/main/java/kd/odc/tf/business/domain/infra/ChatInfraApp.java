/*
 * Exposes chat persistence as map-in, map-out calls on top of ChatHistoryDomainService. chat
 * converts the request map to a ChatDto, makes sure a session and a message exist by creating or
 * updating them, and returns their ids, plus agent details from TeamApp when isCallLLM is set.
 * getHistory rebuilds the current user's sessions for one agent, each with its messages ordered by
 * sequence. getAIInfo returns the same TeamApp agent details on their own.
 */
package kd.odc.tf.business.domain.infra;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.odc.tf.business.application.team.TeamApp;
import kd.odc.tf.business.infra.util.HRStringUtils;
import kd.odc.tf.common.dto.infra.ChatDto;

@Deprecated
public class ChatInfraApp {
    private ChatHistoryDomainService chatHistoryDomainService=new ChatHistoryDomainService();

    private TeamApp teamApp=new TeamApp();

    public Map<String, Object> chat(Map<String, Object> params) {
        // The map is serialized to JSON and parsed back so that matching keys fill the ChatDto
        // fields.
        ChatDto chatDto = JSONObject.parseObject(JSONObject.toJSONString(params), ChatDto.class);

        // isCallLLM is parsed from its string form, so "true" in any letter case turns it on, and
        // a missing key or any other value turns it off.
        chatDto.setCallLLM(params.get("isCallLLM") != null && Boolean.parseBoolean(params.get("isCallLLM").toString()));

        String agentId = chatDto.getAgentId();

        String sessionIdStr = chatDto.getSessionId();

        long sessionId;
        if (HRStringUtils.isBlank(sessionIdStr)) {
            sessionId = chatHistoryDomainService.saveSession(agentId);
        }else{
            // A non-numeric id makes Long.parseLong throw NumberFormatException.
            sessionId=Long.parseLong(sessionIdStr);
        }
        // This runs for new sessions too, so last_message_time is refreshed to now on every chat
        // call.
        chatHistoryDomainService.updateSession(sessionId,chatDto.getAgentSessionId(),chatDto.getSessionStatus(),new Date());

        // Writing the id back before saveMessage stops that method from creating a second session
        // for a DTO that had none.
        chatDto.setSessionId(String.valueOf(sessionId));


        String messageIdStr = chatDto.getMessageId();
        long messageId;
        if (HRStringUtils.isBlank(messageIdStr)) {
            messageId = chatHistoryDomainService.saveMessage(chatDto);
        } else {
            messageId = Long.parseLong(messageIdStr);
            // When the stored message's status is not "0" or "2" this update quietly does nothing,
            // but the given id is still returned.
            chatHistoryDomainService.updateMessageById(messageId,JSONObject.toJSONString(chatDto.getContent()));
        }

        chatDto.setMessageId(String.valueOf(messageId));

        Map<String, Object> result=new HashMap<>();
        // Agent details are added only when isCallLLM was true; the three ids below are always
        // present.
        if (chatDto.getCallLLM()) {
            teamApp.getAiInfo(result, agentId);
        }

        result.put("agentId",agentId);
        result.put("sessionId",sessionId);
        result.put("messageId",messageId);

        return result;
    }

    public List<Map<String, Object>> getHistory(String agentId) {
        long currUserId = RequestContext.get().getCurrUserId();

        DynamicObject[] sessionArray = chatHistoryDomainService.getSessionByCreator(currUserId, agentId);
        // An empty list is returned when the user has no sessions for this agent, and also when
        // none of those sessions has any message.
        if (null == sessionArray || sessionArray.length == 0) {
            return Lists.newArrayList();
        }

        Map<Long, DynamicObject> sessionMap = Arrays.stream(sessionArray).collect(Collectors.toMap(session -> session.getLong("id"), session -> session));

        List<Long> sessionIdList = Arrays.stream(sessionArray).map(session -> session.getLong("id")).collect(Collectors.toList());

        DynamicObject[] messageArray = chatHistoryDomainService.getMessageBySession(sessionIdList);
        if (null == messageArray || messageArray.length == 0) {
            return Lists.newArrayList();
        }

        List<Map<String, Object>> chatHistoryList = new ArrayList<>(sessionArray.length);

        // Messages are grouped by the id of their session, and the filter below skips sessions
        // that have no messages.
        Map<Long, List<DynamicObject>> messageMap = Arrays.stream(messageArray).collect(Collectors.groupingBy(message -> message.getLong("session.id")));
        // 按会话的创建顺序输出
        sessionIdList.stream().filter(messageMap::containsKey).forEach(sId -> {
            List<DynamicObject> messages = messageMap.get(sId);
            DynamicObject session = sessionMap.get(sId);
            if (null == session) {
                return;
            }

            Map<String, Object> sessionMessageMap = new HashMap<>();
            chatHistoryList.add(sessionMessageMap);

            // Ascending by message_seq, so messages stored with seq 3, 1, 2 are listed as 1, 2, 3.
            messages.sort((o1, o2) -> {
                int seq1 = o1.getInt("message_seq");
                int seq2 = o2.getInt("message_seq");
                if (seq1 == seq2) {
                    return 0;
                }
                return seq1 < seq2 ? -1 : 1;
            });

            sessionMessageMap.put("sessionId", sId);
            sessionMessageMap.put("sessionStatus", session.getString("session_status"));
            sessionMessageMap.put("agentSessionId", session.getString("agent_session"));
            sessionMessageMap.put("agentId", session.getString("biz_scene"));
            List<Map<String, Object>> messageContentList = new ArrayList<>();
            sessionMessageMap.put("messageContent", messageContentList);
            messages.forEach(message -> {
                Map<String, Object> messageContentMap = new HashMap<>();

                messageContentMap.put("messageId", message.getLong("id"));
                // content_tag is the field that saveMessage and updateMessageById write the
                // message text into.
                messageContentMap.put("content", message.getString("content_tag"));
                messageContentMap.put("role", message.getString("message_role"));
                messageContentMap.put("seq",message.getInt("message_seq"));

                messageContentList.add(messageContentMap);
            });
        });

        return chatHistoryList;
    }

    /**
     * 解析agent的配置
     * @param agentId 智能体Id
     */
	public Map<String, Object> getAIInfo(String agentId) {
		// TeamApp.getAiInfo fills this map in place, the same call chat makes when isCallLLM is
		// true.
		Map<String, Object> result = new HashMap<>(16);

		teamApp.getAiInfo(result, agentId);

		return result;
	}
}
