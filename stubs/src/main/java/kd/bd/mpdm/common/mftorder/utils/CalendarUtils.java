package kd.bd.mpdm.common.mftorder.utils;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Replacement for the base manufacturing-data app's work calendar: Monday to Friday are working days,
 * for every org.
 */
public class CalendarUtils {

    /** The date itself on a working day, else the same time of the next working day. */
    public static Date getRecentleWorkDate(DynamicObject org, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        while (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
                || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTime();
    }
}
