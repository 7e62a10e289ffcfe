/*
 * Shows popular events as rows with the category, title, description, location name and a heart
 * rating image. Rows are recycled through a ViewHolder in the tag and padded by position. The
 * event score is snapped to a half step, which picks one of nine drawables from 1 to 5.
 */
package com.beltanor.peykart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltanor.peykart.R;
import com.beltanor.peykart.beans.Event;
import com.beltanor.peykart.beans.EventLocation;

import java.util.List;
import java.util.Locale;

public class PopularEventsArrayAdapter extends ArrayAdapter<Event> {
	
	List<Event> popularEventsList;
	Context context;
	int resource;

	private class ViewHolder {
		TextView textCategory;
		TextView textTitle;
		TextView textDescription;
		TextView textLocation;
		ImageView image;
    }
	
	public PopularEventsArrayAdapter(Context context, int resource, List<Event> popularEventsList) {
		super(context, resource, popularEventsList);
		this.popularEventsList = popularEventsList;
		this.context = context;
		this.resource = resource;
	}
	
	@Override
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
			holder.image = (ImageView)row.findViewById(R.id.image);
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
		} else if (position == popularEventsList.size() - 1) {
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
		
		Event event = popularEventsList.get(position);
		if (event != null) {
			holder.textCategory.setText("[" + event.getCategory().getCategoryName() + "]");
			
			holder.textTitle.setText(event.getTitle());
			
			holder.textDescription.setText(event.getDescription());
			
			EventLocation location = event.getLocation();
			holder.textLocation.setText(location.getName());
			
			// Round the score down to the nearest half
			float score = 0f;
			// The score is first rounded to one decimal with a US-locale pattern, so the decimal
			// point is always a dot that Float.valueOf can parse, and the parse trims the trailing
			// line separator from %n. The fraction of the rounded value, measured above the floor
			// of the raw score, then picks the step. For example, 3.44 gives 3.4, fraction 0.4,
			// score 3.0; 3.46 gives 3.5, fraction 0.5, score 3.5; and 3.96 gives 4.0, which is 1.0
			// above floor 3, so the score is 3.5.
			if (Float.valueOf(String.format(Locale.US, "%.1f%n", event.getScore())) - Math.floor(event.getScore()) < 0.5) {
				score = (float)Math.floor(event.getScore());
			} else {
				score = (float)Math.floor(event.getScore()) + .5f;
			}
			// Exact float comparison works because every candidate is a whole or half number, and
			// float represents those exactly. A score outside 1 to 5, such as 0 or 0.5, matches no
			// branch and sets no image, so a recycled row keeps its previous heart.
			if (score == 1.0f) {
				holder.image.setImageResource(R.drawable.heart_rate_1_bcg);
			} else if (score == 1.5f) {
				holder.image.setImageResource(R.drawable.heart_rate_1_5_bcg);
			} else if (score == 2.0f) {
				holder.image.setImageResource(R.drawable.heart_rate_2_bcg);
			} else if (score == 2.5f) {
				holder.image.setImageResource(R.drawable.heart_rate_2_5_bcg);
			} else if (score == 3.0f) {
				holder.image.setImageResource(R.drawable.heart_rate_3_bcg);
			} else if (score == 3.5f) {
				holder.image.setImageResource(R.drawable.heart_rate_3_5_bcg);
			} else if (score == 4.0f) {
				holder.image.setImageResource(R.drawable.heart_rate_4_bcg);
			} else if (score == 4.5f) {
				holder.image.setImageResource(R.drawable.heart_rate_4_5_bcg);
			} else if (score == 5.0f) {
				holder.image.setImageResource(R.drawable.heart_rate_5_bcg);
			}
		}		
		return row;		
	}

}
