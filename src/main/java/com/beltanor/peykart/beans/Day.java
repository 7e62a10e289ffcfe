/*
 * Builds, from a Unix time in seconds, ready-made display strings for one day in both the Persian
 * and the Gregorian calendar, and carries them across Android Parcels. The context constructor
 * does all the work. It reads the week-day and month name arrays from resources, converts the
 * Gregorian year, month and day to a Persian date through DateConverter, and fills fields that the
 * getters return unchanged. A Day rebuilt from a Parcel gets back only the stored fields, not the
 * Calendar.
 */
package com.beltanor.peykart.beans;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.beltanor.peykart.R;
import com.beltanor.peykart.UIUtils;
import com.beltanor.peykart.calendar.CivilDate;
import com.beltanor.peykart.calendar.DateConverter;
import com.beltanor.peykart.calendar.PersianDate;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Represents a Day which saves its date in persian format and in
 * christian format.
 */

public class Day implements Parcelable {

	/**
	 * Seconds since the epoch, not milliseconds; each use with a Calendar or formatter multiplies
	 * it by 1000.
	 */
	public long timeStamp;
	public String persianShortDate;
	public String persianLongDate;

	public String christianLongDate;

	public String persianDayOfWeek;
	public String christianDayOfWeek;

	public int persianDay;
	public String persianMonth;

	public int christianDay;
	public String christianMonth;

	/**
	 * Kept so getChristianShortDate formats in the same time zone the fields were computed in. It
	 * is null for a Day made by the no-argument or Parcel constructor.
	 */
	Calendar calendar;

	public Day(Context context, long time) {
		timeStamp = time;
		calendar = Calendar.getInstance();
		// Calendar.getInstance uses the device's default time zone, so the same timestamp can fall
		// on different days on devices in different zones.
		calendar.setTimeInMillis(1000 * time);

		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		String[] persianDays = context.getResources().getStringArray(
				R.array.week_days_persian);
		String[] christianDays = context.getResources().getStringArray(
				R.array.week_days_christian);
		String[] persianMonths = context.getResources().getStringArray(
				R.array.months_persian);
		String[] christianMonths = context.getResources().getStringArray(
				R.array.months_christian);

		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 indexes
		// seven-entry arrays from 0. Both resource arrays must therefore start with Sunday.
		christianDayOfWeek = christianDays[dayOfWeek - 1];
		persianDayOfWeek = persianDays[dayOfWeek - 1];

		int year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so March gives 2 and month becomes 3. That 1-based value
		// goes to CivilDate, and later month - 1 = 2 picks the March entry of the Gregorian month
		// names.
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		CivilDate cd = new CivilDate(year, month, day);
		PersianDate pd = DateConverter.civilToPersian(cd);

		christianMonth = christianMonths[month - 1];
		christianDay = day;

		// Built from the getters right after their fields are set, so the assignments above must
		// come first. A Sunday, 21 March, gives the day name, then the month name, then 21.
		christianLongDate = getChristianDayOfWeek() + " "
				+ getChristianMonth() + " "
				+ getChristianDay();

		persianDay = pd.getDayOfMonth();
		// The converter's Persian month is used as a 1-based index, so month 1 reads entry 0 of
		// months_persian.
		persianMonth = persianMonths[pd.getMonth() - 1];

		// Only the day number goes through replaceWithArabicNumbers; the month name is used as
		// read from resources. The long form below adds the Persian week-day name in front.
		persianShortDate = UIUtils.replaceWithArabicNumbers(String.valueOf(getPersianDay())) + " "
				+ getPersianMonth();

		persianLongDate = getPersianDayOfWeek() + " "
				+ UIUtils.replaceWithArabicNumbers(String.valueOf(getPersianDay())) + " "
				+ getPersianMonth();
	}

	/**
	 * Default constructor
	 */
	public Day() {

	}

	/**
	 * Restores only what writeToParcel stored; calendar stays null here.
	 */
	public Day(Parcel in) {
		readFromParcel(in);
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setChristianTimeStamp(long christianTimeStamp) {
		this.timeStamp = christianTimeStamp;
	}

	public String getPersianShortDate() {
		return persianShortDate;
	}

	public void setPersianShortDate(String persianShortDate) {
		this.persianShortDate = persianShortDate;
	}

	public String getPersianLongDate() {
		return persianLongDate;
	}

	public void setPersianLongDate(String persianLongDate) {
		this.persianLongDate = persianLongDate;
	}

	public String getChristianLongDate() {
		return christianLongDate;
	}

	public void setChristianLongDate(String christianLongDate) {
		this.christianLongDate = christianLongDate;
	}

	/**
	 * Joins year, month and day with the separator; for example "-" gives the pattern yyyy-MM-dd
	 * and a string like 2015-03-21. The separator goes into the pattern unquoted, so it should
	 * contain no letters, which SimpleDateFormat reads as date fields.
	 */
	public String getChristianShortDate(String separator) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy" + separator + "MM"
				+ separator + "dd");
		// calendar is not restored from a Parcel; fall back to the default zone
		TimeZone tz = calendar != null ? calendar.getTimeZone() : TimeZone.getDefault();
		sdf.setTimeZone(tz);
		return sdf.format(this.timeStamp * 1000);
	}

	public String getPersianDayOfWeek() {
		return persianDayOfWeek;
	}

	public void setPersianDayOfWeek(String persianDayOfWeek) {
		this.persianDayOfWeek = persianDayOfWeek;
	}

	public String getChristianDayOfWeek() {
		return christianDayOfWeek;
	}

	public void setChristianDayOfWeek(String christianDayOfWeek) {
		this.christianDayOfWeek = christianDayOfWeek;
	}

	public String getChristianMonth() {
		return christianMonth;
	}

	public int getChristianDay() {
		return christianDay;
	}

	public String getPersianMonth() {
		return persianMonth;
	}

	public int getPersianDay() {
		return persianDay;
	}

	private static boolean isLeapYear(int year) {
		boolean leap = true;
		if (year % 400 != 0) {
			if (year % 100 == 0) {
				leap = false;
			} else if (year % 4 != 0) {
				leap = false;
			}
		}
		return leap;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the fields in a fixed order that readFromParcel must read back with the same
		// positions and types. A new field has to be added at the same place in both methods.
		dest.writeLong(timeStamp);
		dest.writeString(persianShortDate);
		dest.writeString(persianLongDate);
		dest.writeString(persianMonth);
		dest.writeString(persianDayOfWeek);
		dest.writeString(christianLongDate);
		dest.writeString(christianDayOfWeek);
		dest.writeInt(persianDay);
		dest.writeString(christianMonth);
		dest.writeInt(christianDay);

	}

	private void readFromParcel(Parcel in) {
		timeStamp = in.readLong();
		persianShortDate = in.readString();
		persianLongDate = in.readString();
		persianMonth = in.readString();
		persianDayOfWeek = in.readString();
		christianLongDate = in.readString();
		christianDayOfWeek = in.readString();
		persianDay = in.readInt();
		christianMonth = in.readString();
		christianDay = in.readInt();
	}

	/**
	 * Android calls this to rebuild Day objects and arrays from a Parcel, through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Day> CREATOR = new Parcelable.Creator<Day>() {
		public Day createFromParcel(Parcel in) {
			return new Day(in);
		}

		public Day[] newArray(int size) {
			return new Day[size];
		}
	};
}
