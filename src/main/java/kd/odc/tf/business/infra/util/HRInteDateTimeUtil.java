/*
 * Formats a Date for a date-time field, using the field's own settings and the formatting
 * preferences of the current user. formatDate looks up the field on an entity's metadata and hands
 * it to formatDateByFieldProp, which picks a time or date formatter and applies the field's time
 * zone to the user's format before formatting.
 */
package kd.odc.tf.business.infra.util;

import java.util.Date;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.entity.format.IFormat;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.service.InteTimeZone;
import kd.bos.servicehelper.inte.InteServiceHelper;

public class HRInteDateTimeUtil {

    public static String formatDate(String entityNumber, String fieldKey, Date date){
        // The field must be a DateTimeProp; any other property type fails the cast.
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        // 获取对应的字段
        DateTimeProp property = (DateTimeProp) type.findProperty(fieldKey);
        // Passes 0 as the organisation id, so the time zone is whatever prop.getTimeZone gives for
        // org 0.
        return formatDateByFieldProp(property, date, 0L);
    }

    // 获取字段属性后，传递给该函数进行格式化
    public static String formatDateByFieldProp(DateTimeProp prop, Date date, Long orgId) {
        // A null date gives an empty string, so callers never see "null" in output.
        if (Objects.isNull(date)) {
            return "";
        }
        // 格式化Factory
        IFormat format;
        // A field whose region type is Time gets the time formatter; every other region type gets
        // the date formatter.
        if (prop.getRegionType() == FormatTypes.Time.getValue()) {
            format = FormatFactory.get(FormatTypes.Time);
        } else {
            format = FormatFactory.get(FormatTypes.Date);
        }
        // 获取用户格式化对象
        FormatObject formatObject = InteServiceHelper.getUserFormat(Long.parseLong(RequestContext.get().getUserId()));
        // 获取组织的时区
        InteTimeZone timeZone = prop.getTimeZone(orgId);
        // The time zone is applied only when the user has a format with time settings; otherwise
        // the formatter uses the user format as it is.
        if (formatObject != null && formatObject.isTimeNotEmpty()) {
            formatObject.getTimeFormat().setTimeArea(timeZone.getTimeArea());
            formatObject.getDateFormat().setTimeArea(timeZone.getTimeArea());
        }
        return format.getFormat(formatObject).format(date);
    }
}
