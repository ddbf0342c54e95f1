/*
 * Schedules local notifications for a Unity game. It keeps a queue of Notif entries, serialized as
 * one ArrayList in the app-private file notifications, and arms one AlarmManager alarm at a time
 * for the head of that queue. Unity calls addNotification to append entries and initSchedule to
 * arm the first one. When the alarm fires, onReceive posts the notification, drops the head and
 * arms the next entry, so each delay counts from the moment the previous one fired. Two counters
 * in notification_manager_pref give each posted notification and each alarm a new id, and clearAll
 * deletes the file, cancels the latest alarm and resets both counters.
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
import android.os.Build;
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
	
	private static final String FILE_NAME = "notifications";
	
	/**
	 * Only appends to the stored queue; nothing is scheduled until initSchedule runs, and a
	 * missing or unreadable file starts a new list. The iconResource argument lands in
	 * Notif.unityClassName and className in Notif.iconResource. initSchedule passes those fields
	 * back in swapped positions, so the alarm extras still carry the caller's icon and class
	 * names.
	 */
	public static void addNotification(double timeFromNow, String title, String message, String iconResource, String className) {
		Activity activityContext = UnityPlayer.currentActivity;
		ArrayList<Notif> notifArrayList = readDataFromLocalFile(activityContext);
		
		if(notifArrayList == null) {
			notifArrayList = new ArrayList<>();
		}
		
		notifArrayList.add(new Notif(timeFromNow, title, message, iconResource, className));
		activityContext.deleteFile(FILE_NAME);
		saveListInFile(activityContext, notifArrayList);
	}
	
	/**
	 * Overwrites the file with the whole list. A null list is written as a serialized null, which
	 * later reads back as null. Write errors are only printed.
	 */
	private static void saveListInFile(Context activityContext, ArrayList<Notif> notifArrayList) {
		try {
            FileOutputStream fos = activityContext.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(notifArrayList);
            os.flush();
            os.close();
            fos.flush();
            fos.close();            
        } catch(Exception exception) {
            exception.printStackTrace();
        }
	}
	
	public static void clearAll() {
		Activity activityContext = UnityPlayer.currentActivity;
		activityContext.deleteFile(FILE_NAME);
		
		AlarmManager am = (AlarmManager)activityContext.getSystemService(Context.ALARM_SERVICE);
		// PendingIntent matching ignores extras, so this bare intent, with the stored alarm_id as
		// request code, matches the most recently armed alarm. Alarms armed under earlier ids are
		// not cancelled here, and notifications already posted stay visible.
		PendingIntent sender = PendingIntent.getBroadcast(activityContext.getApplicationContext(), 
                                                         activityContext.getSharedPreferences("notification_manager_pref", Context.MODE_PRIVATE).getInt("alarm_id", 0), 
                                                         new Intent(activityContext, UnityNotificationManager.class), 
                                                         0);
		am.cancel(sender);	
		// Both counters go back to 0, so the next notification id and alarm id start again at 1.
		resetNotificationIdPreference(activityContext);
		resetAlarmIdPreference(activityContext);
	}
	
	/**
	 * Arms an alarm for the first queued entry only, and does nothing when the queue is empty or
	 * missing. Calling it again while an alarm is pending arms another alarm for the same head
	 * under a new request code, and every firing removes one queue entry.
	 */
	public static void initSchedule() {
		Activity activityContext = UnityPlayer.currentActivity;
		ArrayList<Notif> notifArrayList = readDataFromLocalFile(activityContext.getApplicationContext());
		if(notifArrayList != null && notifArrayList.size() > 0) {
			Notif notif = notifArrayList.get(0);
			initiateAlarmForNextReminder(notif.NotificationTime, notif.Title, notif.Message, notif.unityClassName, notif.iconResource);
		}
	}
	
	/**
	 * Takes the given Context instead of UnityPlayer.currentActivity, so the chain started from
	 * onReceive does not depend on the Unity activity.
	 */
	public static void initSchedule(Context context) {
		ArrayList<Notif> notifArrayList = readDataFromLocalFile(context);
		if(notifArrayList != null && notifArrayList.size() > 0) {
			Notif notif = notifArrayList.get(0);
			initiateAlarmForNextReminder(notif.NotificationTime, notif.Title, notif.Message, notif.unityClassName, notif.iconResource, context);
		}
	}
	
	/**
	 * Dropping index 0 before rearming makes the next entry the head, so the queue advances by one
	 * entry per firing.
	 */
	private static void removeOldAndRegisterAnotherIfExists(Context context) {
		removeNotifFromFile(context, 0);
		initSchedule(context);
	}
	
	/**
	 * Reads, removes and rewrites the whole list; an index past its end, as when a second alarm
	 * fires for an entry already shown, removes nothing.
	 */
	private static void removeNotifFromFile(Context context, int idx) {
		ArrayList<Notif> notifArrayList = readDataFromLocalFile(context);
		if(notifArrayList != null && notifArrayList.size() > idx) {
			notifArrayList.remove(idx);
		}
		
		context.deleteFile(FILE_NAME);
		saveListInFile(context, notifArrayList);
	}
	
	/**
	 * Returns null when the file does not exist, because openFileInput throws, or when it cannot
	 * be deserialized; callers treat null as an empty queue. The unchecked cast relies on
	 * saveListInFile being the only writer of this file.
	 */
	@SuppressWarnings("unchecked")
	private static ArrayList<Notif> readDataFromLocalFile(Context context) {
		try (FileInputStream inputStream = context.openFileInput(FILE_NAME)) {
			ArrayList<Notif> notifArrayList = new ArrayList<>();
			if (inputStream != null) {
				Log.d("UnityNotification", "File is not null");
				ObjectInputStream is = new ObjectInputStream(inputStream);
				notifArrayList = (ArrayList<Notif>) is.readObject();
			} else {
				Log.d("UnityNotification", "File is null");
			}
			return notifArrayList;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Increments and commits the counter before returning it, so the first call after a reset
	 * returns 1. Distinct ids stop each posted notification from replacing the previous one.
	 */
	private static int getNotificationIdNumber(Context context) {
		SharedPreferences pref = context.getSharedPreferences("notification_manager_pref", Context.MODE_PRIVATE);
		
		int toReturn = pref.getInt("notification_id", 0);
		toReturn += 1;
		pref.edit().putInt("notification_id", toReturn).commit();
		
		return toReturn;
	}
	
	private static void resetNotificationIdPreference(Context context) {
		SharedPreferences pref = context.getSharedPreferences("notification_manager_pref", Context.MODE_PRIVATE);
		pref.edit().putInt("notification_id", 0).commit();
	}
	
	/**
	 * Same counter scheme for alarms. The value becomes the broadcast PendingIntent's request
	 * code, so a new alarm does not replace a pending one in AlarmManager.
	 */
	private static int getAlarmIdNumber(Context context) {
		SharedPreferences pref = context.getSharedPreferences("notification_manager_pref", Context.MODE_PRIVATE);
		
		int toReturn = pref.getInt("alarm_id", 0);
		toReturn += 1;
		pref.edit().putInt("alarm_id", toReturn).commit();
		
		return toReturn;
	}
	
	private static void resetAlarmIdPreference(Context context) {
		SharedPreferences pref = context.getSharedPreferences("notification_manager_pref", Context.MODE_PRIVATE);
		pref.edit().putInt("alarm_id", 0).commit();
	}
	
	/**
	 * Packs the entry into extras of an intent aimed at this receiver. It then sets an RTC_WAKEUP
	 * alarm at now plus the delay in milliseconds, truncated by the long cast, so 5000.7 fires
	 * about 5000 ms after this call. From KitKat on, set() is inexact, so delivery can come later.
	 */
	private static void initiateAlarmForNextReminder(double timeFromNow, String title, String message, String iconResource, String className) {
		Activity activityContext = UnityPlayer.currentActivity;
		AlarmManager am = (AlarmManager)activityContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(activityContext, UnityNotificationManager.class);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("iconResource", iconResource);
		intent.putExtra("activityName", className);
		Log.d("UnityLocalNotification", "total time delay " + (System.currentTimeMillis() + (long)timeFromNow));
		am.set(AlarmManager.RTC_WAKEUP,
               System.currentTimeMillis() + (long)timeFromNow, 
               PendingIntent.getBroadcast(activityContext, getAlarmIdNumber(activityContext),intent, 0));
	}
	
	/**
	 * Same as the overload above, except that the Context comes from the caller.
	 */
	private static void initiateAlarmForNextReminder(double timeFromNow, String title, String message, String iconResource, String className, Context context) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, UnityNotificationManager.class);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("iconResource", iconResource);
		intent.putExtra("activityName", className);
		Log.d("UnityLocalNotification", "total time delay " + (System.currentTimeMillis() + (long)timeFromNow));
		am.set(AlarmManager.RTC_WAKEUP,
               System.currentTimeMillis() + (long)timeFromNow, 
               PendingIntent.getBroadcast(context, getAlarmIdNumber(context), intent, 0));
	}
	
	/**
	 * Looks up the small icon by resource name among the app's drawables; an unknown name yields
	 * id 0. The class named by activityName is loaded only for logging, and a tap always opens
	 * UnityPlayerNativeActivity.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("UnityLocalNotification", "OnReceive Called");
		Resources res = context.getResources();
		
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
			.setContentTitle(intent.getStringExtra("title"))
			.setContentText(intent.getStringExtra("message"));
		
		mBuilder.setSmallIcon(res.getIdentifier(intent.getStringExtra("iconResource"), "drawable", context.getPackageName()));
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			mBuilder.setColor(0xFFCF492C);
		}
		mBuilder.setAutoCancel(true);
		
		Log.d("UnityLocalNotification", "setAutoCancel");
		Class<?> unityClassActivity = null;
		try {
			Log.d("UnityLocalNotification", intent.getStringExtra("activityName"));
			unityClassActivity = Class.forName(intent.getStringExtra("activityName"));
		} catch (ClassNotFoundException exception) {
			exception.printStackTrace();
		}
		
		if (unityClassActivity != null) {
			Log.d("UnityLocalNotification", unityClassActivity.getSimpleName());
		}
		
		Intent resultIntent = new Intent(context, UnityPlayerNativeActivity.class);
		
	    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
	    stackBuilder.addNextIntent(resultIntent);
	    
	    // Every notification uses request code 0 here, so FLAG_UPDATE_CURRENT keeps a single
	    // PendingIntent whose contents are refreshed each time.
	    PendingIntent resultPendingIntent =
	            stackBuilder.getPendingIntent(
	                0,
	                PendingIntent.FLAG_UPDATE_CURRENT
	            );
	    
	    mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder.setContentIntent(resultPendingIntent);
		mNotificationManager.notify(getNotificationIdNumber(context), mBuilder.build());	
	
		removeOldAndRegisterAnotherIfExists(context);
	}
}
