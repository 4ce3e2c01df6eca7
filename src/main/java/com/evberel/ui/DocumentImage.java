package com.evberel.ui;

import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GestureDetectorCompat;
import com.evberel.enums.AppType;
import com.evberel.handler.AppLockHandler;
import com.evberel.handler.ConfigChangeAwareAsyncTaskHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.WorkstepListenerHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.broadcast.DocumentImageBroadcastReceiver;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

public class DocumentImage extends AppCompatActivity
		implements
				SharedPreferences.OnSharedPreferenceChangeListener,
				View.OnDragListener,
				View.OnTouchListener,
				ActivityCompat.OnRequestPermissionsResultCallback
{
	// State of the control-flow counters
	private static int sFlowIndex;
	private static int sFlowStep = 1;
	private static int sFlowCounter;
	private static long sFlowSeed;
	private static int sFlowCheck = 1;

	static
	{
		// Static initializers run in source order, so this runs before the block that builds RTL
		// and checks the flow counter.
		initStaticState();
	}

	private static TextView sBtnPage;
	private static View sBtnPageNext;
	private static View sBtnPagePrevious;
	private static TextView sEnvelopeTitle;

	// For switching between the enterprise and the non
	// enterprise version
	public  static final boolean sIsEnterpriseVersion = true;

	private Timer mAlarmTimer_OverlayActionBar;
	GestureDetectorCompat mImageGestureListener;
	private ImageView mMultiWindowDropImage;
	private RelativeLayout mMultiWindowDropIndicator;
	private TextView mMultiWindowDropText;
	private Menu mOptionsMenu;

	private DocumentImageBroadcastReceiver mMessageReceiver = new DocumentImageBroadcastReceiver(this);

	/**
	 * Static handlers outlive any single activity instance, so they stay in place across
	 * configuration changes.
	 */
	public static ConfigChangeAwareAsyncTaskHandler sConfigChangeAwareAsyncTaskHandler = new ConfigChangeAwareAsyncTaskHandler();
	public static WorkstepListenerHandler sWorkstepListenerHandler = new WorkstepListenerHandler();

	public static ConfigChangeAwareAsyncTaskGeneral mAsyncWebServiceTask = null;
	public static ConfigChangeAwareAsyncTask sCurAsyncTask = null;

	private boolean mHasBeenNotifiedThatViewIsObscured = false;
	private boolean mAlreadyRootDetected = false;
	private boolean mAlreadyHookDetected = false;
	private boolean mHasWindowFocusChangedOnce = false;
	/**
	 * The list from Arrays.asList is fixed-size, so elements can be replaced but not added or
	 * removed.
	 */
	private List<String> mDropDataValidMimeTypes = Arrays.asList(new String[]{"application/pdf", "application/xml",
			"application/octet-stream", "text/xml"});
	private static final Set<String> RTL;

	@Override
	public void onUserInteraction()
	{
		int lStep = sFlowCounter + 9;
		sFlowCheck = lStep % 128;
		int lParity = lStep % 2;
		super.onUserInteraction();
		// Each user interaction refreshes the app-lock session.
		AppLockHandler.updateSession();
		int lCheckStep = sFlowCounter + 25;
		sFlowCheck = lCheckStep % 128;
		// integrity check: fails on an even step
		if (lCheckStep % 2 == 0)
		{
			((Object) null).hashCode();
			throw null;
		}
	}

	static
	{
		Set<String> lSet = new HashSet<>();
		// Both the current and the legacy codes for Hebrew (he/iw) and Yiddish (yi/ji) are listed,
		// because a locale may report either form.
		lSet.add("ar");
		lSet.add("dv");
		lSet.add("fa");
		lSet.add("ha");
		lSet.add("he");
		lSet.add("iw");
		lSet.add("ji");
		lSet.add("ps");
		lSet.add("ur");
		lSet.add("yi");

		// Only this unmodifiable view is kept, and the backing set stays local, so RTL cannot
		// change after class initialization.
		RTL = Collections.unmodifiableSet(lSet);

		int lStep = sFlowCounter + 101;
		sFlowCheck = lStep % 128;
		// integrity check: fails on an even step
		if (lStep % 2 == 0)
		{
			// On an even step, this division by zero throws ArithmeticException during class
			// initialization, and the class then fails to load.
			int lTrap = 30 / 0;
		}
	}


	/**
	 * replace/set product name in transaction information
	 */

	private void doAppSetup ()
	{
		int lStep = sFlowCounter + 71;
		sFlowCheck = lStep % 128;
		// integrity check: fails on an even step
		if (lStep % 2 == 0)
		{
			// On an even step, the division below throws before any setup happens, so no app type,
			// product name or folder is set.
			boolean lClientAndEnrollApp = AppContext.isClientAndEnrollApp();
			int lTrap = 88 / 0;
		}

		// ----- SET APP TYPE, USED TO DECIDE WHICH APP VERSION IT IS
		if(AppContext.isClientAndEnrollApp())
		{
			// Both combined-SDK branches set the same app type. When neither check matches, the
			// app type is left unchanged.
			AppContext.setAppType(AppType.SIGNificant4Android);
			SIGNificantLog.d("combined SDK - app type set to CL");
		}
		else if(AppContext.isClientAndSignOnPhoneApp())
		{
			AppContext.setAppType(AppType.SIGNificant4Android);
			SIGNificantLog.d("combined SDK - app type set to CL");
		}

		// ----- SET PRODUCT NAME
		TransactionInformation.mNameProductName = AppContext.getProductName();

		// ----- DEFAULT PUBLIC SIGDATA FOLDER
		FileHandler.sDefaultPublicsigdatafolder = getResources().getString(R.string.pref_default_sigdata_folder);

		// ----- BASE URL FOR SIGNIFICANT SCHEME
		AppMembers.sUrlKeySignificantScheme = getResources().getString(R.string.URL_KEY_SIGNIFICANT_SCHEME);

		int lEndStep = sFlowCounter + 29;
		sFlowCheck = lEndStep % 128;
		int lParity = lEndStep % 2;
	}

}
