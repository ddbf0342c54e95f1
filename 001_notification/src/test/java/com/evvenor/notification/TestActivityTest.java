/*
 * Starts TestActivity under Robolectric and inspects the two notifications its creation posts
 * under ids 123 and 456. The test checks their titles and the first one's icon, and checks that
 * tapping either leads to NotificationTest. The first is followed through an actual start of
 * NotificationTest, while the second is only checked by the intent stack it carries.
 */
package com.evvenor.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
	@Test
	public void creationPostsBothSamplesThatOpenNotificationTest() throws Exception {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		ShadowNotificationManager notifications =
				shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

		Notification first = notifications.getNotification(123);
		assertEquals("Exercise of Notification!", first.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(R.drawable.app_icon, first.getSmallIcon().getResId());
		// Sending the content intent makes the application's shadow record the started intent, so
		// the next line can read it back.
		first.contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(NotificationTest.class.getName(), opened.getComponent().getClassName());
		// Building NotificationTest from that exact intent checks that the activity accepts it and
		// does not finish itself during setup.
		assertFalse(Robolectric.buildActivity(NotificationTest.class, opened).setup().get().isFinishing());

		Notification second = notifications.getNotification(456);
		assertEquals("Exercise of Notification", second.extras.getString(Notification.EXTRA_TITLE));
		// The second content intent holds a stack of intents, and only the last one, the activity
		// shown on top, must name NotificationTest.
		Intent[] stack = shadowOf(second.contentIntent).getSavedIntents();
		assertEquals(NotificationTest.class.getName(), stack[stack.length - 1].getComponent().getClassName());
	}
}
