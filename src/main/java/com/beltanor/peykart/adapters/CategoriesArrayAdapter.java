/*
 * Binds Category objects to rows that hold a name and a checkbox, and saves each checkbox change
 * straight to PeykArtDatabase. After a save the adapter reloads all categories from the database
 * and redraws, so the rows show the stored visibility rather than in-memory edits.
 */
package com.beltanor.peykart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.beltanor.peykart.R;
import com.beltanor.peykart.beans.Category;
import com.beltanor.peykart.database.PeykArtDatabase;

import java.util.List;

public class CategoriesArrayAdapter extends ArrayAdapter<Category>{

	Context context;
	int resource;
	List<Category> categoryList;
	PeykArtDatabase peykArtDatabase;
	
	private class ViewHolder {	
		TextView textCategory;
		CheckBox checkBoxCategory;
    }
	
	public CategoriesArrayAdapter(Context context, int resource, List<Category> categoryList) {
		super(context, resource, categoryList);
		this.context = context;
		this.resource = resource;
		this.categoryList = categoryList;
		peykArtDatabase = PeykArtDatabase.getInstance(context);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is ignored, so each row gets its
		// own holder and its own listener.
		convertView = inflater.inflate(resource, null);
		final ViewHolder holder = new ViewHolder();
		holder.textCategory = (TextView) convertView.findViewById(R.id.textCategory);
		holder.checkBoxCategory = (CheckBox)convertView.findViewById(R.id.checkBoxCategory);
		convertView.setTag(holder);
		
		final Category category = categoryList.get(position);
		holder.textCategory.setText(category.getCategoryName());
		// The checked state is set before the listener is attached, so showing the stored value
		// does not trigger a database write.
		holder.checkBoxCategory.setChecked(category.isShow());
		holder.checkBoxCategory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Update the category
				peykArtDatabase.setCategoryVisibility(category.getCategoryId(), holder.checkBoxCategory.isChecked());
				// Rows read this field, so the redraw shows the reloaded list; the row count still
				// comes from the list passed to the super constructor.
				categoryList = peykArtDatabase.getCategories();
				setList(categoryList);
				CategoriesArrayAdapter.this.notifyDataSetChanged();
			}
		});
		
		return convertView;
	}
	
	public void setList(List<Category> categoryList) {
		this.categoryList = categoryList;
	}

}
