// Stand-in for the platform's class: the attachment path tenant/account/uuid/name.
package kd.bos.util;

public class FileNameUtils {

    public static String getAttachmentFileName(String tenantId, String accountId, String uuid, String name) {
        return tenantId + "/" + accountId + "/" + uuid + "/" + name;
    }
}
