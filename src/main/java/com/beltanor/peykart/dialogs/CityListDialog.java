/*
 * Shows the given cities in a list inside a title-less dialog and passes each tap on to the
 * caller's listener.
 */
package com.beltanor.peykart.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.beltanor.peykart.R;
import com.beltanor.peykart.beans.City;

import java.util.List;

/**
 * Lists the cities by name; a tap on one calls the given listener with its position.
 */
public class CityListDialog extends Dialog {

	public CityListDialog(Context context, List<City> cities, AdapterView.OnItemClickListener onItemClickListener) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_city_list);
		ListView listCities = (ListView) findViewById(R.id.listCities);
		// Each row shows City.toString, which is the city's name, so the tapped position indexes
		// the same list.
		listCities.setAdapter(new ArrayAdapter<City>(context, R.layout.item_list_city, cities));
		// A tap does not close the dialog; the listener has to dismiss it.
		listCities.setOnItemClickListener(onItemClickListener);
	}
}
