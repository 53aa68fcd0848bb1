/*
 * Month arithmetic for a calendar view, using instance methods that keep no state.
 */
package com.syvovio.smartalbum.tools;

import java.util.Calendar;

/**
 * 日历计算：闰年、每月天数、每月第一天是星期几
 */
public class CalendarUtil {

	/**
	 * 是否为闰年
	 */
	public boolean isLeapYear(int year) {
		return (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
	}

	/**
	 * 某月的天数
	 * 
	 * @param isLeapyear
	 *            是否闰年
	 * @param month
	 *            月份，1-12；0表示上一年的12月
	 */
	public int getDaysOfMonth(boolean isLeapyear, int month) {
		switch (month) {
		case 2:
			return isLeapyear ? 29 : 28;
		case 4:
		case 6:
		case 9:
		case 11:
			return 30;
		default:
			// Month 0 and any month not listed fall here and get 31, which matches December for
			// month 0.
			return 31;
		}
	}

	/**
	 * 某月第一天是星期几
	 * 
	 * @param month
	 *            月份，1-12
	 * @return 1为星期日，2为星期一 ... 7为星期六
	 */
	public int getWeekdayOfMonth(int year, int month) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		// Calendar counts months from 0, hence month - 1. clear() first drops the current time of
		// day.
		cal.set(year, month - 1, 1);
		return cal.get(Calendar.DAY_OF_WEEK);
	}
}
