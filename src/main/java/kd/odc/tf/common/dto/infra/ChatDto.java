/*
 * One message in a conversation with an agent: which agent and session it belongs to, who sent it,
 * its content, and whether a language model should be called. Callers start a session without a
 * sessionId and pass back the returned id to continue it.
 */
package kd.odc.tf.common.dto.infra;

/**
 * 智能体对话的一条消息：会话、消息与是否调用大模型
 */
public class ChatDto {

    private String agentId;
    /**
     * sessionId groups messages into one conversation; the example sends the value returned by the
     * first chat with the second.
     */
    private String sessionId;
    /**
     * agentSessionId is kept apart from sessionId, so the two ids can differ.
     */
    private String agentSessionId;
    private String sessionStatus;
    private String messageId;
    private String role;
    private String operation;
    /**
     * content is an Object, so a message can carry plain text or structured data.
     */
    private Object content;
    private String status;
    /**
     * A Boolean, so it can be null as well as true or false; the example sets it only on the
     * assistant's message.
     */
    private Boolean callLLM;

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAgentSessionId() {
        return agentSessionId;
    }

    public void setAgentSessionId(String agentSessionId) {
        this.agentSessionId = agentSessionId;
    }

    public String getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(String sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getCallLLM() {
        return callLLM;
    }

    public void setCallLLM(Boolean callLLM) {
        this.callLLM = callLLM;
    }
}
