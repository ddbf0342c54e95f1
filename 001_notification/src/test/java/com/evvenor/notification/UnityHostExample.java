/*
 * Prints what a host would see, with no assertions: the launcher starts TestActivity, then two
 * entries are added through UnityNotificationManager, initSchedule arms an alarm, and each armed
 * alarm is fired in turn until none is left. Every printed line starts with the name of the part
 * whose classes are loaded. printPosted reports only ids it has not printed before, so the printed
 * set must live for the whole run. Each firing is followed by idling the main looper, so that its
 * posting is visible before printing.
 */
package com.evvenor.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Does the host's part, under Robolectric, in the part that runs it: the launcher starts
 * TestActivity, then Unity schedules two notifications and each alarm goes off in turn.
 * Started by name only: mvn -B test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/**
	 * Ids already reported. HashSet.add returning false skips a notification that is still active
	 * from an earlier step.
	 */
	private final Set<Integer> printed = new HashSet<>();
	private String part;
	private NotificationManager notifications;

	private void printPosted() {
		for (StatusBarNotification posted : notifications.getActiveNotifications()) {
			if (printed.add(posted.getId())) {
				Bundle extras = posted.getNotification().extras;
				System.out.println(part + ": posted id " + posted.getId() + ": " + extras.getCharSequence(Notification.EXTRA_TITLE)
						+ " / " + extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
	}

	/**
	 * Rounds the gap between from and the trigger to whole seconds, so a trigger 5000 ms after
	 * from prints "5 s". A null alarm prints that nothing is armed.
	 */
	private void printArmed(ScheduledAlarm alarm, long from) {
		System.out.println(part + ": " + (alarm == null ? "no alarm armed"
				: "alarm armed in " + Math.round((alarm.getTriggerAtMs() - from) / 1000.0) + " s"));
	}

	/**
	 * The part name is cut from the path of the loaded UnityNotificationManager class, so a path
	 * containing 001_notification/target/classes gives 001_notification. A path without
	 * target/classes matches nothing and is printed whole.
	 */
	@Test
	public void run() {
		// The part whose classes run: the first on the class path.
		part = UnityNotificationManager.class.getResource("UnityNotificationManager.class").getPath()
				.replaceAll(".*/([^/]+)/target/classes/.*", "$1");
		Context app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

		System.out.println(part + ": the launcher starts TestActivity");
		Robolectric.buildActivity(TestActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		printPosted();

		System.out.println(part + ": Unity adds two notifications and schedules them");
		Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
		String unityClass = UnityPlayerNativeActivity.class.getName();
		UnityNotificationManager.addNotification(5000, "Daily reward", "Your reward is ready", "app_icon", unityClass);
		UnityNotificationManager.addNotification(60000, "Come back", "Your crops are grown", "app_icon", unityClass);
		// from is taken just before arming, so the printed delay counts from that moment, not from
		// when the entries were added.
		long from = System.currentTimeMillis();
		UnityNotificationManager.initSchedule();
		printArmed(alarms.peekNextScheduledAlarm(), from);

		// Peeking again after each firing decides whether another round runs, so the loop ends
		// only once a firing leaves no alarm armed.
		for (ScheduledAlarm alarm; (alarm = alarms.peekNextScheduledAlarm()) != null; ) {
			from = System.currentTimeMillis();
			alarms.fireAlarm(alarm);
			// Runs the work that the fired alarm queued on the main thread, so any notification it
			// posts is active before printPosted reads the list.
			shadowOf(Looper.getMainLooper()).idle();
			printPosted();
			printArmed(alarms.peekNextScheduledAlarm(), from);
		}
		UnityNotificationManager.clearAll();
		// This line is printed only after clearAll returns, so it marks a call that completed
		// without throwing.
		System.out.println(part + ": Unity calls clearAll");
	}
}
