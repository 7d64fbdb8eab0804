/*
 * Counts incoming push messages in the shared "new_post" preference and, when MainActivity is not
 * showing, posts one notification whose text reports the running count. A tap on the notification
 * opens MainActivity and removes the notification.
 */
package com.solreno.android.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Receives GCM messages about new posts: raises the "new_post" count and, unless MainActivity is
 * on screen, posts notification 111, which opens MainActivity.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	public static final int NOTIFICATION_ID = 111;

	@Override
	public void onReceive(Context context, Intent intent) {
		// The count keeps growing across messages until something else resets it: a stored 2
		// becomes 3 here.
		int newPosts = SolrenoAndroid.sharedPrefs.getInt("new_post", 0) + 1;
		SolrenoAndroid.sharedPrefs.edit().putInt("new_post", newPosts).commit();

		if (!MainActivity.isActive()) {
			// FLAG_UPDATE_CURRENT lets request code 0 reuse one pending intent, refreshed on each
			// message.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setSmallIcon(android.R.drawable.stat_notify_more)
					.setContentTitle(context.getString(R.string.app_name))
					.setContentText(context.getResources().getQuantityString(R.plurals.n_new_posts, newPosts, newPosts))
					.setContentIntent(contentIntent)
					.setAutoCancel(true);
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Reusing id 111 replaces an earlier notification, so only one shows, with the latest
			// count.
			manager.notify(NOTIFICATION_ID, builder.build());
		}
	}
}
