package com.beltanor.peykart.beans;

/**
 * TimeDistanceItem represents a time distance in hours with its display
 * titles; -1 stands for an unlimited distance.
 */
public class TimeDistanceItem {
	int distance;
	String titleWithUnit;
	String titleWhithOutUnit;

	/** Creates a TimeDistanceItem */
	public TimeDistanceItem(int distance) {
		super();
		this.distance = distance;
		if (distance == -1) {
			titleWithUnit = "∞";
			titleWhithOutUnit = "∞";
		} else {
			// Values under 24 are shown in hours, e.g. 6 gives "6 Hrs". Only 24, 48 and 72 have
			// day labels; any other value of 24 or more leaves titleWithUnit null, and so does
			// toString.
			if (distance < 24) {
				titleWithUnit = (String.valueOf(distance)) + " Hrs";
			} else if (distance == 24) {
				titleWithUnit = "1 Day";
			} else if (distance == 48) {
				titleWithUnit = "2 Days";
			} else if (distance == 72) {
				titleWithUnit = "3 Days";
			}
			// The unit-less title is always the plain hour count, e.g. 48 gives "48".
			titleWhithOutUnit = String.valueOf(distance);
		}
	}

	public int getDistance() {
		return distance;
	}

	public String getTitleWithUnit() {
		return titleWithUnit;
	}

	public String getTitleWithOutUnit() {
		return titleWhithOutUnit;
	}

	/** Returns the title with its unit */
	@Override
	public String toString() {
		return titleWithUnit;
	}
}
