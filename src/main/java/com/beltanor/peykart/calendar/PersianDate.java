package com.beltanor.peykart.calendar;

/**
 * A date of the Persian (Solar Hijri) calendar; month runs from 1 (Farvardin) to 12 (Esfand).
 */
public class PersianDate {

	int year;
	int month;
	/**
	 * 1-based: 1 to 31 in months 1-6, 1 to 30 in months 7-12.
	 */
	int dayOfMonth;

	public PersianDate(int year, int month, int dayOfMonth) {
		this.year = year;
		this.month = month;
		this.dayOfMonth = dayOfMonth;
	}

	public int getMonth() {
		return month;
	}

	public int getDayOfMonth() {
		return dayOfMonth;
	}
}
