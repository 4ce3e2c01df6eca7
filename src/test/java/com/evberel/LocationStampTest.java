package com.evberel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.ixtatia.digitalsignature.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import signingserver.SigningServer;

/**
 * With "Use location" on, the device's position (the host's location fix, through the fused location provider) goes
 * with the transaction of the next action to the signing server's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class LocationStampTest extends ClientTestBase
{
	@Test
	public void theFormFillCarriesTheDevicesPosition() throws Exception
	{
		// Must come first, since only output printed after teeOut lands in log.
		teeOut();
		AppContext.mPreferences.putBoolean(app.getString(R.string.pref_key_use_location), true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.1372);
		fix.setLongitude(11.5756);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// The fix is simulated before the activity opens, so it is in place before the app loads
		// the sample.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		open(SigningServer.SAMPLE);
		// mWorkstepInfo is checked as well because the task lookup below reads mPolicyInfo from
		// it.
		runUntil("the sample's workstep information", () -> WorkstepDocumentHandler.mWorkstepDocument != null
				&& WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null
				&& WorkstepDocumentHandler.mWorkstepDocument.allPageImagesDownloaded());

		FormFillingHandler.taskClicked(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks
				.getTaskById("FormsGroup1"), false, false);
		FormFillingHandler.sharedInstance().getEdittext().setText("Jane Roe");
		FormFillingHandler.endFormFillingMode(true);
		runUntil("the form filled", () -> server.workstep(SigningServer.SAMPLE).infoXml().contains("<filledFormGroups>1"));
		// The expected text carries the fix's coordinates exactly as set above, 48.1372 and
		// 11.5756.
		assertTrue(log.toString("UTF-8").contains(
				"FillFormsGroup_v2 on workstep sample at latitude 48.1372, longitude 11.5756"));
	}
}
