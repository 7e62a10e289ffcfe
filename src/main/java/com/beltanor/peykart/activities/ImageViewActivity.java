/*
 * Loads one remote image into this screen's ImageView through the ImageLoader that
 * PeykArtApplication sets up when the app starts.
 */
package com.beltanor.peykart.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.beltanor.peykart.R;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the image at the Intent extra "url" full size.
 */
public class ImageViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);
		// Loading runs in the background, and a missing extra passes null as the url.
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("url"),
				(ImageView) findViewById(R.id.imageFull));
	}
}
