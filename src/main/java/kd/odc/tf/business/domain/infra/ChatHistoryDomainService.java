/*
 * Stores chat sessions and their messages through two HRBaseServiceHelper instances, one bound to
 * the session entity and one to the message entity. saveMessage calls saveSession when the DTO has
 * no session id, then numbers the new message one past the count of existing messages in that
 * session. Every record written here gets billstatus "C", and both query methods filter on that
 * same status. The two update methods load one row by id, change only some fields, and return
 * silently if no row matches.
 */
package kd.odc.tf.business.domain.infra;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.odc.tf.business.infra.util.HRBaseServiceHelper;
import kd.odc.tf.business.infra.util.HRStringUtils;
import kd.odc.tf.business.infra.util.UniqueIdUtil;
import kd.odc.tf.common.dto.infra.ChatDto;

public class ChatHistoryDomainService {
    private static final String RECRU_SESSION = "recru_session";
    private static final String RECRU_MESSAGE = "recru_message";

    private HRBaseServiceHelper sessionServiceHelper = new HRBaseServiceHelper(RECRU_SESSION);
    private HRBaseServiceHelper messageServiceHelper = new HRBaseServiceHelper(RECRU_MESSAGE);

    public long saveSession(String agentId) {
        DynamicObject session = sessionServiceHelper.generateEmptyDynamicObject();

        Date now = new Date();
        String billNo = UniqueIdUtil.generateGlobalUniqueId();
        long currUserId = RequestContext.get().getCurrUserId();
        // The generated id is returned so callers can link messages to this session; the title
        // simply reuses the bill number.
        long id = ID.genLongId();

        session.set("id", id);
        session.set("billno",billNo);
        session.set("title",billNo);
        session.set("billstatus", "C");
        session.set("biz_scene",agentId);
        session.set("session_status","1");
        // Starts equal to the creation time; updateSession moves it forward as the chat goes on.
        session.set("last_message_time",now);

        session.set("createtime",now);
        session.set("creator",currUserId);
        session.set("modifytime",now);
        session.set("modifier",currUserId);

        sessionServiceHelper.save(new DynamicObject[]{session});

        return id;
    }

    public DynamicObject[] getSessionByCreator(long userId,String agentId){
        QFilter[] filters = new QFilter[]{
                new QFilter("creator", "=", userId),
                new QFilter("billstatus", "=", "C"),
                new QFilter("biz_scene","=",agentId),
        };
        // Only sessions that the given user created for the given agent are returned.
        return sessionServiceHelper.query("id,title,biz_scene,agent_session,session_status,last_message_time", filters, "createtime");
    }

    public void updateSession(long sessionId, String agentSessionId, String sessionStatus, Date lastMessageTime) {
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "=", sessionId)
        };
        DynamicObject session = sessionServiceHelper.queryOne("last_message_time,agent_session,session_status", filters);
        if (null == session) {
            return;
        }
        // A blank or null argument leaves the stored field unchanged, so callers pass only the
        // values that changed.
        if (HRStringUtils.isNotBlank(agentSessionId)) {
            session.set("agent_session", agentSessionId);
        }
        if (HRStringUtils.isNotBlank(sessionStatus)) {
            session.set("session_status", sessionStatus);
        }

        if (null != lastMessageTime) {
            session.set("last_message_time", lastMessageTime);
        }

        sessionServiceHelper.save(new DynamicObject[]{session});
    }

    public DynamicObject[] getMessageBySession(List<Long> sessionIdList){
        // The sequence numbering in saveMessage relies on this query, so only messages with
        // billstatus "C" are counted.
        return messageServiceHelper.query("session,message_role,message_seq,is_call_llm,operation,content,content_tag,message_status",
                new QFilter[]{
                        new QFilter("billstatus","=","C"),
                        new QFilter("session","in",sessionIdList)
                });
    }

    public long saveMessage(ChatDto chatDto) {
        String sessionIdStr = chatDto.getSessionId();

        long sessionId;
        // With no session id a new session is created here, so a DTO without one still yields a
        // linked message.
        if (HRStringUtils.isBlank(sessionIdStr)) {
            sessionId = this.saveSession(chatDto.getAgentId());
        } else {
            sessionId = Long.parseLong(sessionIdStr);
        }

        DynamicObject[] messageBySessionArray = this.getMessageBySession(Lists.newArrayList(sessionId));

        // Sequence is count plus one: a session that already holds 3 messages gives the new
        // message seq 4, and a null result gives 1.
        int seq = null==messageBySessionArray?1:messageBySessionArray.length +1;

        Date now = new Date();

        DynamicObject message = messageServiceHelper.generateEmptyDynamicObject();

        long currUserId = RequestContext.get().getCurrUserId();
        long id = ID.genLongId();

        message.set("id",id);
        message.set("billno", UniqueIdUtil.generateGlobalUniqueId());
        message.set("billstatus", "C");
        message.set("session",sessionId);
        message.set("message_role",chatDto.getRole());
        message.set("message_seq",seq);
        message.set("is_call_llm",chatDto.getCallLLM());
        message.set("operation",chatDto.getOperation());
        // The DTO content is stored in content_tag, which is also the field getHistory reads back
        // as the message text.
        message.set("content_tag",chatDto.getContent());
        message.set("message_status",chatDto.getStatus());

        message.set("creator",currUserId);
        message.set("modifytime",now);
        message.set("createtime",now);
        message.set("modifier",currUserId);

        messageServiceHelper.save(new DynamicObject[]{message});

        return id;
    }

    public void updateMessageById(long messageId, String content) {
        // Only messages whose status is "0" or "2" are matched; for any other status queryOne
        // finds nothing and the method returns without saving.
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "=", messageId),
                new QFilter("message_status","in",Lists.newArrayList("0", "2"))
        };
        DynamicObject message = messageServiceHelper.queryOne("message_status,content,content_tag", filters);
        if (null == message) {
            return;
        }

        message.set("content_tag", content);
        // Marking the message "1" means a second call on the same id no longer matches the filter
        // above.
        message.set("message_status", "1");

        messageServiceHelper.save(new DynamicObject[]{message});
    }

}
