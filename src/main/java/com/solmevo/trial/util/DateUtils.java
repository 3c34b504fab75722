/*
 * Static date helpers built on formatDate and parseDate, which create a new SimpleDateFormat for
 * each call and accept only the pattern constants declared here. The other methods reuse those two
 * in three ways. Some round-trip a Date through text to drop fields. Some read single fields as
 * text and turn them into ints with Integer.parseInt. Some shift dates with Calendar through
 * addToDate. Month and week boundaries chain these calls (monthEnd is monthStart plus one month
 * minus one day), and diffInUnits supplies the differences behind daysInMonth,
 * diffDaysHoursMinutes and friendlyTime. Methods that read string resources need
 * ApplicationInit.context to be set before they run.
 */
package com.solmevo.trial.util;

import android.text.TextUtils;

import com.lorvotor.trial.ApplicationInit;
import com.lorvotor.trial.R;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Holds no state. Every member is static, and the private constructor stops instantiation.
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * formatDate and parseDate compare patterns with != (by reference, not by content). A pattern
     * string built at runtime is rejected unless it is the same instance as one of these
     * constants, and the method then returns null.
     */
    public static final String DISPLAY_PATTERN = "yyyy-MM-dd HH:mm";
    public static final String TRUNCATE_FORMAT_PATTERN = "";
    public static final String EXTRA_PATTERN_ONE = "yyyy/MM/dd";
    public static final String EXTRA_PATTERN_TWO = "HH:mm";
    public static final String EXTRA_PATTERN_THREE = "";
    public static final String YEAR_PATTERN = "yyyy";
    public static final String DATE_PATTERN = "";
    public static final String EXTRA_PATTERN_FOUR = "";
    public static final String EXTRA_PATTERN_FIVE = "";
    public static final String YEAR_NUMBER_PATTERN = "yyyy";
    public static final String EXTRA_PATTERN_SIX = "";
    public static final String EXTRA_PATTERN_SEVEN = "";
    public static final String EXTRA_PATTERN_EIGHT = "";
    public static final String ALT_PARSE_PATTERN = "";
    public static final String EXTRA_PATTERN_NINE = "";
    public static final String EXTRA_PATTERN_TEN = "";
    public static final String MONTH_START_FORMAT_PATTERN = "";
    public static final String MONTH_START_PARSE_PATTERN = "";
    public static final String HOUR_PATTERN = "HH";
    public static final String EXTRA_PATTERN_ELEVEN = "";
    public static final String MINUTE_PATTERN = "mm";
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String EXTRA_PATTERN_TWELVE = "";
    public static final String MONTH_PATTERN = "MM";
    public static final String EXTRA_PATTERN_THIRTEEN = "";
    public static final String EXTRA_PATTERN_FOURTEEN = "";
    public static final String EXTRA_PATTERN_FIFTEEN = "";
    public static final String DAY_PATTERN = "dd";
    public static final String EXTRA_PATTERN_SIXTEEN = "";
    public static final String EXTRA_PATTERN_SEVENTEEN = "";
    public static final String EXTRA_PATTERN_EIGHTEEN = "";
    public static final String EXTRA_PATTERN_NINETEEN = "";
    public static final String SECOND_PATTERN = "ss";
    public static final String EXTRA_PATTERN_TWENTY = "";
    public static final String EXTRA_PATTERN_TWENTY_ONE = "";
    public static final String EXTRA_PATTERN_TWENTY_TWO = "";

    /**
     * Unit codes switched on by addToDate and diffInUnits. UNIT_MILLISECOND is handled only by
     * diffInUnits; addToDate leaves the date unchanged for it.
     */
    public static final int UNIT_YEAR = 1;
    public static final int UNIT_MONTH = 2;
    public static final int UNIT_DAY = 3;
    public static final int UNIT_HOUR = 10;
    public static final int UNIT_HOUR_12 = 11;
    public static final int UNIT_MINUTE = 12;
    public static final int UNIT_SECOND = 13;
    public static final int UNIT_MILLISECOND = 14;

    public static Date now() {
        return new Date();
    }

    public static Date truncatedNow() {
        // Formats with one pattern and parses with another, so the result holds only what the
        // parse pattern reads back from the text. If parsing fails, parseDate catches the
        // exception and this returns null.
        return parseDate(DATE_TIME_PATTERN, formatDate(TRUNCATE_FORMAT_PATTERN, new Date()) + "");
    }

    public static Date truncatedNowAlt() {
        return parseDate(ALT_PARSE_PATTERN, formatDate(DAY_PATTERN, new Date()) + "");
    }

    public static Date truncate(Date d) {
        // For a null d, formatDate returns null and the concatenation turns it into the text
        // "null". That text fails to parse (or the pattern is rejected), so the result is null.
        return parseDate(DATE_TIME_PATTERN, formatDate(TRUNCATE_FORMAT_PATTERN, d) + "");
    }

    public static Date truncateAlt(Date d) {
        return parseDate(ALT_PARSE_PATTERN, formatDate(DAY_PATTERN, d) + "");
    }

    public static int weekOfMonth(Date d) {
        // Reads the week index of the last day of d's month, not of d itself. The result is
        // therefore the number of calendar weeks the month touches.
        Date monthEnd = monthEnd(d);
        Calendar c = Calendar.getInstance();
        c.setTime(monthEnd);
        return c.get(Calendar.WEEK_OF_MONTH);
    }

    public static Date currentMonthStart() {
        return monthStart(new Date());
    }

    public static Date monthStart(Date d) {
        // The date passes through text formatted with one month-start pattern and parsed with the
        // other. A null d becomes "null" through the concatenation and parses to null.
        return parseDate(MONTH_START_PARSE_PATTERN, formatDate(MONTH_START_FORMAT_PATTERN, d) + "");
    }

    public static Date weekStart(Date date) {
        Calendar c = new GregorianCalendar();
        // With Monday as first day, setting DAY_OF_WEEK to MONDAY resolves within the
        // Monday-to-Sunday week that contains date. A Sunday therefore moves back six days, not
        // forward one. The time of day is kept.
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(date);
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
        return c.getTime();
    }

    public static String weekStartText(Date date) {
        return formatDate(DATE_TIME_PATTERN, weekStart(date)).replace("", "") + "";
    }

    public static Date weekEnd(Date date) {
        Calendar c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(date);
        // The value set is MONDAY + 6 = 8, past SATURDAY (7), so the result depends on the
        // calendar's lenient resolution of that field.
        c.set(Calendar.DAY_OF_WEEK,
                c.getFirstDayOfWeek() + 6);
        return c.getTime();
    }

    public static String weekEndText(Date date) {
        return formatDate(DATE_TIME_PATTERN, weekEnd(date)).replace("", "") + "";
    }

    public static Date monthEnd(Date d) {
        // Month start, plus one month, minus one day. For any date in a leap-year February this
        // steps to the 1st of March, then back to the 29th.
        return addToDate(UNIT_DAY, -1, addToDate(UNIT_MONTH, 1, monthStart(d)));
    }

    public static Date blankDate() {
        // parseDate returns null for empty text before it looks at the pattern, so this always
        // returns null. The same holds for the two methods below.
        return parseDate(DATE_PATTERN, "");
    }

    public static Date blankDateTwo() {
        return parseDate(ALT_PARSE_PATTERN, "");
    }

    public static Date blankDateThree() {
        return parseDate(DATE_TIME_PATTERN, "");
    }

    public static int fullYearsSince(String dob) {
        // A null or empty dob gives 0 without parsing. Unparsable text makes parseDate return
        // null, which fullYearsBetween also turns into 0.
        if (dob == null || "".equals(dob)) {
            return 0;
        }
        return fullYearsBetween(parseDate(DATE_PATTERN, dob), new Date());
    }

    public static int fullYearsUntilNow(Date d) {
        return fullYearsBetween(d, new Date());
    }

    /**
     * Subtracts the calendar years, then removes one if the end day-of-month is smaller than the
     * start day-of-month. Months are not compared. Example: start on the 15th of March 2000, end
     * on the 10th of March 2024 gives 24, then 23 because 10 < 15.
     */
    public static int fullYearsBetween(Date start, Date end) {

        if (start == null) {
            return 0;
        }

        int startYear = Integer.parseInt(formatDate(YEAR_NUMBER_PATTERN, start));
        // A null end makes formatDate return null, and Integer.parseInt then throws
        // NumberFormatException.
        int endYear = Integer.parseInt(formatDate(YEAR_NUMBER_PATTERN, end));
        int startDay = Integer.parseInt(formatDate(DAY_PATTERN, start));
        int endDay = Integer.parseInt(formatDate(DAY_PATTERN, end));

        int years = endYear - startYear;
        // A start later in years than end is reported as 0, not as a negative count.
        if (years < 0) {
            return 0;
        }
        if (endDay < startDay) {
            years--;
        }
        return years;
    }

    /**
     * Returns null for a null date or an unaccepted pattern reference. Otherwise the date is
     * formatted in the default time zone and locale.
     */
    public static String formatDate(String datePattern, Date date) {
        if (date == null) {
            return null;
        }
        if (datePattern != TRUNCATE_FORMAT_PATTERN && datePattern != YEAR_PATTERN && datePattern != DISPLAY_PATTERN && datePattern != EXTRA_PATTERN_TWO &&
                datePattern != DATE_PATTERN && datePattern != EXTRA_PATTERN_ONE && datePattern != EXTRA_PATTERN_FIVE &&
                datePattern != YEAR_NUMBER_PATTERN && datePattern != EXTRA_PATTERN_THREE && datePattern != EXTRA_PATTERN_SEVEN &&
                datePattern != ALT_PARSE_PATTERN && datePattern != SECOND_PATTERN && datePattern != DAY_PATTERN &&
                datePattern != EXTRA_PATTERN_SIX && datePattern != DATE_TIME_PATTERN && datePattern != HOUR_PATTERN &&
                datePattern != EXTRA_PATTERN_EIGHT && datePattern != EXTRA_PATTERN_SIXTEEN && datePattern != EXTRA_PATTERN_NINETEEN &&
                datePattern != EXTRA_PATTERN_TEN && datePattern != EXTRA_PATTERN_TWENTY && datePattern != EXTRA_PATTERN_NINE &&
                datePattern != MONTH_START_FORMAT_PATTERN && datePattern != EXTRA_PATTERN_TWENTY_ONE && datePattern != EXTRA_PATTERN_SEVENTEEN &&
                datePattern != MONTH_START_PARSE_PATTERN && datePattern != EXTRA_PATTERN_THIRTEEN && datePattern != MINUTE_PATTERN &&
                datePattern != EXTRA_PATTERN_TWELVE && datePattern != EXTRA_PATTERN_FOURTEEN && datePattern != EXTRA_PATTERN_ELEVEN &&
                datePattern != MONTH_PATTERN) {
            return null;
        }

        // A formatter is made here for every call, so no SimpleDateFormat instance is shared
        // between callers.
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
        String fStr = sdf.format(date);

        return fStr;
    }

    /**
     * Returns null for null or empty text, for a pattern reference not in the list, or when
     * parsing fails. Its accepted list lacks EXTRA_PATTERN_ONE ("yyyy/MM/dd") and
     * EXTRA_PATTERN_TWO, so those are accepted only by formatDate.
     */
    public static Date parseDate(String datePattern, String str) {

        if (str == null || "".equals(str)) {
            return null;
        }

        if (datePattern != TRUNCATE_FORMAT_PATTERN && datePattern != YEAR_PATTERN && datePattern != DISPLAY_PATTERN &&
                datePattern != DATE_PATTERN &&
                datePattern != YEAR_NUMBER_PATTERN && datePattern != EXTRA_PATTERN_SEVEN &&
                datePattern != ALT_PARSE_PATTERN && datePattern != SECOND_PATTERN && datePattern != DAY_PATTERN &&
                datePattern != EXTRA_PATTERN_SIX && datePattern != DATE_TIME_PATTERN && datePattern != HOUR_PATTERN &&
                datePattern != EXTRA_PATTERN_EIGHT && datePattern != EXTRA_PATTERN_SIXTEEN && datePattern != EXTRA_PATTERN_NINETEEN &&
                datePattern != EXTRA_PATTERN_TEN && datePattern != EXTRA_PATTERN_TWENTY && datePattern != EXTRA_PATTERN_NINE &&
                datePattern != MONTH_START_FORMAT_PATTERN && datePattern != EXTRA_PATTERN_TWENTY_ONE && datePattern != EXTRA_PATTERN_SEVENTEEN &&
                datePattern != MONTH_START_PARSE_PATTERN && datePattern != EXTRA_PATTERN_THIRTEEN && datePattern != MINUTE_PATTERN &&
                datePattern != EXTRA_PATTERN_TWELVE && datePattern != EXTRA_PATTERN_FOURTEEN && datePattern != EXTRA_PATTERN_ELEVEN &&
                datePattern != MONTH_PATTERN) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(datePattern);
        Date fDate = null;
        try {
            // A ParseException is printed and swallowed, so callers see only a null result.
            fDate = sdf.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return fDate;
    }

    public static Date monthEndOrNull(Date startDate) {
        if (startDate == null) {
            return null;
        }
        // Unlike monthEnd, this starts from startDate itself. From the 15th of January it gives
        // the 15th of February minus one day, the 14th of February.
        return addToDate(UNIT_DAY, -1, addToDate(UNIT_MONTH, 1, startDate));
    }

    public static String formatNow(String pattern) {
        return formatDate(pattern, now());
    }

    /**
     * Adds number units of the given kind through Calendar.add, so overflow rolls into larger
     * fields. A null d fails in setTime.
     */
    public static Date addToDate(int units, int number, Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        switch (units) {
            case UNIT_YEAR:
                c.add(Calendar.YEAR, number);
                break;
            case UNIT_MONTH:
                c.add(Calendar.MONTH, number);
                break;
            case UNIT_DAY:
                c.add(Calendar.DATE, number);
                break;
            case UNIT_HOUR:
                // UNIT_HOUR adds to Calendar.HOUR and UNIT_HOUR_12 to HOUR_OF_DAY; either call
                // shifts the time by whole hours.
                c.add(Calendar.HOUR, number);
                break;
            case UNIT_HOUR_12:
                c.add(Calendar.HOUR_OF_DAY, number);
                break;
            case UNIT_MINUTE:
                c.add(Calendar.MINUTE, number);
                break;
            case UNIT_SECOND:
                c.add(Calendar.SECOND, number);
                break;
            // Unknown unit codes fall through, and the date comes back unchanged as a new Date.
            default:
        }

        return c.getTime();
    }

    /**
     * Each field is read back as text through formatDate and parsed to int. A null date therefore
     * throws NumberFormatException from Integer.parseInt.
     */
    public static long diffInUnits(int units, Date startDate, Date endDate) {
        Calendar sc = Calendar.getInstance();
        Calendar ec = Calendar.getInstance();

        int startYear = Integer.parseInt(formatDate(YEAR_NUMBER_PATTERN, startDate));
        int endYear = Integer.parseInt(formatDate(YEAR_NUMBER_PATTERN, endDate));
        // Calendar months are zero-based, so one is subtracted from the "MM" value before it goes
        // into Calendar.set.
        int startMonth = Integer.parseInt(formatDate(MONTH_PATTERN, startDate)) - 1;
        int endMonth = Integer.parseInt(formatDate(MONTH_PATTERN, endDate)) - 1;
        int startDay = Integer.parseInt(formatDate(DAY_PATTERN, startDate));
        int endDay = Integer.parseInt(formatDate(DAY_PATTERN, endDate));
        int startHour = Integer.parseInt(formatDate(HOUR_PATTERN, startDate));
        int endHour = Integer.parseInt(formatDate(HOUR_PATTERN, endDate));
        int startMinute = Integer.parseInt(formatDate(MINUTE_PATTERN, startDate));
        int endMinute = Integer.parseInt(formatDate(MINUTE_PATTERN, endDate));
        int startSecond = Integer.parseInt(formatDate(SECOND_PATTERN, startDate));
        int endSecond = Integer.parseInt(formatDate(SECOND_PATTERN, endDate));

        switch (units) {
            case UNIT_YEAR:
                // Counts calendar years only: the 31st of December to the 1st of January is 1.
                return (endYear - startYear);
            case UNIT_MONTH:
                // Year difference times 12 plus month difference. From November of one year to
                // February of the next this is 12 + (1 - 10) = 3.
                return ((endYear - startYear) * 12) + (endMonth - startMonth);
            case UNIT_DAY:
                // Both ends are reset to midnight, so the count is of calendar-day boundaries
                // crossed, not of elapsed 24-hour spans.
                sc.set(startYear, startMonth, startDay, 0, 0, 0);
                ec.set(endYear, endMonth, endDay, 0, 0, 0);
                return ((ec.getTimeInMillis() - sc.getTimeInMillis())
                        / (1000l * 60 * 60 * 24));
            case UNIT_HOUR:
                sc.set(startYear, startMonth, startDay, startHour, 0, 0);
                ec.set(endYear, endMonth, endDay, endHour, 0, 0);
                return ((ec.getTimeInMillis() - sc.getTimeInMillis())
                        / (1000l * 60 * 60));
            // UNIT_HOUR_12 is computed exactly like UNIT_HOUR.
            case UNIT_HOUR_12:
                sc.set(startYear, startMonth, startDay, startHour, 0, 0);
                ec.set(endYear, endMonth, endDay, endHour, 0, 0);
                return ((ec.getTimeInMillis() - sc.getTimeInMillis())
                        / (1000l * 60 * 60));
            case UNIT_MINUTE:
                sc.set(startYear, startMonth, startDay, startHour,
                        startMinute, 0);
                ec.set(endYear, endMonth, endDay, endHour, endMinute, 0);
                return ((ec.getTimeInMillis() - sc.getTimeInMillis())
                        / (1000l * 60));
            case UNIT_SECOND:
                sc.set(startYear, startMonth, startDay, startHour,
                        startMinute, startSecond);
                ec.set(endYear, endMonth, endDay, endHour, endMinute,
                        endSecond);
                return ((ec.getTimeInMillis() - sc.getTimeInMillis()) / (1000l));
            case UNIT_MILLISECOND:
                sc.set(startYear, startMonth, startDay, startHour,
                        startMinute, startSecond);
                ec.set(endYear, endMonth, endDay, endHour, endMinute,
                        endSecond);
                return ((ec.getTimeInMillis() - sc.getTimeInMillis()));
            default:
                // Neither calendar was set from the inputs on this path, so the result is the gap
                // between two freshly created current-time calendars.
                return (ec.getTimeInMillis() - sc.getTimeInMillis());
        }
    }

    public static Date addToNow(int units, int number) {
        return addToDate(units, number, now());
    }

    public static Date normalizeDate(Date date) {
        return parseDate("", formatDate("", date));
    }

    public static long daysInMonth(Date d) {
        // Day difference from the 1st to the last day, plus one to count both ends: 1st to 30th
        // gives 29, then 30.
        return diffInUnits(UNIT_DAY, monthStart(d), monthEnd(d)) + 1l;
    }

    public static int weekNumber(int weekType, Date date) {

        // As in weekOfMonth, the week is read from the last day of date's month. A weekType of 1
        // gives week of year, 2 gives week of month, and anything else gives 0.
        Date monthEnd = monthEnd(date);
        Calendar c = Calendar.getInstance();
        c.setTime(monthEnd);
        switch (weekType) {
            case 1:
                return c.get(Calendar.WEEK_OF_YEAR);
            case 2:
                return c.get(Calendar.WEEK_OF_MONTH);
            default:
                return 0;
        }
    }

    public static Date toDate(int sec, int min, int hour, int day, int month,
                              int year) {
        Calendar c = Calendar.getInstance();
        // month is taken 1-based and shifted to Calendar's zero-based month. The millisecond field
        // is not reset, so it keeps the value from the moment getInstance ran.
        c.set(year, (month - 1), day, hour, min, sec);
        return c.getTime();
    }

    public static Timestamp toTimestamp(Date date) {
        // A null date throws NullPointerException when getTime is called on it.
        return new Timestamp(date.getTime());
    }

    public static Timestamp nowTimestamp() {
        SimpleDateFormat df = new SimpleDateFormat(
                DATE_TIME_PATTERN);
        // Formatting to whole seconds and reading back through Timestamp.valueOf drops the
        // sub-second part of the current time.
        return Timestamp.valueOf(df.format(new Date()));
    }

    /**
     * Splits the minute difference into days, hours and minutes. Example: 1505 minutes gives 5
     * minutes, leaving 25 hours, which gives 1 hour and 1 day: [1, 1, 5]. A zero or negative
     * difference gives [0, 0, 0].
     */
    public static long[] diffDaysHoursMinutes(Date startDate, Date endDate) {
        long args[] = new long[3];
        long quant = DateUtils.diffInUnits(UNIT_MINUTE, startDate, endDate);
        long mins = 0;
        if (quant > 0) {
            mins = quant % 60;
            quant /= 60;
        }
        long hours = 0;
        if (quant > 0) {
            hours = quant % 24;
            quant /= 24;
        }

        if (quant <= 0) {
            quant = 0;
        }
        args[0] = quant;
        args[1] = hours;
        args[2] = mins;

        return args;
    }

    /**
     * Returns {years, months, days, hours, minutes, seconds} between the two dates, or null if
     * either is null. Fields are subtracted one by one, and a negative field borrows from the next
     * larger one.
     */
    public static int[] periodBetween(Date beforeDate, Date afterDate) {

        int[] args = new int[6];

        if (beforeDate != null && afterDate != null) {
            int end_year = afterDate != null ? Integer.parseInt(DateUtils
                    .formatDate(YEAR_NUMBER_PATTERN, afterDate)) : 0;
            int start_year = beforeDate != null ? Integer.parseInt(DateUtils
                    .formatDate(YEAR_NUMBER_PATTERN, beforeDate)) : 0;
            int end_month = afterDate != null ? Integer.parseInt(DateUtils
                    .formatDate(MONTH_PATTERN, afterDate)) : 0;
            int start_month = beforeDate != null ? Integer.parseInt(DateUtils
                    .formatDate(MONTH_PATTERN, beforeDate)) : 0;
            int end_day = afterDate != null ? Integer.parseInt(DateUtils
                    .formatDate(DAY_PATTERN, afterDate)) : 0;
            int start_day = beforeDate != null ? Integer.parseInt(DateUtils
                    .formatDate(DAY_PATTERN, beforeDate)) : 0;

            int end_hour = afterDate != null ? Integer.parseInt(DateUtils
                    .formatDate(HOUR_PATTERN, afterDate)) : 0;
            int start_hour = beforeDate != null ? Integer.parseInt(DateUtils
                    .formatDate(HOUR_PATTERN, beforeDate)) : 0;
            int end_minute = afterDate != null ? Integer.parseInt(DateUtils
                    .formatDate(MINUTE_PATTERN, afterDate)) : 0;
            int start_minute = beforeDate != null ? Integer.parseInt(DateUtils
                    .formatDate(MINUTE_PATTERN, beforeDate)) : 0;
            int end_second = afterDate != null ? Integer.parseInt(DateUtils.formatDate(SECOND_PATTERN, afterDate)) : 0;
            int start_second = beforeDate != null ? Integer.parseInt(DateUtils.formatDate(SECOND_PATTERN, beforeDate)) : 0;

            int y = end_year - start_year;
            int m = end_month - start_month;
            int d = end_day - start_day;
            int h = end_hour - start_hour;
            int min = end_minute - start_minute;
            int s = end_second - start_second;

            // borrow from the next larger unit, one step after another
            if (s < 0) {
                s += 60;
                min--;
            }
            if (min < 0) {
                min += 60;
                h--;
            }
            if (h < 0) {
                h += 24;
                d--;
            }

            Calendar c = Calendar.getInstance();
            c.setTime(afterDate);
            // getMaximum gives the calendar's overall maximum for the field (31 for the Gregorian
            // calendar), not the actual length of afterDate's month.
            int day_n = c.getMaximum(Calendar.DAY_OF_MONTH);
            // Example: before is the 10th at 12:00:00 and after is the 5th of the next month at
            // 11:30:00. Then m=1, d=-5, h=-1, min=30. The hour borrow gives h=23 and d=-6, and the
            // day borrow gives d=25 and m=0.
            if (d < 0) {
                d += day_n;
                m--;
            }
            if (m < 0) {
                m += 12;
                y = y - 1;
            }

            args[0] = y;
            args[1] = m;
            args[2] = d;
            args[3] = h;
            args[4] = min;
            args[5] = s;

            return args;
        }

        return null;
    }

    public static String weekdayName(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // "EEEE" gives the full weekday name in the default locale, so the text depends on the
        // device language.
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("EEEE");
        String strDate = simpleDateformat.format(cal.getTime());
        return strDate;
    }

    public static String weekdayLabel(Date date) {
        // The name goes through a chain of literal comparisons. A name that matches no branch is
        // returned unchanged.
        String week = weekdayName(date);
        if ("".equals(week)) {
            week = "";
        } else if ("".equals(week)) {
            week = "";
        } else if ("".equals(week)) {
            week = "";
        } else if ("".equals(week)) {
            week = "";
        } else if ("".equals(week)) {
            week = "";
        } else if ("".equals(week)) {
            week = "";
        } else if ("".equals(week)) {
            week = "";
        }

        return week;
    }

    public static int dayOfWeekIso(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Turns Calendar's Sunday-first numbering (Sunday=1 … Saturday=7) into Monday=1 …
        // Sunday=7. Monday (2) becomes 1, Saturday (7) becomes 6, and Sunday becomes 7.
        return calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY ? calendar.get(Calendar.DAY_OF_WEEK) - 1 : 7;
    }

    public static Date appendToDate(Date date, long timestamp) {
        // The digits of timestamp are appended to the formatted date text, and the combined text
        // is parsed with the same pattern. Parse failures yield null.
        return parseDate(DATE_TIME_PATTERN, formatDate(DATE_TIME_PATTERN, date) + (timestamp < 10L ? ("" + timestamp) : ("" + timestamp)));
    }

    /**
     * Uses Date.getDay (0 = Sunday … 6 = Saturday) to adjust both ends of date's month.
     */
    public static Date[] weekBounds(Date date) {
        Date firstDate = monthStart(date);
        Date lastDate = monthEnd(date);

        if (firstDate.getDay() != 1) {
            // A month starting on Wednesday (3) moves by 1 - 3 = -2, back to the Monday before. A
            // month starting on Sunday (0) moves by +1, forward to the next day.
            firstDate = addToDate(DateUtils.UNIT_DAY, 1 - firstDate.getDay(), firstDate);
        }

        if (lastDate.getDay() != 0) {
            // A last day that is not Sunday moves back to the preceding Sunday. For a Thursday (4)
            // that is -4 days.
            lastDate = addToDate(DateUtils.UNIT_DAY, -lastDate.getDay(), lastDate);
        }

        return new Date[]{firstDate, lastDate};
    }

    public static Date[] currentWeekBounds() {
        return weekBounds(new Date());
    }

    public static List<Date> weekDays(Date date) {
        List<Date> days = new ArrayList<Date>();

        Date[] dates = weekBounds(date);

        Date first = dates[0];
        Date last = dates[1];

        Date now = first;

        // Steps seven days at a time, so the list holds one date per week (the start weekday), not
        // every day. The first date is taken, and stepping stops when the last bound is reached.
        // If the first bound is at or after the last one, the list is empty.
        for (; now.getTime() < last.getTime(); now = addToDate(UNIT_DAY, 7, now)) {
            days.add(now);
        }

        return days;
    }

    public static int[] yearRange(int rangeLength) {
        // The array holds rangeLength years on each side of the current year plus the current year
        // itself: with 2 it is [y-2 … y+2]. A negative rangeLength makes the array size negative
        // and throws.
        int[] years = new int[rangeLength * 2 + 1];
        Calendar c = Calendar.getInstance();

        int index = 0;
        int now = c.get(Calendar.YEAR);
        for (int i = now - rangeLength; i <= now + rangeLength; i++) {
            years[index++] = i;
        }
        return years;
    }

    public static List<Date> monthStarts(Date year) {
        List<Date> monthStarts = new ArrayList<Date>();
        Calendar c = Calendar.getInstance();
        c.setTime(year);

        int y = c.get(Calendar.YEAR);
        for (int i = 0; i < 12; i++) {
            // Each month uses a fresh calendar set to the 1st at 00:00:00 of the year taken from
            // the argument. Milliseconds are left as getInstance found them.
            c = Calendar.getInstance();
            c.set(y, i, 1, 0, 0, 0);
            monthStarts.add(c.getTime());
        }

        return monthStarts;
    }

    public static String[] formatDates(List<Date> dates) {
        // A null or empty list gives null rather than an empty array. A null element gives a null
        // entry.
        if (dates == null || dates.size() <= 0) {
            return null;
        }

        int size = dates.size();
        String[] formatted = new String[size];

        for (int i = 0; i < size; i++) {
            formatted[i] = formatDate(DATE_TIME_PATTERN, dates.get(i));
        }

        return formatted;
    }

    /**
     * The static synchronized methods from here on share the DateUtils class lock, so they run one
     * at a time across threads. The lock is reentrant, so the call into friendlyTime does not
     * block.
     */
    public static synchronized String friendlyDateString(String dateStr) {

        String temp = "";
        try {
            if (!TextUtils.isEmpty(dateStr)) {
                // Slashes become dashes so that slash-separated input fits DATE_TIME_PATTERN. An
                // empty input instead gets the same resource text as a time under five minutes
                // ago.
                Date paramDate = parseDate(DATE_TIME_PATTERN,dateStr.replace('/', '-'));
                if (paramDate != null) {
                    temp = friendlyTime(paramDate);
                }
            } else {
                temp = ApplicationInit.context.getString(R.string.date_format_second);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return temp;
    }

    /**
     * Returns 0 for empty text, an unaccepted pattern reference, or unparsable text. Callers
     * cannot tell these cases from the epoch itself.
     */
    public static synchronized long parseTimeMillis(String format, String date) {
        long ret = 0;
        try {
            if (!TextUtils.isEmpty(date)) {
                Date temp = parseDate(format, date);
                if (temp != null) {
                    ret = temp.getTime();
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return ret;
    }

    /**
     * Relative time text: under 5 minutes, under an hour, the same day, or the formatted date.
     */
    public static synchronized String friendlyTime(Date time) {
        String ftime = "";
        if (time == null) {
            return ftime;
        }
        try {
            Date cal = new Date();
            long lt = diffInUnits(UNIT_SECOND, time, cal);
            // A time in the future gives a negative difference, which lands in this first branch.
            if (lt < 5 * 60) {
                ftime = ApplicationInit.context.getString(R.string.date_format_second);
            } else if (lt < 60 * 60) {
                // The minute count is truncated: 1800 seconds gives "30", and 3599 seconds gives
                // "59".
                ftime = ApplicationInit.context.getString(R.string.date_format_minute, Long.toString(lt / 60));
            } else {
                long days = diffInUnits(UNIT_DAY, time, cal);
                // The day difference compares midnights, so a time more than an hour earlier on
                // the same calendar day uses the "today" form, while any earlier day uses the
                // plain formatted date.
                if (days == 0) {
                    ftime = ApplicationInit.context.getString(R.string.date_format_today, formatDate(DISPLAY_PATTERN, time));
                } else {
                    ftime = formatDate(DISPLAY_PATTERN, time);
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return ftime;
    }

    public static synchronized String dayPeriodGreeting(Date date) {
        String greeting = "";
        if (date == null) {
            return greeting;
        }

        try {
            // Both branches produce the same display text. The year difference does not change the
            // result.
            long diff = diffInUnits(UNIT_YEAR, date, new Date());

            if (diff > 0) {
                greeting = formatDate(DISPLAY_PATTERN, date);
            } else {
                greeting = formatDate(DISPLAY_PATTERN, date);
            }

            // "HH" gives a 0–23 hour. The thresholds pick one suffix per band: for example, hour
            // 13 falls in the "< 14" band.
            int hourInDay = Integer.parseInt(DateUtils.formatDate(HOUR_PATTERN, date));

            if (hourInDay < 5) {
                greeting += "";
            } else if (hourInDay < 8) {
                greeting += "";
            } else if (hourInDay < 12) {
                greeting += "";
            } else if (hourInDay < 14) {
                greeting += "";
            } else if (hourInDay < 17) {
                greeting += "";
            } else if (hourInDay < 19) {
                greeting += "";
            } else if (hourInDay < 22) {
                greeting += "";
            } else {
                greeting += "";
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return greeting;
    }

    public static synchronized String formatDuration(long millis) {
        long seconds = 0, minutes = 0, hours = 0;
        // Zero or negative input leaves all parts at 0. Example: 3723000 ms gives hours 1, minutes
        // 123000 / 60000 = 2, and seconds 3000 / 1000 = 3. Hours are not capped at 24.
        if (millis > 0) {
            seconds = millis % 60000L / 1000L;
            minutes = millis % 3600000L / 60000L;
            hours = millis / 3600000L;
        }

        StringBuilder builder = new StringBuilder();
        builder.append(hours < 10 ? "" + hours : hours).append("");
        builder.append(minutes < 10 ? "" + minutes : minutes).append("");
        builder.append(seconds < 10 ? "" + seconds : seconds);
        return builder.toString();
    }

    public static synchronized String formatMillis(String formatStr, long millis) {
        // The pattern reference must pass formatDate's check, or the result is null.
        return formatDate(formatStr, new Date(millis));
    }

    public static synchronized String matchKeyword(String dateStr) {
        String dateKeyword = "";

        // Null or empty input returns the empty keyword at once. Otherwise the first matching
        // branch sets the keyword, and input that matches no branch returns the initial value.
        if (TextUtils.isEmpty(dateStr)) {
            return dateKeyword;
        }
        if ("".equals(dateStr) ||
                "".equals(dateStr)) {
            dateKeyword = "";
        } else if ("".equals(dateStr) ||
                "".equals(dateStr)) {
            dateKeyword = "";
        } else if ("".equals(dateStr) ||
                "".equals(dateStr)) {
            dateKeyword = "";
        } else if ("".equals(dateStr) ||
                "".equals(dateStr)) {
            dateKeyword = "";
        } else if ("".equals(dateStr) ||
                "".equals(dateStr)) {
            dateKeyword = "";
        } else if ("".equals(dateStr) ||
                "".equals(dateStr)) {
            dateKeyword = "";
        } else if ("".equals(dateStr) ||
                "".equals(dateStr)) {
            dateKeyword = "";
        } else if ("".equals(dateStr) ||
                "".equals(dateStr)) {
            dateKeyword = "";
        } else if ("".equals(dateStr) ||
                "".equals(dateStr)) {
            dateKeyword = "";
        } else if ("".equals(dateStr) ||
                "".equals(dateStr)) {
            dateKeyword = "";
        } else if ("".equals(dateStr) ||
                "".equals(dateStr)) {
            dateKeyword = "";
        } else if ("".equals(dateStr) ||
                "".equals(dateStr)) {
            dateKeyword = "";
        }

        return dateKeyword;
    }
}
