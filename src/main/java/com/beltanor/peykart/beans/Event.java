/*
 * Holds one event's id, title, image urls, description, score, dates, times, category, place, city
 * and timeline drawable as a mutable object. writeToParcel writes only part of these, and its
 * order is the contract that any reader of the Parcel must follow.
 */
package com.beltanor.peykart.beans;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents an Event with its dates, times, place and category.
 */

public class Event implements Parcelable {

	protected long id;
	protected String title;
	protected String smallImageUrl;
	protected String largeImageUrl;
	protected String veryLargImageUrl;
	protected String description;
	protected float score;
	protected Day startDate;
	protected Day finishDate;
	protected String startTime;
	protected String finishTime;
	protected Category category;
	protected EventLocation location;
	protected City city;
	/**
	 * This field is only set here, never read within the class, and is left out of the Parcel.
	 */
	protected Drawable node;

	public Event() {

	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSmallImageUrl() {
		return smallImageUrl;
	}

	public void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}

	public String getLargeImageUrl() {
		return largeImageUrl;
	}

	public void setLargeImageUrl(String largeImageUrl) {
		this.largeImageUrl = largeImageUrl;
	}

	public String getVeryLargImageUrl() {
		return veryLargImageUrl;
	}

	public void setVeryLargImageUrl(String veryLargImageUrl) {
		this.veryLargImageUrl = veryLargImageUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public Day getStartDate() {
		return startDate;
	}

	public void setStartDate(Day startDate) {
		this.startDate = startDate;
	}

	public Day getFinishDate() {
		return finishDate;
	}

	public void setFinishDate(Day finishDate) {
		this.finishDate = finishDate;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getFinishTime() {
		return finishTime;
	}

	public void setFinishTime(String finishTime) {
		this.finishTime = finishTime;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public EventLocation getLocation() {
		return location;
	}

	public void setLocation(EventLocation location) {
		this.location = location;
	}

	public City getCity() {
		return city;
	}

	public void setCity(City city) {
		this.city = city;
	}

	/** The drawable that marks this event's place on the timeline */
	public void setNode(Drawable node) {
		this.node = node;
	}

	/**
	 * Returns 0 because nothing written here is a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the id, title, small and large image urls, description, score, both dates, category
	 * and location, in that order. veryLargImageUrl, startTime, finishTime, city and node are not
	 * written, so they are absent after a round trip through a Parcel.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(title);
		dest.writeString(smallImageUrl);
		dest.writeString(largeImageUrl);
		dest.writeString(description);
		dest.writeFloat(score);
		// writeParcelable records each object's class name before its fields and writes a marker
		// for null, so these four may be null. The reading side needs their class loader to
		// rebuild them.
		dest.writeParcelable(startDate, flags);
		dest.writeParcelable(finishDate, flags);
		dest.writeParcelable(category, flags);
		dest.writeParcelable(location, flags);
	}
}
