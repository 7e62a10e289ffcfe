package com.beltanor.peykart.calendar;

/**
 * A date of the civil (Gregorian) calendar; month runs from 1 to 12.
 */
public class CivilDate {

	int year;
	/**
	 * Stored 1-based; DateConverter subtracts one for GregorianCalendar's 0-based month.
	 */
	int month;
	int day;

	public CivilDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}
}
