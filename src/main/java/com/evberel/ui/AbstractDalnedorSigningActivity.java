/*
 * Base activity for capturing a handwritten signature in a SigView. onCreate inflates the layout
 * and wires each button to an abstract hook that a subclass supplies. It then reads the document
 * rectangle, background image and field text from the intent, and restores strokes and view flags
 * from either the retained configuration map or the saved instance state. onSaveInstanceState and
 * onRetainNonConfigurationInstance write the same keys back out. SigView reports through listener
 * callbacks that toggle the buttons and open managed dialogs. Accepting runs
 * processCompletedSignature, which checks stroke count and duration and may open the too-short
 * dialog, whose buttons are rewired in onPrepareDialog.
 */
package com.evberel.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.evberel.enums.SigPositioningType;
import com.evberel.enums.SignatureModes;
import com.evberel.helper.AppContext;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Draw;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.helper.listeners.SignatureModeChangeListener;
import com.evberel.signature.Packet;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature_sdk.R;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Subclasses decide what skip, cancel, retry and disconnect do, fill the overflow menu, and answer
 * the policy questions. Those questions cover landscape-only signing, moving the field, changing
 * ink colour, and which buttons the too-short dialog offers. They also create and prepare any
 * dialog ids this class does not handle.
 */
public abstract class AbstractDalnedorSigningActivity extends Activity  implements SignatureModeChangeListener, SigView.SigViewNotificationListener
{
    private static final String DEBUG_TAG = "DalnedorSigningActivity";
    
    /**
     * Runs once when the class is first initialised, so the shared library is loaded before any
     * subclass instance exists.
     */
    static
    {
        // load the signing sdk shared library
        System.loadLibrary("bd1ee");
    }
    
    /**
     * Input parameter for the background image path
     */
    public static final String BUNDLE_BACKGROUND_IMAGE_PATH = "background_image_bytes";

    /**
     * Input parameter for the signrectDoc_left
     */
    public static final String BUNDLE_SIGNRECTDOCLEFT = "signrectDoc_left";

    /**
     * Input parameter for the signrectDoc_top
     */
    public static final String BUNDLE_SIGNRECTDOCTOP = "signrectDoc_top";

    /**
     * Input parameter for the signrectDoc_right
     */
    public static final String BUNDLE_SIGNRECTDOCRIGHT = "signrectDoc_right";

    /**
     * Input parameter for the signrectDoc_bottom
     */
    public static final String BUNDLE_SIGNRECTDOCBOTTOM = "signrectDoc_bottom";
    
    /**
     * Input parameter for the field description
     */
    public static final String BUNDLE_FIELDDESCRIPTOR = "FieldDescriptor";
    
    /**
     * Input parameter for the {@link SigPositioningType}
     */
    public static final String BUNDLE_SIGPOSITIONING = "SigPositioning";
    
    /**
     * Saved state key for the signature packets
     */
    private static final String LASTCONFIG_PACKETS = "packets";
    
    /**
     * Saved state key for the signature colors
     */
    private static final String LASTCONFIG_SIGNATURE_COLORS = "signatureColors";
    
    /**
     * Saved state key for the signrectscreenlast
     */
    private static final String LASTCONFIG_signrectscreenlast = "signrectscreenlast";
    
    /**
     * Saved state key for the signrectdoc
     */
    private static final String LASTCONFIG_signrectdoc = "signrectdoc";
    
    /**
     * Saved state key for the signature view status
     */
    private static final String LASTCONFIG_FirstPointAllowed = "FirstPointAllowed";
    
    /**
     * Saved state key for the signature view status
     */
    private static final String LASTCONFIG_TimeReady4TouchEvents = "TimeReady4TouchEvents";
    
    /**
     * Saved state key for pen support
     */
    private static final String LASTCONFIG_isAnyPenSupported = "isAnyPenSupported";
    
    /**
     * Saved state key for the slide up state of the signature field
     */
    private static final String LASTCONFIG_signViewToMiddle = "signViewToMiddle";

    /**
     * Ids for showDialog. onCreateDialog builds these three itself and forwards every other id to
     * internalCreateDialog, so subclass ids must not reuse 2, 10 or 11.
     */
    public static final int DIALOG_OUT_OF_MEMORY = 2;
    
    public static final int DIALOG_SIGNATURE_TOO_SHORT = 10;
    
    public static final int DIALOG_SIGNATURE_VIEW_GETS_OBSCURED = 11;

    /**
     * Assigned in onCreate and set to null in onDestroy; most methods check it for null before
     * use.
     */
    protected SigView mSigView = null;

    /**
     * Created on the first empty accept and then reused, and it is only shown when not already
     * visible, so repeated taps do not stack toasts.
     */
    protected SIGNificantToast mPleaseSignFirstToast = null;

    /**
     * Stays null until SigView calls setNewSignatureMode; read by showSignModeToastMessage when
     * the indicator is tapped.
     */
    protected SignatureModes mCurrentSignatureMode = null;

    protected ImageView mSignModeIndicator = null;
    
    protected TextView mSignatureFieldDescription = null;
    
    protected LinearLayout mSignatureFieldDescriptionContainer = null;
    
    protected SignatureDataContainer mSignatureData = null;

    protected View mAcceptButton = null;
    
    protected View mRetryButton = null;
    
    protected View mCancelButton = null;
    
    protected View mSkipButton = null;
    
    protected View mDisconnectButton = null;
    
    protected View mOverflowButton = null;
    
    protected ImageButton mSignViewToMiddleImageButton = null;
    
    /**
     * When true, processCompletedSignature skips the minimum packet and duration check. It
     * defaults to false and is only read in this class.
     */
    protected boolean mIsBioVerificationNeeded;

    protected Spinner mSignatureColorSpinner = null;
    
    protected View mSigViewProgressContainer = null;
    
    protected TextView mTextViewProgressSigViewInfo = null;

    protected ProgressBar mProgressBarSigView = null;

    /**
     * Set when the too-short dialog is built, given a fresh preview bitmap each time that dialog
     * is prepared, and emptied in onDestroy when finishing.
     */
    protected ImageView mPreviewShortImageView = null;
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // The activity is published in AppContext here, and again in onStart and onResume, so it
        // points at this instance after returning from another activity.
        AppContext.mCurrentActivity = this;
        
        Bitmaps.initBitmapFactoryOptions();
        
        if(isSigningOnlyAllowedInLandscape()) 
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Android only accepts window features before content is set, so this must stay ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Use fullscreen on small screens in landscape
        if (getResources().getConfiguration().smallestScreenWidthDp <= 400)
        {
            // Fullscreen needs both conditions. A phone with a 360dp smallest width held in
            // landscape goes fullscreen; a 600dp tablet never does, whatever its orientation.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        setContentView(R.layout.capturesignature);
        
        mSignModeIndicator = (ImageView) findViewById(R.id.signMode_indicator);
        mSignModeIndicator.setClickable(true);
        // Tapping the mode icon shows a toast describing the current input mode (pen only, or pen
        // and finger).
        mSignModeIndicator.setOnClickListener(v -> showSignModeToastMessage());
        
        mSignatureFieldDescription = (TextView) findViewById(R.id.textViewFieldDescriptor);
        mSignatureFieldDescriptionContainer = (LinearLayout) findViewById(R.id.signatur_descriptor_container);

        mSigView = findViewById(R.id.SigView);
        // Registers this activity for mode changes, which setNewSignatureMode turns into the
        // indicator icon.
        mSigView.setSignModeListener(this);
        mSigView.setVisibility(View.VISIBLE);
        mSigView.setEnabled(true);
        
        mSigViewProgressContainer = findViewById(R.id.sigViewProgressContainer);
        mTextViewProgressSigViewInfo = (TextView) findViewById(R.id.textViewProgressSigViewInfo);
        mProgressBarSigView = (ProgressBar) findViewById(R.id.progressBarSigView);
        
        mAcceptButton = findViewById(R.id.AcceptButton);
        if(mAcceptButton != null)
        {
            // Passes false so the too-short check applies; only the too-short dialog's positive
            // button accepts with true.
            mAcceptButton.setOnClickListener(v -> onAcceptSignatureClicked(false));
        }
        
        mCancelButton = findViewById(R.id.CancelButton);
        
        if(mCancelButton != null)
        {
            mCancelButton.setOnClickListener(v -> onCancelSignatureClicked());
        }
        
        mRetryButton = findViewById(R.id.RetryButton);
        if(mRetryButton!= null)
        {
            // SigView's own retry listener, if it has one, runs first, then the subclass hook, so
            // the view is reset before the subclass reacts.
            mRetryButton.setOnClickListener(v -> {
                if(mSigView != null)
                {
                    View.OnClickListener retryListener = mSigView.getRetryClickListener();
                    if(retryListener != null)
                    {
                        retryListener.onClick(v);
                    }
                }
                
                onRetrySignatureClicked();
            });
        }
        
        mSkipButton = findViewById(R.id.SkipButton);
        if(mSkipButton != null)
        {
            mSkipButton.setOnClickListener(v -> onSkipSignatureClicked());
        }
        
        mDisconnectButton = findViewById(R.id.DisconnectButton);
        if(mDisconnectButton != null)
        {
            mDisconnectButton.setOnClickListener(v -> onDisconnectSignatureClicked());
        }

        mOverflowButton = findViewById(R.id.sig_overflow);
        if (mOverflowButton != null)
        {
            // The menu is rebuilt on every tap; the subclass fills it and handles the chosen item.
            mOverflowButton.setOnClickListener(v -> {
                PopupMenu popupMenu = new PopupMenu(getApplicationContext(), v);
                onCreateOverflowButtonPopupMenu(popupMenu);
                popupMenu.setOnMenuItemClickListener(item -> onOverflowButtonPopupMenuItemClicked(item));
                popupMenu.show();
            });
        }
        
        mSignViewToMiddleImageButton = (ImageButton)findViewById(R.id.SigViewToMiddleButton);
        if(mSignViewToMiddleImageButton != null)
        {
            if(!isMovingSignatureViewAllowed())
            {
                // Without permission to move, the field is locked to the slide-up position and the
                // button is taken out of the layout so it cannot receive clicks; a failed removal
                // is only logged.
                mSigView.setSlideUpSignatureField(true);
                
                try
                {
                    // If not allowed, remove the view from layout, so that it doesn't get clicked
                    ((ViewGroup)mSignViewToMiddleImageButton.getParent()).removeView(mSignViewToMiddleImageButton);
                }
                catch(Exception e)
                {
                    SIGNificantLog.w(DEBUG_TAG, "Failed to remove 'move signature view' button:", e);
                }
            }
            else
            {
                mSignViewToMiddleImageButton.setOnClickListener(v -> {
                    // The button is dimmed and disabled while the toggle runs and re-enabled at
                    // the end.
                    setViewEnabled(v, false);
                    
                    ImageButton moveImg = (ImageButton)v;
                    String mode = (String) moveImg.getTag();
                    
                    // The tag holds the action the next press performs. A press on TO_MIDDLE
                    // enables middle mode and flips the tag to FROM_MIDDLE with the down icon; a
                    // press on FROM_MIDDLE reverses both.
                    if(mode.equals(SlideMode.TO_MIDDLE.toString()))
                    {
                        mSigView.setMiddleMode(true);
                        moveImg.setTag(SlideMode.FROM_MIDDLE.toString());
                        moveImg.setImageResource(R.drawable.btn_move_sigview_down);
                    }
                    else
                    {
                        mSigView.setMiddleMode(false);
                        moveImg.setTag(SlideMode.TO_MIDDLE.toString());
                        moveImg.setImageResource(R.drawable.btn_middle_sigview);
                    }
                    
                    // remember last state inside preferences
                    String resName = AppContext.mResources.getString(R.string.pref_key_signature_field_slided_down);
                    // Stores true exactly when this press turned middle mode off; the restore path
                    // in onCreate reads this value back.
                    AppContext.mPreferences.putBoolean(resName, mode.equals(SlideMode.FROM_MIDDLE.toString()));
                    
                    setViewEnabled(v, true);
                });
            }
        }
        
        mSignatureColorSpinner = findViewById(R.id.spinnerSignatureColor);
        if (mSignatureColorSpinner != null)
        {
            // The spinner is hidden but keeps its place in the layout when the subclass forbids
            // changing the ink colour.
            mSignatureColorSpinner.setVisibility(isAllowedToAlterSignatureColor() ? View.VISIBLE : View.INVISIBLE);
            
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                    this,
                    R.array.signature_colorArray,
                    R.layout.spinner_signature_title);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSignatureColorSpinner.setAdapter(adapter);
    
            mSignatureColorSpinner.setOnItemSelectedListener(new SignatureColorSelectListener());

            String defaultColor = getResources().getString(R.string.pref_default_sigcolor);
            String signatureColor_as_HexStringMarshall = AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_sigcolor), defaultColor);

            String[] signatureColorList = getResources().getStringArray(R.array.signature_colorValuesArray);

            // The display labels and the colour strings live in two parallel arrays. The stored
            // colour string is looked up in the value array, and its index selects the matching
            // label; a value found third in that array selects the third label.
            int selectionIndex = Arrays.asList(signatureColorList).indexOf(signatureColor_as_HexStringMarshall);

            mSignatureColorSpinner.setSelection(selectionIndex);
        }

        Bundle extras = getIntent().getExtras();

        // Without extras only the field description is cleared; the view keeps its defaults for
        // background, rectangle and positioning.
        if (extras == null) 
        {
            applyFieldDescriptorChanges(null);
        } 
        else 
        {
            if(mSigView != null) 
            {
                mSigView.setBackgroundImagePath(extras.getString(BUNDLE_BACKGROUND_IMAGE_PATH));
                // Bundle.getFloat returns 0f for a missing key, so absent coordinates give an
                // empty rectangle, which the check after the restore leaves as it is.
                mSigView.setSignRectDoc(new RectF(
                        extras.getFloat(BUNDLE_SIGNRECTDOCLEFT),
                        extras.getFloat(BUNDLE_SIGNRECTDOCTOP), 
                        extras.getFloat(BUNDLE_SIGNRECTDOCRIGHT),
                        extras.getFloat(BUNDLE_SIGNRECTDOCBOTTOM)));
                mSigView.setSigPositioning((SigPositioningType)extras.get(BUNDLE_SIGPOSITIONING));
            }
            
            applyFieldDescriptorChanges(extras.containsKey(BUNDLE_FIELDDESCRIPTOR) ? 
                    extras.getString(BUNDLE_FIELDDESCRIPTOR) : null);
        }

        // A map from onRetainNonConfigurationInstance exists only when the previous instance was
        // rebuilt for a configuration change. It takes precedence over the saved Bundle and also
        // carries the slide flag that the Bundle lacks.
        Object config = getLastNonConfigurationInstance();

        ArrayList<Packet> packets = null;
        ArrayList<Integer> signatureColors = null;
        boolean isMiddleMode;
        @SuppressWarnings("unchecked")
        AbstractMap<String, Object> map = (AbstractMap<String, Object>)config;
        
        if(map == null)
        {
            SIGNificantLog.d(DEBUG_TAG, "CaptureSignature onCreate, keine daten aus getLastNonConfigurationInstance");

            // restore the signature state from the saved instance state
            if (savedInstanceState != null)
            {
                packets = (ArrayList<Packet>) savedInstanceState.getSerializable(LASTCONFIG_PACKETS);
                signatureColors = (ArrayList<Integer>) savedInstanceState.getSerializable(LASTCONFIG_SIGNATURE_COLORS);
                
                if (mSigView != null)
                {
                    mSigView.setSignRectScreenLast((RectF) savedInstanceState.getParcelable(LASTCONFIG_signrectscreenlast));
                    RectF signrectdoc = (RectF) savedInstanceState.getParcelable(LASTCONFIG_signrectdoc);
                    // A stored document rectangle replaces the one from the intent only when it is
                    // non-empty.
                    if (signrectdoc != null && !signrectdoc.isEmpty())
                    {
                        mSigView.setSignRectDoc(signrectdoc);
                    }
                    
                    mSigView.setTimeReady4TouchEvents(savedInstanceState.getLong(LASTCONFIG_TimeReady4TouchEvents));
                    mSigView.setFirstPointAllowed(savedInstanceState.getBoolean(LASTCONFIG_FirstPointAllowed));
                    mSigView.setIsAnyPenSupported(savedInstanceState.getBoolean(LASTCONFIG_isAnyPenSupported));
                }
            }

            // backup if we restore from normal state
            if(isMovingSignatureViewAllowed())
            {
                // With no retained map, the slide position comes from the preference written by
                // the move button, falling back to the resource default.
                boolean isMoved2middle = AppContext.mPreferences.getBoolean(
                        AppContext.mResources.getString(R.string.pref_key_signature_field_slided_down), 
                        AppContext.mResources.getBoolean(R.bool.pref_default_signature_field_slided_down));
                
                if(mSignViewToMiddleImageButton != null)
                {
                    // A stored true sets the tag to TO_MIDDLE with the middle icon and turns
                    // slide-up off; false gives the opposite.
                    mSignViewToMiddleImageButton.setTag((isMoved2middle ? SlideMode.TO_MIDDLE : SlideMode.FROM_MIDDLE).toString());
                    mSignViewToMiddleImageButton.setImageResource(isMoved2middle ? R.drawable.btn_middle_sigview : R.drawable.btn_move_sigview_down);
                }
                
                if(mSigView != null)
                {
                    mSigView.setSlideUpSignatureField(!isMoved2middle);
                }
            }
        }
        else
        {
            packets = (ArrayList<Packet>) map.get(LASTCONFIG_PACKETS);
            signatureColors = (ArrayList<Integer>) map.get(LASTCONFIG_SIGNATURE_COLORS);
            
            if (mSigView != null)
            {
                mSigView.setSignRectScreenLast((RectF) map.get(LASTCONFIG_signrectscreenlast));
                RectF signrectdoc = (RectF) map.get(LASTCONFIG_signrectdoc);
                if (signrectdoc != null && !signrectdoc.isEmpty())
                {
                    mSigView.setSignRectDoc(signrectdoc);
                }
                
                // These unboxing casts rely on the previous instance having had a SigView, because
                // only then were these keys put into the map.
                mSigView.setTimeReady4TouchEvents((long) map.get(LASTCONFIG_TimeReady4TouchEvents));
                mSigView.setFirstPointAllowed((boolean) map.get(LASTCONFIG_FirstPointAllowed));
                mSigView.setIsAnyPenSupported((boolean) map.get(LASTCONFIG_isAnyPenSupported));
                
                // restore last state if we rotate
                if(isMovingSignatureViewAllowed())
                {
                    // The value is the slide-up flag saved from getSlideUpSignatureField. It is
                    // handed back unchanged to setSlideUpSignatureField, and the button tag and
                    // icon are derived from it.
                    isMiddleMode = (boolean) map.get(LASTCONFIG_signViewToMiddle);
                    
                    if(mSignViewToMiddleImageButton != null)
                    {
                        mSignViewToMiddleImageButton.setTag((!isMiddleMode ? SlideMode.TO_MIDDLE : SlideMode.FROM_MIDDLE).toString());
                        mSignViewToMiddleImageButton.setImageResource(!isMiddleMode ? R.drawable.btn_middle_sigview : R.drawable.btn_move_sigview_down);
                    }
                    
                    mSigView.setSlideUpSignatureField(isMiddleMode);
                }
            }
        }

        if (mSigView != null)
        {
            if (packets != null)
            {
                mSigView.setSignaturePackets(packets);
                // Accept and retry become enabled only when at least one restored packet exists.
                if (packets.size() > 0)
                {
                    setSignatureAvailable(true);
                }
                else
                {
                    setSignatureAvailable(false);
                }
            }
            else
            {
                // SigView is always given a list, never null, so its getters return something the
                // save methods can store.
                mSigView.setSignaturePackets(new ArrayList<>());
                setSignatureAvailable(false);
            }
            
            if(signatureColors != null)
            {
                mSigView.setSignatureColors(signatureColors);
            }
            else
            {
                mSigView.setSignatureColors(new ArrayList<>());
            }

            // Moves the document rectangle so that negative left or top values become zero while
            // width and height are kept. For example left -30, right 170 becomes left 0, right
            // 200. The shift is applied only when both sides are positive.
            if ((mSigView.getSignRectDoc().width() > 0) && (mSigView.getSignRectDoc().height() > 0))
            {
                // //////////////////////////////////////////////////////////////////
                // reset the documentrect, to be zero in the upper left point.
                float width = mSigView.getSignRectDoc().width();
                float height = mSigView.getSignRectDoc().height();

                if (mSigView.getSignRectDoc().left < 0)
                {
                    mSigView.getSignRectDoc().left = 0;
                    mSigView.getSignRectDoc().right = width;
                }

                if (mSigView.getSignRectDoc().top < 0)
                {
                    mSigView.getSignRectDoc().top = 0;
                    mSigView.getSignRectDoc().bottom = height;
                }
            }
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        SIGNificantLog.d("Significant", "AbstractDalnedorSigningActivity, onStart!");
        AppContext.mCurrentActivity = this;
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        SIGNificantLog.d("Significant", "AbstractDalnedorSigningActivity, onResume!");
        AppContext.mCurrentActivity = this;
        // The notification listener is attached here and removed in onStop, so SigView callbacks
        // arrive only while the activity is in that window.
        if(mSigView != null) mSigView.setSigViewNotificationListener(this);

        if(isSigningOnlyAllowedInLandscape())
        {
            // Reasserts landscape, since notifyOrientationLock may have requested a different
            // orientation in the meantime.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        if(mSigView != null) mSigView.setSigViewNotificationListener(null);
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        SIGNificantLog.d(DEBUG_TAG, "CaptureSignature, onDestroy");
        
        // The SigView bitmaps are released only when the activity is really finishing; a destroy
        // for a configuration change keeps them.
        if (isFinishing())
        {
            SIGNificantLog.d("CaptureSignature, onDestroy: delete all bitmaps!");
         
            Bitmaps.dumpBitmap(mSigView.getBitmap());
            Bitmaps.dumpBitmap(mSigView.getBackgroundBitmap());
            Bitmaps.dumpBitmap(mSigView.getGrayBackgroundBitmap());
            Bitmaps.dumpBitmap(mSigView.getDocumentBackgroundBitmap());
            Bitmaps.dumpBitmap(mSigView.getSignRectBackgroundBitmap());
            
            if(mPreviewShortImageView != null)
            {
                mPreviewShortImageView.setImageDrawable(null);
            }
        }
        
        // In both cases drawables of the whole SigView tree are detached before the reference is
        // dropped.
        nullViewDrawablesRecursive(mSigView);
        mSigView = null;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Repeats the landscape request after each configuration change when the subclass allows
        // landscape only.
        if(isSigningOnlyAllowedInLandscape())
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) 
    {
        SIGNificantLog.d(DEBUG_TAG, "CaptureSignature, onSaveInstanceState");

        if (mSigView != null)
        {
            ArrayList<Packet> allPackets = mSigView.getSignaturePackets();
            if (allPackets != null)
            {
                savedInstanceState.putSerializable(LASTCONFIG_PACKETS, allPackets);
            }
            
            ArrayList<Integer> allSignatureColors = mSigView.getSignatureColors();
            if (allSignatureColors != null)
            {
                savedInstanceState.putSerializable(LASTCONFIG_SIGNATURE_COLORS, allSignatureColors);
            }
            
            // Empty rectangles are skipped, so on restore getParcelable returns null and the
            // intent's document rectangle stays in effect.
            if (mSigView.getSignRectScreenLast() != null && !mSigView.getSignRectScreenLast().isEmpty())
            {
                savedInstanceState.putParcelable(LASTCONFIG_signrectscreenlast, mSigView.getSignRectScreenLast());
            }
            if (mSigView.getSignRectDoc() != null && !mSigView.getSignRectDoc().isEmpty())
            {
                savedInstanceState.putParcelable(LASTCONFIG_signrectdoc, mSigView.getSignRectDoc());
            }

            // The slide flag is not written here; after a Bundle restore the slide position comes
            // from preferences instead.
            savedInstanceState.putBoolean(LASTCONFIG_FirstPointAllowed, mSigView.isFirstPointAllowed());
            savedInstanceState.putLong(LASTCONFIG_TimeReady4TouchEvents, mSigView.getTimeReady4TouchEvents());
            savedInstanceState.putBoolean(LASTCONFIG_isAnyPenSupported, mSigView.getIsAnyPenSupported());
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainNonConfigurationInstance() 
    {
        SIGNificantLog.d(DEBUG_TAG, "CaptureSignature, onRetainNonConfigurationInstance");

        // Values go into the map as the objects the getters return. The next instance reads them
        // in onCreate through getLastNonConfigurationInstance under the same keys.
        HashMap<String, Object> config = new HashMap<>();

        if (mSigView != null)
        {
            ArrayList<Packet> allPackets = mSigView.getSignaturePackets();
            if (allPackets != null)
            {
                config.put(LASTCONFIG_PACKETS, allPackets);
            }
            
            ArrayList<Integer> allSignatureColors = mSigView.getSignatureColors();
            if (allSignatureColors != null)
            {
                config.put(LASTCONFIG_SIGNATURE_COLORS, allSignatureColors);
            }
            
            if (mSigView.getSignRectScreenLast() != null && !mSigView.getSignRectScreenLast().isEmpty())
            {
                config.put(LASTCONFIG_signrectscreenlast, mSigView.getSignRectScreenLast());
            }
            if (mSigView.getSignRectDoc() != null && !mSigView.getSignRectDoc().isEmpty())
            {
                config.put(LASTCONFIG_signrectdoc, mSigView.getSignRectDoc());
            }
            
            config.put(LASTCONFIG_FirstPointAllowed, mSigView.isFirstPointAllowed());
            config.put(LASTCONFIG_TimeReady4TouchEvents, mSigView.getTimeReady4TouchEvents());
            config.put(LASTCONFIG_isAnyPenSupported, mSigView.getIsAnyPenSupported());
            // Only this path keeps the current slide-up state across a rotation.
            config.put(LASTCONFIG_signViewToMiddle, mSigView.getSlideUpSignatureField());
        }

        return config;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) 
    {
        // Managed dialogs are created once per id and afterwards only prepared, so the settings
        // read here are fixed at first display.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        switch (id) 
        {
            case DIALOG_OUT_OF_MEMORY:
            {
                builder.setTitle(getString(R.string.error_generic));
                builder.setMessage(getString(R.string.error_outofmemory));
                builder.setNeutralButton(R.string.okText, (dialog, which) -> dialog.dismiss());
                return builder.create();
            }
            case DIALOG_SIGNATURE_TOO_SHORT:
            {
                builder.setTitle(getString(R.string.warning_generic));
                // Inflated without a parent because the builder attaches the view to the dialog.
                View view = getLayoutInflater().inflate(R.layout.sig_too_short_dialog, null);
                mPreviewShortImageView = view.findViewById(R.id.previewShortImage);
                builder.setView(view);

                // These listeners only dismiss. onPrepareDialog later replaces each button's click
                // listener with the real actions.
                if (isAllowedToShowAcceptButtonForTooShortSignature())
                {
                    builder.setPositiveButton(R.string.okText, (dialog, which) -> dialog.dismiss());
                }

                builder.setNeutralButton(R.string.retryText, (dialog, which) -> dialog.dismiss());

                if (isAllowedToShowCancelButtonForTooShortSignature())
                {
                    builder.setNegativeButton(R.string.cancelText, (dialog, which) -> dialog.dismiss());
                }

                return builder.create();
            }
            case DIALOG_SIGNATURE_VIEW_GETS_OBSCURED:
            {
                builder.setTitle(getString(R.string.hint_generic));
                builder.setMessage(getString(R.string.dialog_message_signing_view_gets_obscured));
                builder.setNeutralButton(R.string.okText, (dialog, which) -> dialog.dismiss());
                return builder.create();
            }
            default:
            {
                // Any other id is built by the subclass, which receives the same builder.
                return internalCreateDialog(builder, id, args);
            }
        }
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) 
    {
        // The cast runs before the switch, so every dialog shown through this activity, including
        // subclass ones, must be an AlertDialog.
        final AlertDialog alertDialog = (AlertDialog)dialog;
        
        switch(id)
        {
            case DIALOG_SIGNATURE_TOO_SHORT: 
            {
                if (mSigView != null)
                {
                    final RectF bb = mSigView.getSignatureBoundingBoxRectF();
                    final int[] signatureColors = mSigView.getSignatureColorsWithIntArray();

                    SignatureDataContainer shortSignature = new SignatureDataContainer();
                    // Copies the current strokes into a new container so the preview can be drawn
                    // without touching mSignatureData.
                    mSigView.StoreSignature2SignatureDataContainer(shortSignature, false, false);

                    // A new preview bitmap is made each time the dialog is prepared; every button
                    // below releases it when pressed.
                    final Bitmap shortSignatureBitmap
                            = Draw.generatePreviewBitmapFromSignature(shortSignature, bb, signatureColors, false);
                    
                    if (mPreviewShortImageView != null)
                    {
                        mPreviewShortImageView.setImageBitmap(shortSignatureBitmap);
                    }
                    
                    View button0 = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    View button1 = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    View button2 = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    TextView previewMessage = (TextView)alertDialog.findViewById(R.id.previewShortMessage);
                    
                    // The message padding is aligned with the buttons: left padding is the neutral
                    // button's left padding plus 20, right padding is the positive button's right
                    // padding plus 20. It is applied only when both buttons exist.
                    if(previewMessage != null && button0 != null && button2 != null)
                    {
                        previewMessage.setPadding(
                            button2.getPaddingLeft() + 20, // add 20 to align text
                            previewMessage.getPaddingTop(), 
                            button0.getPaddingRight() + 20, // add 20 to align text
                            previewMessage.getPaddingBottom());
                    }
                    
                    if(button0 != null)
                    {
                        // Accepting from the dialog passes true, so processCompletedSignature
                        // skips the length check and accepts the short signature.
                        button0.setOnClickListener(v -> {
                            alertDialog.dismiss();
                            Bitmaps.dumpBitmap(shortSignatureBitmap);
                            onAcceptSignatureClicked(true);
                        });
                    }
                    
                    if(button1 != null)
                    {
                        button1.setOnClickListener(v -> {
                            alertDialog.dismiss();
                            Bitmaps.dumpBitmap(shortSignatureBitmap);
                            onCancelSignatureClicked();
                        });
                    }
                    
                    if(button2 != null)
                    {
                        // Retry from the dialog also clears the strokes in the view before calling
                        // the subclass hook.
                        button2.setOnClickListener(v -> {
                            alertDialog.dismiss();
                            Bitmaps.dumpBitmap(shortSignatureBitmap);

                            if (mSigView != null)
                            {
                                mSigView.clear();
                            }

                            onRetrySignatureClicked();
                        });
                    }
                }
            }
            break;
            default: 
            {
                // Any other id is prepared by the subclass.
                internalPrepareDialog(dialog, id, args);
            }
        }
    }
    
    /**
     * Walks the tree depth-first and clears each child before its parent.
     */
    private void nullViewDrawablesRecursive(View view)
    {
        if (view != null)
        {
            try
            {
                // For a view that is not a ViewGroup the cast throws; the empty catch simply skips
                // the child loop and the view's own drawables are still cleared.
                ViewGroup viewGroup = (ViewGroup) view;
                int childCount = viewGroup.getChildCount();

                for (int ii = 0; ii < childCount; ii++)
                {
                    nullViewDrawablesRecursive(viewGroup.getChildAt(ii));
                }
            }
            catch (Exception ex)
            {}

            nullViewDrawable(view);
        }
    }

    /**
     * Each step has its own try, so a view that is not an ImageView still loses its background
     * before the cast fails.
     */
    private void nullViewDrawable(View view)
    {
        try
        {
            view.setBackgroundDrawable(null);
        }
        catch (Exception ex)
        {}

        try
        {
            ImageView imageView = (ImageView) view;
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
        }
        catch (Exception ex)
        {}
    }
    
    /**
     * Shows the overlay container. The progress bar depends on the flag, and the text line is
     * hidden for null or empty text; showNotificationText(true, "") shows only the spinner.
     */
    protected void showNotificationText(boolean showProgressBar, String showText)
    {
        if(mSigViewProgressContainer != null)
        {
            mSigViewProgressContainer.setVisibility(View.VISIBLE);
            
            if(mProgressBarSigView != null)
            {
                mProgressBarSigView.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
            }
            
            if(mTextViewProgressSigViewInfo != null)
            {
                mTextViewProgressSigViewInfo.setVisibility(TextUtils.isEmpty(showText) ? View.GONE : View.VISIBLE);
                mTextViewProgressSigViewInfo.setText(showText);
            }
        }
    }
    
    /**
     * Hides everything and empties the text, so a later show with the same text starts clean.
     */
    protected void hideNotificationText()
    {
        // Hide the notification text
        if(mSigViewProgressContainer != null)
        {
            mSigViewProgressContainer.setVisibility(View.GONE);
            
            if(mProgressBarSigView != null)
            {
                mProgressBarSigView.setVisibility(View.GONE);
            }
            
            if(mTextViewProgressSigViewInfo != null)
            {
                mTextViewProgressSigViewInfo.setVisibility(View.GONE);
                mTextViewProgressSigViewInfo.setText("");
            }
        }
    }
    
    protected void showSignModeToastMessage()
    {
        // Only the touch and pen modes produce a toast; any other mode shows nothing.
        switch(mCurrentSignatureMode)
        {
            case SignatureMode_Touch:
                SIGNificantToast.makeText(AppContext.mContext, getString(R.string.toast_signingPenOrFingerText), Toast.LENGTH_SHORT).show();
            break;
            case SignatureMode_Pen:
                SIGNificantToast.makeText(AppContext.mContext, getString(R.string.toast_signingOnlyPenText), Toast.LENGTH_SHORT).show();
            break;
        }
    }
    
    /**
     * Enum for defining which sliding mode
     * is currently active
     */
    protected enum SlideMode
    {
        /**
         * SigView will be moved to the middle
         */
        TO_MIDDLE,
        
        /**
         * SigView will be moved from the middle
         */
        FROM_MIDDLE;
    }
    
    @Override
    public void setNewSignatureMode(SignatureModes newMode)
    {
        // SigView calls this through SignatureModeChangeListener. Only the touch and pen modes
        // change the icon; any other mode leaves the previous icon.
        mCurrentSignatureMode = newMode;
        if (mSignModeIndicator != null)
        {
            switch (mCurrentSignatureMode)
            {
                case SignatureMode_Touch:
                {
                    mSignModeIndicator.setImageResource(R.drawable.ic_action_sign_touch_mode);
                }
                break;
                case SignatureMode_Pen:
                {
                    mSignModeIndicator.setImageResource(R.drawable.ic_action_sign_pen_mode);
                }
                break;
            }
        }
    }
    
    /**
     * Returns true only for a signature that passes the checks, or bypasses them via bVerified or
     * mIsBioVerificationNeeded, and then marks the view as without signature. An empty signature
     * shows a toast and a short one opens the dialog, both returning false. The UI work is posted
     * through runOnUiThread, so the method can be called off the main thread.
     */
    protected boolean processCompletedSignature(boolean bVerified)
    {
        ArrayList<Packet> packets = null;
        if (mSigView != null)
        {
            packets = mSigView.getSignaturePackets();
        }

        int numberOfPackets = 0;
        int signingDurationMS = 0;

        if (packets != null && !packets.isEmpty())
        {
            numberOfPackets = packets.size();
            Packet lastPacket = packets.get(packets.size() - 1);
            Packet firstPacket = packets.get(0);
            
            // Duration is the last packet's time minus the first packet's; one packet gives 0.
            signingDurationMS = lastPacket.getTime() - firstPacket.getTime();
        }

        // Both minimums come from resources. Assuming minimums of 50 packets and 1000, a signature
        // of 120 packets spanning 800 still counts as too short.
        int MinimumNumberOfPackets = AppContext.mResources.getInteger(R.integer.pref_default_min_packets_4_signature);
        int MinimumTimeMS = AppContext.mResources.getInteger(R.integer.pref_default_min_time_4_signature);

        if (numberOfPackets == 0)
        {
            runOnUiThread(() -> {
                SIGNificantLog.d("CaptureSignature captureCompleteListener, leere mSignatureData, bzw. leere getSignatureData(), also keine signature da!");

                if (mPleaseSignFirstToast == null)
                {
                    mPleaseSignFirstToast = SIGNificantToast.makeText(AppContext.mContext,
                            getString(R.string.toast_message_no_signature_available), Toast.LENGTH_SHORT);
                }
                if (!mPleaseSignFirstToast.isShown())
                {
                    mPleaseSignFirstToast.show();
                }
            });
        }
        else
        {
            // signature too short: let the user decide in a dialog
            if (!mIsBioVerificationNeeded && !bVerified && (numberOfPackets < MinimumNumberOfPackets || signingDurationMS < MinimumTimeMS))
            {
                runOnUiThread(() -> showDialog(DIALOG_SIGNATURE_TOO_SHORT));
                return false;
            }

            // A successful accept disables accept and retry until SigView reports a new signature.
            setSignatureAvailable(false);
            return true;
        }

        return false;
    }
    
    /**
     * A disabled view is drawn at half opacity and an enabled one fully opaque; null is ignored.
     */
    protected void setViewEnabled(View view, boolean enabled)
    {
        if(view == null) return;
        
        view.setEnabled(enabled);
        
        if(enabled)
        {
            view.setAlpha(1.0f);
        }
        else
        {
            view.setAlpha(0.5f); 
        }
    }

    /**
     * Acts only when the accept button exists and its state differs from the request, so repeated
     * notifications cost nothing. Retry follows accept, and when moving is allowed the move button
     * takes the opposite state, so the field cannot move while a signature is present.
     */
    public void setSignatureAvailable(boolean isAvailable)
    {
        if (mAcceptButton != null)
        {
            // Change only if isAvailable has another status than the current enabled
            if (mAcceptButton.isEnabled() != isAvailable)
            {
                setViewEnabled(mAcceptButton, isAvailable);
                setViewEnabled(mRetryButton, isAvailable);
                
                if(isMovingSignatureViewAllowed()) 
                {
                    setViewEnabled(mSignViewToMiddleImageButton, !isAvailable);
                }
            }
        }
    }
    
    /**
     * Helper function for signing activity
     * @param fieldDescriptor the descriptor which should be applied, can be null or empty for no field descriptor
     */
    protected void applyFieldDescriptorChanges(String fieldDescriptor)
    {
        // Null and empty text both hide the label and give the container an ARGB of 0, which is
        // fully transparent.
        final boolean hasFieldDescriptor = !TextUtils.isEmpty(fieldDescriptor);
        
        if(mSignatureFieldDescription != null)
        {
            mSignatureFieldDescription.setText(fieldDescriptor);
            mSignatureFieldDescription.setVisibility(hasFieldDescriptor ? View.VISIBLE : View.GONE);
        }
        
        if(mSignatureFieldDescriptionContainer != null)
        {
            int argb = 0;
            if(hasFieldDescriptor)
            {
                argb = ContextCompat.getColor(AppContext.mContext, R.color.capturesignature_field_descriptor_background);
            }
            
            mSignatureFieldDescriptionContainer.setBackgroundColor(argb);
            // Brings the container above its siblings so the description stays visible over the
            // signature area.
            mSignatureFieldDescriptionContainer.bringToFront();
        }
    }

    @Override
    public void notifySignaturePacketAdded(Packet packet)
    {
        // no-op by default, subclasses may override
    }

    @Override
    public void notifyIsOutOfMemory()
    {
        // SigView reports a failed allocation here, and the user sees the generic out-of-memory
        // dialog.
        showDialog(DIALOG_OUT_OF_MEMORY);
    }

    @Override
    public void notifyIsObscured()
    {
        showDialog(DIALOG_SIGNATURE_VIEW_GETS_OBSCURED);
    }

    @Override
    public void notifySignatureIsAvailable(boolean available)
    {
        // SigView's availability reports go through the same state check as the restore path in
        // onCreate.
        setSignatureAvailable(available);
    }
    
    @Override
    public void notifyOrientationLock(final int orientation)
    {
        // SigView may request any orientation. Landscape-only subclasses get landscape requested
        // again on the next resume or configuration change.
        setRequestedOrientation(orientation);
    }

    protected void onAcceptSignatureClicked(boolean bVerified)
    {
        // The result is ignored here; a subclass that overrides this can use it to continue only
        // after a successful check.
        processCompletedSignature(bVerified);
    }

    protected abstract boolean onOverflowButtonPopupMenuItemClicked(MenuItem item);

    protected abstract void onCreateOverflowButtonPopupMenu(PopupMenu popupMenu);

    protected abstract void onSkipSignatureClicked();

    protected abstract void onDisconnectSignatureClicked();

    protected abstract void onCancelSignatureClicked();

    protected abstract void onRetrySignatureClicked();

    /**
     * Read when the move button is set up and during restore in onCreate, and again each time
     * setSignatureAvailable changes the button states.
     */
    protected abstract boolean isMovingSignatureViewAllowed();
    
    protected abstract boolean isAllowedToAlterSignatureColor();
    
    /**
     * Read only when the too-short dialog is first built, because managed dialogs are created once
     * per id.
     */
    protected abstract boolean isAllowedToShowAcceptButtonForTooShortSignature();

    protected abstract boolean isAllowedToShowCancelButtonForTooShortSignature();

    protected abstract boolean isSigningOnlyAllowedInLandscape();

    /**
     * Receives a fresh builder for every id this class does not handle; the result must be an
     * AlertDialog because onPrepareDialog casts it.
     */
    protected abstract Dialog internalCreateDialog(AlertDialog.Builder builder, int id, Bundle args);

    protected abstract void internalPrepareDialog(Dialog dialog, int id, Bundle args);

    public static native long v(long v0, long v1, long v2, int v3);
    
    /**
     * Helper class for selecting the signature color
     */
    class SignatureColorSelectListener implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
        {
            try
            {
                // The position indexes the colour value array that parallels the labels shown by
                // the spinner.
                String[] signatureColors = getResources().getStringArray(R.array.signature_colorValuesArray);

                String key = getResources().getString(R.string.pref_key_sigcolor);
                String value = signatureColors[pos];
                // The preference is written before parsing, so an unparsable value is still stored
                // even though the colour is not applied.
                AppContext.mPreferences.putString(key, value);

                // Any exception, such as a position outside the array, a bad colour string or a
                // null view, ends the update silently.
                mSigView.setSignatureColor(Color.parseColor(signatureColors[pos]));
            } 
            catch (Exception ignored) {}
        }

        /**
         * Nothing happens here, so the last applied ink colour stays in effect.
         */
        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }

    // Decoder helpers (see the README, hidden strings): they decode nothing and hand back the value unchanged.

    public static long decodeValue(long value, int index, long seed, int key) {
        return value;
    }

    public static long decodeChar(long value, int index, long seed, int key) {
        return value;
    }

    public static long decodeCharAt(long value, int index, long seed, int key) {
        return value;
    }
}
