// Stand-in for the platform's class: a user's formats.
package kd.bos.entity.format;

public class FormatObject {

    private final DateTimeFormatObject dateFormat;
    private final DateTimeFormatObject timeFormat;

    public FormatObject(DateTimeFormatObject dateFormat, DateTimeFormatObject timeFormat) {
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
    }

    public boolean isTimeNotEmpty() {
        return timeFormat != null;
    }

    public DateTimeFormatObject getDateFormat() {
        return dateFormat;
    }

    public DateTimeFormatObject getTimeFormat() {
        return timeFormat;
    }
}
