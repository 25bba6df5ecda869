/*
 * Fills {name} placeholders in an HTML template with values found through two maps, escaping every
 * value inserted. parseTemplate maps each placeholder key through chineseToEnglish and then
 * englishToValue, and passes the result through escapeHtml before it goes into the output; text
 * outside placeholders is copied unchanged.
 */
package kd.odc.tf.business.infra.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlTemplateParser {
    /**
     * Matches a brace pair with at least one non-brace character inside; group 1 is the key
     * without braces, so "{}" is never matched.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\{([^}]+)\\}");
    /**
     * Filled once in the static block and only read after that.
     */
    private static final Map<Character, String> HTML_ESCAPE_MAP = new HashMap<>();

    static {
        HTML_ESCAPE_MAP.put('<', "&lt;");
        HTML_ESCAPE_MAP.put('>', "&gt;");
        HTML_ESCAPE_MAP.put('&', "&amp;");
        HTML_ESCAPE_MAP.put('"', "&quot;");
        HTML_ESCAPE_MAP.put('\'', "&#39;");
    }

    /**
     * 解析HTML模板
     * @param htmlTemplate HTML模板字符串
     * @param chineseToEnglish 中文到英文的映射
     * @param englishToValue 英文到值的映射
     * @return 解析后的HTML字符串
     */
    public String parseTemplate(String htmlTemplate, Map<String, String> chineseToEnglish, Map<String, Object> englishToValue) {
        if (htmlTemplate == null || htmlTemplate.isEmpty()) {
            return "";
        }

        StringBuffer result = new StringBuffer();
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(htmlTemplate);

        while (matcher.find()) {
            String chineseKey = matcher.group(1);
            // 如果存在中文->英文映射则转换，否则保持原样
            String englishKey = chineseToEnglish.containsKey(chineseKey) ? 
                               chineseToEnglish.get(chineseKey) : 
                               matcher.group(0);

            // 获取英文对应的值
            String replacement = englishToValue.containsKey(englishKey) ?
                                Objects.toString(englishToValue.get(englishKey), "") :
                                englishKey; // 如果没有找到值则保持原样

            // 转义HTML特殊字符
            replacement = escapeHtml(replacement);
            // quoteReplacement keeps any "$" or backslash in the value from being read as a group
            // reference, for example a value of "$5" stays "$5".
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        // Copies the text after the last placeholder, which appendReplacement alone leaves out.
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * 转义HTML特殊字符
     * @param input 输入字符串
     * @return 转义后的字符串
     */
    private String escapeHtml(String input) {
        if (input == null) {
            return "";
        }

        StringBuilder escaped = new StringBuilder();

        for (char c : input.toCharArray()) {
            // Every listed character is replaced, including "&", so text that already holds an
            // entity is escaped again, for example "&lt;" becomes "&amp;lt;".
            if (HTML_ESCAPE_MAP.containsKey(c)) {
                escaped.append(HTML_ESCAPE_MAP.get(c));
            } else {
                escaped.append(c);
            }
        }

        // 换行符不在转义表中，转义后替换为<br/>
        return escaped.toString().replace("\n", "<br/>");
    }
}
