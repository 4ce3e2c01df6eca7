/*
 * Shows and removes the app's single spinner progress dialog on whichever activity AppContext
 * marks as current. Title, message, style and cancelable flag go into a Bundle passed to
 * Activity.showDialog under the DIALOG_PROGRESS_DIALOG id. Both calls are posted with
 * runOnUiThread, so background threads can use them. With no current activity, both do nothing.
 */
package com.evberel.helper;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.evberel.identifier.StaticIdentifier;

public class DialogHelper
{
   //Show an 'indeterminate' ProgressDialog
   public static void showProgressDialog(String message)
   {
      showProgressDialog(null, message, false);
   }

   public static void showProgressDialog(String title, String message)
   {
      showProgressDialog(title, message, false);
   }

   //Show an 'indeterminate' ProgressDialog
    public static void showProgressDialog(final String title, final String message, final boolean cancelable)
    {
        if (AppContext.mCurrentActivity != null)
        {
            final Bundle bundle = new Bundle();

            // The title key is omitted for null or empty titles, so the dialog receives no title
            // entry.
            if (title != null && !title.isEmpty())
            {
                bundle.putString("progress_dialog_title", title);
            }

            bundle.putString("progress_dialog_message", message);
            bundle.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
            bundle.putBoolean("progress_dialog_cancelable", cancelable);

            // showDialog must run on the UI thread, hence the post.
            AppContext.mCurrentActivity.runOnUiThread(() -> AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_PROGRESS_DIALOG, bundle));
        }
    }

   public static void removeProgressDialog()
   {
      if (AppContext.mCurrentActivity != null)
      {
         // removeDialog discards the dialog, so the next show builds it again with the new Bundle.
         AppContext.mCurrentActivity.runOnUiThread(() -> AppContext.mCurrentActivity.removeDialog(StaticIdentifier.DIALOG_PROGRESS_DIALOG));
      }
   }
}
