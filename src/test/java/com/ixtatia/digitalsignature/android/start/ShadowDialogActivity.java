/*
 * The host (Robolectric) runs an activity's managed dialogs as Android does; registered for the start and every test
 * in robolectric.properties.
 */
package com.ixtatia.digitalsignature.android.start;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * showDialog as Android runs it: onCreateDialog(id, args) and the dialog's creation once, onPrepareDialog(id, dialog,
 * args) at each show (Robolectric's own calls only onCreateDialog(id)); removeDialog dismisses the dialog as well.
 */
@Implements(Activity.class)
public class ShadowDialogActivity extends ShadowActivity
{
	/**
	 * Robolectric's own map of dialogs by id, read by reflection, so dismissDialog and the other
	 * shadow methods see the dialogs made here.
	 */
	private Map<Integer, Dialog> dialogs()
	{
		return ReflectionHelpers.getField(this, "dialogForId");
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args)
	{
		// The field is private to ShadowActivity, so it is set through that class;
		// getLastShownDialogId keeps answering as before.
		ReflectionHelpers.setField(ShadowActivity.class, this, "lastShownDialogId", id);
		Dialog dialog = dialogs().get(id);
		if (dialog == null)
		{
			// onCreateDialog is protected, so it is called by reflection; a null dialog is neither
			// kept nor shown, and the next call asks again.
			dialog = ReflectionHelpers.callInstanceMethod(realActivity, "onCreateDialog",
					ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
			if (dialog == null)
				return false;
			// Created once before it is kept, so the dialog's onCreate runs only at its first
			// show.
			dialog.create();
			dialogs().put(id, dialog);
		}
		ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
				ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
		dialog.show();
		return true;
	}

	@Implementation
	@Override
	protected void removeDialog(int id)
	{
		// Once removed, the next showDialog for the id creates a new dialog.
		Dialog dialog = dialogs().remove(id);
		if (dialog != null)
			dialog.dismiss();
	}
}
