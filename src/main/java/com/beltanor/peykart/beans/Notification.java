/*
 * Holds one notification's id, title, short and long descriptions, image urls, and start and
 * finish dates as a plain mutable object. NotificationDetailsActivity reads its title, long
 * description and large image url.
 */
package com.beltanor.peykart.beans;

/**
 * Represents a Notification; its dates are Unix seconds.
 */

public class Notification {

	long id;
	String title;
	String shortDescription;
	String longDescription;
	String smallImageUrl;
	String largeImageUrl;
	/**
	 * The two dates have setters but no getters, so only code in the beans package can read them
	 * back.
	 */
	long startDate;
	long finishDate;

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

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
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

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public void setFinishDate(long finishDate) {
		this.finishDate = finishDate;
	}
}
