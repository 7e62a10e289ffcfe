/*
 * Puts a custom action bar with a back image over the EULA layout, which is reused here with its
 * confirm button hidden. The asset named by the Intent extra "name" is read and rendered as HTML
 * into the text view.
 */
package com.beltanor.peykart.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beltanor.peykart.IOManager;
import com.beltanor.peykart.MakeLayoutParams;
import com.beltanor.peykart.R;

import java.io.IOException;

/**
 * Shows the text assets/texts/<name>.txt, where name is the Intent extra "name" ("about_us" or
 * "eula"), under the back bar.
 */
public class ShowTextActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eula);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		View v = LayoutInflater.from(this).inflate(R.layout.title_back, null);
		// These padding values are raw pixels, not dp.
		v.setPadding(30, 5, 10, 5);
		ImageView imageBack = (ImageView) v.findViewById(R.id.imageBack);
		imageBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		actionBar.setCustomView(v);

		// The button is hidden because this screen only displays text and there is nothing to
		// confirm.
		findViewById(R.id.buttonConfirm).setVisibility(View.GONE);
		TextView textView = (TextView) findViewById(R.id.textEula);
		try {
			String name = getIntent().getStringExtra("name");
			// Html.fromHtml renders tags in the file and treats its line breaks as plain
			// whitespace. A null name becomes "texts/null.txt" through string concatenation.
			textView.setText(Html.fromHtml(IOManager.readLinesFromStream(getAssets().open("texts/" + name + ".txt"))));
			new MakeLayoutParams(this).makeItemRahkar((ScrollView) findViewById(R.id.scrollEula), textView);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
