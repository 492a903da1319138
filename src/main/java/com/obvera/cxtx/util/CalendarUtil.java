/*
 * Static helpers for java.util dates and calendars. They compare two dates by calendar day, shift
 * a Calendar by whole 24-hour steps and count whole days between two instants. They also convert
 * between dates, epoch-millisecond strings and text using SimpleDateFormat patterns.
 */
package com.obvera.cxtx.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarUtil {

	public static final int ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

	/**
	 * Returns 1 when date1 falls on an earlier day than date2, -1 when it falls on a later day and
	 * 0 on the same day. Time of day is ignored, and the fields are read in the default time zone.
	 */
	@SuppressWarnings("deprecation")
	public static int compareDate(Date date1, Date date2) {

		int year1 = date1.getYear(), month1 = date1.getMonth(), day1 = date1.getDate();
		int year2 = date2.getYear(), month2 = date2.getMonth(), day2 = date2.getDate();
		// Packs the fields so that numeric order matches date order. getYear counts from 1900 and
		// getMonth from 0, so 5 March 2020 becomes 120*10000 + 2*100 + 5 = 1200205.
		int dateLong1 = year1 * 10000 + month1 * 100 + day1;
		int dateLong2 = year2 * 10000 + month2 * 100 + day2;

		return dateLong1 < dateLong2 ? 1 : ((dateLong1 > dateLong2) ? -1 : 0);
	}

	public static Calendar getTodayDate() {
		return Calendar.getInstance();
	}

	public static String getTodayDate(String partten) {
		Calendar cal = Calendar.getInstance();
		return formatData(cal.getTime(), partten);
	}

	public static Calendar getTomorrowDate() {
		Calendar cal = Calendar.getInstance();
		// Moves the instant by exactly 86,400,000 ms of elapsed time rather than by one calendar
		// field step.
		cal.setTimeInMillis(cal.getTimeInMillis() + ONE_DAY_MILLIS);
		return cal;
	}

	/**
	 * Modifies and returns the caller's Calendar instead of a copy; getYestodayDate(Calendar) does
	 * the same.
	 */
	public static Calendar getTomorrowDate(Calendar cal) {
		cal.setTimeInMillis(cal.getTimeInMillis() + ONE_DAY_MILLIS);
		return cal;
	}

	/**
	 * Returns a new Calendar and leaves cal unchanged; days may be negative.
	 */
	public static Calendar getDate(Calendar cal, int days) {
		Calendar tempCal = Calendar.getInstance();
		tempCal.setTime(cal.getTime());
		// The long cast is needed because 86,400,000 * 25 in int arithmetic exceeds
		// Integer.MAX_VALUE and wraps to a negative value.
		tempCal.setTimeInMillis(cal.getTimeInMillis() + (long) ONE_DAY_MILLIS * days);
		return tempCal;
	}

	public static Calendar getYestodayDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(cal.getTimeInMillis() - ONE_DAY_MILLIS);
		return cal;
	}

	public static Calendar getYestodayDate(Calendar cal) {
		cal.setTimeInMillis(cal.getTimeInMillis() - ONE_DAY_MILLIS);
		return cal;
	}

	public static String formatData(Date date, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(date);
	}

	public static String formatMillisToDateStr(String millis, String pattern)
			throws ParseException {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(Long.parseLong(millis));
		return formatData(cal.getTime(), pattern);
	}

	public static Date formatStringToDate(String date, String pattern) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.parse(date);
	}

	/**
	 * Both cal1 and cal2 are asserted not null!
	 * 
	 * @return the days between cal1 and cal2
	 */
	public static int getDays(Calendar cal1, Calendar cal2) {

		long timemillis1 = cal1.getTimeInMillis();
		long timemillis2 = cal2.getTimeInMillis();

		// The order of the arguments does not matter, and the division truncates: instants 36
		// hours apart give 1, and 23 hours apart give 0.
		return (int) (Math.abs(timemillis1 - timemillis2) / ONE_DAY_MILLIS);
	}

	/**
	 * Parses text with the given pattern into a calendar.
	 * 
	 * @return the calendar, or null if the text could not be parsed
	 */
	public static Calendar getCalendar(String text, String pattern) {
		Date date = null;
		try {
			date = formatStringToDate(text, pattern);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Calendar cal;
		if (date == null) {
			cal = null;
		} else {
			cal = Calendar.getInstance();
			cal.setTime(date);
		}
		return cal;
	}

}
