package com.evberel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evberel.handler.TemplateHandler;
import com.evberel.helper.AppContext;
import com.evberel.template.Template;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.fragments.TemplateTabFragment;
import com.ixtatia.digitalsignature.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Templates against the signing server's stand-in: the loaded sample is saved as a template from the menu under the
 * name that the user gives; the app downloads it from the server (workstep information, original configuration, PDF,
 * page images) and the template tab lists it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateTest extends ClientTestBase
{
	@Test
	public void sampleIsSavedAsTemplateAndListed() throws Exception
	{
		pointAtServer();
		openSample();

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
