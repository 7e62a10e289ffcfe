package com.beltanor.peykart.beans;

/**
 * Represents a City; its text is its name.
 */

public class City {

	int cityId;
	String cityName;

	public int getCityId() {
		return cityId;
	}

	public void setCityId(int cityId) {
		this.cityId = cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	/** Returns the name of the city */
	@Override
	public String toString() {
		// ArrayAdapter in CityListDialog shows each item's toString, so this is the name the user
		// sees.
		return cityName;
	}
}
