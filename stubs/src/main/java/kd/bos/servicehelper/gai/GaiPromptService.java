// Stand-in for the platform's prompt service: it runs no model; a known prompt answers with the input itself.
package kd.bos.servicehelper.gai;

import java.util.HashMap;
import java.util.Map;

import kd.bos.servicehelper.QueryServiceHelper;

public class GaiPromptService {

    public Map<String, Object> syncCall(long gptId, String input, Map<String, String> params) {
        Map<String, Object> reply = new HashMap<>();
        if (QueryServiceHelper.exists("gai_prompt", gptId)) {
            Map<String, Object> data = new HashMap<>();
            data.put("llmValue", input);
            reply.put("status", true);
            reply.put("data", data);
        } else {
            reply.put("status", false);
            reply.put("errCode", "ai.gai.10009");
            reply.put("errMsg", "prompt " + gptId + " does not exist");
        }
        return reply;
    }
}
