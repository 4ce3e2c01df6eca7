package com.evberel.notification;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evberel.helper.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Notifications created without an id get one of their own, so one does not replace another.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseNotificationTest
{
	@Test
	public void notificationsCreatedTogetherWithoutAnIdGetDistinctIds()
	{
		AppContext.init(RuntimeEnvironment.getApplication());
		BaseNotification first = new BaseNotification(null, 0, "channel");
		BaseNotification second = new BaseNotification(null, 0, "channel");
		assertTrue(first.getNotificationId() > 0);
		assertNotEquals(first.getNotificationId(), second.getNotificationId());
	}
}
