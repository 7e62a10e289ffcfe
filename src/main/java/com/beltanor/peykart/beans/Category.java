/*
 * Carries a category's id, name and show flag between components as a Parcelable. CREATOR rebuilds
 * a Category through the Parcel constructor, which must read the fields in the same order that
 * writeToParcel writes them.
 */
package com.beltanor.peykart.beans;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents an event Category and whether the timeline shows it.
 */

public class Category implements Parcelable {

	int categoryId;
	String categoryName;
	boolean show;

	public Category() {

	}

	/**
	 * Reads the id, the name and then the flag. The flag travels as an int, 1 for true and 0 for
	 * false, and any nonzero value reads back as true.
	 */
	public Category(Parcel in) {
		categoryId = in.readInt();
		categoryName = in.readString();
		show = in.readInt() != 0;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(categoryId);
		dest.writeString(categoryName);
		dest.writeInt(show ? 1 : 0);
	}

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};
}
