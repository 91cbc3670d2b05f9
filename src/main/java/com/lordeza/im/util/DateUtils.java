/*
 * Formats the current time or a given Date into the pattern strings below, shifts dates by whole
 * days with Calendar, and turns dates into epoch-second timestamps. Each method builds its own
 * SimpleDateFormat, which is not thread-safe, so the static helpers can be called concurrently.
 * All results use the JVM default time zone.
 */
package com.lordeza.im.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. Date-times are written "yyyy-MM-dd HH:mm:ss", dates "yyyy-MM-dd"; timestamps are
 * epoch seconds unless a method says milliseconds.
 */
public class DateUtils {

    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final String DATE_TIME_MINUTE_PATTERN = "yyyy-MM-dd HH:mm";

    private DateUtils() {
    }

    /**
     * 当前时间
     */
    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * 当前时间的秒级时间戳
     */
    public static long getSecondTimestamp() {
        return getSecondTimestamp(new Date());
    }

    /**
     * 时间的秒级时间戳
     */
    public static long getSecondTimestamp(Date date) {
        // Integer division truncates toward zero: 1700000000999 ms gives 1700000000, and -1500 ms
        // gives -1 rather than -2.
        return date.getTime() / 1000;
    }

    /**
     * 当前时间 yyyy-MM-dd HH:mm:ss
     */
    public static String getCurrentDateToString() {
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(new Date());
    }

    /**
     * 当前日期 yyyy-MM-dd
     */
    public static String getCurrentDateSimpleToString() {
        return dateToSimpleString(new Date());
    }

    /**
     * 当前时间精确到分钟 yyyy-MM-dd HH:mm
     */
    public static String getCurrentDateTimeToMinuteString() {
        return new SimpleDateFormat(DATE_TIME_MINUTE_PATTERN).format(new Date());
    }

    /**
     * 日期 yyyy-MM-dd
     */
    public static String dateToSimpleString(Date date) {
        return new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    /**
     * 毫秒时间戳按 pattern 格式化
     */
    public static String longToStrDate(String pattern, long millis) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }

    /**
     * 当前时间 days 天之后
     */
    public static Date getAfterCurrentDay(int days) {
        Calendar calendar = Calendar.getInstance();
        // Adding to DAY_OF_MONTH rolls month and year over and keeps the time of day, so 175 days
        // from 10:30 lands at 10:30 on the date 175 days later. A negative count goes back.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 给定日期(yyyy-MM-dd)的下一天(yyyy-MM-dd)
     */
    public static String getNextDayToString(String simpleDate) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
        Calendar calendar = Calendar.getInstance();
        // parse throws ParseException for text that does not start with a yyyy-MM-dd date. It
        // ignores trailing text, so a date-time string counts by its date part. Lenient parsing
        // lets month 13 roll into the next year.
        calendar.setTime(format.parse(simpleDate));
        // The last day of a month gives the first day of the next month.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return format.format(calendar.getTime());
    }

    /**
     * 当前时间 days 天之前 yyyy-MM-dd HH:mm:ss
     */
    public static String getBeforeCurrentDayString(int days) {
        Calendar calendar = Calendar.getInstance();
        // Subtracts the count, so a negative argument moves into the future.
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return new SimpleDateFormat(DATE_TIME_PATTERN).format(calendar.getTime());
    }

    /**
     * 一周前的日期 yyyy-MM-dd
     */
    public static String getLastWeekToString() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        return dateToSimpleString(calendar.getTime());
    }
}
