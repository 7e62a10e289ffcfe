/*
 * Posts the update notification; tapping it opens downloadActivity with the update item in the
 * "itempacket" extra.
 */
package com.beltanor.peykart.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.beltanor.peykart.R;

public class notification {
	Context context; 

public notification(Context context) {
	this.context=context;
}
	
	/**
	 * A fixed id, so a later update notice replaces the earlier one instead of stacking.
	 */
	private static final int NOTIFY_Update_ID = 1988;
	private NotificationManager mgr;

	public void UpdateNotife(itemPacketUpdatePackage itemPacket) {
		mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = new Notification(R.drawable.ic_launcher, context.getResources().getString(R.string.message_downloading), System.currentTimeMillis());
		Intent i = new Intent(context, downloadActivity.class);
							
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.putExtra("itempacket", itemPacket);
		
		// FLAG_CANCEL_CURRENT drops any earlier pending intent, so the extra carries the newest
		// item.
		PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		note.setLatestEventInfo(context,
				context.getResources().getString(R.string.notif_app_update), context.getResources().getString(R.string.notif_app_get_app)+itemPacket.name,
				pi);
		// Ongoing keeps the notice from being swiped away, and auto-cancel removes it once tapped.
		note.flags |= Notification.FLAG_ONGOING_EVENT;
		note.flags |= Notification.FLAG_AUTO_CANCEL;
		mgr.notify(NOTIFY_Update_ID, note);
	}

}
