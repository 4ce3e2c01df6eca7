package com.evberel.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.InputMode;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.ConfirmReadingHandler;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.LockPatternHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkManager;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.Task;

public class DocumentImage extends AppCompatActivity implements
    SharedPreferences.OnSharedPreferenceChangeListener,
    View.OnDragListener,
    View.OnTouchListener,
    ActivityCompat.OnRequestPermissionsResultCallback
{

    private static TextView sBtnPage;
    private static View sBtnPageNext;
    private static View sBtnPagePrevious;
    private static TextView sEnvelopeTitle;

    private boolean mHasBeenNotifiedThatViewIsObscured = false;

    public void refreshDocumentTitle() {
        String title = AppContext.getAppName();
        // The workstep name wins; the file name is used only when the document also has a doc id,
        // otherwise the app name stays as the title.
        if (null != WorkstepDocumentHandler.mWorkstepDocument && null != WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName) {
            title = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepName;
        } else if (null !=  WorkstepDocumentHandler.mWorkstepDocument){
            if (null != WorkstepDocumentHandler.mWorkstepDocument.getDocument()) {
                if (null != WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFileNameOnly() && null != WorkstepDocumentHandler.mWorkstepDocument.getDocument().getDocId()) {
                    title = WorkstepDocumentHandler.mWorkstepDocument.getDocument().getFileNameOnly();
                }
            }
        }
        SIGNificantLog.d("Significant refreshDocumnetTitle called ... title = " + title);
        getSupportActionBar().setTitle(title);		
    }


	
    private String initializePreferences() {
        AppContext.mPreferences.registerOnSharedPreferenceChangeListener(this);

        boolean usepenmode = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode), false);
        if (usepenmode) {
            // A stored pen mode setting counts as a detected pen even when the device check would
            // say otherwise.
            PenDeviceDetector.newPenDetected();
        } else {
            usepenmode = PenDeviceDetector.isDeviceWithPen();
        }
        // wenn kein Pen vorhanden, dann prüfen, ob Finger erlaubt ist
        if(!usepenmode) {
            AppContext.mPreferences.putBoolean(getResources().getString(R.string.pref_key_usepenmode), !AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign));
        } else if(!AppContext.mResources.getBoolean(R.bool.pref_default_finger_allowed_to_sign)) {
            AppContext.mPreferences.putBoolean(getResources().getString(R.string.pref_key_usepenmode), true);
        }

        FileHandler.sPublicsigdatafolder = AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_sigdata_folder), FileHandler.sDefaultPublicsigdatafolder);
        // The graphics quality setting is always dropped, so a stale stored value never survives a
        // start.
        AppContext.mPreferences.remove(getResources().getString(R.string.pref_key_gfx_quality));

        // get server url from preferences, falling back to the default one from the resources;
        // old default urls are replaced by the current default
        String mServerURL = AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_server_url), getResources().getString(R.string.pref_default_server4_url));

        // Exact matches of either old default URL are checked first; the contains check below also
        // catches URLs that only embed an old default, such as ones with a path appended. Each
        // branch writes the current default back to the preferences.
        if (mServerURL.equalsIgnoreCase(getResources().getString(R.string.pref_default_OLD_server_url))) {
            mServerURL = getResources().getString(R.string.pref_default_server4_url);
            AppContext.mPreferences.putString(getResources().getString(R.string.pref_key_server_url), mServerURL);
            SIGNificantLog.i("Significant", "Documentimage onCreate, alte server URL ersetzt!");
        }
        else if (mServerURL.equalsIgnoreCase(getResources().getString(R.string.pref_default_server_url))) {
            mServerURL = getResources().getString(R.string.pref_default_server4_url);
            AppContext.mPreferences.putString(getResources().getString(R.string.pref_key_server_url), mServerURL);
            SIGNificantLog.i("Significant", "Documentimage onCreate, alte server URL ersetzt!");
        }
        else if (mServerURL.contains(getResources().getString(R.string.pref_default_OLD_server_url)) || mServerURL.contains(getResources().getString(R.string.pref_default_server_url))) {
            mServerURL = getResources().getString(R.string.pref_default_server4_url);
            AppContext.mPreferences.putString(getResources().getString(R.string.pref_key_server_url), mServerURL);
            SIGNificantLog.i("Significant", "Documentimage onCreate, alte server URL ersetzt!");
        }

        // the client application needs the WorkstepController handler appended to the url
        if (AppContext.isClientApp()) {
            // Appended after the stored value is written, so the suffix is never saved to the
            // preferences and is not added twice on the next start.
            mServerURL += "/WorkstepController.";
        }
        return mServerURL;		
    }



    private void updateActiveDocumentToPrefs() {
        boolean persistDocument = AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_preserve_active_document), getResources().getBoolean(R.bool.pref_default_preserve_active_document));
        // A locked document is always preserved with its lock end time, even when the preserve
        // setting is off; this branch assumes a current workstep document exists.
        if (SdkManager.sharedInstance().isDocumentLocked()) {
            AppContext.mPreferences.putString(getResources().getString(R.string.pref_key_preserved_document), WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
            AppContext.mPreferences.putLong(getResources().getString(R.string.pref_key_preserved_document_locking_ended), LockPatternHandler.sDocumentLockTimeEnding);
        } else if (persistDocument && null != WorkstepDocumentHandler.mWorkstepDocument && null != WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId()) {
            AppContext.mPreferences.putString(getResources().getString(R.string.pref_key_preserved_document), WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
            // -1 marks a preserved document that has no lock end time.
            AppContext.mPreferences.putLong(getResources().getString(R.string.pref_key_preserved_document_locking_ended), -1L);
        } else if(persistDocument) {
            if (null != AppMembers.sDocumentView && null != AppMembers.sDocumentView.mBackgroundImageType) {
                AppContext.mPreferences.putString(getResources().getString(R.string.pref_key_preserved_document), AppMembers.sDocumentView.mBackgroundImageType.name());
            } else {
                AppContext.mPreferences.putString(getResources().getString(R.string.pref_key_preserved_document), BackgroundImageType.Idle.name());
            }
        } else {
            AppContext.mPreferences.remove(getResources().getString(R.string.pref_key_preserved_document));
        }
    }
	
	
    /**
     * Both overloads send the same local "bio-verification" broadcast through the current
     * activity; they differ only in the extra that carries the error.
     */
    public static void sendBroadcast2CaptureSignature(int status, int code) {
	Intent intent = new Intent("bio-verification");
	intent.putExtra("status", status);
	// A negative code means none, so the extra is left out of the broadcast.
	if (code >= 0) {
	    intent.putExtra("internalErrorCode", code);
	}
	LocalBroadcastManager.getInstance(AppContext.mCurrentActivity).sendBroadcast(intent);
    }


    public static void sendBroadcast2CaptureSignature(int status, String unlocalizedError) {
	Intent intent = new Intent("bio-verification");
	intent.putExtra("status", status);
	if (unlocalizedError != null && !TextUtils.isEmpty(unlocalizedError)) {
	    intent.putExtra("unlocalizedError", unlocalizedError);
	}
	LocalBroadcastManager.getInstance(AppContext.mCurrentActivity).sendBroadcast(intent);
    }

    public void executeNextTask(Task task, boolean useTributeContract, boolean suppressDialogs) {
        // On tablets in landscape the drawer stays open when it is enabled for that layout; in
        // every other case it is closed before the task runs.
        if (NavigationDrawerHandler.sharedInstance().mIsTablet) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (AppContext.mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        && !NavigationDrawerHandler.sharedInstance().isNavigationDrawerEnabledOnTabletInLandscape()) {
                    NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
                }
            } else {
                NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
            }
        } else {
            NavigationDrawerHandler.sharedInstance().displayNavigationDrawer(false);
        }
      	
        // Default pair is doc ref 1 and page -1, so AppendPages, AddAttachment and unknown task
        // types leave the page unchanged while the doc ref stays valid.
        SIGNificantDataPair<Integer, Integer> docRefPagePair = new SIGNificantDataPair<Integer, Integer>(1, -1); 
        switch (task.mType) {
            case SignField:
                docRefPagePair = SignHandler.taskClicked(task, useTributeContract);
                break;
            case FillFormsGroup:
                docRefPagePair = FormFillingHandler.taskClicked(task, useTributeContract, suppressDialogs);
                break;
            case AppendPages:
            case AddAttachment:
                AttachAndAppendHandler.taskClicked(task);
                break;
            case ConfirmReading:
                docRefPagePair = ConfirmReadingHandler.taskClicked(task);
                break;
            case AddPictureAnnotation:
                docRefPagePair = PictureAnnotationHandler.taskClicked(task, useTributeContract);
                break;
            default:
                break;					
        }
		
        // Handlers return a 1-based page number, so it is shifted to the 0-based mPageIndex; -1
        // means the handler chose no page and the current one is kept.
        if (docRefPagePair.getValue() != -1) {
            WorkstepDocumentHandler.mWorkstepDocument.mPageIndex = docRefPagePair.getValue() -1;
        }

        if (docRefPagePair.getKey() != -1) {
            WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber = docRefPagePair.getKey();
        }
		
        // The page is only rendered when both the page index and the doc ref number are known;
        // either one at -1 skips the redraw.
        if (WorkstepDocumentHandler.mWorkstepDocument.mPageIndex != -1 && WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber != -1) {
            setPageBitmap(WorkstepDocumentHandler.mWorkstepDocument.mPageIndex, WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber, ZoomMode.FullPage);	
        }
    }

    public void taskClicked(Task task, boolean useTributeContract) {
        // The thumbnail list is hidden even when the task is not started.
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
            ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
        }

        // the task is only started when no input mode is active
        if(null == AppMembers.sDocumentView || AppMembers.sDocumentView.getActInputMode() == InputMode.None){
            executeNextTask(task, useTributeContract, false);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean handled = NavigationDrawerHandler.sharedInstance().onTouch(view, event);
        return handled;
    }

    private void brandGlowEffect(){
        // Before API level 108 the platform overscroll glow and edge drawables are looked up by
        // name and tinted with the brand colors; on newer levels nothing is tinted.
        if(Build.VERSION.SDK_INT < 108){
            int color1 = ContextCompat.getColor(this, R.color.view_pager_glow_color);
            int color2 = ContextCompat.getColor(this, R.color.view_pager_edge_color);
            Drawable glow = ContextCompat.getDrawable(this, getResources().getIdentifier("overscroll_glow", "drawable", "android"));
            glow.setColorFilter(new LightingColorFilter(color1, color1));
            Drawable edge = ContextCompat.getDrawable(this, getResources().getIdentifier("overscroll_edge", "drawable", "android"));
            edge.setColorFilter(new LightingColorFilter(color2, color2));
        }
    }

    /**
     * Checks if the view is obscured and shows a dialog once.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        boolean obscured = (motionEvent.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0;
        SIGNificantLog.d("dispatchTouchEvent: view is obscured = " + obscured);
        // The flag is never reset, so the obscured window dialog appears at most once per activity
        // instance; the touch is still passed on either way.
        if(obscured && !mHasBeenNotifiedThatViewIsObscured) {
            mHasBeenNotifiedThatViewIsObscured = true;
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DIALOG_VIEW_GETS_OBSCURED);
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    /**
     * The page and title views are static and may not be set yet, so each one is checked for null.
     */
    public void setUIButtonsClickable(boolean clickable){
        if(null != sBtnPage){
            sBtnPage.setClickable(clickable);
        }
        if(null != sBtnPageNext){
            sBtnPageNext.setClickable(clickable);
        }
        if(null != sBtnPagePrevious){
            sBtnPagePrevious.setClickable(clickable);
        }
        if(null != sEnvelopeTitle){
            sEnvelopeTitle.setClickable(clickable);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // While the document is locked, back is consumed and a blocked dialog is shown, so
                // the activity cannot be left.
                if (SdkManager.sharedInstance().isDocumentLocked()) {
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SPECTATOR_MODE_FUNCTION_BLOCKED);
                    return true;
                } else {
                    return super.onKeyDown(keyCode, event);
                }
        }
        return super.onKeyDown(keyCode, event);
    }
}
