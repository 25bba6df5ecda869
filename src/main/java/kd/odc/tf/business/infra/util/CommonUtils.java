/*
 * Shared helpers that read a value from the tf_param configuration entity by number and turn a
 * relative image path into a full URL through UrlService.
 */
package kd.odc.tf.business.infra.util;

import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

public class CommonUtils {
    private final static Log LOG = LogFactory.getLog(CommonUtils.class);

    public static String getValueByConfigNum(String configNum) {
        HRBaseServiceHelper paramHelper = new HRBaseServiceHelper("tf_param");
        DynamicObject[] paramDys = paramHelper.query("value", new QFilter[]{new QFilter("number", "=", configNum)});
        // Returns "" when no row matches; when several match, the first one wins.
        return paramDys != null && paramDys.length > 0 ? paramDys[0].getString("value") : "";
    }

    public static String getImageFullUrl(String url) {
        return !HRStringUtils.isEmpty(url) && !isFullUrl(url) ? UrlService.getImageFullUrl(url.trim()) : url;
    }

    private static boolean isFullUrl(String url) {
        return startsWithIgnoreCase(url, "http");
    }

    public static boolean startsWithIgnoreCase(String str, String prefix) {
        // Both sides are lower-cased with Locale.ROOT, so the result does not depend on the server
        // locale; neither argument may be null.
        return str.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT));
    }
}
