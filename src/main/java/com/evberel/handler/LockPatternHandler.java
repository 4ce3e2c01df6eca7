/*
 * Locks the current workstep document for a configured time behind an unlock pattern, keeping all
 * state in static fields shared across the app. init reads the policy preferences and resets the
 * state. lockDocument and tryUnlockDocument start a pattern activity, and onActivityResult then
 * calls lockCurrentWorkstepDocument or unlockCurrentWorkstepDocument depending on the current
 * state. Locking sets an absolute end time and starts two timers: a one-shot check that
 * reschedules itself until the end time passes and then unlocks, and a once-per-second counter
 * that updates the remaining-time view. init must run first because it is the only place the
 * remaining-time view is assigned, and onDestroy cancels both timers.
 */
package com.evberel.handler;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.evberel.enums.DocumentLockState;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.DocumentLockRemainingTimeView;
import com.evberel.ui.SIGNificantLockpatternActivity;
import com.evberel.ui.dialog.GenericSimpleDialog;

import haibison.android.lockpattern.utils.AlpSettings;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Class LockPatternHandler.
 */
public class LockPatternHandler {
    /**
     * The static members
     */
    static DocumentLockRemainingTimeView sDocumentLockRemainingTime;
    /**
     * Current lock state, which onLastDocumentViewData can restore after init; isDocumentLocked
     * treats null the same as unlocked.
     */
    public static DocumentLockState sDocumentLockState;
    /**
     * Mirrors the spectator mode preference; while false, the lock, unlock and interval methods
     * return early or show the failure dialog.
     */
    public static boolean sDocumentLockingEnabled;
    public static boolean sDocumentLockAllowAttachments;
    /**
     * Wall-clock milliseconds at which the lock began.
     */
    public static long sDocumentLockTimeStarted;
    /**
     * Absolute wall-clock end of the lock in milliseconds; -1 means no lock end is pending, and
     * onDestroy resets it to -1.
     */
    public static long sDocumentLockTimeEnding = -1;
    /**
     * Passed to the pattern library before each pattern activity is started.
     */
    private static boolean sDocumentLockStealthMode;
    /**
     * The private members
     */
    private static Timer mAlarmTimer_RemainingTime;
    /**
     * One-shot check timer, replaced with a new instance on every call to scheduleNewLockTimer.
     */
    private static Timer mAlarmTimer_LockTimer;
    /**
     * Delay in milliseconds before the next lock check, set only by calculateLockCheckInterval.
     */
    private static int sDocumentLockCheckInterval;
    /**
     * Configured lock length, added directly to a millisecond timestamp when a lock starts.
     */
    private static int mDocumentLockDuration;
    /**
     * When true, the user must enter the pattern before the document is locked.
     */
    private static boolean sDocumentLockPasswordRequiredBeforeLock;
    /**
     * Floor for the check delay, so checks near the end of a lock run at most once a second.
     */
    private static final int MIN_DOCUMENT_LOCK_CHECK_INTERVAL = 1000;
    /**
     * Fraction of the remaining lock time to wait before the next check.
     */
    private static final float DELTA_TIME_DIVIDER = 0.25f;

    /**
     * Init.
     */
    public static void init(DocumentImage documentImage) {
        // Both timers start fresh here; the check timer is replaced again whenever a check is
        // scheduled.
        mAlarmTimer_RemainingTime = new Timer();
        mAlarmTimer_LockTimer = new Timer();

        sDocumentLockRemainingTime = (DocumentLockRemainingTimeView) documentImage.findViewById(R.id.documentlock_remaining_time_view);

        // Each policy field comes from preferences, falling back to the resource default when the
        // key is unset.
        sDocumentLockingEnabled = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_spectator_mode), AppContext.mResources.getBoolean(R.bool.pref_default_spectator_mode));
        // Always starts unlocked; a saved state is applied afterwards through
        // onLastDocumentViewData.
        sDocumentLockState = DocumentLockState.UNLOCKED;
        // The duration is stored as a string preference, so Integer.parseInt throws
        // NumberFormatException if the value is not numeric.
        mDocumentLockDuration = Integer.parseInt(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_spectator_mode_time), AppContext.mResources.getString(R.string.pref_default_spectator_mode_time)));
        sDocumentLockPasswordRequiredBeforeLock = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_spectator_password_before_lock), AppContext.mResources.getBoolean(R.bool.pref_default_spectator_mode_password_before_lock));
        sDocumentLockStealthMode = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_stealth_mode), AppContext.mResources.getBoolean(R.bool.pref_default_stealth_mode));
        sDocumentLockAllowAttachments = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_spectator_mode_attachments), AppContext.mResources.getBoolean(R.bool.pref_default_spectator_mode_attachments));
    }

    /**
     * On last document view data.
     *
     * @param extras the extras
     */
    public static void onLastDocumentViewData(HashMap<String, Object> extras) {
        // Each key is applied only if present, and the values are cast directly, so a value of the
        // wrong type throws ClassCastException.
        if (extras.containsKey("workstep_lock_state")) {
            sDocumentLockState = (DocumentLockState) extras.get("workstep_lock_state");
        }
        if (extras.containsKey("workstep_lock_time")) {
            sDocumentLockTimeStarted = (Long) extras.get("workstep_lock_time");
        }
        if (extras.containsKey("workstep_lock_end_time")) {
            sDocumentLockTimeEnding = (Long) extras.get("workstep_lock_end_time");
        }
    }

    /**
     * Calculate lock check interval in ms
     */
    public static void calculateLockCheckInterval() {
        // No timer is scheduled while locking is disabled.
        if (!sDocumentLockingEnabled) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        long timeNow = calendar.getTimeInMillis();

        int duration = (int) (sDocumentLockTimeEnding - timeNow);

        // Waits a quarter of the remaining time, so checks get closer together as the end
        // approaches. For example, 60000 ms left gives 15000; 2000 ms left gives 500, which is
        // raised to 1000; an end time already past gives a negative value, also raised to 1000.
        sDocumentLockCheckInterval = (int) Math.ceil(duration * DELTA_TIME_DIVIDER);
        if (sDocumentLockCheckInterval < MIN_DOCUMENT_LOCK_CHECK_INTERVAL) {
            sDocumentLockCheckInterval = MIN_DOCUMENT_LOCK_CHECK_INTERVAL;
        }
        // Replaces any pending check, so only one check is ever outstanding.
        scheduleNewLockTimer();
    }

    /**
     * On destroy.
     */
    public static void onDestroy() {
        // The fields are nulled after cancelling so that later code sees no live timers; a
        // cancelled Timer cannot accept new tasks.
        sDocumentLockTimeEnding = -1;
        if (mAlarmTimer_LockTimer != null) {
            mAlarmTimer_LockTimer.cancel();
            mAlarmTimer_LockTimer.purge();
        }
        mAlarmTimer_LockTimer = null;

        if (mAlarmTimer_RemainingTime != null) {
            mAlarmTimer_RemainingTime.cancel();
            mAlarmTimer_RemainingTime.purge();
        }
        mAlarmTimer_RemainingTime = null;
    }

    /**
     * Lock a document via pattern or password
     */
    public static void lockDocument() {
        // Unlike tryUnlockDocument, a refused lock is reported to the user.
        if (!sDocumentLockingEnabled || WorkstepDocumentHandler.mWorkstepDocument == null) {
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SPECTATOR_MODE_FAILED);
            return;
        }

        // Without a saved pattern, the create-pattern dialog is shown; the lock then happens only
        // when a REQUESTCODE_CREATE_PATTERN result returns RESULT_OK in onActivityResult.
        if (!SdkManager.sharedInstance().isPatternSaved()) {
            Bundle dialogBundle = new Bundle();
            dialogBundle.putBoolean("forgotPattern", false);
            // dialog id 88: create a new pattern
            AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_CREATE_PATTERN, dialogBundle);
            return;
        }

        // Both branches end in lockCurrentWorkstepDocument; the first goes there only after the
        // compare activity returns RESULT_OK while unlocked.
        if (sDocumentLockPasswordRequiredBeforeLock) {
            enterPattern(false);
        } else {
            lockCurrentWorkstepDocument();
        }
    }

    /**
     * Unlock a document via pattern or password
     */
    public static void tryUnlockDocument() {
        // Returns silently when locking is disabled, no document is open, or no pattern is saved.
        if (!sDocumentLockingEnabled || WorkstepDocumentHandler.mWorkstepDocument == null) {
            return;
        }

        if (!SdkManager.sharedInstance().isPatternSaved()) {
            return;
        }

        // The actual unlock happens in onActivityResult when the compare activity returns
        // RESULT_OK.
        enterPattern(true);
    }

    /**
     * Schedules a single check after sDocumentLockCheckInterval. The check unlocks the document
     * once the end time has passed and otherwise recomputes the interval, which schedules the next
     * check. The chain stops as soon as the document is no longer locked.
     */
    private static void scheduleNewLockTimer() {
        if (mAlarmTimer_LockTimer != null) {
            mAlarmTimer_LockTimer.cancel();
            mAlarmTimer_LockTimer.purge();
        }
        mAlarmTimer_LockTimer = new Timer();
        mAlarmTimer_LockTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on a background thread, so the check is posted to the current
                // activity's UI thread before it touches views.
                AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (isDocumentLocked()) {
                            SIGNificantLog.d("received LOCK_TIMER_SERVICE_STATUS_FIRED ... now check if lock time has passed");

                            Calendar calendar = Calendar.getInstance();
                            long timeNow = calendar.getTimeInMillis();

                            if (timeNow >= sDocumentLockTimeEnding) {
                                // A non-forced unlock, so the user sees the time-unlocked dialog.
                                unlockCurrentWorkstepDocument(false);
                            } else {
                                calculateLockCheckInterval();
                            }
                        }
                    }
                });
            }
        }, sDocumentLockCheckInterval);
    }

    /**
     * Start spectator mode lock time remaining counter.
     */
    public static void startLockTimeRemainingCounter() {
        // With envelopes, the counter sits centered at the top with a 5 px margin; otherwise it is
        // vertically aligned with the envelope info layout.
        RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        if (WorkstepDocumentHandler.mWorkstepDocument.hasEnvelopes()) {
            linearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            linearLayoutParams.topMargin = 5;
        } else {
            linearLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.page_envelope_info_layout);
            linearLayoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.page_envelope_info_layout);
            linearLayoutParams.topMargin = 0;
        }
        sDocumentLockRemainingTime.setLayoutParams(linearLayoutParams);
        sDocumentLockRemainingTime.requestLayout();
        sDocumentLockRemainingTime.setVisibility(View.VISIBLE);

        // Ticks immediately and then every 1000 ms until stopLockTimeRemainingCounter cancels the
        // timer.
        mAlarmTimer_RemainingTime = new Timer();

        mAlarmTimer_RemainingTime.schedule(new TimerTask() {
            @Override
            public void run() {
                AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        Calendar calendar = Calendar.getInstance();
                        long timeNow = calendar.getTimeInMillis();

                        // The value passed can drop below zero in the interval between the end
                        // time and the check timer's unlock.
                        sDocumentLockRemainingTime.setRemainingTime(sDocumentLockTimeEnding - timeNow);
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Stop spectator mode lock time remaining counter.
     */
    private static void stopLockTimeRemainingCounter() {
        // Hides the counter view before cancelling its timer.
        sDocumentLockRemainingTime.setVisibility(View.GONE);

        if (mAlarmTimer_RemainingTime != null) {
            mAlarmTimer_RemainingTime.cancel();
            mAlarmTimer_RemainingTime.purge();
        }
    }

    /**
     * Locks the current workstep document.
     */
    public static void lockCurrentWorkstepDocument() {
        // Passing -1 makes the end time the start time plus the configured duration.
        lockCurrentWorkstepDocument(-1);
    }

    /**
     * Lock the current document
     */
    public static void lockCurrentWorkstepDocument(long timeEnding) {
        if (!sDocumentLockingEnabled) {
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SPECTATOR_MODE_FAILED);
            return;
        }

        // Autostepping is cancelled and the sync timer stopped for the duration of the lock;
        // unlocking restarts sync only if autosync is enabled.
        if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
            AutoSteppingHandler.autoStepCanceled();
        }
        SyncTimeHandler.stopSyncTimerService();

        sDocumentLockState = DocumentLockState.LOCKED;

        // If the drawer is not on the workstep-specific tab, it is switched to the task list, and
        // the task and attachment lists are refreshed to reflect the new state.
        if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
            if (!NavigationDrawerHandler.sharedInstance().mNavigationDrawer.getTabWorkstepSpecific()) {
                byte _mode = NavigationDrawerHandler.sharedInstance().mNavigationDrawer.convertModeToByte(NavigationDrawerModes.TaskList);
                NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setCurMode(_mode);
            }
            NavigationDrawerHandler.sharedInstance().mNavigationDrawer.updateListFragmentAtPosition(NavigationDrawerModes.TaskList);
            NavigationDrawerHandler.sharedInstance().mNavigationDrawer.updateListFragmentAtPosition(NavigationDrawerModes.AttachmentList);
        }

        AppMembers.sDocumentView.invalidate();

        AppContext.getDocumentImage().setWorkstepIconsVisibility(true);

        // Hides the sidebar and drawer while locked; unlocking shows the sidebar again.
        if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
            NavigationDrawerHandler.sharedInstance().mNavigationDrawer.showSideBar(false);
            NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
        }

        Calendar calendar = Calendar.getInstance();
        sDocumentLockTimeStarted = calendar.getTimeInMillis();

        // Example: a start of 1,000,000 with a 300000 duration gives an end of 1,300,000. A
        // positive argument keeps a given end time instead.
        if (timeEnding <= 0) {
            sDocumentLockTimeEnding = sDocumentLockTimeStarted + mDocumentLockDuration;
        } else {
            sDocumentLockTimeEnding = timeEnding;
        }

        // The end time must be set before this call, because the check interval is derived from
        // it.
        calculateLockCheckInterval();
        startLockTimeRemainingCounter();
    }

    /**
     * Unlocks the current workstep document.
     */
    public static void unlockCurrentWorkstepDocument(boolean forced) {
        if (!sDocumentLockingEnabled) {
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SPECTATOR_MODE_FAILED);
            return;
        }

        if (WorkstepDocumentHandler.mWorkstepDocument == null) {
            return;
        }

        // Sync resumes only if the autosync preference is on.
        if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_autosync), AppContext.mResources.getBoolean(R.bool.pref_default_autosync))) {
            SyncTimeHandler.startSyncTimerService();
        }

        sDocumentLockState = DocumentLockState.UNLOCKED;

        if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
            NavigationDrawerHandler.sharedInstance().mNavigationDrawer.updateListFragmentAtPosition(NavigationDrawerModes.TaskList);
        }

        AppContext.getDocumentImage().setWorkstepIconsVisibility(true);

        AppMembers.sDocumentView.invalidate();

        if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
            NavigationDrawerHandler.sharedInstance().mNavigationDrawer.showSideBar(true);
        }

        stopLockTimeRemainingCounter();

        // A forced unlock comes from a correct pattern entry and shows no dialog; a timer expiry
        // passes false and shows the time-unlocked dialog.
        if (!forced) {
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SPECTATOR_MODE_TIME_UNLOCKED);
        }
    }

    /**
     * Create pattern.
     */
    public static void createPattern() {
        // Auto-save makes the pattern library store the pattern the user draws.
        AlpSettings.Security.setAutoSavePattern(AppContext.mContext, true);
        AlpSettings.Display.setStealthMode(AppContext.mContext, sDocumentLockStealthMode);
        Intent intent = new Intent(SIGNificantLockpatternActivity.ACTION_CREATE_PATTERN, null, AppContext.mContext, SIGNificantLockpatternActivity.class);
        // request code 8: create pattern
        AppContext.mCurrentActivity.startActivityForResult(intent, StaticIdentifier.REQUESTCODE_CREATE_PATTERN);
    }

    /**
     * Enter pattern.
     */
    private static void enterPattern(boolean unlock) {
        if (!SdkManager.sharedInstance().isPatternSaved()) {
            return;
        }

        AlpSettings.Display.setStealthMode(AppContext.mContext, sDocumentLockStealthMode);

        Intent intent = new Intent(SIGNificantLockpatternActivity.ACTION_COMPARE_PATTERN, null, AppContext.mContext, SIGNificantLockpatternActivity.class);
        // The boolean extra, stored under the action name as its key, tells the activity whether
        // this entry is for unlocking or locking.
        intent.putExtra(SIGNificantLockpatternActivity.ACTION_COMPARE_PATTERN, unlock);
        // request code 9: enter pattern to change the document lock
        AppContext.mCurrentActivity.startActivityForResult(intent, StaticIdentifier.REQUESTCODE_ENTER_PATTERN);
    }

    /**
     * Checks if is document locked.
     *
     * @return true, if is document locked
     */
    public static boolean isDocumentLocked() {
        // No open document, or no state at all, counts as unlocked.
        if (WorkstepDocumentHandler.mWorkstepDocument == null || sDocumentLockState == null) {
            return false;
        }
        if (sDocumentLockState == DocumentLockState.LOCKED) {
            return true;
        }
        return false;
    }

    /**
     * Checks if is pattern is saved.
     *
     * @return true, if is pattern is saved
     */
    public static boolean isPatternSaved() {
        // Asks the pattern library directly for the stored pattern.
        return AlpSettings.Security.getPattern(AppContext.mContext) != null;
    }

    /**
     * On shared preference changed.
     *
     * @param sharedPreferences the shared preferences
     * @param key               the key
     */
    public static void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Resources resources = AppContext.mResources;
        // A change to any of these five keys reloads all five fields together.
        if (key.equals(resources.getString(R.string.pref_key_spectator_mode)) || key.equals(resources.getString(R.string.pref_key_spectator_mode_time)) || key.equals(resources.getString(R.string.pref_key_spectator_password_before_lock)) || key.equals(resources.getString(R.string.pref_key_stealth_mode)) || key.equals(resources.getString(R.string.pref_key_spectator_mode_attachments))) {
            sDocumentLockingEnabled = sharedPreferences.getBoolean(resources.getString(R.string.pref_key_spectator_mode), resources.getBoolean(R.bool.pref_default_spectator_mode));

            mDocumentLockDuration = Integer.parseInt(sharedPreferences.getString(resources.getString(R.string.pref_key_spectator_mode_time), resources.getString(R.string.pref_default_spectator_mode_time)));

            sDocumentLockPasswordRequiredBeforeLock = sharedPreferences.getBoolean(resources.getString(R.string.pref_key_spectator_password_before_lock), resources.getBoolean(R.bool.pref_default_spectator_mode_password_before_lock));

            sDocumentLockStealthMode = sharedPreferences.getBoolean(resources.getString(R.string.pref_key_stealth_mode), resources.getBoolean(R.bool.pref_default_stealth_mode));

            sDocumentLockAllowAttachments = sharedPreferences.getBoolean(resources.getString(R.string.pref_key_spectator_mode_attachments), resources.getBoolean(R.bool.pref_default_spectator_mode_attachments));
        }

        // Turning spectator mode on also turns autosync off, written synchronously with commit.
        if (key.equals(resources.getString(R.string.pref_key_spectator_mode)) && sharedPreferences.getBoolean(resources.getString(R.string.pref_key_spectator_mode), resources.getBoolean(R.bool.pref_default_spectator_mode))) {
            sharedPreferences.edit().putBoolean(resources.getString(R.string.pref_key_autosync), false).commit();
        }
    }

    /**
     * On activity result.
     *
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param extras      the extras
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent extras) {
        if (requestCode == StaticIdentifier.REQUESTCODE_CREATE_PATTERN) {
            // A newly created pattern locks the document, unless it is already locked.
            if (resultCode == Activity.RESULT_OK && !isDocumentLocked()) {
                lockCurrentWorkstepDocument();
            }
        } else if (requestCode == StaticIdentifier.REQUESTCODE_ENTER_PATTERN) {
            switch (resultCode) {
                // A correct pattern toggles the lock, and the current state decides the direction;
                // unlocking here is forced, so no time-unlocked dialog appears.
                case Activity.RESULT_OK:
                    if (isDocumentLocked()) {
                        unlockCurrentWorkstepDocument(true);
                    } else {
                        lockCurrentWorkstepDocument();
                    }
                    break;

                case Activity.RESULT_CANCELED:
                    // A cancel is reported only when the user was trying to lock.
                    if (!isDocumentLocked()) {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PATTERN_LOCK_CANCELED);
                    }
                    break;

                // pattern comparison failed
                case 2:
                    // Result code 2 is handled as a failed comparison, and the message depends on
                    // whether the user was unlocking or locking.
                    if (isDocumentLocked()) {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.UNLOCK_FAILED_WRONG_PASSWORD);
                    } else {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.LOCK_FAILED_WRONG_PASSWORD);
                    }
                    break;
            }

            if (extras != null) {
                extras.getIntExtra(SIGNificantLockpatternActivity.EXTRA_RETRY_COUNT, 0);
            }
        }
    }
}
