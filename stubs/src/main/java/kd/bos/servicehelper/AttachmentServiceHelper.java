// Stand-in for the platform's class: records attachment maps under (form, pk, attachment key), in memory.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {

    private static final Map<String, List<Map<String, Object>>> ATTACHMENTS = new HashMap<>();

    public static synchronized void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        ATTACHMENTS.computeIfAbsent(formId + "/" + pkId + "/" + attachKey, key -> new ArrayList<>()).addAll(attachments);
    }

    public static synchronized Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds,
                                                                                     String attachKey, boolean withUrl) {
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        for (Object pkId : pkIds) {
            List<Map<String, Object>> found = new ArrayList<>();
            ATTACHMENTS.getOrDefault(formId + "/" + pkId + "/" + attachKey, new ArrayList<>()).forEach(one -> {
                Map<String, Object> copy = new HashMap<>(one);
                copy.put("relativeUrl", one.get("url"));
                found.add(copy);
            });
            if (!found.isEmpty()) {
                result.put(String.valueOf(pkId), found);
            }
        }
        return result;
    }
}
