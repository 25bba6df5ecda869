/*
 * Tests AIPromptService's static helpers. They unpack a synchronous prompt reply into a string or
 * a success map, strip code fences and rename label keys in model output, and find a prompt id by
 * its number or through a tf_param setting whose value is that number. Prompt numbers carry the
 * user id so they stay unique.
 */
package kd.odc.tf.business.infra.aiplatform;

import static kd.odc.tf.business.TestRecords.add;
import static kd.odc.tf.business.TestRecords.bindNewUser;
import static kd.odc.tf.business.infra.aiplatform.AIPromptService.formatResult;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AIPromptServiceTest {

    @Test
    void promptServiceReplyIsUnpacked() {
        long known = add("gai_prompt", "number", "p" + bindNewUser());
        // Adding 1000 to the saved id gives an id the test expects to match no prompt.
        long unknown = known + 1000;

        assertEquals("hello", AIPromptService.dealSyncGPTResult(known, "hello", null));
        // A blank reply is replaced by a fixed text.
        assertEquals("生成", AIPromptService.dealSyncGPTResult(known, " ", null));
        // For an unknown prompt the reply is dropped and the fixed string ai.gai.10009 comes back.
        assertEquals("ai.gai.10009", AIPromptService.dealSyncGPTResult(unknown, "hello", null));

        Map<String, Object> ok = AIPromptService.dealSyncGPTResult2(known, "hello", null);
        assertEquals(true, ok.get("success"));
        assertEquals("hello", ok.get("data"));
        Map<String, Object> failed = AIPromptService.dealSyncGPTResult2(unknown, "hello", null);
        assertEquals(false, failed.get("success"));
        // On failure, errMsg equals the one syncCall reports for the same arguments, and data is
        // an empty string.
        assertEquals(AIPromptService.syncCall(unknown, "hello", null).get("errMsg"), failed.get("errMsg"));
        assertEquals("", failed.get("data"));
    }

    @Test
    void fencesAreStrippedAndLabelsMapped() {
        // Only the text between the fences is kept, with its newlines. With true, newlines become
        // </br> tags.
        assertEquals("\n{\"a\":1}\n", formatResult("```json\n{\"a\":1}\n```", false));
        assertEquals("\n[1]\n", formatResult("Here:```json\n[1]\n```Done", false));
        assertEquals("a</br>b", formatResult("a\nb", true));

        Map<String, String> keyMapping = new HashMap<>();
        keyMapping.put("skills", "skillList");
        keyMapping.put("tools", "toolList");
        Map<String, ?> labels = AIPromptService.dealAiLabelGptResult("```json\n{\"skills\":[\"java\",\"sql\"]}\n```",
            keyMapping);
        // Keys are renamed through keyMapping. The reply has no tools key, so only skillList
        // appears. Unparsable text gives an empty map.
        assertEquals(1, labels.size());
        assertEquals(Arrays.asList("java", "sql"), labels.get("skillList"));
        assertTrue(AIPromptService.dealAiLabelGptResult("not json", keyMapping).isEmpty());
    }

    @Test
    void promptsAreFoundByNumberOrBySetting() {
        String u = "" + bindNewUser();
        long prompt = add("gai_prompt", "number", "p" + u, "prompt_tag", "Suggest roles");
        add("tf_param", "number", "code" + u, "value", "p" + u);
        add("tf_param", "number", "lost" + u, "value", "none" + u);

        assertEquals(prompt, AIPromptService.getPromptIdByModelNumber("p" + u));
        assertEquals(0L, AIPromptService.getPromptIdByModelNumber("none" + u));
        // The code is looked up in tf_param, and its value is resolved as a prompt number. A value
        // naming no prompt, or a code with no param, gives 0 and a null prompt.
        assertEquals(prompt, AIPromptService.getPromptId("code" + u));
        assertEquals("Suggest roles", AIPromptService.getPrompt("code" + u));
        for (String code : new String[] {"lost" + u, "unset" + u}) {
            assertEquals(0L, AIPromptService.getPromptId(code));
            assertNull(AIPromptService.getPrompt(code));
        }
    }
}
