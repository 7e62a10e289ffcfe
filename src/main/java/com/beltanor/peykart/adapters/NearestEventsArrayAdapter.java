/*
 * Renders nearby events as list rows showing the category, title, description, location name,
 * distance and hours until the event. Views are cached in a ViewHolder stored in the row's tag.
 * Each call resets the row's padding by position and formats the two distances into readable
 * labels.
 */
package com.beltanor.peykart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beltanor.peykart.R;
import com.beltanor.peykart.beans.EventLocation;
import com.beltanor.peykart.beans.NearbyEvent;

import java.util.List;

public class NearestEventsArrayAdapter extends ArrayAdapter<NearbyEvent> {
	
	List<NearbyEvent> nearestEventsList;
	Context context;
	int resource;

	private class ViewHolder {
		TextView textCategory;
		TextView textTitle;
		TextView textDescription;
		TextView textLocation;
		TextView textSpatialDistance;
		TextView textTimeDistance;
    }
	
	public NearestEventsArrayAdapter(Context context, int resource, List<NearbyEvent> nearestEventsList) {
		super(context, resource, nearestEventsList);
		this.nearestEventsList = nearestEventsList;
		this.context = context;
		this.resource = resource;
	}

	/**
	 * Each non-null event must have a category and a location, since both are dereferenced without
	 * checks.
	 */
	public View getView(int position, View row, ViewGroup parent) {
		ViewHolder holder;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(resource, null);
			holder = new ViewHolder();
			holder.textCategory = (TextView)row.findViewById(R.id.textCategory);
			holder.textTitle = (TextView)row.findViewById(R.id.textTitle);
			holder.textDescription = (TextView)row.findViewById(R.id.textDescription);
			holder.textLocation = (TextView)row.findViewById(R.id.textLocation);
			holder.textSpatialDistance = (TextView)row.findViewById(R.id.textSpatialDistance);
			holder.textTimeDistance = (TextView)row.findViewById(R.id.textTimeDistance);
			row.setTag(holder);
		} else {
			holder = (ViewHolder)row.getTag();
		}
		
		// A recycled row is given its position's padding again, middle rows the layout's 20dp/10dp.
		// Example: at density 2, 20dp is 40px and 10dp is 20px.
		if (position == 0) {
			// Adding 0.5 before the int cast rounds to the nearest pixel; at density 0.75, 10dp is
			// 7.5 and becomes 8px.
			final float scale = this.context.getResources().getDisplayMetrics().density;
			int topPadding = (int) (20 * scale + 0.5f);
			int bottomPadding = (int) (10 * scale + 0.5f);
			row.setPadding(topPadding, topPadding, topPadding, bottomPadding);
		} else if (position == nearestEventsList.size() - 1) {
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
		
		NearbyEvent nearbyEvent = nearestEventsList.get(position);
		if (nearbyEvent != null) {
			
			holder.textCategory.setText("[" + nearbyEvent.getCategory().getCategoryName() + "]");
			
			holder.textTitle.setText(nearbyEvent.getTitle());
			
			holder.textDescription.setText(nearbyEvent.getDescription());

			EventLocation location = nearbyEvent.getLocation();
			holder.textLocation.setText(location.getName());
			
			// Spatial Distance
			double spatialDistance = nearbyEvent.getSpatialDistance();			
			// -1 is checked first and shown as ?; other values are read as kilometres.
			if (spatialDistance == -1) {
				holder.textSpatialDistance.setText("?");
			}else if (spatialDistance >= 1) {
				// Values of one kilometre or more show one decimal in the default locale, so 2.36
				// becomes 2.4 Km.
				holder.textSpatialDistance.setText(String.format("%.1f", spatialDistance) + " Km");
			} else {
				// Below one kilometre the value is turned into whole metres by truncation, so
				// 0.4567 becomes 456 m.
				holder.textSpatialDistance.setText((int)(spatialDistance * 1000) + " m");
			}

			// Time Distance
			if (nearbyEvent.getTimeDistance() == 0) {
				holder.textTimeDistance.setText("Now");
			} else {
				holder.textTimeDistance.setText(nearbyEvent.getTimeDistance() + " Hrs");
			}
		}		
		return row;		
	}
}
