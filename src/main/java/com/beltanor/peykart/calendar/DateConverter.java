package com.beltanor.peykart.calendar;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Converts civil (Gregorian) dates to Persian (Solar Hijri) dates.
 */
public class DateConverter {

	private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

	/** 1 Farvardin 1404 fell on 2025-03-21, day 20168 since 1970-01-01. */
	private static final int ANCHOR_YEAR = 1404;
	private static final long ANCHOR_EPOCH_DAY = 20168;

	/**
	 * Leap years of the 33-year cycle, which matches the Iranian calendar for 1210 to 1635
	 * (1831 to 2256 of the civil calendar).
	 */
	static boolean isPersianLeapYear(int year) {
		// Double modulo keeps the index in 0..32 for negative years too, e.g. -1 maps to 32.
		switch (((year % 33) + 33) % 33) {
			case 1: case 5: case 9: case 13: case 17: case 22: case 26: case 30:
				return true;
			default:
				return false;
		}
	}

	public static PersianDate civilToPersian(CivilDate civil) {
		GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		calendar.clear();
		calendar.set(civil.year, civil.month - 1, civil.day);
		// Whole days since the anchor; UTC midnight makes the division exact, free of
		// daylight-saving or zone offsets.
		long days = calendar.getTimeInMillis() / MILLIS_PER_DAY - ANCHOR_EPOCH_DAY;

		int year = ANCHOR_YEAR;
		// Steps a year at a time until days is the 0-based day of year within year.
		while (days < 0) {
			year--;
			days += isPersianLeapYear(year) ? 366 : 365;
		}
		while (days >= (isPersianLeapYear(year) ? 366 : 365)) {
			days -= isPersianLeapYear(year) ? 366 : 365;
			year++;
		}

		// the first six months have 31 days, the next five 30, Esfand 29 or 30
		int month, day;
		// E.g. days 200: 14 past 186, so month 7, day 15.
		if (days < 186) {
			month = (int) (days / 31) + 1;
			day = (int) (days % 31) + 1;
		} else {
			days -= 186;
			month = (int) (days / 30) + 7;
			day = (int) (days % 30) + 1;
		}
		return new PersianDate(year, month, day);
	}
}
