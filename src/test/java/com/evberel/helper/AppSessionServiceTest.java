package com.evberel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.evberel.handler.AppLockHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The app session ends when the user removes the app's task: it counts as timed out from then on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSessionServiceTest
{
	@Test
	public void removingTheTaskEndsTheAppSession()
	{
		ServiceController<AppSessionService> controller = Robolectric.buildService(AppSessionService.class).create();
		assertEquals(Service.START_NOT_STICKY, controller.get().onStartCommand(new Intent(), 0, 1));

		long now = System.currentTimeMillis();
		AppLockHandler.sAppSessionTimeStarted = now;
		AppLockHandler.sAppSessionTimeEnding = now + 60 * 60 * 1000;

		controller.get().onTaskRemoved(new Intent());

		assertTrue(AppLockHandler.sAppSessionTimeEnding <= System.currentTimeMillis());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}
}
