/*
 * Calls a remote prompt service synchronously and turns its raw reply map into either plain model
 * text or a success/errMsg/data map. It also parses model text into label lists and looks up
 * prompt records. syncCall is the only place that invokes the service. dealSyncGPTResult and
 * dealSyncGPTResult2 both go through it and then check, in order, an empty reply, the "status"
 * flag and the "data" entry, reading the text from data's "llmValue". formatResult strips Markdown
 * code fences from model text before dealAiLabelGptResult parses it as JSON. The prompt lookups
 * query the gai_prompt entity by number through one shared helper.
 */
package kd.odc.tf.business.infra.aiplatform;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.odc.tf.business.infra.util.CommonUtils;
import kd.odc.tf.business.infra.util.HRBaseServiceHelper;
import kd.odc.tf.business.infra.util.HRMServiceHelper;
import kd.odc.tf.business.infra.util.HRStringUtils;

public class AIPromptService {

    private final static Log LOG = LogFactory.getLog(AIPromptService.class);

    private static final String GPT_DATA_KEY = "data";

    private static final String GPT_RESULT_KEY = "llmValue";

    private static final String ERROR_CODE = "errCode";

    /**
     * Public because dealSyncGPTResult returns this code itself instead of model text, so callers
     * compare the returned string against it.
     */
    public static final String TIPS_DELETE_CODE = "ai.gai.10009";

    /**
     * One static helper bound to the gai_prompt entity, shared by all three prompt lookups below.
     */
    private static final HRBaseServiceHelper PROMPT_HELPER = new HRBaseServiceHelper("gai_prompt");

    public static final int INIT_CAPACITY = 16;

    /**
     * 同步返回调用AI识别结果
     *
     * @param gptId
     * @param input
     * @param param
     * @return 识别结果文本
     */
    public static String dealSyncGPTResult(long gptId, String input, Map<String, String> param) {
        LOG.info(String.format("AiRecruitPromptService#getSyncGPTResult gpt  %d  ", gptId));
        // syncCall returns an empty map when the remote call throws, and the service itself may
        // hand back null, so both cases end here with an empty string.
        Map<String, Object> map = syncCall(gptId, input, param);
        if (null == map || map.isEmpty()) {
            LOG.warn(String.format("AiRecruitPromptService# GPT result is empty by gpt ID %s ", gptId));
            return "";
        }
        LOG.info(String.format("AiRecruitPromptService#getSyncGPTResult gpt %d ", gptId));
        // 先判断错误码
        Object errorCodeObj = map.get(ERROR_CODE);
        // The error code is checked before status, so a reply carrying this code returns it even
        // when its status is false.
        if (TIPS_DELETE_CODE.equals(errorCodeObj)) {
            return TIPS_DELETE_CODE;
        }
        // 判断是否成功
        Object statusObject = map.get("status");
        if (null != statusObject) {
            // The status value must be a Boolean; a missing status and a false status both give an
            // empty string.
            Boolean status = (Boolean) statusObject;
            if (!status) {
                LOG.warn(String.format("AiRecruitPromptService# GPT result status is  empty by gpt ID %s ", gptId));
                return "";
            }
        } else {
            LOG.warn(String.format("AiRecruitPromptService# GPT result status is  empty by gpt ID %s ", gptId));
            return "";
        }
        // 下面处理正确内容
        Object dataObject = map.get(GPT_DATA_KEY);
        if (null == dataObject) {
            LOG.warn(String.format("AiRecruitPromptService# GPT result data is error by gpt ID %s ", gptId));
            return "";
        }
        // Round-trips data through a JSON string so that whatever type the service put under
        // "data" can be read as a JSONObject; a data object without llmValue returns null, not "".
        JSONObject dataJson = JSONObject.parseObject(JSONObject.toJSONString(dataObject));
        return dataJson.getString(GPT_RESULT_KEY);
    }

    /**
     * 同步返回调用AI识别结果，多了返回值success,errMsg
     *
     * @param gptId
     * @param input
     * @param param
     * @return Map<String, Object>
     */
    public static Map<String, Object> dealSyncGPTResult2(long gptId, String input, Map<String, String> param) {
        LOG.info(String.format("kd.tsc.recru.business.infra.aiplatform.AiRecruitPromptService.dealSyncGPTResult2 AiRecruitPromptService#getSyncGPTResult gpt  %d  ", gptId));
        Map<String, Object> map = syncCall(gptId, input, param);

        // The map always carries the keys success, errMsg and data. It starts as a success and
        // each failure path below overwrites all three.
        Map<String, Object> returnMap = new HashMap<String, Object>(INIT_CAPACITY);
        returnMap.put("success", true);
        returnMap.put("errMsg", "");
        returnMap.put(GPT_DATA_KEY, "");

        if (null == map || map.isEmpty()) {
            returnMap.put("success", false);
            returnMap.put(GPT_DATA_KEY, "");
            returnMap.put("errMsg", ResManager.loadKDString("大模型调用失败，请联系管理员查看。",
                    "AiRecruitPromptService_1", "odc-tf-business", new Object[0]));
            LOG.warn(String.format("kd.tsc.recru.business.infra.aiplatform.AiRecruitPromptService.dealSyncGPTResult2 AiRecruitPromptService# GPT result is " +
                    "empty by gpt ID %s ", gptId));
            return returnMap;
        }
        LOG.info(String.format("AiRecruitPromptService#getSyncGPTResult gpt %d ", gptId));
        // 判断是否成功
        Object statusObject = map.get("status");
        if (null == statusObject || !(Boolean) statusObject) {
            returnMap.put("success", false);
            // On a failed status the message is copied from the reply's own errMsg, which may be
            // null. The empty-reply and missing-data paths use the localized message instead.
            returnMap.put("errMsg", map.get("errMsg"));
            returnMap.put(GPT_DATA_KEY, "");
            LOG.warn(String.format("AiRecruitPromptService# GPT result status is  empty by gpt ID %s  ", gptId));
            return returnMap;
        }


        // 下面处理正确内容
        Object dataObject = map.get(GPT_DATA_KEY);
        if (null == dataObject) {
            LOG.warn(String.format("AiRecruitPromptService# GPT result data is error by gpt ID %s ", gptId));
            returnMap.put("success", false);
            returnMap.put("errMsg", ResManager.loadKDString("大模型调用失败，请联系管理员查看。",
                    "AiRecruitPromptService_1", "odc-tf-business", new Object[0]));
            returnMap.put(GPT_DATA_KEY, "");
            LOG.warn(String.format("kd.tsc.recru.business.infra.aiplatform.AiRecruitPromptService.dealSyncGPTResult2 AiRecruitPromptService# GPT result is " +
                    "empty by gpt ID %s ", gptId));
            return returnMap;
        }
        JSONObject dataJson = JSONObject.parseObject(JSONObject.toJSONString(dataObject));
        // 同步返回信息
        returnMap.put("success", true);
        returnMap.put("errMsg", "");
        // Same key as GPT_DATA_KEY; the value is null if the data object has no llmValue.
        returnMap.put("data", dataJson.getString(GPT_RESULT_KEY));
        LOG.warn(String.format("kd.tsc.recru.business.infra.aiplatform.AiRecruitPromptService.dealSyncGPTResult2 AiRecruitPromptService# GPT result is " +
                "empty by gpt ID %s ", gptId));
        return returnMap;
    }

    /**
     * 同步返回调用AI识别结果
     *
     * @param gptId
     * @param input
     * @param param
     * @return Map<String, Object>
     */

    public static Map<String, Object> syncCall(long gptId, String input, Map<String, String> param) {
        // Blank input is replaced by a localized default word, so the remote service never
        // receives blank input.
        if (HRStringUtils.isBlank(input)) {
            input = ResManager.loadKDString("生成", "AiRecruitPromptService_0",
                    "odc-tf-business", new Object[0]);
        }
        long start = System.currentTimeMillis();
        Map<String, Object> map = new HashMap<>();
        try {
            // The unchecked cast is inside the try, so a non-map reply fails like any other
            // exception: it is logged and the empty map is returned.
            map = (Map<String, Object>) HRMServiceHelper.invokeBizService("ai", "gai",
                    "GaiPromptService", "syncCall", gptId, input, param);
        } catch (Exception e) {
            LOG.warn("AiRecruitPromptService.syncCall error", e);
        }
        // Elapsed time is logged on both the success and the failure path.
        LOG.info("AiRecruitPromptService# invoke GPT cost  " + (System.currentTimeMillis() - start));
        return map;
    }

    public static Map<String, List<String>> dealAiLabelGptResult(String gptResult, Map<String, String> keyMapping) {
        // Fences are stripped without line-break conversion so the text stays parseable JSON. For
        // example, "```json\n{...}\n```" becomes "\n{...}\n" (see formatResult).
        String result = formatResult(gptResult, false);
        if (HRStringUtils.isBlank(result)) {
            return new HashMap<>();
        }
        Map<String, List<String>> labelListMap = new HashMap<>();
        try {
            JSONObject labelJson = JSONObject.parseObject(result);
            if (null == labelJson) {
                return new HashMap<>();
            }
            // keyMapping maps a key in the model's JSON to the key used in the result. Each array
            // element is turned into text with toString, and keys absent from the JSON are left
            // out rather than mapped to empty lists.
            keyMapping.forEach((jsonArrayKey, listMapKey) -> {
                JSONArray labelArray = labelJson.getJSONArray(jsonArrayKey);
                if (null != labelArray) {
                    List<String> list = labelArray.stream().map(Object::toString).collect(Collectors.toList());
                    labelListMap.put(listMapKey, list);
                }
            });
        } catch (Exception e) {
            // Failures are logged, not thrown. A parse error gives an empty map, and entries added
            // before a later failure remain in the result.
            LOG.warn("dealAiLabelGptResult to json error ", e);
        }
        return labelListMap;
    }

    /**
     * 格式化结果
     *
     * @param result
     * @return
     */
    public static String formatResult(String result, boolean needBr) {
        if (HRStringUtils.isBlank(result)) {
            return result;
        }
        // Every backslash is removed before splitting, so escaped quotes such as \" become plain
        // quotes.
        result = result.replace("\\", "");
        // String.split drops trailing empty parts. One part means there is no fence. Two parts
        // mean text before or after a single fence, and the non-blank side is kept:
        // "```json\n{}\n```" gives ["", "json\n{}\n"]. Three parts mean text before, a fenced body
        // and text after, and only the body is kept. With more parts the whole text is kept.
        String[] split = result.split("```");
        if (split.length == 1) {
            // needBr turns newlines into "</br>" for display and returns before the "json" removal
            // below.
            if (needBr) {
                return result.replaceAll("\n", "</br>");
            }
            return result;
        }
        if (split.length == 2) {
            result = HRStringUtils.isBlank(split[0]) ? split[1] : split[0];
        }
        if (split.length == 3) {
            result = split[1];
        }
        if (needBr) {
            return result.replaceAll("\n", "</br>");
        }
        // Only the first occurrence of "json" is removed, such as the tag left at the start of the
        // fenced body; the needBr path keeps it.
        return result.replaceFirst("json", "");
    }

    public static long getPromptIdByModelNumber(String modelNumber) {
        DynamicObject[] prompts = PROMPT_HELPER.query("id", new QFilter[]{new QFilter("number", "=", modelNumber)});
        // Zero means no prompt has that number; when several rows match, the first one returned
        // wins.
        if (null == prompts || prompts.length == 0) {
            return 0L;
        }
        return prompts[0].getLong("id");
    }

    /**
     * 获取提示词
     *
     * @param dicNumber 字典项编码
     * @return
     */
    public static long getPromptId(String dicNumber) {
        String promptNumber = CommonUtils.getValueByConfigNum(dicNumber);
        if (HRStringUtils.isBlank(promptNumber)) {
            return 0L;
        }
        // Only the id column is loaded, and 0 signals not found, as in getPromptIdByModelNumber.
        DynamicObject[] prompts = PROMPT_HELPER.query("id", new QFilter[]{new QFilter("number", "=", promptNumber)});
        if (null == prompts || prompts.length == 0) {
            return 0L;
        }
        return prompts[0].getLong("id");
    }

    /**
     * 获取提示词
     *
     * @param dicNumber 字典项编码
     * @return
     */
    public static String getPrompt(String dicNumber) {
        String promptNumber = CommonUtils.getValueByConfigNum(dicNumber);
        if (HRStringUtils.isBlank(promptNumber)) {
            return null;
        }
        // Only prompt_tag is loaded. When nothing matches this returns null, unlike the id
        // lookups, which return 0.
        DynamicObject[] prompts = PROMPT_HELPER.query("prompt_tag", new QFilter[]{new QFilter("number", "=", promptNumber)});
        if (null == prompts || prompts.length == 0) {
            return null;
        }
        return prompts[0].getString("prompt_tag");
    }
}
