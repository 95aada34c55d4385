/*
 * Parses and formats java.util.Date values with SimpleDateFormat under an English locale, using
 * the pattern constants declared below. Every call builds a new formatter, so no formatter is
 * shared between calls or threads. Some methods pin the formatter to UTC and others use the
 * device's default zone. A string written by one kind and read by the other can therefore shift by
 * the zone offset. Failures generally come back as null, the epoch, or the unchanged input instead
 * of being thrown.
 */
package com.ralbelor.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
    /**
     * DATE_FORMAT and DATE_FORMAT_DAY_FIRST differ only in field order. tryParseDate tells them
     * apart by where the first hyphen falls.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATE_FORMAT_DAY_FIRST = "dd-MM-yyyy";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String DATE_TIME_FORMAT_MILLIS = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static final String DATE_TIME_FORMAT_Z = "yyyy-MM-dd'T'HH:mm:ssZ";

    public static Date stringToDate(String dateString, String format) {
        // Null, empty, or the literal text "null" in any case returns null before any parsing is
        // tried.
        if (dateString == null || dateString.isEmpty() || dateString.equalsIgnoreCase("null"))
            return null;

        // Any pattern containing a T, quoted or not, falls back to DATE_FORMAT when the input has
        // no T. For example, "2021-03-04" with DATE_TIME_FORMAT parses as midnight UTC.
        if (format.contains("T") && !dateString.contains("T"))
            format = DATE_FORMAT;

        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Date stringToDateWithoutTimeZone(String dateString, String format) {
        // Parses in the device's default zone, so the same text can give a different instant than
        // stringToDate, which uses UTC.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        try {
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String dateToString(Date date, String format) {
        if (date == null)
            return "";
        // A null date gives "" here, whereas formatDate returns null.
        return formatDate(date, format);
    }

    public static String formatDate(Date date, String format) {
        if (date == null)
            return null;

        // An invalid pattern makes this constructor throw IllegalArgumentException outside the
        // try, so that error reaches the caller. Only errors from format itself are swallowed into
        // null.
        DateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        try {
            return dateFormat.format(date);
        } catch (Exception e) {
        }

        return null;
    }

    public static String formatUTCDate(Date date, String format) {
        if (date == null)
            return null;

        DateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        // Same as formatDate except that the fields are rendered in UTC instead of the default
        // zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return dateFormat.format(date);
        } catch (Exception e) {
        }

        return null;
    }

    public static Date tryParseDate(String dateString) {
        if (dateString == null || dateString.isEmpty() || dateString.equalsIgnoreCase("null"))
            return null;

        try {
            SimpleDateFormat dateFormat;
            if (!dateString.contains("T")) {
                // Without a T, a hyphen at index 4 means the year comes first. "2021-03-04" uses
                // DATE_FORMAT, while "04-03-2021" has its first hyphen at index 2 and uses
                // DATE_FORMAT_DAY_FIRST. Both are parsed in the default zone, not UTC.
                if (dateString.indexOf("-") == 4)
                    dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);
                else
                    dateFormat = new SimpleDateFormat(DATE_FORMAT_DAY_FIRST, Locale.ENGLISH);
                return dateFormat.parse(dateString);
            } else if (dateString.length() == 19) {
                dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                return dateFormat.parse(dateString);
            } else {
                // parse(String) ignores trailing text, so "2021-03-04T10:20:30.123+0200" is tried
                // with its offset first; the millisecond pattern then takes the rest as UTC. The Z
                // pattern is reached only when both fail.
                try {
                    return new SimpleDateFormat(DATE_TIME_FORMAT_MILLIS + "Z", Locale.ENGLISH).parse(dateString);
                } catch (Exception e) {
                }
                try {
                    dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT_MILLIS, Locale.ENGLISH);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return dateFormat.parse(dateString);
                } catch (Exception e) {
                }

                // The last fallback, in the default zone. Its ParseException goes to the outer
                // catch, so the method returns null.
                dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT_Z, Locale.ENGLISH);
                return dateFormat.parse(dateString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * month is Calendar's zero-based value, so getDate(2021, 2, 4) is 4 March 2021 at midnight in
     * the default zone. Calendar is lenient by default, so out-of-range values roll over: month 0
     * with day 32 gives 1 February.
     */
    public static Date getDate(int year, int month, int day) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Date getDate(String date, String time, String timezone) {
        // The date and time are joined with a space, so this pattern expects input such as
        // "2021-03-04" and "10:20". An unrecognised timezone id makes TimeZone.getTimeZone fall
        // back to GMT.
        return getDate(date, time, timezone, "yyyy-MM-dd HH:mm");
    }

    public static Date getDate(String date, String time, String timezone, String format) {
        String dateTime = String.format("%s %s", date, time);
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
        try {
            return dateFormat.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A parse failure returns the epoch instead of null. Callers must compare against new
        // Date(0) to detect the failure.
        return new Date(0);
    }

    public static Date dateFromLocalDate(LocalDate localDate) {
        // The LocalDate goes out and back through "dd/MM/yyyy". That pattern has no T, so
        // stringToDate keeps it and the result is midnight UTC of that date.
        return stringToDate(localDate.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), "dd/MM/yyyy");
    }


    public static boolean isSameDay(Date date1, Date date2) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();

        calendar1.setTime(date1);
        calendar2.setTime(date2);

        // Both dates are read in the default zone, so two instants on the same UTC day can differ
        // here. A null argument makes setTime throw NullPointerException.
        return calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR) &&
                calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
    }

    public static Date getPreviousDate(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // The current time of day is kept, and Calendar.add crosses month and year boundaries.
        // Five days before 2 March in a non-leap year gives 25 February; a negative argument moves
        // forward instead.
        calendar.add(Calendar.DATE, -days);
        return calendar.getTime();
    }

    public static Date getNextDate(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    /**
     * Both formatters use the default zone, so no offset is applied. "04-03-2021" from
     * "dd-MM-yyyy" to "yyyy-MM-dd" gives "2021-03-04". On any failure the input comes back
     * unchanged.
     */
    public static String convertFormat(String input, String currentFormat, String newFormat) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(currentFormat, Locale.ENGLISH);
            Date date = sdf.parse(input);

            sdf = new SimpleDateFormat(newFormat, Locale.ENGLISH);
            return sdf.format(date);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return input;
    }
}
