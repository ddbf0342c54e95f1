/*
 * Exercises UnityNotificationManager's static schedule under Robolectric: entries are added,
 * initSchedule arms one alarm, and each firing posts a stored entry and may arm the next. Before
 * each test, the Unity activity is created, which sets UnityPlayer.currentActivity, and its alarm
 * and notification managers are kept. Alarms are fired by hand through the shadow alarm manager,
 * and the main looper is idled so the posting happens before the checks.
 */
package com.evvenor.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class UnityNotificationManagerTest {
	private static final String UNITY_CLASS = UnityPlayerNativeActivity.class.getName();

	private ShadowAlarmManager alarms;
	private NotificationManager notifications;

	/**
	 * Runs before every test, so the handles belong to the fresh application that Robolectric
	 * creates for each test.
	 */
	@Before
	public void startUnity() {
		UnityPlayerNativeActivity unity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
		alarms = shadowOf((AlarmManager) unity.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) unity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * The trigger must fall between armedFrom plus delay and now plus delay, which allows for the
	 * time spent arming. For example, armedFrom 1000 with delay 5000 accepts 6000 up to the
	 * current time plus 5000. Exactly one alarm may be armed, so arming the next alarm must
	 * replace the previous one, not add to it.
	 */
	private void assertNextAlarmAfter(long delay, long armedFrom) {
		long trigger = alarms.peekNextScheduledAlarm().getTriggerAtMs();
		assertTrue(trigger >= armedFrom + delay && trigger <= System.currentTimeMillis() + delay);
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	/** Fires the next alarm and returns the notification it posted under a new id, or null. */
	private StatusBarNotification fireNextAlarm() {
		// Ids that are active before the firing, so a repost under an id already shown is not
		// returned.
		Set<Integer> shown = new HashSet<>();
		for (StatusBarNotification posted : notifications.getActiveNotifications()) {
			shown.add(posted.getId());
		}
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		for (StatusBarNotification posted : notifications.getActiveNotifications()) {
			if (!shown.contains(posted.getId())) {
				return posted;
			}
		}
		return null;
	}

	@Test
	public void storedEntriesFireOneAfterAnother() {
		UnityNotificationManager.addNotification(5000, "First", "one", "app_icon", UNITY_CLASS);
		UnityNotificationManager.addNotification(10000, "Second", "two", "app_icon", UNITY_CLASS);
		long armedFrom = System.currentTimeMillis();
		UnityNotificationManager.initSchedule();
		assertNextAlarmAfter(5000, armedFrom);

		// Taken again because the next alarm is armed while the first one fires, not when
		// initSchedule is called.
		armedFrom = System.currentTimeMillis();
		StatusBarNotification first = fireNextAlarm();
		Notification shown = first.getNotification();
		assertEquals("First", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("one", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.app_icon, shown.getSmallIcon().getResId());
		// The last saved intent is the one that opens the app, and it must name the class passed
		// to addNotification.
		Intent[] stack = shadowOf(shown.contentIntent).getSavedIntents();
		assertEquals(UNITY_CLASS, stack[stack.length - 1].getComponent().getClassName());
		assertNextAlarmAfter(10000, armedFrom);

		StatusBarNotification second = fireNextAlarm();
		assertEquals("Second", second.getNotification().extras.getString(Notification.EXTRA_TITLE));
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void aSecondAlarmForTheLastEntryPostsItAgainWithoutCrashing() {
		UnityNotificationManager.addNotification(5000, "First", "one", "app_icon", UNITY_CLASS);
		UnityNotificationManager.initSchedule();
		UnityNotificationManager.initSchedule();
		fireNextAlarm();
		assertEquals("First", fireNextAlarm().getNotification().extras.getString(Notification.EXTRA_TITLE));
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void initScheduleWithNothingStoredArmsNothing() {
		UnityNotificationManager.initSchedule();
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void clearAllCancelsTheArmedAlarm() {
		UnityNotificationManager.addNotification(5000, "First", "one", "app_icon", UNITY_CLASS);
		UnityNotificationManager.initSchedule();
		UnityNotificationManager.clearAll();
		assertNull(alarms.peekNextScheduledAlarm());
		UnityNotificationManager.initSchedule();
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
