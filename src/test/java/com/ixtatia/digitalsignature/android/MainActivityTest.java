package com.ixtatia.digitalsignature.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;

import com.ixtatia.digitalsignature.android.qrcode.QRCodeScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The drawer's scanner icon on the document screen: the answer to the camera prompt reaches the SDK's permission
 * handling, so after a denial the next tap explains why the camera is needed, and after allowing the scanner opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class MainActivityTest
{
	@Test
	public void cameraAnswerReachesTheScanner() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// spinners report a selection as on a device: once it changes, not on every setSelection
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// The package gets one signature before the activity is built, so reads of the app's
		// signatures find an entry.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature(new byte[] {0})};
		// every permission but the camera is allowed
		List<String> allowed = new ArrayList<>(Arrays.asList(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions));
		// Only the camera stays ungranted, so tapping the scanner asks for it.
		allowed.remove(Manifest.permission.CAMERA);
		shadowOf(app).grantPermissions(allowed.toArray(new String[0]));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the work posted during setup before the drawer is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		View scanner = activity.findViewById(R.id.nav_qrcode_category);
		String[] camera = {Manifest.permission.CAMERA};

		scanner.performClick();
		// The answer is sent back with the code the activity asked with, so it reaches the handler
		// that asked.
		int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
		// The answer is delivered directly, since no system prompt is shown.
		activity.onRequestPermissionsResult(requestCode, camera, new int[] {PackageManager.PERMISSION_DENIED});
		// After a denial, the second tap shows the explanation dialog instead of asking again.
		scanner.performClick();
		assertEquals(activity.getString(R.string.dialog_permissions_camera_denied),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		// The grant is made first, so a later permission check agrees with the answer.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		activity.onRequestPermissionsResult(requestCode, camera, new int[] {PackageManager.PERMISSION_GRANTED});
		// Allowing opens the scanner at once, without another tap.
		Intent scan = shadowOf(activity).getNextStartedActivity();
		// Resolving the intent checks its target whether it names the class or an action.
		assertEquals(QRCodeScannerActivity.class.getName(), app.getPackageManager().resolveActivity(scan, 0).activityInfo.name);
	}
}
