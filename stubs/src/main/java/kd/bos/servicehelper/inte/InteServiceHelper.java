// Stand-in for the platform's class: every user has the date pattern yyyy-MM-dd and the time pattern HH:mm:ss.
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.DateTimeFormatObject;
import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {

    public static FormatObject getUserFormat(long userId) {
        return new FormatObject(new DateTimeFormatObject("yyyy-MM-dd"), new DateTimeFormatObject("HH:mm:ss"));
    }
}
