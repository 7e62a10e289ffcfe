package com.beltanor.peykart.beans;

/**
 * SpatialDistanceItem represents a spatial distance in kilometres with its
 * display titles; -1 stands for an unlimited distance.
 */

public class SpatialDistanceItem {
	int distance;
	String titleWithUnit;
	String titleWhithOutUnit;

	/** Creates a SpatialDistanceItem */
	public SpatialDistanceItem(int distance) {
		super();
		this.distance = distance;
		// Only -1 means unlimited. Any other value, including 0 or other negatives, is shown as
		// its number, e.g. 5 gives "5 Km" and "5".
		if (distance == -1) {
			titleWithUnit = "∞";
			titleWhithOutUnit = "∞";
		} else {
			titleWithUnit = (String.valueOf(distance)) + " Km";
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
		// List widgets that call toString show this unit form.
		return titleWithUnit;
	}

}
