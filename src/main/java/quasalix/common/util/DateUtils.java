package quasalix.common.util;

import quasalix.common.annotations.VisibleForTesting;

import checkers.nullness.quals.Nullable;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtils {

    /**
     * Fixed lengths of 60,000, 3,600,000 and 86,400,000 ms. A calendar day that spans a
     * daylight-saving change is not MILLIS_IN_STD_DAY long.
     */
    public static final long MILLIS_IN_ONE_MINUTE = 1 * 60 * 1000L;
    public static final long MILLIS_IN_STD_HOUR = 60 * MILLIS_IN_ONE_MINUTE;
    public static final long MILLIS_IN_STD_DAY = 24 * MILLIS_IN_STD_HOUR;

    /**
     * EPOC is time zero, and END_OF_TIME is the largest instant a Date can hold.
     */
    public static final Date EPOC = new Date(0L);
    public static final Date END_OF_TIME = new Date(Long.MAX_VALUE);

    /**
     * Ordered so that index 0 is Sunday, matching the value getDayTZ returns.
     */
    public static final String[] DAYS = new String[] { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };
    public static final String[] DAYS_LC = StringUtil.lcAll(DAYS);

    /**
     * Both patterns must match the whole string, with optional surrounding whitespace. The year
     * needs exactly four digits; month, day, hour, minute and second take one or two digits each.
     */
    private static final Pattern DATE_FORMAT = Pattern.compile("\\s*(\\d{4})-(\\d{1,2})-(\\d{1,2})\\s*");
    /**
     * Groups are 1 to 3 for the date, 4 for the separator (a dash or whitespace), 5 for hour, 6
     * for minute and 8 for the optional seconds. For example, "2000-1-5 9:07" and
     * "2000-01-05-09:07:30" both match.
     */
    private static final Pattern DATE_TIME_FORMAT = Pattern.compile("\\s*(\\d{4})-(\\d{1,2})-(\\d{1,2})(-|\\s)(\\d{1,2}):(\\d{1,2})(:(\\d{1,2}))?\\s*");

    /**
     * Retrieves the day of the week for a given date on the default locale.
     * 
     * <p>
     * Sunday is represented as 0, using the value obtained from the default
     * {@link Calendar} instance
     * </p>
     * 
     * @param fromDate date for which the day of the week is to be determined
     *            (must not be null)
     * 
     * @return the day of the week (zero-based index)
     */
    public static int getDayLT(Date fromDate) {
        // Each LT variant builds a new default-zone Calendar per call, so callers never share
        // calendar state.
        return getDayTZ(fromDate, Calendar.getInstance());
    }

    /**
     * Retrieves the day of the week for a given date in the given timezone.
     * 
     * <p>
     * Sunday is represented as 0, using the value obtained from the given
     * {@link Calendar} instance
     * </p>
     * 
     * @param fromDate date for which the day of the week is to be determined
     *            (must not be null)
     * @param calForTZ calendar used for retrieving the appropriate timezone for
     *            the date
     * 
     * @return the day of the week (zero-based index)
     */
    public static int getDayTZ(Date fromDate, Calendar calForTZ) {
        // DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7). Subtracting one gives 0 to 6, the
        // index into DAYS. The passed calendar is left set to fromDate.
        calForTZ.setTime(fromDate);
        int val = calForTZ.get(Calendar.DAY_OF_WEEK);
        return val - 1;
    }

    /**
     * Retrieves all the days named in the given text.
     * 
     * <p>
     *   Text must be day names separated by a comma e.g. SUN,TUE,FRI
     * </p>
     * 
     * @param dateTxt dates to be queried expressed as expressed as a String (may be blank or null)
     *
     * @return the matching days as a zero based index (never null)
     */
    public static List<Integer> getMatchingDaysA(String dateTxt) {
        final List<Integer> temp;

        // Null or blank text gives the immutable empty list, so callers must not add to the
        // result.
        if (StringUtil.isNullOrBlank(dateTxt)) {
            temp = Collections.emptyList();

        } else {
            String[] days = StringUtil.trimAll(dateTxt.split(","));
            temp = new ArrayList<Integer>(days.length);

            // Each name is lower-cased before comparing with DAYS_LC. A name that matches nothing
            // is skipped without error, and a repeated day is kept once, at the position where it
            // first appeared.
            for (String day : days) {
                String dayLC = day.toLowerCase();

                for (int j = 0; j < DAYS_LC.length; j++) {
                    if (DAYS_LC[j].equals(dayLC)) {
                        Integer val = Integer.valueOf(j);
                        if (!temp.contains(val)) {
                            temp.add(val);
                        }
                        break;
                    }
                }
            }
        }

        return temp;
    }

    /**
     * Removes any milliseconds offset in a date, based on the default locale.
     * Note that the secondOffset is not affected by this operation.
     * 
     * @param in date whose milliseconds offset is to be cleared (must not be
     *            null)
     * 
     * @return the same date, but with the millisecond offset is set to zero
     */
    public static Date clearMillisLT(Date in) {
        Calendar cal = Calendar.getInstance();
        return clearMillisTZ(in, cal);
    }

    /**
     * Removes any milliseconds offset in a date, based on the date's timezone.
     * 
     * <p>
     * Note: that the secondOffset is not affected by this operation.
     * </p>
     * 
     * @param out date whose milliseconds offset is to be cleared (must not be
     *            null)
     * @param forTZ calendar used for retrieving the appropriate timezone for
     *            the date
     * 
     * @return the same date, but with the millisecond offset is set to zero
     */
    public static Date clearMillisTZ(Date out, Calendar forTZ) {
        // Only MILLISECOND is zeroed, so 10:15:42.870 becomes 10:15:42.000. forTZ is left holding
        // the result.
        forTZ.setTime(out);
        forTZ.set(Calendar.MILLISECOND, 0);
        return forTZ.getTime();
    }

    /**
     * Tests whether the specified date is midnight.
     * <p>
     * Note: If the time for the date is set to 12 midnight or 0 hours (and 0
     * minutes, 0 seconds, 0 milliseconds) this method return true.
     * </p>
     * 
     * @param forDate date to be tested (must not be null)
     * 
     * @return True if the time for the specified date is 12 midnight
     */
    public static boolean isMidnightLT(Date forDate) {
        Calendar calForTZ = Calendar.getInstance();
        return isMidnightTZ(forDate, calForTZ);
    }

    /**
     * Tests whether the specified date is midnight.
     * 
     * <p>
     * Note: If the time for the date is set to 12 midnight or 0 hours (and 0
     * minutes, 0 seconds, 0 milliseconds) this method return true.
     * </p>
     * 
     * @param forDate date to be tested (must not be null)
     * @param calForTZ calendar used for retrieving the appropriate timezone for
     *            the date
     * 
     * @return True if the time for the specified date is 12 midnight
     */
    public static boolean isMidnightTZ(Date forDate, Calendar calForTZ) {
        calForTZ.setTime(forDate);
        // All four fields must be zero, so 00:00:00.001 is not midnight.
        return calForTZ.get(Calendar.HOUR_OF_DAY) == 0 && calForTZ.get(Calendar.MINUTE) == 0 && calForTZ.get(Calendar.SECOND) == 0 && calForTZ.get(Calendar.MILLISECOND) == 0;
    }

    /**
     * Retrieves the start date for the day in default locale {@link Calendar}
     * instance.
     * 
     * <p>
     *    The start date will be the very first millisecond in the day
     * </p>
     * 
     * @param forDateInMillis the date whose day's starting time is to be
     *            determined
     * 
     * @return the given date but set to the earliest time (millisecond offset)
     *         in the day
     */
    public static long getStartDateForDayLT(long forDateInMillis) {
        return getStartDateForDayTZ(forDateInMillis, Calendar.getInstance());
    }

    /**
     * Retrieves the start date for the day in given timezone.
     * 
     * <p>
     *    The start date will be the very first millisecond in the day
     * </p>
     * 
     * @param forDateInMillis the date whose day's starting time is to be
     *            determined
     * @param calForTZ calendar used for retrieving the appropriate timezone for
     *            the date
     * 
     * @return the given date but set to the earliest time (millisecond offset)
     *         in the day as a long
     */
    public static long getStartDateForDayTZ(long forDateInMillis, Calendar calForTZ) {
        // Fields are set in the calendar's own zone, so the result is local midnight there, not a
        // multiple of MILLIS_IN_STD_DAY.
        calForTZ.setTimeInMillis(forDateInMillis);
        calForTZ.set(Calendar.HOUR_OF_DAY, 0);
        calForTZ.set(Calendar.MINUTE, 0);
        calForTZ.set(Calendar.SECOND, 0);
        calForTZ.set(Calendar.MILLISECOND, 0);

        return calForTZ.getTime().getTime();
    }

    /**
     * Tests whether the specified date is nearly midnight in default locale
     * {@link Calendar} instance
     * 
     * <p>
     * Note: If the time for the date is set to 11:59:59:999PM or {@code
     * 23:59:59:999} this method return true.
     * </p>
     * 
     * @param forDate date to be tested (must not be null)
     * 
     * @return {@code true} if the time for the specified date is nearly 12
     *         midnight
     */
    public static boolean isNearlyMidnightLT(Date forDate) {
        Calendar calForTZ = Calendar.getInstance();
        return isNearlyMidnightTZ(forDate, calForTZ);
    }

    /**
     * Tests whether the specified date is nearly midnight in default locale
     * {@link Calendar} instance
     * 
     * <p>
     * Note: If the time for the date is set to 11:59:59:999PM or {@code
     * 23:59:59:999} this method return true.
     * </p>
     * 
     * @param forDate date to be tested (must not be null)
     * @param ignoreMillis true if millis should be ignored
     * 
     * @return {@code true} if the time for the specified date is nearly 12
     *         midnight
     */
    public static boolean isNearlyMidnightLT(Date forDate, boolean ignoreMillis) {
        Calendar calForTZ = Calendar.getInstance();
        return isNearlyMidnightTZ(forDate, calForTZ, ignoreMillis);
    }

    /**
     * Tests whether the specified date is nearly midnight.
     * 
     * <p>
     * Note: If the time for the date is set to 11:59:59:999PM or {@code
     * 23:59:59:999} this method return true. The cal {@link Calendar} may be
     * tweaked by this method, so each caller should provide their own.
     * </p>
     * 
     * @param forDate date to be tested (must not be null)
     * @param calForTZ calendar used for retrieving the appropriate timezone for
     *            the date
     * 
     * @return {@code true} if the time for the specified date is nearly 12
     *         midnight
     */
    public static boolean isNearlyMidnightTZ(Date forDate, Calendar calForTZ) {
        return isNearlyMidnightTZ(forDate, calForTZ, false);
    }

    /**
     * Tests whether the specified date is nearly midnight.
     * 
     * <p>
     * Note: If the time for the date is set to 11:59:59:999PM or {@code
     * 23:59:59:999} this method return true. The cal {@link Calendar} may be
     * tweaked by this method, so each caller should provide their own.
     * </p>
     * 
     * @param forDate date to be tested (must not be null)
     * @param calForTZ calendar used for retrieving the appropriate timezone for
     *            the date
     * @param ignoreMillis true if millis can be ignored
     * 
     * @return {@code true} if the time for the specified date is nearly 12
     *         midnight
     */
    public static boolean isNearlyMidnightTZ(Date forDate, Calendar calForTZ, boolean ignoreMillis) {
        calForTZ.setTime(forDate);
        // With ignoreMillis, any time from 23:59:59.000 to 23:59:59.999 counts; otherwise only
        // .999 does.
        return 23 == calForTZ.get(Calendar.HOUR_OF_DAY) && 59 == calForTZ.get(Calendar.MINUTE) && 59 == calForTZ.get(Calendar.SECOND) && (ignoreMillis || 999 == calForTZ.get(Calendar.MILLISECOND));
    }

    /**
     * Retrieves the latest time for the day in default locale {@link Calendar}
     * instance
     * 
     * <p>
     * The time returned will be the very last millisecond in the day (year,
     * month and day will remain unchanged)
     * </p>
     * 
     * @param forDateInMillis the date whose day's finish time is to be
     *            determined
     * 
     * @return the given date but set to the latest time in the day
     */
    public static long getNearlyMidnightLT(long forDateInMillis) {
        Calendar calForTZ = Calendar.getInstance();
        return getNearlyMidnightTZ(forDateInMillis, calForTZ);
    }

    /**
     * Retrieves the latest time for the day in specified timezone
     * {@link Calendar}
     * 
     * <p>
     * The time returned will be the very last millisecond in the day (year,
     * month and day will remain unchanged)
     * </p>
     * 
     * @param forDateInMillis the date whose day's finish time is to be
     *            determined
     * @param calForTZ calendar used for retrieving the appropriate timezone for
     *            the date
     * 
     * @return the given date but set to the latest time in the day
     */
    @VisibleForTesting
    static long getNearlyMidnightTZ(long forDateInMillis, Calendar calForTZ) {
        // Keeps the calendar day and sets 23:59:59.999 in calForTZ's zone, one millisecond before
        // that zone's next day begins.
        calForTZ.setTimeInMillis(forDateInMillis);
        calForTZ.set(Calendar.HOUR_OF_DAY, 23);
        calForTZ.set(Calendar.MINUTE, 59);
        calForTZ.set(Calendar.SECOND, 59);
        calForTZ.set(Calendar.MILLISECOND, 999);

        return calForTZ.getTime().getTime();
    }

    /**
     * Retrieves the latest time for the week in default locale
     * {@link Calendar} instance
     * 
     * <p>
     * The week is considered to start on Sunday and end on Saturday. The time
     * returned will be the very last millisecond in the week (i.e. Saturday
     * 23:59:59.999).
     * </p>
     * 
     * @param forDateInMillis the date anywhere in the week whose week's finish
     *            time is to be determined
     * 
     * @return the given date as the Saturday latest time in that week
     */
    public static long getEndDateForWeekLT(long forDateInMillis) {
        Calendar calForTZ = Calendar.getInstance();
        return getEndDateForWeekTZ(forDateInMillis, calForTZ);
    }

    /**
     * Retrieves the latest time for the week in specified timezone
     * {@link Calendar}
     * 
     * <p>
     * The week is considered to start on Sunday and end on Saturday. The time
     * returned will be the very last millisecond in the week (i.e. Saturday
     * 23:59:59.999).
     * </p>
     * 
     * @param forDateInMillis the date anywhere in the week whose week's finish
     *            time is to be determined
     * @param calForTZ calendar used for retrieving the appropriate timezone for
     *            the date
     * 
     * @return the given date as the Saturday at latest time in that week
     */
    @VisibleForTesting
    static long getEndDateForWeekTZ(long forDateInMillis, Calendar calForTZ) {
        calForTZ.setTimeInMillis(forDateInMillis);
        // Moves to the Saturday of the calendar's current week. Which week that is follows
        // calForTZ's first-day-of-week setting.
        calForTZ.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
        calForTZ.set(Calendar.HOUR_OF_DAY, 23);
        calForTZ.set(Calendar.MINUTE, 59);
        calForTZ.set(Calendar.SECOND, 59);
        calForTZ.set(Calendar.MILLISECOND, 999);

        return calForTZ.getTime().getTime();
    }

    /**
     * Retrieves the latest time for the month in default locale
     * {@link Calendar} instance
     * 
     * <p>
     * The time returned will be the very last millisecond in the month (i.e.
     * 31/01/2000 23:59:59.999)
     * </p>
     * 
     * @param forDateInMillis the date anywhere in the month whose month finish
     *            time is to be determined
     * 
     * @return the given date as the latest time in that month
     */
    public static long getEndDateForMonthLT(long forDateInMillis) {
        Calendar calForTZ = Calendar.getInstance();
        return getEndDateForMonthTZ(forDateInMillis, calForTZ);
    }

    /**
     * Retrieves the latest time for the month in specified timezone
     * {@link Calendar}
     * 
     * <p>
     * The time returned will be the very last millisecond in the month (i.e.
     * 31/01/2000 23:59:59.999)
     * </p>
     * 
     * @param forDateInMillis the date anywhere in the month whose month finish
     *            time is to be determined
     * @param calForTZ calendar used for retrieving the appropriate timezone for
     *            the date
     * 
     * @return the given date as the latest time in that month
     */
    @VisibleForTesting
    static long getEndDateForMonthTZ(long forDateInMillis, Calendar calForTZ) {
        calForTZ.setTimeInMillis(forDateInMillis);

        // getActualMaximum gives the real length for that month and year, for example 29 for
        // February 2000 and 28 for February 2001.
        calForTZ.set(Calendar.DAY_OF_MONTH, calForTZ.getActualMaximum(Calendar.DAY_OF_MONTH));
        calForTZ.set(Calendar.HOUR_OF_DAY, 23);
        calForTZ.set(Calendar.MINUTE, 59);
        calForTZ.set(Calendar.SECOND, 59);
        calForTZ.set(Calendar.MILLISECOND, 999);

        return calForTZ.getTime().getTime();
    }

    /**
     * Retrieves the latest time for the quarter in default locale
     * {@link Calendar} instance
     * 
     * <p>
     * The time returned will be the very last millisecond in the quarter (i.e.
     * 31st of March 23:59:59.999 for the first quarter of the year)
     * </p>
     * 
     * @param forDateInMillis the date anywhere in the quarter whose quarter
     *            ending time is to be determined
     * 
     * @return the given date as the latest time in that quarter
     */
    public static long getEndDateForQuarterLT(long forDateInMillis) {
        Calendar calForTZ = Calendar.getInstance();
        return getEndDateForQuarterTZ(forDateInMillis, calForTZ);
    }

    /**
     * Retrieves the latest time for the quarter in given timezone
     * {@link Calendar} instance
     * 
     * <p>
     * The time returned will be the very last millisecond in the quarter (i.e.
     * 31st of March 23:59:59.999 for the first quarter of the year)
     * </p>
     * 
     * @param forDateInMillis the date anywhere in the quarter whose quarter
     *            ending time is to be determined
     * @param calForTZ calendar used for retrieving the appropriate timezone for
     *            the date
     * 
     * @return the given date as the latest time in that quarter
     */
    @VisibleForTesting
    static long getEndDateForQuarterTZ(long forDateInMillis, Calendar calForTZ) {
        calForTZ.setTimeInMillis(forDateInMillis);
        // The day is set to 1 before the month changes, so a day such as 31 cannot roll the date
        // past the quarter's last month (31 August would otherwise become "31 September").
        calForTZ.set(Calendar.DAY_OF_MONTH, 1);

        // MONTH is zero-based, so quarter is 0 to 3, and quarter * 3 + MARCH (2) is the quarter's
        // last month. For example, August (7) gives 7 / 3 = 2, then 2 * 3 + 2 = 8, which is
        // September.
        int quarter = calForTZ.get(Calendar.MONTH) / 3;
        calForTZ.set(Calendar.MONTH, (quarter * 3) + Calendar.MARCH);

        return getEndDateForMonthTZ(calForTZ.getTimeInMillis(), calForTZ);
    }

    /**
     * Retrieves the earliest time for the week in default locale
     * {@link Calendar} instance
     * 
     * <p>
     * The week is considered to start (Sunday, 00:00:00.000) and finish on
     * (Saturday, 00:00:00.000).
     * </p>
     * 
     * @param forDateInMillis the date whose week's start time is to be
     *            determined
     * 
     * @return the given date as the earliest time in the week
     */
    public static long getStartDateForWeekLT(long forDateInMillis) {
        Calendar localCal = Calendar.getInstance();
        return getStartDateForWeekTZ(forDateInMillis, localCal);
    }

    /**
     * Retrieves the earliest time for the week in given timezone
     * {@link Calendar} instance
     * 
     * <p>
     * The week is considered to start (Sunday, 00:00:00.000) and finish on
     * (Saturday, 00:00:00.000).
     * </p>
     * 
     * @param forDateInMillis the date anywhere in the week whose week start
     *            time is to be determined
     * @param calForTZ calendar used for retrieving the appropriate timezone for
     *            the date
     * 
     * @return the start date as the Sunday at 12 midnight for the given date
     */
    public static long getStartDateForWeekTZ(long forDateInMillis, Calendar calForTZ) {
        calForTZ.setTimeInMillis(forDateInMillis);
        // Same week rule as getEndDateForWeekTZ: the Sunday is taken within the calendar's current
        // week.
        calForTZ.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        calForTZ.set(Calendar.HOUR_OF_DAY, 0);
        calForTZ.set(Calendar.MINUTE, 0);
        calForTZ.set(Calendar.SECOND, 0);
        calForTZ.set(Calendar.MILLISECOND, 0);

        return calForTZ.getTimeInMillis();
    }

    /**
     * Retrieves the earliest time for the month in default locale
     * {@link Calendar} instance
     * 
     * <p>
     * The month is considered to start on the first day 12 midnight of the
     * month (i.e. 00:00:00.000 of the 1st day).
     * </p>
     * 
     * @param forDateInMillis the date whose month's start time is to be
     *            determined
     * 
     * @return the given date as the earliest time in the month
     */
    public static long getStartDateForMonthLT(long forDateInMillis) {
        Calendar localCal = Calendar.getInstance();
        return getStartDateForMonthTZ(forDateInMillis, localCal);
    }

    /**
     * Retrieves the earliest time for the month in given timezone
     * {@link Calendar} instance
     * 
     * <p>
     * The month is considered to start on the first day 12 midnight of the
     * month (i.e. 00:00:00.000 of the 1st day).
     * </p>
     * 
     * @param forDateInMillis the date whose month's start time is to be
     *            determined
     * @param calForTZ calendar used for retrieving the appropriate timezone for
     *            the date.
     * 
     * @return the given date as the earliest time in the month
     */
        public static long getStartDateForMonthTZ(long forDateInMillis, Calendar calForTZ) {
        calForTZ.setTimeInMillis(forDateInMillis);

        calForTZ.set(Calendar.DAY_OF_MONTH, 1);
        calForTZ.set(Calendar.HOUR_OF_DAY, 0);
        calForTZ.set(Calendar.MINUTE, 0);
        calForTZ.set(Calendar.SECOND, 0);
        calForTZ.set(Calendar.MILLISECOND, 0);

        return calForTZ.getTimeInMillis();
    }

    /**
     * Retrieves the earliest time for the quarter in default locale
     * {@link Calendar} instance
     * 
     * <p>
     * The quarter is considered to start on the first day of the relevant month
     * at 12 midnight of the month (i.e. 00:00:00.000 of the 1st day).
     * </p>
     * 
     * @param forDateInMillis the date whose quarters's start time is to be
     *            determined
     * 
     * @return the given date as the earliest time in the quarter
     */
    public static long getStartDateForQuarterLT(long forDateInMillis) {
        Calendar localCal = Calendar.getInstance();
        return getStartDateForQuarterTZ(forDateInMillis, localCal);
    }

    /**
     * Retrieves the earliest time for the quarter in given timezone
     * {@link Calendar} instance
     * 
     * <p>
     * The quarter is considered to start on the first day of the relevant month
     * at 12 midnight of the month (i.e. 00:00:00.000 of the 1st day).
     * </p>
     * 
     * @param forDateInMillis the date whose quarters's start time is to be
     *            determined
     * @param calForTZ calendar used for retrieving the appropriate timezone for
     *            the date.
     * 
     * @return the given date as the earliest time in the quarter
     */
        public static long getStartDateForQuarterTZ(long forDateInMillis, Calendar calForTZ) {
        calForTZ.setTimeInMillis(forDateInMillis);

        // Set to 1 before the month moves, for the same roll-over reason as in
        // getEndDateForQuarterTZ.
        calForTZ.set(Calendar.DAY_OF_MONTH, 1);

        // quarter * 3 + JANUARY (0) is the quarter's first month. For example, August (7) gives 2
        // * 3 = 6, which is July.
        int quarter = calForTZ.get(Calendar.MONTH) / 3;
        calForTZ.set(Calendar.MONTH, (quarter * 3) + Calendar.JANUARY);

        return getStartDateForMonthTZ(calForTZ.getTimeInMillis(), calForTZ);
    }

    /**
     * Retrieves the earliest time for the year in given timezone
     * {@link Calendar} instance
     * 
     * <p>
     * The year is considered to start on the first day of the first month of
     * the year
     * </p>
     * 
     * @param forDateInMillis the date whose year's start time is to be
     *            determined
     * @param calForTZ calendar used for retrieving the appropriate timezone for
     *            the date.
     * 
     * @return the given date as the earliest time in the year
     */
    public static long getStartDateForYearTZ(long forDateInMillis, Calendar calForTZ) {
        calForTZ.setTimeInMillis(forDateInMillis);
        calForTZ.set(Calendar.DATE, 1);
        calForTZ.set(Calendar.MONTH, Calendar.JANUARY);
        // DAY_OF_YEAR is set last, so it decides the date. The DATE and MONTH settings before it
        // lead to the same 1 January.
        calForTZ.set(Calendar.DAY_OF_YEAR, 1);
        calForTZ.set(Calendar.HOUR_OF_DAY, 0);
        calForTZ.set(Calendar.MINUTE, 0);
        calForTZ.set(Calendar.SECOND, 0);
        calForTZ.set(Calendar.MILLISECOND, 0);

        return calForTZ.getTimeInMillis();
    }

    /**
     * Retrieves the earliest time for the year in default locale
     * {@link Calendar} instance
     * 
     * <p>
     * The year is considered to start on the first day of the first month of
     * the year
     * </p>
     * 
     * @param forDateInMillis the date whose year's start time is to be
     *            determined
     * 
     * @return the given date as the earliest time in the year
     */
    public static long getStartDateForYearLT(long forDateInMillis) {
        Calendar calForLT = Calendar.getInstance();
        return getStartDateForYearTZ(forDateInMillis, calForLT);
    }

    /**
     * Retrieves the latest time for the year in given timezone
     * {@link Calendar} instance
     * 
     * <p>
     * The latest time is the end of the last day in the last month of the year
     * </p>
     * 
     * @param forDateInMillis the date whose year's end time is to be
     *            determined
     * @param calForTZ calendar used for retrieving the appropriate timezone for
     *            the date
     * 
     * @return the given date as the latest time in the year
     */
    public static long getEndDateForYearTZ(long forDateInMillis, Calendar calForTZ) {
        calForTZ.setTimeInMillis(forDateInMillis);
        // December always has 31 days, so the fixed day 31 is always valid here.
        calForTZ.set(Calendar.MONTH, Calendar.DECEMBER);
        calForTZ.set(Calendar.DAY_OF_MONTH, 31);
        calForTZ.set(Calendar.HOUR_OF_DAY, 23);
        calForTZ.set(Calendar.MINUTE, 59);
        calForTZ.set(Calendar.SECOND, 59);
        calForTZ.set(Calendar.MILLISECOND, 999);

        return calForTZ.getTimeInMillis();
    }

    /**
     * Retrieves the latest time for the year in default locale
     * {@link Calendar} instance
     * 
     * <p>
     * The latest time is the end of the month in last month of the year
     * </p>
     * 
     * @param forDateInMillis the date whose year's end time is to be determined
     * 
     * @return the given date as the latest time in that year
     */
    public static long getEndDateForYearLT(long forDateInMillis) {
        Calendar calForLT = Calendar.getInstance();
        return getEndDateForYearTZ(forDateInMillis, calForLT);
    }

    /**
     * Determines whether two dates occur on the same day using the default
     * locale {@link Calendar} instance
     * <p>
     * If both dates fall on the same day then the time component is ignored and
     * this method will return true
     * </p>
     * 
     * @param d1 date to compare (must not be null)
     * @param d2 date to compare (must not be null)
     * 
     * @return true if both dates occur on the same day, false otherwise
     * 
     * @see #getNearlyMidnightTZ(long, Calendar)
     */
    public static boolean isSameDayLT(Date d1, Date d2) {
        return isSameDayTZ(d1, d2, Calendar.getInstance());
    }

    /**
     * Uses the default calendar. Requires the same MINUTE field and less than 60,000 ms apart. So
     * 10:05:00.100 and 10:05:59.900 match, while 10:05 and 11:05 share the field but are 3,600,000
     * ms apart.
     */
    public static boolean isSameMinute(Date d1, Date d2) {
        Calendar cal = Calendar.getInstance();

        cal.setTime(d1);
        int m1 = cal.get(Calendar.MINUTE);

        cal.setTime(d2);
        int m2 = cal.get(Calendar.MINUTE);

        if (m1 == m2) {
            long diff = d1.getTime() - d2.getTime();

            return Math.abs(diff) < MILLIS_IN_ONE_MINUTE;
        }

        return false;
    }

    /**
     * Determines whether two dates occur on the same day
     * <p>
     * If both dates fall on the same day then the time component is ignored and
     * this method will return true
     * </p>
     * 
     * @param d1 date to compare (must not be null)
     * @param d2 date to compare (must not be null)
     * @param calForTZ calendar used for retrieving the appropriate timezone for
     *            the dates
     * 
     * @return true if both dates occur on the same day, false otherwise
     * 
     * @see #getNearlyMidnightTZ(long, Calendar)
     */
    public static boolean isSameDayTZ(Date d1, Date d2, Calendar calForTZ) {
        final long d1Time = d1.getTime();
        final long d2Time = d2.getTime();

        // Two instants on the same day in calForTZ's zone map to the same 23:59:59.999, so equal
        // ends mean the same day. calForTZ is left holding d2's end.
        final long endOfD1 = getNearlyMidnightTZ(d1Time, calForTZ);
        final long endOfD2 = getNearlyMidnightTZ(d2Time, calForTZ);
        return endOfD1 == endOfD2;
    }

    /**
     * Determines whether two dates represent an all day event using the default
     * locale {@link Calendar} instance.
     * 
     * <p>
     * Test is done by ensuring that both dates occur on the same day, that the
     * start is at midnight and that the end is nearly midnight
     * </p>
     * 
     * @param startDate start of an event (must not be null)
     * @param endDate end of an event (must not be null)
     * 
     * @return @code {@code true} if both dates represent the start and end of
     *         an all day event, false otherwise
     */
    public static boolean isAllDayLT(Date startDate, Date endDate) {
        // For example, a start of 00:00:00.000 and an end of 23:59:59.999 on one day pass, but an
        // end of 23:59:59.998 fails.
        return isSameDayLT(startDate, endDate) && isMidnightLT(startDate) && isNearlyMidnightLT(endDate);
    }

    public static Date parseDateLT(String rawIP) throws ParseException {
        Calendar calForLT = Calendar.getInstance();
        return parseDateTZ(rawIP, calForLT);
    }

    public static Date parseDateTimeLT(String rawIP) throws ParseException {
        Calendar calForLT = Calendar.getInstance();
        return parseDateTimeTZ(rawIP, calForLT);
    }

    public static Date parseDateTZ(@Nullable String rawIP, Calendar calForTZ) throws ParseException {
        // The whole string must match: "2000-1-5" passes, while "00-1-5" and "2000-01-05 10:00" do
        // not.
        Matcher match = DATE_FORMAT.matcher(rawIP);

        if (!match.matches()) {
            throw new ParseException("Invalid date for format YYYY-MM-DD - " + rawIP, 0);
        }

        String yrTxt = match.group(1);
        String moTxt = match.group(2);
        String dtTxt = match.group(3);

        return txtToDate(rawIP, yrTxt, moTxt, dtTxt, calForTZ);
    }

    public static Date parseDateTimeTZ(@Nullable String rawIP, Calendar calForTZ) throws ParseException {
        Matcher match = DATE_TIME_FORMAT.matcher(rawIP);

        if (!match.matches()) {
            throw new ParseException("Invalid date time for format YYYY-MM-DD HH:MM:SS or YYYY-MM-DD-HH:MM - " + rawIP, 0);
        }

        String yrTxt = match.group(1);
        String moTxt = match.group(2);
        String dtTxt = match.group(3);

        String hrTxt = match.group(5);
        String minTxt = match.group(6);
        // Group 8 holds the seconds without the colon. It is null when the seconds are omitted, so
        // they default to zero.
        String secondTxt = Objects.firstNonNull(match.group(8), "0");

        // txtToDate leaves the time and milliseconds zeroed, and txtToTime starts from that date.
        Date dateOnly = txtToDate(rawIP, yrTxt, moTxt, dtTxt, calForTZ);

        return txtToTime(rawIP, dateOnly, hrTxt, minTxt, secondTxt, calForTZ);
    }

    @VisibleForTesting
    static Date txtToDate(String rawIP, @Nullable String yrTxt, @Nullable String moTxt, @Nullable String dtTxt, Calendar calForTZ) throws ParseException {
        try {
            // Rejects missing groups before parseInt would see a null.
            if (!Objects.allNonNull(yrTxt, moTxt, dtTxt)) {
                throw new ParseException("Invalid date for format YYYY-MM-DD - " + rawIP, 1);
            }

            int yr = Integer.parseInt(yrTxt);
            int mo = Integer.parseInt(moTxt);
            int day = Integer.parseInt(dtTxt);

            // Ranges are checked field by field, not against the length of the given month.
            checkRange("month", mo, 1, 12);
            checkRange("day of month", day, 1, 31);

            // Calendar months are zero-based, hence mo - 1. This six-field set leaves MILLISECOND
            // untouched, so the next line clears it.
            calForTZ.set(yr, mo - 1, day, 0, 0, 0);
            calForTZ.set(Calendar.MILLISECOND, 0);

            return calForTZ.getTime();

        } catch (NumberFormatException e) {
            throw new ParseException("Invalid date for format YYYY-MM-DD - " + rawIP, 2);
        }
    }

    @VisibleForTesting
    static Date txtToTime(String rawIP, Date dateOnly, @Nullable String hrTxt, @Nullable String minTxt, @Nullable String secondTxt, Calendar calForTZ)
            throws ParseException {
        try {
            if (!Objects.allNonNull(hrTxt, minTxt, secondTxt)) {
                throw new ParseException("Invalid time for format HH:MM:SS or HH:MM - " + rawIP, 1);
            }

            int hr = Integer.parseInt(hrTxt);
            int min = Integer.parseInt(minTxt);
            int secs = Integer.parseInt(secondTxt);

            checkRange("hour in day", hr, 0, 23);
            checkRange("minute in hour", min, 0, 59);
            checkRange("seconds in minute", secs, 0, 59);

            // Starts from dateOnly so the date and zeroed milliseconds carry over; only hour,
            // minute and second change.
            calForTZ.setTime(dateOnly);
            calForTZ.set(Calendar.HOUR_OF_DAY, hr);
            calForTZ.set(Calendar.MINUTE, min);
            calForTZ.set(Calendar.SECOND, secs);

            return calForTZ.getTime();

        } catch (NumberFormatException e) {
            throw new ParseException("Invalid time for format HH:MM:SS or HH:MM - " + rawIP, 2);
        }
    }

    @VisibleForTesting
    static boolean checkRange(String type, int toCheck, int minToCheck, int maxToCheck) throws ParseException {
        // Bounds are inclusive. A value outside them throws, so the method only ever returns true.
        if (toCheck < minToCheck || toCheck > maxToCheck) {
            throw new ParseException("Expected value for " + type + " should be in range [ " + minToCheck + "," + maxToCheck + "]", 0);
        }
        return true;
    }

    @VisibleForTesting
    protected DateUtils() {
    }
}
