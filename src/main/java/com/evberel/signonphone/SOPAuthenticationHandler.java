package com.evberel.signonphone;

import com.evberel.enums.AuthentificationDialogType;
import com.evberel.helper.AppContext;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.signature_sdk.R;
import com.evberel.ui.SOPOnlineActivity;
import com.evberel.ui.dialog.AuthentificationDialog;

/**
 * this singleton class holds the authentication dialog for the signature handler and
 * provides the ability to access the authentication dialog from different places
 *
 *
 */
public class SOPAuthenticationHandler {
    //holds the singleton instance
    private static SOPAuthenticationHandler sInstance = null;

    /**
     * default constructor
     */
    private SOPAuthenticationHandler() {
        //nothing to do as of now
    }

    /**
     * this method ensures that there is only ONE instance of AuthenticationHandler at runtime
     *
     * @return a handler to the class that holds all relevant information of the
     * authentication dialog
     */
    public static SOPAuthenticationHandler sharedInstance() {
        // Lazy creation is not synchronized, so this relies on calls coming from one thread.
        if (sInstance == null) {
            sInstance = new SOPAuthenticationHandler();
        }

        return sInstance;
    }

    /**
     * call this when activity is destroyed, leads to recreation of the instance
     */
    public static void onDestroy() {
        // The next sharedInstance call creates a fresh instance. The class holds no other state.
        sInstance = null;
    }

    /**
     * this object holds the authentication dialog.
     *
     * @return the authentication dialog
     */
    public AuthentificationDialog getAuthentificationDialog() {

        // remove a dialog still registered under the authentication dialog id
        AppContext.mCurrentActivity.removeDialog(StaticIdentifier.DIALOG_SIGNONPHONE_AUTHENTIFICATION_DIALOG);

        // A new dialog is built on every call. Nothing caches it, so each caller gets its own
        // instance.
        return new AuthentificationDialog(
                AppContext.mCurrentActivity,
                AuthentificationDialogType.SignOnPhoneAuthentifcation);
    }

    /**
     * stores the credentials in the preferences
     * @param username username to login on the server
     * @param password password to login on the server
     */
    public void onPositiveButtonClicked(String username, String password) {
        // Both values are written before the activity is notified, so the stored credentials are
        // in place when onAcceptTokenClicked runs.
        AppContext.mPreferences.putString(
                AppContext.mResources.getString(R.string.pref_key_signonphone_server_username), username);
        AppContext.mPreferences.putString(
                AppContext.mResources.getString(R.string.pref_key_signonphone_server_password), password);

        // Only SOPOnlineActivity is notified. From any other activity the credentials are just
        // stored.
        if (AppContext.mCurrentActivity instanceof SOPOnlineActivity) {
            ((SOPOnlineActivity)AppContext.mCurrentActivity).onAcceptTokenClicked();
        }
    }

    /**
     * returns if the user credentials are available for accepting a request
     *
     * @return true if the saved user credentials are available and false otherwise (username is
     * empty
     */
    public boolean isUsernameAvailable() {
        // Falls back to the default string resource when nothing is saved. A null or empty result
        // counts as unavailable.
        String savedUsername = AppContext.mPreferences.
                getString(AppContext.mResources.getString(R.string.pref_key_signonphone_server_username),
                        AppContext.mResources.getString(R.string.pref_default_signonphone_server_username));
        return savedUsername != null && !savedUsername.equals("");
    }

    /**
     * returns true if both username and password are non-empty
     */
    public boolean shouldAddCredentials(String username, String password) {
        // false if either value is null or empty. Whitespace-only values count as present.
        return username != null && !username.equals("")
                && password != null && !password.equals("");
    }
}
