/*
 * Builds and posts status-bar notifications through NotificationCompat and the system
 * NotificationManager, each under a caller-chosen id. Posting again with the same id replaces the
 * shown notification, and cancelNotification removes it. The public createNotification fixes high
 * priority and forwards to the private builder. The spinner variant sets no large icon, defaults,
 * auto-cancel or tap intent.
 */
package com.talsanex.unified.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.talsanex.unified.R;

public class StatusBarNotification {
	private static void createNotification(Context context, String title, String text, String ticker, boolean autoCancel, int priority, PendingIntent resultPendingIntent, int id) {
		// The large icon is decoded from app_logo on every call. Vibration, lights and sound all
		// use the system defaults.
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.ic_stat_notification_icon)
						.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo))
						.setContentTitle(title)
						.setContentText(text)
						.setTicker(ticker)
						.setAutoCancel(autoCancel)
						.setPriority(priority)
						.setDefaults(Notification.DEFAULT_VIBRATE |
								Notification.DEFAULT_LIGHTS |
								Notification.DEFAULT_SOUND
						);

		// With a null intent, tapping the notification opens nothing.
		if(resultPendingIntent != null) {
			mBuilder.setContentIntent(resultPendingIntent);
		}

		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// id allows you to update the notification later on.
		mNotificationManager.notify(id, mBuilder.build());
	}

	/**
	 * Priority is always PRIORITY_HIGH here. Callers cannot choose it.
	 */
	public static void createNotification(Context context, String title, String text, String ticker, boolean autoCancel, PendingIntent resultPendingIntent, int id) {
		createNotification(context, title, text, ticker, autoCancel, Notification.PRIORITY_HIGH, resultPendingIntent, id);
	}

	public static void createSpinnerNotification(Context context, String title, String text, String ticker, boolean indeterminate, int id) {
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.spinner)
						.setContentTitle(title)
						.setContentText(text)
						.setTicker(ticker);
		if(indeterminate) {
			// Max 0 and progress 0 with the indeterminate flag show an endless bar. When
			// indeterminate is false, no bar is shown at all.
			mBuilder.setProgress(0, 0, true);
		}

		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// id allows you to update the notification later on.
		mNotificationManager.notify(id, mBuilder.build());
	}

	public static void cancelNotification(Context context, int id) {
		NotificationManager mNotificationManager =
				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(id);
	}
}
