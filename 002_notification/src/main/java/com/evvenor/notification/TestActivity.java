/*
 * Shows a layout and, on creation, posts two local notifications that both open NotificationTest
 * when tapped. It also logs when the activity is created and destroyed. Each helper builds its
 * notification with NotificationCompat.Builder, wraps the launch Intent in a PendingIntent and
 * hands it to NotificationManager under a fixed id, so recreating the activity replaces both
 * notifications rather than adding more.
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
		
		private void generateNotification(Context context) {

			Intent myIntent = new Intent(context, NotificationTest.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// Request code 0 and flags 0 mean a later call with an equal Intent gets back the same
			// PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					myIntent, 0);

			// setWhen only sets the time displayed, 30 s ahead of now; notify still posts the
			// notification at once.
			Notification myNotification = new NotificationCompat.Builder(context)

					.setContentTitle("Exercise of Notification!")

					.setContentText("Do Something...")

					.setTicker("Notification!")

					.setWhen(System.currentTimeMillis() + 30000)

					.setContentIntent(pendingIntent)

					.setDefaults(Notification.DEFAULT_SOUND)

					.setAutoCancel(true)

					.setSmallIcon(R.drawable.app_icon)

					.build();

			NotificationManager notificationManager = (NotificationManager) context

					.getSystemService(Context.NOTIFICATION_SERVICE);

			// The fixed id 123 makes each call replace the earlier notification instead of
			// stacking a new one.
			notificationManager.notify(123, myNotification);

		}
		
		private void generateNotificationNew(Context context){
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(context)
			        .setContentTitle("Exercise of Notification")
			        .setContentText("Sample message")
			        .setWhen(System.currentTimeMillis() + 15000)
			        .setSmallIcon(R.drawable.app_icon);

			// setColor is applied only on API 19 and above, the first level greater than
			// JELLY_BEAN_MR2 (18).
			if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2){
				mBuilder.setColor(0xffcf492c);
			}
			
			mBuilder.setAutoCancel(true);
			Intent resultIntent = new Intent(context, NotificationTest.class);
			
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			stackBuilder.addNextIntent(resultIntent);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// FLAG_ONE_SHOT lets this PendingIntent be sent only once; FLAG_UPDATE_CURRENT
			// refreshes an existing match with request code 123 instead of creating another.
			PendingIntent resultPendingIntent =
			        stackBuilder.getPendingIntent(
			            123,
			            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT
			        );
			mBuilder.setContentIntent(resultPendingIntent);
			NotificationManager mNotificationManager =
			    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			mBuilder.setContentIntent(resultPendingIntent);
			// Id 456 differs from 123, so both notifications show together.
			mNotificationManager.notify(456, mBuilder.build());
		}
}
