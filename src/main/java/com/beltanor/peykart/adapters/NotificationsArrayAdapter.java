/*
 * Shows notifications as rows with a title, a short description and a thumbnail fetched by
 * Universal Image Loader. Rows are recycled through a ViewHolder in the tag and padded by position
 * like the other list adapters. Thumbnails load with disk caching and with EXIF orientation
 * applied. A shared listener fades each image in only the first time its URI finishes loading.
 */
package com.beltanor.peykart.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.beltanor.peykart.R;
import com.beltanor.peykart.beans.Notification;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class NotificationsArrayAdapter extends ArrayAdapter<Notification> {

	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		/**
		 * Static and synchronized, so every adapter instance and every loader thread share one
		 * record of the URIs already faded in; entries are added here and never removed.
		 */
		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			// A load that delivers a null bitmap gets no animation and no record, so a later
			// successful load of that URI still fades in.
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// Fades the image in over 500 milliseconds; later loads of the same URI appear
					// at once.
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}

	Context context;
	int resource;
	List<Notification> notifications;
	DisplayImageOptions options;
	/**
	 * One listener instance is enough, because its record of shown images is static.
	 */
	AnimateFirstDisplayListener animateFirstListener = new AnimateFirstDisplayListener();

	private class ViewHolder {
		TextView textTitle;
		TextView textDescription;
		ImageView imageThumbnail;
	}

	public NotificationsArrayAdapter(Context context, int resource,
			List<Notification> notifications) {
		super(context, resource, notifications);
		this.notifications = notifications;
		this.context = context;
		this.resource = resource;
		options = new DisplayImageOptions.Builder().cacheOnDisk(true)
				.considerExifParams(true).build();
	}
	
	public View getView(int position, View row, ViewGroup parent) {
		ViewHolder holder;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(resource, null);
			holder = new ViewHolder();
			holder.textTitle = (TextView) row.findViewById(R.id.textTitle);
			holder.textDescription = (TextView) row
					.findViewById(R.id.textDescription);
			holder.imageThumbnail = (ImageView) row.findViewById(R.id.imageThumbnail);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		
		// As in the other list adapters, the first and last rows get outer padding, and the others
		// the layout's 20dp/10dp.
		if (position == 0) {
			final float scale = this.context.getResources()
					.getDisplayMetrics().density;
			int topPadding = (int) (20 * scale + 0.5f);
			int bottomPadding = (int) (10 * scale + 0.5f);
			row.setPadding(topPadding, topPadding, topPadding, bottomPadding);
		} else if (position == notifications.size() - 1) {
			final float scale = this.context.getResources()
					.getDisplayMetrics().density;
			int topPadding = (int) (10 * scale + 0.5f);
			int padding = (int) (20 * scale + 0.5f);
			row.setPadding(padding, topPadding, padding, padding);
		} else {
			final float scale = this.context.getResources()
					.getDisplayMetrics().density;
			int topPadding = (int) (10 * scale + 0.5f);
			int padding = (int) (20 * scale + 0.5f);
			row.setPadding(padding, topPadding, padding, topPadding);
		}
		
		Notification notification = notifications.get(position);
		if (notification != null) {
			holder.textTitle.setText(notification.getTitle());
			holder.textDescription.setText(notification.getShortDescription());
			// The logged address is built from server_address, the notification id and the small
			// image name with spaces encoded as %20, while the loader below gets getSmallImageUrl
			// unchanged. getSmallImageUrl must not return null here, because replace is called on
			// it.
			Log.d("notification image address",context.getResources()
					.getString(R.string.server_address)
					+ "files/notification/small_image/"
					+ notification.getId()
					+ "/"
					+ notification.getSmallImageUrl().replace(" ", "%20"));
			ImageLoader.getInstance().displayImage(notification.getSmallImageUrl(), holder.imageThumbnail, options, animateFirstListener);
		}		
		return row;		
	}
}
