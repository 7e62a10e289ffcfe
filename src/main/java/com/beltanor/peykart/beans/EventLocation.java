/*
 * Carries a venue's id, name, address, coordinates, phone and website between screens as a
 * Parcelable. MapActivity reads one from an Intent extra to place its marker.
 */
package com.beltanor.peykart.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents the place where an Event is held.
 */

public class EventLocation implements Parcelable {

	long id;
	String name;
	String address;
	/**
	 * Latitude and longitude are in degrees and are passed straight into a Google Maps LatLng.
	 */
	double latitude;
	double longitude;
	String phone;
	String website;

	public EventLocation() {

	}

	/**
	 * Reads the seven fields in exactly the order writeToParcel writes them. Changing one side
	 * without the other shifts every later field.
	 */
	public EventLocation(Parcel in) {
		id = in.readLong();
		name = in.readString();
		address = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		phone = in.readString();
		website = in.readString();
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebSite(String website) {
		this.website = website;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * A null name, address, phone or website is written as a null string and reads back as null.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(address);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeString(phone);
		dest.writeString(website);
	}

	public static final Parcelable.Creator<EventLocation> CREATOR = new Parcelable.Creator<EventLocation>() {
		public EventLocation createFromParcel(Parcel in) {
			return new EventLocation(in);
		}

		public EventLocation[] newArray(int size) {
			return new EventLocation[size];
		}
	};
}
