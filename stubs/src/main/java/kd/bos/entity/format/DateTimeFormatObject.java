// Stand-in for the platform's class: a user's date or time pattern and its time area.
package kd.bos.entity.format;

public class DateTimeFormatObject {

    private final String pattern;
    private String timeArea;

    public DateTimeFormatObject(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    public String getTimeArea() {
        return timeArea;
    }

    public void setTimeArea(String timeArea) {
        this.timeArea = timeArea;
    }
}
