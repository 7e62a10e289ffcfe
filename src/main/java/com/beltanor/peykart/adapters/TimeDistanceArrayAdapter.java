/*
 * Shows each TimeDistanceItem as one text row and highlights the row whose distance equals the
 * static MainActivity.timeDistance, marking the time distance currently chosen. Rows are recycled,
 * with the row's TextView cached in its tag.
 */
package com.beltanor.peykart.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.beltanor.peykart.R;
import com.beltanor.peykart.activities.MainActivity;
import com.beltanor.peykart.beans.TimeDistanceItem;

import java.util.List;

public class TimeDistanceArrayAdapter extends ArrayAdapter<TimeDistanceItem> {

    /**
     * Kept so getView can inflate the given row layout and read items by position; distances is
     * the same list handed to the superclass.
     */
    Context context;
    int resource;
    List<TimeDistanceItem> distances;

    public TimeDistanceArrayAdapter(Context context, int resource,
            List<TimeDistanceItem> objects) {
        super(context, resource, objects);
        this.context = context;
        this.resource = resource;
        this.distances = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textDistance;
        // A row is inflated only when there is none to recycle; its TextView becomes the tag so
        // recycled rows skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resource, null);
            textDistance = (TextView) convertView.findViewById(R.id.textDistance);
            convertView.setTag(textDistance);
        } else {
            textDistance = (TextView) convertView.getTag();
        }

        textDistance.setText(distances.get(position).getTitleWithUnit());

        // Colour and selected state are set in both branches because a recycled row may still show
        // a previous item's highlight.
        if (distances.get(position).getDistance() == MainActivity.timeDistance) {
            textDistance.setTextColor(Color.parseColor("#FECD08"));
            convertView.setSelected(true);
        } else {
            textDistance.setTextColor(Color.parseColor("#ffffff"));
            convertView.setSelected(false);
        }
        return convertView;
    }
}
