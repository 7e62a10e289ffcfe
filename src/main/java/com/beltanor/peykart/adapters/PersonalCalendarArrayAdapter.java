/*
 * Lists the user's planned calendar events. Each row shows the category, title, description,
 * location name and the event date in both the Persian and the Christian calendar. Rows reuse a
 * ViewHolder cached in the tag. Each call resets the padding by position, so a recycled first or
 * last row does not carry its old padding into the middle of the list.
 */
package com.beltanor.peykart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beltanor.peykart.R;
import com.beltanor.peykart.UIUtils;
import com.beltanor.peykart.beans.CalendarEvent;
import com.beltanor.peykart.beans.EventLocation;

import java.util.List;

public class PersonalCalendarArrayAdapter extends ArrayAdapter<CalendarEvent> {
	
	Context context;
	int resource;
	List<CalendarEvent> plannedEvents;
	
	private class ViewHolder {
		TextView textCategory;
		TextView textTitle;
		TextView textDescription;
		TextView textLocation;
		TextView textPersianDate;
		TextView textChristianDate;		
    }
	
	public PersonalCalendarArrayAdapter(Context context, int resource, List<CalendarEvent> plannedEvents) {
		super(context, resource, plannedEvents);
		this.context = context;
		this.resource = resource;
		this.plannedEvents = plannedEvents;
	}
	
	@Override
	public View getView(int position, View row, ViewGroup parent) {
		ViewHolder holder;
		// Views are looked up only when a row is first inflated; a recycled row takes its holder
		// from the tag.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(resource, null);
			holder = new ViewHolder();
			holder.textCategory = (TextView)row.findViewById(R.id.textCategory);
			holder.textTitle = (TextView)row.findViewById(R.id.textTitle);
			holder.textDescription = (TextView)row.findViewById(R.id.textDescription);
			holder.textLocation = (TextView)row.findViewById(R.id.textLocation);
			holder.textPersianDate = (TextView)row.findViewById(R.id.textPersianDate);
			holder.textChristianDate = (TextView)row.findViewById(R.id.textChristianDate);
			row.setTag(holder);
		} else {
			holder = (ViewHolder)row.getTag();
		}
		
		// The first and last rows get extra outer padding; the others the layout's 20dp/10dp.
		if (position == 0) {
			final float scale = this.context.getResources().getDisplayMetrics().density;
			int topPadding = (int) (20 * scale + 0.5f);
			int bottomPadding = (int) (10 * scale + 0.5f);
			row.setPadding(topPadding, topPadding, topPadding, bottomPadding);
		} else if (position == plannedEvents.size() - 1) {
			final float scale = this.context.getResources().getDisplayMetrics().density;
			int topPadding = (int) (10 * scale + 0.5f);
			int padding = (int) (20 * scale + 0.5f);
			row.setPadding(padding, topPadding, padding, padding);
		} else {
			final float scale = this.context.getResources().getDisplayMetrics().density;
			int topPadding = (int) (10 * scale + 0.5f);
			int padding = (int) (20 * scale + 0.5f);
			row.setPadding(padding, topPadding, padding, topPadding);
		}
		
		CalendarEvent plannedEvent = plannedEvents.get(position);
		// A null entry leaves a recycled row showing the previous event. A non-null entry must
		// carry a category, a location and a date, which are used without checks.
		if (plannedEvent != null) {
			
			holder.textCategory.setText("[" + plannedEvent.getCategory().getCategoryName() + "]");

			holder.textTitle.setText(plannedEvent.getTitle());
			holder.textDescription.setText(plannedEvent.getDescription());
			
			EventLocation location = plannedEvent.getLocation();
			holder.textLocation.setText(location.getName());
			
			// The Persian line is the day of week, the day number and the month name. Only the day
			// number goes through replaceWithArabicNumbers, which takes it as a string, so day 7
			// is passed as "7".
			holder.textPersianDate.setText(plannedEvent.getDate().getPersianDayOfWeek() + " " + UIUtils.replaceWithArabicNumbers(plannedEvent.getDate().getPersianDay()+"") + " "  + plannedEvent.getDate().getPersianMonth());
			// The Christian line puts the day of week first, then the month, then the day number,
			// and leaves the digits as Java prints them.
			holder.textChristianDate.setText(plannedEvent.getDate().getChristianDayOfWeek() + " " + plannedEvent.getDate().getChristianMonth() + " " + plannedEvent.getDate().getChristianDay());
		}
		return row;
	}
	
	
}
