/*
 * Builds two notifications with NotificationCompat and posts them through NotificationManager
 * under the fixed ids 123 and 456. Recreating the activity therefore replaces them rather than
 * adding more. Both open NotificationTest when tapped. The first uses a plain activity
 * PendingIntent started in a new task, and the second uses a TaskStackBuilder back stack with a
 * one-shot PendingIntent.
 */
package com.evvenor.notification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

/**
 * Posts two sample notifications as soon as it is created.
 */
public class TestActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_layout);
		Log.d("NotificationTest", "oncreate");
		
		generateNotification(this);
		generateNotificationNew(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("NotificationTest", "ondestroy");
	}
	
	@SuppressWarnings("deprecation")
	private void generateNotification(Context context) {
		Intent myIntent = new Intent(context,NotificationTest.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    // Request code 0 with no flags means a later call with an equal intent gets back the
	    // existing PendingIntent.
	    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, myIntent, 0);
	    // setWhen only sets the timestamp shown, 30 seconds ahead, and the notification is still
	    // posted at once. Auto-cancel removes it when tapped.
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
	            .setContentTitle("Exercise of Notification!")
	            .setContentText("Do Something...")
	            .setTicker("Notification!")
	            .setWhen(System.currentTimeMillis() + 30000)
	            .setContentIntent(pendingIntent)
	            .setDefaults(Notification.DEFAULT_SOUND)
	            .setAutoCancel(true)
	            .setSmallIcon(R.drawable.app_icon);
	    Notification myNotification = builder.build();
	    NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
	    manager.notify(123, myNotification);
	}
	

	private void generateNotificationNew(Context context) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context).setContentTitle("Exercise of Notification")
				.setContentText("Sample message").setWhen(System.currentTimeMillis() + 15000)
				.setSmallIcon(R.drawable.app_icon);
		
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mBuilder.setColor(0xFFCF492C);
		}
		mBuilder.setAutoCancel(true);
		
		Intent resultIntent = new Intent(context, NotificationTest.class);
		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(resultIntent);

		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// FLAG_ONE_SHOT lets this PendingIntent be sent once; FLAG_UPDATE_CURRENT refreshes the
		// extras of an existing one with request code 123.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(123,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder.setContentIntent(resultPendingIntent);
		mNotificationManager.notify(456, mBuilder.build());
	}

}
