/*
 * Commits the dialog's add transaction with state loss allowed, so showing it after the host has
 * saved its state does not throw.
 */
package com.evberel.ui.dialog;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

public class AllowingStateLossDialogFragment extends DialogFragment {
	
	@Override
	public int show(FragmentTransaction transaction, String tag) {
        transaction.add(this, tag);
        return transaction.commitAllowingStateLoss();
    }
}
