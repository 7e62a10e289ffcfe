/*
 * Extends Event with five free-text credit and screening fields, and makes the whole object,
 * inherited fields included, passable through an Android Parcel. writeToParcel writes the Event
 * fields first and the movie fields after them. readFromParcel reads them back in the same order.
 * CREATOR connects the Parcel constructor to Android's unparceling.
 */
package com.beltanor.peykart.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents a MovieEvent with all its details.
 */

public class MovieEvent extends Event implements Parcelable {

	protected String director;
	protected String writer;
	protected String artists;
	protected String otherColleagues;
	protected String cinemas;

	public MovieEvent() {

	}

	public MovieEvent(Parcel in) {
		readFromParcel(in);
	}

	public String getDirector() {
		return director;
	}

	public void setDirector(String director) {
		this.director = director;
	}

	public String getWriter() {
		return writer;
	}

	public void setWriter(String writer) {
		this.writer = writer;
	}

	public String getArtists() {
		return artists;
	}

	public void setArtists(String artists) {
		this.artists = artists;
	}

	public String getOtherColleagues() {
		return otherColleagues;
	}

	public void setOtherColleagues(String otherColleagues) {
		this.otherColleagues = otherColleagues;
	}

	public String getCinemas() {
		return cinemas;
	}

	public void setCinemas(String cinemas) {
		this.cinemas = cinemas;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. The nested Day, Category
	 * and EventLocation values are read with their own class loaders so their CREATORs can be
	 * found.
	 */
	private void readFromParcel(Parcel in) {
		this.id = in.readLong();
		this.title = in.readString();
		this.smallImageUrl = in.readString();
		this.largeImageUrl = in.readString();
		this.description = in.readString();
		this.score = in.readFloat();
		this.startDate = in.readParcelable(Day.class.getClassLoader());
		this.finishDate = in.readParcelable(Day.class.getClassLoader());
		this.category = in.readParcelable(Category.class.getClassLoader());
		this.location = in.readParcelable(EventLocation.class.getClassLoader());
		this.director = in.readString();
		this.writer = in.readString();
		this.artists = in.readString();
		this.otherColleagues = in.readString();
		this.cinemas = in.readString();
	}

	/**
	 * The flags are passed on to the nested Parcelables. A field added here must be read at the
	 * same position in readFromParcel, or every field after it is read from the wrong place.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(title);
		dest.writeString(smallImageUrl);
		dest.writeString(largeImageUrl);
		dest.writeString(description);
		dest.writeFloat(score);
		dest.writeParcelable(startDate, flags);
		dest.writeParcelable(finishDate, flags);
		dest.writeParcelable(category, flags);
		dest.writeParcelable(location, flags);
		dest.writeString(director);
		dest.writeString(writer);
		dest.writeString(artists);
		dest.writeString(otherColleagues);
		dest.writeString(cinemas);
	}

	public static final Parcelable.Creator<MovieEvent> CREATOR = new Parcelable.Creator<MovieEvent>() {
		public MovieEvent createFromParcel(Parcel in) {
			return new MovieEvent(in);
		}

		public MovieEvent[] newArray(int size) {
			return new MovieEvent[size];
		}
	};
}
