/*
 * Keeps a timed app session. updateSession sets an end time of now plus the configured duration,
 * and calculateSessionCheckInterval schedules a one-shot timer that wakes after a quarter of the
 * remaining time, but never sooner than one second. Each wake-up runs on the UI thread and either
 * reschedules itself or, once the end time has passed, asks the current activity to show dialog 97
 * for authentication. handleAuthentificationAttempt checks input against credentials kept in the
 * preferences, and stores them on the first attempt when none are saved. All state is static, so
 * init must run before the other calls, and onDestroy stops the pending check.
 */
package com.evberel.handler;

import android.text.TextUtils;

import com.evberel.enums.AuthentificationDialogType;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.AuthentificationDialog;
import com.evberel.webservice.SoapEnvelopeHeader;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A class used to handle the managed app session functionality.
 */
public class AppLockHandler {
    /**
     * Minimum delay until the timeout timer fires.
     */
    private static final int MIN_LOCK_CHECK_INTERVAL = 1000;

    /**
     * Factor applied to the remaining session time to determine the interval of the check timer.
     */
    private static final float DELTA_TIME_DIVIDER = 0.25f;

    /**
     * Duration of the app session in milliseconds.
     */
    private static int sAppSessionDuration;

    /**
     * UTC timestamp in milliseconds of the start of the app session.
     */
    public static long sAppSessionTimeStarted;

    /**
     * UTC timestamp in milliseconds of the end of the app session.
     */
    public static long sAppSessionTimeEnding;

    /**
     * Delay in milliseconds before the next session check; it is recomputed on every reschedule
     * and never falls below MIN_LOCK_CHECK_INTERVAL.
     */
    private static int sAppSessionCheckInterval;

    /**
     * Holds at most one pending check: each reschedule cancels the old timer and creates a new
     * one, and onDestroy leaves it null.
     */
    private static Timer mAlarmTimer_AppLock;

    /**
     * Last dialog built by getAuthentificationDialog; it is replaced on each call.
     */
    public static AuthentificationDialog sSessionDialog;

    /**
     * Initialize managed app session feature.
     *
     * @param isFirstInitialization indicates if this is the first initialization
     */
    public static void init(boolean isFirstInitialization) {
        // calculateSessionCheckInterval cancels and replaces this timer anyway, so this instance
        // only matters until the first reschedule.
        mAlarmTimer_AppLock = new Timer();

        // use the default app session timeout
        sAppSessionDuration = AppContext.mResources.getInteger(R.integer.pref_default_appsession_timeout);

        // On first initialization there is no session yet, so the user must authenticate first;
        // otherwise the session starts counting from now.
        if (isFirstInitialization) {
            showAuthentificationDialog();
        } else {
            updateSession();
        }
    }

    public static void showAuthentificationDialog() {
        if (isAppSessionEnabled()) {
            // Same dialog id that getAuthentificationDialog removes before it builds a new dialog
            // instance.
            AppContext.mCurrentActivity.showDialog(97);
        }
    }

    public static void updateSession() {
        if (!isAppSessionEnabled()) {
            return;
        }

        // The end time is absolute, so the timer callback can compare it with the clock directly;
        // e.g. a start at T with a duration of 300000 ends at T + 300000.
        sAppSessionTimeStarted = Calendar.getInstance().getTimeInMillis();
        sAppSessionTimeEnding = sAppSessionTimeStarted + sAppSessionDuration;

        calculateSessionCheckInterval();
    }

    static void calculateSessionCheckInterval() {
        long utcTimeNow = Calendar.getInstance().getTimeInMillis();

        // Example: with 300000 ms left the check runs after 75000 ms, then after a quarter of the
        // remaining 225000 (56250), and so on; once a quarter drops below 1000, as with 3000 left
        // (750), the interval is clamped to 1000.
        int delta = (int) (sAppSessionTimeEnding - utcTimeNow);
        sAppSessionCheckInterval = (int) Math.ceil(delta * DELTA_TIME_DIVIDER);

        if (sAppSessionCheckInterval < MIN_LOCK_CHECK_INTERVAL) {
            sAppSessionCheckInterval = MIN_LOCK_CHECK_INTERVAL;
        }

        // A cancelled Timer cannot schedule again, so a new one is created; cancelling first keeps
        // two checks from ever being pending at once.
        if (mAlarmTimer_AppLock != null) {
            mAlarmTimer_AppLock.cancel();
            mAlarmTimer_AppLock.purge();
        }
        mAlarmTimer_AppLock = new Timer();

        mAlarmTimer_AppLock.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's background thread, and showing a dialog needs the
                // UI thread.
                AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SIGNificantLog.d("received APP_LOCK_TIMER_SERVICE_STATUS_FIRED intent! now check if app session is still valid");
                        long utcTimeNow = Calendar.getInstance().getTimeInMillis();
                        // Once the session has expired no further check is scheduled; the next
                        // cycle starts only when updateSession or calculateSessionCheckInterval is
                        // called again.
                        boolean check = utcTimeNow >= sAppSessionTimeEnding;
                        if (check) {
                            showAuthentificationDialog();
                        } else {
                            calculateSessionCheckInterval();
                        }
                    }
                });
            }
        }, sAppSessionCheckInterval);
    }

    /**
     * True only when a non-empty password is stored; a missing key yields the null default and
     * counts as not saved.
     */
    private static boolean isPasswordSaved() {
        return !TextUtils.isEmpty(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_password), null));
    }

    /**
     * Returns false for an empty username or password. If no password is saved yet, the first
     * attempt stores both values and succeeds. Otherwise the username must match exactly and both
     * passwords are compared through their SoapEnvelopeHeader.SHAsum results; any exception while
     * computing them fails the attempt.
     */
    public static boolean handleAuthentificationAttempt(String inputUsername, String inputPassword) {
        boolean result = false;

        if (TextUtils.isEmpty(inputUsername) || TextUtils.isEmpty(inputPassword)) {
            return false;
        }

        if (isPasswordSaved()) {
            String username = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_username), "");
            String password = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_password), "");

            String sha1PasswordCandidate;
            String sha1Password;
            try {
                sha1PasswordCandidate = SoapEnvelopeHeader.SHAsum(inputPassword.getBytes());
                sha1Password = SoapEnvelopeHeader.SHAsum(password.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            result = inputUsername.equals(username) && sha1PasswordCandidate.equals(sha1Password);
        } else {
            AppContext.mPreferences.putString(AppContext.mResources.getString(R.string.pref_key_server_username), inputUsername);
            AppContext.mPreferences.putString(AppContext.mResources.getString(R.string.pref_key_server_password), inputPassword);
            result = true;
        }

        return result;
    }

    public static boolean isAppSessionEnabled() {
        // A duration of 1000 ms or less disables the feature, so showAuthentificationDialog and
        // updateSession then do nothing.
        return sAppSessionDuration > 1000;
    }

    public static void endApp() {
        // System.runFinalizersOnExit is gone from Java 11 on: run the pending finalizers before the exit instead
        Runtime.getRuntime().runFinalization();
        // Ends the whole process with exit status 0.
        System.exit(0);
    }

    public static AuthentificationDialog getAuthentificationDialog() {
        // Removing dialog 97 first makes the activity drop any instance it kept, so the next
        // showDialog(97) does not reuse a stale dialog.
        AppContext.mCurrentActivity.removeDialog(97);
        sSessionDialog = new AuthentificationDialog(AppContext.mCurrentActivity, AuthentificationDialogType.AppSessionAuthentification);
        return sSessionDialog;
    }

    /**
     * Stops any pending check; a later calculateSessionCheckInterval creates a new timer, since it
     * only cancels when the field is non-null.
     */
    public static void onDestroy() {
        if (mAlarmTimer_AppLock != null) {
            mAlarmTimer_AppLock.cancel();
            mAlarmTimer_AppLock.purge();
        }
        mAlarmTimer_AppLock = null;
    }
}
