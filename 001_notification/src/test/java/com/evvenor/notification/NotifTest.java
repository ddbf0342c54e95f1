/*
 * Checks that a Notif's toString output, passed to setData on another Notif, restores all five
 * fields, and that setData given text it cannot parse leaves every field as it was.
 */
package com.evvenor.notification;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NotifTest {
	private static void assertFields(Notif notif, double time, String title, String message, String className, String icon) {
		// A delta of 0 makes the time comparison exact, so 5000.5 must come back unrounded.
		assertEquals(time, notif.NotificationTime, 0);
		assertEquals(title, notif.Title);
		assertEquals(message, notif.Message);
		assertEquals(className, notif.unityClassName);
		assertEquals(icon, notif.iconResource);
	}

	@Test
	public void toStringGivesTheJsonThatSetDataReads() {
		Notif read = new Notif(0, "", "", "", "");
		read.setData(new Notif(5000.5, "Title", "Message", "Unity", "app_icon").toString());
		assertFields(read, 5000.5, "Title", "Message", "Unity", "app_icon");
	}

	@Test
	public void setDataWithTextThatIsNotJsonLeavesTheFields() {
		Notif notif = new Notif(5000, "Title", "Message", "Unity", "app_icon");
		notif.setData("not json");
		assertFields(notif, 5000, "Title", "Message", "Unity", "app_icon");
	}
}
