/*
 * Wraps ArrayWheelAdapter so that every wheel item is drawn in bold.
 */
package com.beltanor.peykart.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class CustomArrayWheelAdapter<T> extends ArrayWheelAdapter<T> {
	
	public CustomArrayWheelAdapter(Context context, T[] items) {
		super(context, items);
	}
	
	@Override
	public View getItem(int index, View cachedView, ViewGroup parent) {
		// The cast requires the superclass item view to be a TextView; only the typeface changes,
		// and passing null keeps the default family.
		TextView txtValue = (TextView)super.getItem(index, cachedView, parent);
		txtValue.setTypeface(null, Typeface.BOLD);
		return txtValue;
	}
	
}
