/*
 * Plain JUnit tests, with no Android runtime, for CalendarUtil's leap-year test, month lengths,
 * and the weekday of a month's first day.
 */
package com.syvovio.smartalbum.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CalendarUtilTest {

    /**
     * One shared instance is enough, since the tests only call its calculations.
     */
    private final CalendarUtil cal = new CalendarUtil();

    @Test
    public void leapYearsAndMonthLengths() {
        // These cover the full Gregorian rule: divisible by 4, except century years, which must
        // also divide by 400.
        assertTrue(cal.isLeapYear(2024));
        assertTrue(cal.isLeapYear(2000));
        assertFalse(cal.isLeapYear(1900));
        assertFalse(cal.isLeapYear(2023));
        // The first argument says whether the year is a leap year; months are numbered from 1 to
        // 12.
        assertEquals(29, cal.getDaysOfMonth(true, 2));
        assertEquals(28, cal.getDaysOfMonth(false, 2));
        assertEquals(30, cal.getDaysOfMonth(false, 11));
        assertEquals(31, cal.getDaysOfMonth(false, 12));
        // CalendarAdapter asks for month - 1 to get the previous month: 0 is December.
        assertEquals(31, cal.getDaysOfMonth(false, 0));
    }

    @Test
    public void weekdayOfTheFirstIsOneForSunday() {
        // Weekdays are numbered as in java.util.Calendar, 1 for Sunday through 7 for Saturday.
        assertEquals(1, cal.getWeekdayOfMonth(2023, 10)); // 1 Oct 2023 was a Sunday
        assertEquals(7, cal.getWeekdayOfMonth(2024, 6));  // 1 Jun 2024 was a Saturday
        assertEquals(2, cal.getWeekdayOfMonth(2024, 1));  // 1 Jan 2024 was a Monday
    }
}
