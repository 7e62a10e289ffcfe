/*
 * An Event extended with a spatial distance, held as a double, and a time distance, held as an
 * int. Both are plain fields with accessors, and this class applies no units or conversion to
 * them.
 */
package com.beltanor.peykart.beans;

/**
 * An Event with its spatial and time distance.
 */

public class NearbyEvent extends Event {

	double spatialDistance;
	int timeDistance;

	public NearbyEvent() {
	}

	public int getTimeDistance() {
		return timeDistance;
	}

	public void setTimeDistance(int timeDistance) {
		this.timeDistance = timeDistance;
	}

	public double getSpatialDistance() {
		return spatialDistance;
	}

	public void setSpatialDistance(double spatialDistance) {
		this.spatialDistance = spatialDistance;
	}
}
