/*
 * An Event paired with the Day on which it sits in the calendar.
 */
package com.beltanor.peykart.beans;

public class CalendarEvent extends Event {

	public Day date;

	public Day getDate() {
		return date;
	}

	public void setDate(Day date) {
		this.date = date;
	}

}
