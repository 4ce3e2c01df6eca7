package com.evberel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evberel.handler.TemplateHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.template.Template;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.fragments.TemplateTabFragment;
import com.ixtatia.digitalsignature.android.MainActivity;
import com.ixtatia.digitalsignature.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import signingserver.SigningServer;

/**
 * Templates against the signing server's stand-in: the loaded sample is saved as a template from the menu under the
 * name that the user gives; the app downloads it from the server (workstep information, original configuration, PDF,
 * page images) and the template tab lists it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private SigningServer server;

	@After
	public void stop()
	{
		if (server != null)
			server.stop();
	}

	/** Runs the main looper, with real time for the background tasks, until the condition holds (at most 60 s). */
	private static void runUntil(String what, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Not reached in 60 s: " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	@Test
	public void sampleIsSavedAsTemplateAndListed() throws Exception
	{
		server = new SigningServer(0, Files.createTempDirectory("worksteps").toFile());
		server.start();
		// spinners report a selection as on a device: once it changes, not on every setSelection
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature(new byte[] {0})};
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		AppContext.mPreferences.putString(app.getString(R.string.pref_key_server_url), "http://127.0.0.1:" + server.getPort());
		Uri link = Uri.parse("significant://open?protocol=http&server=127.0.0.1&port=" + server.getPort()
				+ "&WorkstepId=" + SigningServer.SAMPLE);
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
		runUntil("the sample's page image", () -> WorkstepDocumentHandler.mWorkstepDocument != null
				&& WorkstepDocumentHandler.mWorkstepDocument.allPageImagesDownloaded()
				&& AppMembers.sDocumentView != null && AppMembers.sDocumentView.getCurView() != null
				&& AppMembers.sDocumentView.getCurView().getBitmap() != null);

		// save as template, from the menu, under the name that the user gives
		shadowOf(AppContext.mCurrentActivity).clickMenuItem(R.id.opt_set_as_template);
		runUntil("the template name dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing() && editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		editText(dialog.getWindow().getDecorView()).setText("Contract template");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		runUntil("the template downloaded", () -> {
			Template template = TemplateHandler.sTemplatesList.getParcelable("Contract template");
			return template != null && template.isCompletelyLoaded();
		});
		TemplateTabFragment tab = null;
		for (Fragment fragment : ((FragmentActivity) AppContext.mCurrentActivity).getSupportFragmentManager().getFragments())
			if (fragment instanceof TemplateTabFragment)
				tab = (TemplateTabFragment) fragment;
		ListAdapter list = tab.getListAdapter();
		boolean listed = false;
		for (int i = 0; i < list.getCount(); i++)
			listed |= "Contract template".equals(((NavigationDrawerItem) list.getItem(i)).getName());
		assertTrue("the template tab lists the template", listed);
	}

	private static EditText editText(View view)
	{
		if (view instanceof EditText)
			return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}
}
