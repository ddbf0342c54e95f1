/*
 * Keeps a queue of pending local notifications in a private serialized file and shows them one at
 * a time through AlarmManager broadcasts back to this receiver. Unity-side calls append entries
 * with addNotification and start the chain with initSchedule, which arms an alarm for the head
 * entry only. When it fires, onReceive posts the notification, drops the head and arms the next
 * one, so entries come out in insertion order and each delay counts from when the previous one
 * fired. Counters in the notification_manager_pref preferences supply alarm request codes and
 * notification ids.
 */
package com.evvenor.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class UnityNotificationManager extends BroadcastReceiver {

	/**
	 * App-private file holding the serialized ArrayList of Notif entries; every read and write
	 * below goes through it.
	 */
	private static final String FILE_NAME = "notifications";

	/**
	 * Only appends to the end of the stored list; no alarm is armed until initSchedule runs. A
	 * missing or unreadable file starts a fresh one-entry list.
	 */
	public static void addNotification(double time, String title, String message, String iconResource, String activityName) {
		Activity activityContext = UnityPlayer.currentActivity;
		ArrayList<Notif> notifs = readDataFromLocalFile(activityContext);
		if (notifs == null) {
			notifs = new ArrayList<Notif>();
		}

		notifs.add(new Notif(time, title, message, iconResource,activityName));
		activityContext.deleteFile(FILE_NAME);
		saveListInFile(activityContext, notifs);

	}

	private static void saveListInFile(Context activityContext, ArrayList<Notif> notifArrayList) {

		try {
			FileOutputStream fileOutputStream = activityContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
			objectOutputStream.writeObject(notifArrayList);
			objectOutputStream.flush();
			objectOutputStream.close();
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void clearAll() {
		Activity activityContext = UnityPlayer.currentActivity;
		activityContext.deleteFile(FILE_NAME);
		AlarmManager am = (AlarmManager) activityContext.getSystemService(Context.ALARM_SERVICE);
		// Cancels only the alarm whose request code equals the stored alarm_id, the code handed
		// out last; a PendingIntent match depends on the component, not the extras.
		am.cancel(PendingIntent.getBroadcast(activityContext.getApplicationContext(),
				activityContext.getSharedPreferences("notification_manager_pref", Context.MODE_PRIVATE).getInt("alarm_id", 0),
				new Intent(activityContext, UnityNotificationManager.class),
				0));
		resetNotificationIdPreference(activityContext);
		resetAlarmIdPreference(activityContext);
	}

	/**
	 * Arms one alarm for the first entry; each call takes a fresh request code, so calling it
	 * twice sets two alarms for the same head.
	 */
	public static void initSchedule() {
		Activity activityContext = UnityPlayer.currentActivity;
		ArrayList<Notif> notifs = readDataFromLocalFile(activityContext.getApplicationContext());
		if (notifs != null && notifs.size() > 0) {
			Notif notif = notifs.get(0);
			initiateAlarmForNextReminder(notif.NotificationTime, notif.Title, notif.Message,notif.unityClassName, notif.iconResource);
		}
	}
	
	public static void initSchedule(Context context) {
		ArrayList<Notif> notifs = readDataFromLocalFile(context);
		if (notifs != null && notifs.size() > 0) {
			Notif notif = notifs.get(0);
			initiateAlarmForNextReminder(notif.NotificationTime, notif.Title, notif.Message,notif.unityClassName, notif.iconResource, context);
		}
	}

	/**
	 * Runs after a notification is shown: drop the head, then arm the new head if one remains;
	 * with an empty list no alarm is set and the chain stops.
	 */
	private static void removeOldAndRegisterAnotherIfExists(Context context) {
		removeNotifFromFile(context, 0);
		initSchedule(context);
	}

	/**
	 * A position past the end, as when a second alarm fires for an entry already shown, removes
	 * nothing.
	 */
	private static void removeNotifFromFile(Context context, int position) {
		ArrayList<Notif> notifs = readDataFromLocalFile(context);
		if (notifs != null && notifs.size() > position) {
			notifs.remove(position);
		}
		// When the file was absent, notifs is null and a null reference is written, which later
		// reads also return as null.
		context.deleteFile(FILE_NAME);
		saveListInFile(context, notifs);
	}

	/**
	 * Returns null rather than an empty list on a missing file, a class mismatch or any other read
	 * error; callers treat null as no entries.
	 */
	private static ArrayList<Notif> readDataFromLocalFile(Context context) {

		ArrayList<Notif> notifArrayList;
		try (FileInputStream fileInputStream = context.openFileInput(FILE_NAME)) {
			ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
			notifArrayList = (ArrayList<Notif>) objectInputStream.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			notifArrayList = null;
		}

		return notifArrayList;

	}

	/**
	 * Read, increment and commit, so the first call after a reset returns 1, the next 2; each
	 * shown notification gets a new id and earlier ones stay visible.
	 */
	private static int getNotificationIdNumber(Context context) {
		SharedPreferences pref = context.getSharedPreferences("notification_manager_pref", Context.MODE_PRIVATE);
		int toReturn = pref.getInt("notification_id", 0);
		toReturn++;
		pref.edit().putInt("notification_id", toReturn).commit();
		return toReturn;

	}

	private static void resetNotificationIdPreference(Context context) {
		context.getSharedPreferences("notification_manager_pref", Context.MODE_PRIVATE).edit().putInt("notification_id", 0).commit();
	}

	/**
	 * Same scheme for alarm request codes, so each pending alarm has its own PendingIntent with
	 * its own extras.
	 */
	private static int getAlarmIdNumber(Context context) {
		SharedPreferences pref = context.getSharedPreferences("notification_manager_pref", Context.MODE_PRIVATE);
		int toReturn = pref.getInt("alarm_id", 0);
		toReturn++;
		pref.edit().putInt("alarm_id", toReturn).commit();
		return toReturn;

	}

	private static void resetAlarmIdPreference(Context context) {
		context.getSharedPreferences("notification_manager_pref", Context.MODE_PRIVATE).edit().putInt("alarm_id", 0).commit();
	}

	private static void initiateAlarmForNextReminder(double time, String title, String message, String iconResource, String activityName) {
		Activity activityContext = UnityPlayer.currentActivity;
		AlarmManager am = (AlarmManager) activityContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(activityContext, UnityNotificationManager.class);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("iconResource", iconResource);
		intent.putExtra("activityName", activityName);

		Log.d("UnityLocalNotification", "total time delay " + (System.currentTimeMillis() + (long) time));

		// time is a delay in milliseconds from this call; the cast drops any fraction, e.g.
		// 90000.9 fires 90000 ms later. RTC_WAKEUP wakes the device at that wall-clock time.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (long) time, PendingIntent.getBroadcast(activityContext, getAlarmIdNumber(activityContext),
				intent, 0));
	}
	
	private static void initiateAlarmForNextReminder(double time, String title, String message, String iconResource, String activityName, Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, UnityNotificationManager.class);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("iconResource", iconResource);
		intent.putExtra("activityName", activityName);

		Log.d("UnityLocalNotification", "total time delay " + (System.currentTimeMillis() + (long) time));

		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (long) time, PendingIntent.getBroadcast(context, getAlarmIdNumber(context),
				intent, 0));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("UnityLocalNotification", "OnReceive Called");
		Resources res = context.getResources();

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("message"));

		// The icon name is resolved to a drawable in this package when shown; an unknown name
		// yields 0.
		mBuilder.setSmallIcon(res.getIdentifier(intent.getStringExtra("iconResource"), "drawable", context.getPackageName()));
		mBuilder.setAutoCancel(true);
		Log.d("UnityLocalNotification", "setAutoCancel");
		Class<?> unityClassActivity = null;
		try {
			Log.d("UnityLocalNotification", intent.getStringExtra("activityName"));
			// The loaded class is only logged; the tap target below is always
			// UnityPlayerNativeActivity.
			unityClassActivity = Class.forName(intent.getStringExtra("activityName"));
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		if (unityClassActivity != null) {
			Log.d("UnityLocalNotification", unityClassActivity.getSimpleName());
		}
		Intent resultIntent = new Intent(context, UnityPlayerNativeActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addNextIntent(resultIntent);

		// Request code 0 with FLAG_UPDATE_CURRENT gives every notification the same PendingIntent.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder.setContentIntent(resultPendingIntent);
		mNotificationManager.notify(getNotificationIdNumber(context), mBuilder.build());
		// The queue advances only after notify, so the head leaves the file once it has been
		// shown.
		removeOldAndRegisterAnotherIfExists(context);
	}

}
