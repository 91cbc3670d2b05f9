/*
 * Reads single calendar fields from a Date by loading it into a fresh Calendar. Months are
 * zero-based. The class holds only static helpers and cannot be instantiated.
 */
package com.lordeza.im.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Calendar fields of a date.
 */
public class DateTimeUtil {

    private DateTimeUtil() {
    }

    public static int getYear(Date date) {
        return toCalendar(date).get(Calendar.YEAR);
    }

    /**
     * Month as Calendar numbers it: 0 = January ... 11 = December.
     */
    public static int getMonth(Date date) {
        return toCalendar(date).get(Calendar.MONTH);
    }

    public static int getDayOfMonth(Date date) {
        return toCalendar(date).get(Calendar.DAY_OF_MONTH);
    }

    private static Calendar toCalendar(Date date) {
        // A new Calendar on each call shares no state between threads. Its fields follow the JVM's
        // default time zone, so the same instant can report a different day on another server.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
