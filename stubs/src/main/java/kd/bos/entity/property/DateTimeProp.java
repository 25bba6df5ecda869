// Stand-in for the platform's class: a date, datetime or time field.
package kd.bos.entity.property;

import java.util.TimeZone;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.format.FormatTypes;
import kd.bos.service.InteTimeZone;

public class DateTimeProp extends DynamicProperty {

    public DateTimeProp(String name, String type) {
        super(name, type, null);
    }

    public int getRegionType() {
        return "time".equals(getType()) ? FormatTypes.Time.getValue() : FormatTypes.Date.getValue();
    }

    /** The stand-in has one time zone for every organisation: the machine's. */
    public InteTimeZone getTimeZone(long orgId) {
        return new InteTimeZone(TimeZone.getDefault().getID());
    }
}
