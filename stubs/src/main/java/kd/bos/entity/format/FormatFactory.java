// Stand-in for the platform's class: the date or time formatter of a user's format, in its time area.
package kd.bos.entity.format;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class FormatFactory {

    public static IFormat get(FormatTypes type) {
        return formatObject -> {
            DateTimeFormatObject one = type == FormatTypes.Time ? formatObject.getTimeFormat() : formatObject.getDateFormat();
            SimpleDateFormat format = new SimpleDateFormat(one.getPattern());
            if (one.getTimeArea() != null) {
                format.setTimeZone(TimeZone.getTimeZone(one.getTimeArea()));
            }
            return format;
        };
    }
}
