// Stand-in for the platform's class: a time zone by its id.
package kd.bos.service;

public class InteTimeZone {

    private final String timeArea;

    public InteTimeZone(String timeArea) {
        this.timeArea = timeArea;
    }

    public String getTimeArea() {
        return timeArea;
    }
}
