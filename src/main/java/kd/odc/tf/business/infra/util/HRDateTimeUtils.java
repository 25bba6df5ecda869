/*
 * Date helpers shared by the module.
 */
package kd.odc.tf.business.infra.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HRDateTimeUtils {

    /**
     * 按格式解析日期文本
     */
    public static Date parseDate(String text, String pattern) throws ParseException {
        // A new SimpleDateFormat is made on each call because instances keep parse state and must
        // not be shared across threads. Text that does not match the pattern throws
        // ParseException.
        return new SimpleDateFormat(pattern).parse(text);
    }
}
