package com.evberel.remotesignature;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evberel.helper.AppContext;
import com.evberel.remotesignature.RemoteSignatureHandler.RemoteSignatureParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The remote signature's device screen: the device that the signature field names is the one the
 * one-time password is requested for.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSignatureDeviceActivityTest
{
	@Test
	public void theFieldsDeviceStaysSelectedWhenTheUserHasOtherDevices()
	{
		AppContext.init(RuntimeEnvironment.getApplication());
		RemoteSignatureHandler handler = RemoteSignatureHandler.sharedInstance();
		handler.mRemoteSignatureParams = RemoteSignatureParams.RemoteSignatureParamsUserIdAndDeviceId;
		handler.mSelectedDeviceId = "tablet-2";
		// the user's devices as the server's information lists them, with the OTP sent by SMS
		handler.mDeviceIds = new ArrayList<>(Arrays.asList("phone-1", "tablet-2"));
		handler.mOtpId = "sms-1";

		Robolectric.buildActivity(RemoteSignatureDeviceActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("tablet-2", handler.mSelectedDeviceId);
	}
}
