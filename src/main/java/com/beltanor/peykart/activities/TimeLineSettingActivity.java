/*
 * Shows every category in a checkbox list and lets the user switch each one between visible and
 * hidden. The list comes from PeykArtDatabase and is handed to CategoriesArrayAdapter. Tapping a
 * row flips its checkbox, and the checked-change listener the adapter put on that checkbox writes
 * the new visibility to the database. Leaving the screen, through the custom back image or the
 * system back key, logs the visible categories and broadcasts CATEGORIES_CHANGED so other
 * components can reload.
 */
package com.beltanor.peykart.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.beltanor.peykart.R;
import com.beltanor.peykart.adapters.CategoriesArrayAdapter;
import com.beltanor.peykart.beans.Category;
import com.beltanor.peykart.database.PeykArtDatabase;

import java.util.List;

public class TimeLineSettingActivity extends ActionBarActivity {
	
	// Store data
	CategoriesArrayAdapter categoriesArrayAdapter;
	List<Category> categoryList;
	boolean categoriesChanged = false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_line_setting);
		
		// ActionBar setting and Handling
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);  
        actionBar.setDisplayShowTitleEnabled(false);        
        View v = LayoutInflater.from(this).inflate(R.layout.title_back, null);  
        v.setPadding(30, 5, 10, 5);
        ImageView imageBack = (ImageView)v.findViewById(R.id.imageBack);
        // The back image calls onBackPressed, so leaving this way sends the same broadcast as the
        // hardware key.
        imageBack.setOnClickListener(new View.OnClickListener() {        
            @Override
            public void onClick(View v) {
            	onBackPressed();	
            }
        });        
        actionBar.setCustomView(v);
		
		ListView listCategories = (ListView) findViewById(R.id.listCategories);
		// Get a reference to PeykArtDatabase
        PeykArtDatabase peykArtDatabase = PeykArtDatabase.getInstance(this) ;
        // Get all categories (Visible and also Hidden categories)
        categoryList = peykArtDatabase.getCategories();
		categoriesArrayAdapter = new CategoriesArrayAdapter(this, R.layout.item_list_category, categoryList);
		listCategories.setAdapter(categoriesArrayAdapter);
		
		listCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBoxCategory);
				// Flipping the checkbox fires the listener that CategoriesArrayAdapter attached to
				// it, and that listener saves the category's visibility; the tap handler itself
				// writes nothing to the database.
				checkBox.setChecked(!checkBox.isChecked());
				categoriesChanged = true;
			}
		});
	}    
    
    public void setList(List<Category> categoryList) {
    	this.categoryList = categoryList;
    }

    @Override
    public void onBackPressed() {
    	List<Category> categories = PeykArtDatabase.getInstance(this).getVisibleCategories();
    	for (Category category : categories) {
    		Log.d(category.getCategoryId()+"", category.getCategoryName()); 
    	}
    	// Sent on every exit, whether or not any box was toggled; any receiver registered for the
    	// CATEGORIES_CHANGED action gets it.
    	Intent intent = new Intent("CATEGORIES_CHANGED");
		sendBroadcast(intent);
    	super.onBackPressed(); 
    }
    
}
