/*
 * Looks up a notification in the local database by the Intent extra "id", then fills the title and
 * long description views from it. The large image loads through the shared ImageLoader.
 */
package com.beltanor.peykart.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltanor.peykart.R;
import com.beltanor.peykart.beans.Notification;
import com.beltanor.peykart.database.PeykArtDatabase;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the title, the long description and the large image of the notification whose id is the
 * Intent extra "id".
 */
public class NotificationDetailsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_details);
		// A missing extra gives the id -1, which is passed to getNotificationById as it is.
		Notification notification = PeykArtDatabase.getInstance(this).getNotificationById(
				getIntent().getLongExtra("id", -1));
		((TextView) findViewById(R.id.textTitle)).setText(notification.getTitle());
		((TextView) findViewById(R.id.textDescription)).setText(notification.getLongDescription());
		ImageLoader.getInstance().displayImage(notification.getLargeImageUrl(),
				(ImageView) findViewById(R.id.imageNotification));
	}
}
