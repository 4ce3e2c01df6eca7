package com.evberel.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.evberel.signature_sdk.R;

/**
 * Opens web links through an ACTION_VIEW intent and shows a toast when no activity can handle it.
 */
public class BrowserHelper {
    /**
     * This method will start the first activity that can handle the URL or
     * displays a Toast error.
     *
     * @param activity Current activity as root for the call.
     * @param titleUrl Absolute URL to open.
     */
    public static void openUrlInBrowser(Activity activity, String titleUrl) {
        // A null or empty URL does nothing, with no toast shown.
        if (TextUtils.isEmpty(titleUrl)) {
            return;
        }

        openUriInBrowser(activity, Uri.parse(titleUrl));
    }

    /**
     * This method will start the first activity that can handle the URI or
     * displays a Toast error.
     *
     * @param activity Current activity as root for the call.
     * @param uriUrl   Absolute URL to open.
     */
    public static void openUriInBrowser(Activity activity, Uri uriUrl) {
        if (uriUrl == null) {
            return;
        }

        // Any exception from startActivity, such as having no activity for the intent, is logged
        // and answered with a long toast instead of being thrown.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uriUrl));
        } catch (Exception ex) {
            SIGNificantLog.w("Error opening browser", ex);

            SIGNificantToast.makeText(
                    AppContext.mContext,
                    AppContext.mResources.getString(R.string.toast_no_browser_found_to_handle_intent),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens URL in a browser. Uses a chooser titled by given String.
     *
     * @param activity Current activity as root for the call.
     * @param url URL to open.
     * @param chooser String used for the Title of the chooser.
     */
    public static void openUrlInBrowser(Activity activity, String url, String chooser) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        try {
            // Through a chooser the user picks the handler each time. The null and empty check and
            // the failure handling match the single-argument version.
            activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), chooser));
        } catch (Exception ex) {
            SIGNificantLog.w("Error opening browser with chooser", ex);

            SIGNificantToast.makeText(
                    AppContext.mContext,
                    AppContext.mResources.getString(R.string.toast_no_browser_found_to_handle_intent),
                    Toast.LENGTH_LONG).show();
        }
    }
}
