/*
 * Looks up record ids by business number in the assistant-configuration and process entities. A
 * blank number or a number with no match gives a zero value instead of null, so callers can use
 * the result without null checks.
 */
package kd.odc.tf.business.application.chat;

import java.security.SecureRandom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.odc.tf.business.infra.util.HRBaseServiceHelper;
import kd.odc.tf.business.infra.util.HRStringUtils;

public class OrchestrationApp {

    private static final Log LOG = LogFactory.getLog(OrchestrationApp.class);
    private static final HRBaseServiceHelper TASK_RANK_HELPER = new HRBaseServiceHelper("recru_agenttask");
    private static final HRBaseServiceHelper ASSISTANT_HELPER = new HRBaseServiceHelper("gai_gpt_assistant_config");
    private static final HRBaseServiceHelper SKILL_HELPER = new HRBaseServiceHelper("gai_process");
    private static final SecureRandom random = new SecureRandom();

    /**
     * Returns 0L both for a blank number and when no record matches, so a zero id cannot tell
     * those two cases apart. Otherwise it returns the id field of the record that queryOne finds.
     */
    public static Long getAssistantByNumber(String assistantNumber) {
        if (HRStringUtils.isBlank(assistantNumber)) {
            return 0L;
        }
        DynamicObject dynamicObject = ASSISTANT_HELPER.queryOne("id", new QFilter[]{new QFilter("number", "=", assistantNumber)});
        if (null == dynamicObject) {
            return 0L;
        }
        return dynamicObject.getLong("id");
    }

    /**
     * Unlike getAssistantByNumber, this returns the id as a String and falls back to the string
     * "0". The default is overwritten only when a process record matches the number.
     */
    public static String getFlowIdByNumber(String flowNumber) {
        String flowId = "0";
        if (!HRStringUtils.isBlank(flowNumber)) {
            DynamicObject process = SKILL_HELPER.queryOne("number,id", new QFilter[]{new QFilter("number", "=", flowNumber)});
            if (null != process) {
                flowId = process.getString("id");
            }
        }
        return flowId;
    }



}
