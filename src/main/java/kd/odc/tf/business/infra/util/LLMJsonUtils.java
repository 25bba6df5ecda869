/*
 * Turns the text a language model returns into fastjson objects or arrays. It strips markdown code
 * fences, leading and trailing newlines and escape sequences (in an array, only when it is not
 * already valid JSON) before parsing, and if the first parse fails it retries once on the cleaned
 * text after removing literal "\n" sequences and escaped quotes. Both parse methods return null
 * instead of throwing when the input is blank, cannot be cleaned, or still fails to parse.
 */
package kd.odc.tf.business.infra.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.annotation.Nullable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 解析LLM返回的JSON文本，清理其中多余的换行与转义字符。
 */
public class LLMJsonUtils {

    private static final Log log = LogFactory.getLog(LLMJsonUtils.class);

    @Nullable
    public static JSONObject parseJson(String jsonStr) {
        // Logs the whole input, so the log will hold the raw model reply.
        log.info("AiRecruitPublishService.parseJson start input {}", jsonStr);
        try {
            if (HRStringUtils.isBlank(jsonStr)) {
                log.error("AiRecruitPublishService.parseJson jsonStr is blank");
                return null;
            }
            // jsonStr is reassigned here, so the retry below works on the cleaned text, not the
            // raw input.
            jsonStr = extractAndCleanJson(jsonStr);
            if (HRStringUtils.isBlank(jsonStr)) {
                log.error("AiRecruitPublishService.parseJson after extractAndCleanJson is blank");
                return null;
            }
            return JSON.parseObject(jsonStr);
        } catch (Exception e) {
            // 解析失败时去掉转义后重试
            try {
                if (jsonStr == null || jsonStr.isEmpty()) {
                    return null;
                }
                // Removes literal "\n" pairs and turns \" into ", for example {\"a\":1} becomes
                // {"a":1}, which then parses.
                String unescaped = jsonStr.replace("\\n", "").replace("\\\"", "\"");
                return JSON.parseObject(unescaped);
            } catch (Exception exception) {
                log.error("AiRecruitPublishService.parseJson {} parse json error ", jsonStr, exception);
            }

            return null;
        }
    }

    @Nullable
    public static JSONArray parseJsonArray(String jsonStr) {
        try {
            if (HRStringUtils.isBlank(jsonStr)) {
                return null;
            }
            // Keeps only the first top-level array; a null result from the extractor is caught by
            // the blank check below.
            jsonStr = extractAndCleanJsonArray(jsonStr);
            if (HRStringUtils.isBlank(jsonStr)) {
                return null;
            }
            return JSON.parseArray(jsonStr);
        } catch (Exception e) {
            // 解析失败时去掉转义后重试
            try {
                if (jsonStr == null || jsonStr.isEmpty()) {
                    return null;
                }
                String unescaped = jsonStr.replace("\\n", "").replace("\\\"", "\"");
                return JSON.parseArray(unescaped);
            } catch (Exception exception) {
                log.warn("{} parse json error ", jsonStr, exception);
            }

            return null;
        }
    }


    public static String extractAndCleanJsonArray(String input) {
        // Drops the markdown fence markers; any text around the fences stays until the bracket
        // scan below.
        if (input.contains("```json")) {
            input = input.replace("```json", "").replace("```", "");
        }
        int bracketCount = 0;
        int start = -1;
        int end = -1;
        // Counts nesting depth so the span runs from the first "[" to the "]" that brings the
        // depth back to zero, for example "x [1,[2]] y" gives start 2 and end 8, the text
        // "[1,[2]]". Brackets inside string values are counted too.
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '[') {
                if (bracketCount == 0) {
                    start = i;
                }
                bracketCount++;
            } else if (c == ']') {
                bracketCount--;
                if (bracketCount == 0) {
                    end = i;
                    break;
                }
            }
        }
        // No opening bracket, or no closing one at depth zero, gives null.
        if (start < 0 || end <= start) {
            return null;
        }
        return replaceNotNeedChar(input, start, end);
    }

    // 去除字符串首尾多余的引号
    public static String removeFirstAndLastQuotes(String result) {
        // Removes quotes that wrap a whole object, for example "\"{\"a\":1}\"" becomes
        // "{\"a\":1}"; quotes in any other position are left alone.
        if (!HRStringUtils.isBlank(result)) {
            result = result.trim();
            if (result.startsWith("\"{")) {
                result = result.replaceFirst("^\"\\{", "{");
            }
            if (result.endsWith("}\"")) {
                result = result.replaceFirst("}\\\"$", "}");
            }
        }
        return result;
    }


    public static String extractAndCleanJson(String input) {
        if (input.contains("```json")) {
            input = input.replace("```json", "").replace("```", "");
        }
        // 去除首尾空白后逐步处理
        String trimmed = input.trim();

        // 逐步去除开头的换行符和字面量 \n
        while (trimmed.startsWith("\n") || trimmed.startsWith("\\n")) {
            if (trimmed.startsWith("\n")) {
                trimmed = trimmed.substring(1).trim();
            } else if (trimmed.startsWith("\\n")) {
                trimmed = trimmed.substring(2).trim();
            }
        }

        // 逐步去除结尾的换行符和字面量 \n
        while (trimmed.endsWith("\n") || trimmed.endsWith("\\n")) {
            if (trimmed.endsWith("\n")) {
                trimmed = trimmed.substring(0, trimmed.length() - 1).trim();
            } else if (trimmed.endsWith("\\n")) {
                trimmed = trimmed.substring(0, trimmed.length() - 2).trim();
            }
        }
        // 处理外部换行
        return processExternalNewlines(trimmed);
    }

    /**
     * Walks the text tracking whether it is inside a quoted string and whether the previous
     * character was an unpaired backslash. A literal "\n" outside quotes is removed and one inside
     * quotes is kept, so {\n"a":"x\ny"} becomes {"a":"x\ny"}.
     */
    private static String processExternalNewlines(String jsonStr) {
        StringBuilder result = new StringBuilder();
        boolean inQuotes = false;
        boolean escaped = false;

        for (int i = 0; i < jsonStr.length(); i++) {
            char c = jsonStr.charAt(i);

            if (c == '\\' && !escaped) {
                escaped = true;
                result.append(c);
            } else if (c == '"' && !escaped) {
                inQuotes = !inQuotes;
                result.append(c);
            } else if (escaped && c == 'n') {
                if (inQuotes) {
                    result.append("n"); // 保留引号内的转义换行
                } else {
                    // 删除引号外的转义换行
                    result.deleteCharAt(result.length() - 1); // 移除反斜杠
                }
                escaped = false;
            } else {
                result.append(c);
                escaped = false;
            }
        }

        return result.toString();
    }

    /**
     * start and end are inclusive positions of the brackets, as found by extractAndCleanJsonArray.
     */
    public static String replaceNotNeedChar(String input, int start, int end) {
        // 1. 提取JSON字符串
        String jsonPart = input.substring(start, end + 1);
        // 已是合法JSON时原样返回，保留值内的转义引号与换行
        if (JSON.isValidArray(jsonPart)) {
            return jsonPart;
        }
        // 2. 逐步处理双层转义
        for (int i = 0; i < 3; i++) { // 处理三次双层转义
            jsonPart = jsonPart
                    .replace("\\n", "")   // 移除所有\\n
                    .replace("\\\"", "\"")  // 恢复引号
                    .replace("\\\\", "\\"); // 恢复反斜杠
        }
        // 3. 强制清理所有换行符和特殊转义
        jsonPart = jsonPart
                .replaceAll("[\\n\\r\\t]", "")      // 移除所有类型的换行符
                .replaceAll("\\\\", "")       // 移除所有反斜杠
                .trim();                           // 去除首尾空白
        return jsonPart;
    }

}
