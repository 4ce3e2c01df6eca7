package com.evberel.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.htc.pen.PenEvent;
import com.evberel.enums.SigPositioningType;
import com.evberel.enums.SignatureModes;
import com.evberel.helper.AppContext;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.CanvasHelper;
import com.evberel.helper.Draw;
import com.evberel.helper.Emulator;
import com.evberel.helper.FeatureDetector;
import com.evberel.helper.PenDeviceDetector;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.SignatureModeChangeListener;
import com.evberel.signature.CapturingComponentInformation;
import com.evberel.signature.DeviceInformation;
import com.evberel.signature.Dimension;
import com.evberel.signature.GeneralInfo;
import com.evberel.signature.Packet;
import com.evberel.signature.PressureInformation;
import com.evberel.signature.SignatureArea;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature.TimeInformation;
import com.evberel.signature.ZAxisInformation;
import com.evberel.signature_sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * View that captures a signature drawn by finger or pen on top of a document background.
 */
public class SigView extends AppCompatImageView {

    // <editor-fold desc="Constants">

    private static final String TAG = "SigView";
    /**
     * Milliseconds without a handled touch event after which checkTimeSinceLastSignInput ends an
     * in-progress signature and fires onSignatureTimeout. It is compared against wall-clock time
     * from System.currentTimeMillis.
     */
    private static final long AUTO_ACCEPT_TIME = 1200;

    /**
     * Message code of the recurring idle check. CHECK_DELAY is the polling interval, so with a
     * 1200 ms limit a timeout is reported between about 1200 and 1700 ms after the last touch.
     */
    private static final int MSG_CHECK_LAST_SIGN_INPUT = 0;
    private static final long CHECK_DELAY = 500;

    /**
     * SIGNATURE_OFFSET_TO_BOTTOM_BORDER is the document-unit gap kept below the field when
     * onSizeChanged slides it up. MINIMUM_OFFSET_TO_ENABLE_SLIDE_BAR_BUTTON is the spare screen
     * height in pixels below which the middle button is hidden and no slide-up is computed.
     */
    private static final int SIGNATURE_OFFSET_TO_BOTTOM_BORDER = 15;
    private static final int MINIMUM_OFFSET_TO_ENABLE_SLIDE_BAR_BUTTON = 150;

    /**
     * Pixel margin used twice: touchMoveInBounds shrinks the view bounds by it, and
     * getSignatureBoundsInArea pads the packet bounding box by it.
     */
    private final int TOUCH_BORDER_PADDING = 5;

    /**
     * Bundle key under which onSaveInstanceState stores mSignatureInProgress;
     * onRestoreInstanceState reads it back.
     */
    private static final String STATE_SIGN_IN_PROGRESS = "SignInProgress";

    /**
     * MAX_X is the sentinel meaning "no smallest x yet" in mSmallestXPoint, and check4EventPointer
     * tests for exactly this value. MAX_POINTERS sizes the per-pointer point and pressure arrays
     * indexed by mPointerIndex.
     */
    private static final float MAX_X = 9999999;
    private static final int MAX_POINTERS = 256;

    // </editor-fold>

    private Canvas mCanvas = new Canvas();
    /**
     * Receives packet, availability, orientation, out-of-memory and obscured notifications. Every
     * call site checks it for null, so the view also works without a listener.
     */
    private SigViewNotificationListener mSigViewNotificationListener;

    /**
     * Notified when the signature mode switches between pen and touch.
     */
    private SignatureModeChangeListener mSignModeListener;
    // <editor-fold desc="SigField Offset Variables">

    private boolean mSlideUpSignatureField = false;

    /**
     * Document-unit shifts of the displayed document crop relative to the sign rect, set when the
     * visible area would run past a page edge. The screen variants are these values times
     * mScaleFromScreenToDoc; they are computed only in stylus mode. They are subtracted from touch
     * coordinates before packets are stored and passed to Draw.rePaintSignature when strokes are
     * repainted.
     */
    private float mSignAreaDocHorizontalOffset = 0.0f;
    private float mSignAreaDocVerticalOffset = 0.0f;
    private float mSignAreaScreenHorizontalOffset = 0.0f;
    private float mSignAreaScreenVerticalOffset = 0.0f;

    /**
     * Extra shifts set when mSignAreaDoc starts at a negative coordinate, so the crop taken from
     * the background bitmap starts back inside the page.
     */
    private float mAdditionalDocVerticalOffset = 0.0f;
    private float mAdditionalScreenVerticalOffset = 0.0f;

    private float mAdditionalDocHorizontalOffset = 0.0f;
    private float mAdditionalScreenHorizontalOffset = 0.0f;

    /**
     * Distance in document units by which the field is moved up toward the bottom of the visible
     * area. It moves the start of the document crop up and makes the crop taller by the same
     * amount. It falls back to 0 when the crop would then start above the page.
     */
    private float mSlideUpAdditionalDocVerticalOffset = 0.0f;

    // </editor-fold>

    // <editor-fold desc="Touch Points">

    private PointF[] mLastPoint = new PointF[MAX_POINTERS]; //Saves previous location of last point recognized in the current stroke
    /**
     * The last/current arrays are indexed by mPointerIndex. "Last" holds the previous sample of
     * the tracked stroke and "Akt" the newest one; touchMove copies Akt into Last after every
     * processed event.
     */
    private float[] mLastPressure = new float[MAX_POINTERS]; //Saves previous pressure of last point recognized in the current stroke

    private PointF[] mAktPoint = new PointF[MAX_POINTERS]; //Saves current location of last point recognized in the current stroke
    private float[] mAktPressure = new float[MAX_POINTERS]; //Saves current pressure of last point recognized in the current stroke

    /**
     * Extreme x positions and the latest point of the signature, in screen coordinates.
     * check4EventPointer uses them to reject pointers far away from the writing, such as a resting
     * palm. A value of -1 (and MAX_X for the smallest) means unset; clear() restores these values.
     */
    private PointF mLargestXPoint = new PointF();
    private PointF mSmallestXPoint = new PointF();
    private PointF mLatestPoint = new PointF();

    /**
     * We have signed with a pointer as input for SigView. This pointer will be tracked until touchUp.
     * Ressoucen-Index der MotionInputEvents von dem Pointer, der für uns arbeitet.
     */
    private int mPointerIndex = -1;

    /**
     * Von dem Event-Index aktuell ausgeführte pointer Index.
     */
    private int mEventPointerIndex = -1;
    /**
     * ID of the single pointer being followed; -1 means no stroke is tracked. The ID stays stable
     * for the whole gesture, but its index can change, so onTouchEvent looks it up again with
     * findPointerIndex on every event.
     */
    private int mPointerId = -1;

    /**
     * setBoundaryRect recomputes mBoundaryRect on every start and move. mFakeStart marks a stroke
     * that re-entered the boundary from outside; touchMove then starts a new stroke at the edge
     * instead of drawing a line from outside.
     */
    private RectF mBoundaryRect = new RectF(); //Enthält die Grenzen, in denen der Pfad verlaufen darf
    private boolean mFakeStart = false; //wir simulieren ein Touch-Start

    // </editor-fold>

    /**
     * Maps signature coordinates from the last sign rect to the current one.
     */
    private Matrix mRotateMatrix = new Matrix();

    /**
     * Holds bitmap to be displayed in view.
     */
    private Bitmap mBitmap;

    /**
     * Holds original signing document, potentially including rendered signature.
     */
    private Bitmap mDocumentBackgroundBitmap;

    /**
     * Holds only signature bitmap.
     */
    private Bitmap mSignRectBackgroundBitmap;

    /**
     * Visible-area bitmap in document units, filled with the background colour. In stylus mode the
     * document crop, a colour overlay and the unfaded sign rect with its border are painted into
     * it. Outside the enroll app it becomes the ImageView content.
     */
    private Bitmap mGrayBackgroundBitmap;

    /**
     * Holds the path currently being drawn.
     */
    private Path mPath;
    /**
     * Holds a small circle that renders a tap without movement as a dot. stopStroke draws it into
     * mCanvas and resets it at once, so onDraw normally finds it empty.
     */
    private Path mDotPath;

    /**
     * Paint using signature color for path.
     */
    private Paint mPaint;
    /**
     * Base stroke width from preferences. With pressure support the drawing width is this value
     * times the event pressure (0..1); for example, thickness 3 at pressure 0.5 draws 1.5 px.
     */
    private float mSignatureThickness;
    private Paint mDotPaint;

    /**
     * mGrayBitmapPaint fills the whole gray bitmap with the background colour after the document
     * has been drawn, which fades it. mSignAreaBorderPaint outlines the unfaded sign rect that is
     * drawn on top.
     */
    private Paint mGrayBitmapPaint;
    private Paint mSignAreaBorderPaint;

    private Resources mResources;
    /**
     * Gray 1 px paint, derived from the stroke paint; getSignatureBitmap uses it to copy the
     * cropped signature into the target bitmap.
     */
    private Paint mSignRectPaint;
    private DisplayMetrics mDisplayMetrics;
    private RectF mSignRectDoc = new RectF(); //Rectangle in which signature must be placed in document coordinates (DPI dependent)
    private RectF mSignRectScreen = new RectF(); //Rechteck, in dem signiert werden muss (Bildschirm)

    /**
     * The sign rect on screen, shifted by the sign-area screen offsets. initTempBoundaryRects
     * builds it; it serves as the boundary in field-only modes and sets the size of the centre bar
     * helper.
     */
    private RectF mTempRectBoundaryRect = new RectF();
    // When signing in stylus mode, this rect holds the area of the displayed document blurred from user's input
    // We are now not capturing signature in mSignRectScreen but in mSignAreaScreen
    // When signing in normal mode, this is already set from the beginning to be equal with mTempRectBoundaryRect
    private RectF mSignAreaDoc = new RectF();
    // see mSignAreaDoc, this is the screen equivalent
    private RectF mSignAreaScreen = new RectF();
    /**
     * Screen area in which writing may continue outside the field. initTempBoundaryRects builds it
     * from the whole sign area, the SOP document rect, or the projected background page, depending
     * on the mode.
     */
    private RectF mTempAreaBoundaryRect = new RectF();

    // When signing in SOP-App (SignOnPhone), this is set so we can display the SigField according to
    // what the document view shows
    private RectF mSOP_DocumentRect = new RectF();

    /**
     * Set in onSizeChanged when the mapped sign rect overruns the view by more than 25 px. The
     * layout then shows the full page width, and the whole background bitmap is used as the
     * document bitmap.
     */
    private boolean mSignRectToLarge = false;

    /**
     * Screen rect in which the packets were last laid out. onSizeChanged maps packet coordinates
     * from this rect to the new mSignRectScreen and then stores the new rect here.
     */
    private RectF mSignRectScreenLast = new RectF(); //zuletzt genutzte Größe des neu berechneten Bildschirmbereichs

    /**
     * The matrix which transforms screen to document coordinate space.
     */
    private Matrix mScreen2DocMatrix = new Matrix();

    /**
     * Physical width of the field in centimetres. It comes from preferences in
     * initializePenSettings and reset, and onSizeChanged lowers it when the field would not fit
     * the screen.
     */
    private float mSignRectWidthInCM;

    /**
     * Width of loaded background picture file.
     */
    private int mBackgroundPageWidth = 0;

    /**
     * Height of loaded background picture file.
     */
    private int mBackgroundPageHeight = 0;

    /**
     * True when the screen diagonal exceeds FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL. In
     * stylus mode the field is sized in centimetres and the document around it is shown faded;
     * otherwise the field spans the screen width or height.
     */
    private boolean mUseStylusMode;
    private boolean mDeviceSupports_FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT;
    /**
     * Counts the ACTION_MOVE segments added since startStroke. Zero together with an unmoved point
     * means the stroke was a tap, which stopStroke turns into a dot.
     */
    private int mPixelCounter;
    /**
     * Screen pixels per document unit, despite the name. For example, a 1080 px wide field over a
     * 540-unit sign rect gives 2.0. Document offsets are multiplied by it to get screen offsets,
     * and the view size is divided by it to get the visible area in document units.
     */
    private float mScaleFromScreenToDoc;
    private boolean mRightHanded; //signing with right hand?
    private boolean mLeft2RightLang; //writing language left to right?
    /**
     * setBoundaryRect sets both values as x positions, measured from the left edge for
     * left-to-right writing and from the right edge otherwise. For example, a boundary of 100..700
     * gives mHalf 400 and mTwoThird 500 left-to-right, or 400 and 300 right-to-left.
     */
    private float mHalf; //Below this (mRightHanded = true) / above this (mRightHanded = false) we throw away new touch points
    private float mTwoThird; //wenn ein Punkt unterhalb mDrittel ist erlauben wir, dass der mHalf neu gesetzt werden kann
    private String mBackgroundImagePath; //Pfad zum Bild, welches durch den Client im Dokument-Koordinatensystem gesetzt wurde
    private Bitmap mBackgroundBitmap; //Dokumenten-Hintergrund
    /**
     * True on an emulator. There, hover events do not switch on mHoverSupported, and onTouchEvent
     * skips the automatic switch into pen mode.
     */
    private boolean mIsEmulator;

    /**
     * Samples in recording order with coordinates relative to the sign area. The colour list
     * receives one entry for each added packet, so both lists keep the same size. Both lists are
     * set from outside, and touch handling and setBoundaryRect read the packet list directly, so
     * it must be assigned before input arrives.
     */
    private ArrayList<Packet> mSignaturePackets;
    private ArrayList<Integer> mSignatureColors;

    private int mSignatureColor = Color.BLACK;

    /**
     * DPI as reported by the client.
     */
    private float mDPI = -1;

    // <editor-fold desc="GUI">

    private long mTimeReady4TouchEvents;

    // </editor-fold>

    private boolean mFirstPointAllowed = false; //wenn false, werden Touch-Events erst ab mTimeReady4TouchEvents verarbeitet

    /**
     * Default container that StoreSignature2SignatureDataContainer(boolean) fills; clear() resets
     * its normalization.
     */
    private SignatureDataContainer mSignatureData = new SignatureDataContainer();

    /**
     * True from the first accepted touch event until clear() or the idle timeout. It makes
     * onSignatureStart fire once per signature, gates the timeout check, and is saved with the
     * instance state.
     */
    private boolean mSignatureInProgress = false;

    private List<SignatureTimeoutListener> mSignatureTimeoutListeners;


    /**
     * Used to encapsulate the different possible signature capture positions.
     */
    private SigPositioningType mSigPositioning;

    /**
     * Pen detection flags. Each "mIs..." flag means the device was recognised; each matching
     * "...Support" flag also requires pen use to be enabled in preferences. The support flags
     * drive finger rejection in onTouchEvent and the pressure range in getDeviceInformation, and
     * the detection flags select the pen pointer in touchStart.
     */
    private boolean mSPenSupport = false;
    private boolean mHTCPenSupport = false;
    private boolean mIsFlyer = false;
    private boolean mIsSPen = false;

    private boolean mIsAnyPenSupported = false;
    private boolean mIsHuaweiMediaPadM2 = false;
    private boolean mHuaweiMediaPadM2Support = false;
    private boolean mIsHuaweiMediaPadM5Pro = false;
    private boolean mHuaweiMediaPadM5ProSupport = false;
    private boolean mIsZStylusSupportedDevice = false;
    private boolean mZStylusSupportedDeviceSupport = false;
    /**
     * askPenSettings is shown only while both flags are true. mAskPenAsDefault is cleared by the
     * dialog's No button for this view only; mAskPenAsDefault_DontAgain comes from preferences and
     * is cleared by "don't ask again".
     */
    boolean mAskPenAsDefault = true;
    boolean mAskPenAsDefault_DontAgain;

    /**
     * Defines whether hover events (pen air moves) were received.
     */
    private boolean mHoverSupported = false;

    private boolean mIsThinkPad = false;
    private boolean mThinkPadSupport = false;

    /**
     * Defines, whether the user wants to be protected against palm signing on big
     * tablets. This doesn't apply for (small) smartphones. Ie. the user can turn
     * the palm protection mechanism on or off for big tablets.
     */
    private boolean mUsePalmProtection = false;

    /**
     * Defines, whether pen devices with pressure sensitivity are supported.
     */
    private boolean mPressureSupported = false;

    /**
     * Defines whether the user has activated the automatic pen detection mechanism.
     */
    private boolean mUseAutoPenDetection = false;

    private boolean mIsQualcommSnapdragonTablet = false;
    private boolean mQualcommSnapdragonTabletSupport = false;

    /**
     * When true, onDraw paints a watermark over the view on every frame.
     */
    private boolean mShowWatermark = false;

    /**
     * Config used for every bitmap the view creates. Call setBitmapConfig before layout for the
     * change to reach the background bitmaps.
     */
    private Bitmap.Config mBitmapConfig = Bitmaps.getBestBitmapConfig();

    /**
     * The full-screen flag switches onSizeChanged to fit the whole page and disables the slide-up.
     * The obscured flag makes notifyIsObscured fire at most once per view instance.
     */
    private boolean mShowSignatureBackgroundAsFullScreen = false;
    private boolean mHasBeenNotifiedThatViewIsObscured = false;
    /**
     * Last arguments passed to onSizeChanged, kept so that setMiddleMode and reset can run the
     * layout again with the same sizes.
     */
    private int mW;
    private int mH;
    private int mOldW;
    private int mOldH;

    // <editor-fold desc="Constructors">

    public SigView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.mIsEmulator = Emulator.DeviceIsEmulator();
        SIGNificantLog.d("SigView constructor, mIsEmulator: " + this.mIsEmulator);

        // The framework drops touches that arrive while another window covers this view.
        // dispatchTouchEvent and onFilterTouchEventForSecurity additionally report the obscured
        // state to the listener.
        setFilterTouchesWhenObscured(true);

        mSignatureTimeoutListeners = new ArrayList<>();

        mResources = getResources();
        // The field mBackgroundImageColor is declared near the end of the class, but it is
        // assigned here before the paints below copy it.
        mBackgroundImageColor = ContextCompat.getColor(AppContext.mContext, R.color.sigView_background_image_color);

        this.mAskPenAsDefault_DontAgain = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_usepenmode_default_settings), true);

        // The colour preference is a colour string; Color.parseColor throws
        // IllegalArgumentException for a malformed value, and construction then fails.
        int color = Color.parseColor(
                AppContext.mPreferences.getString(
                        mResources.getString(R.string.pref_key_sigcolor),
                        mResources.getString(R.string.pref_default_sigcolor)
                )
        );

        mSignatureColor = color;

        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        // The thickness is stored as a string preference; Float.valueOf throws
        // NumberFormatException if it is not numeric.
        mSignatureThickness = Float.valueOf(
                AppContext.mPreferences.getString(
                        getResources().getString(R.string.pref_key_sigthickness),
                        getResources().getString(R.string.pref_default_sigthickness)
                )
        );
        mPaint.setStrokeWidth(mSignatureThickness);

        // The dot paint copies the stroke paint but uses FILL_AND_STROKE, so a tap renders as a
        // solid disc instead of a ring.
        mDotPaint = new Paint(mPaint);
        mDotPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // The field-rect paint is gray with a 1 px width and is used only when getSignatureBitmap
        // copies the cropped signature.
        mSignRectPaint = new Paint(mPaint);
        mSignRectPaint.setColor(Color.GRAY);
        mSignRectPaint.setStrokeWidth(1);

        mDisplayMetrics = mResources.getDisplayMetrics();

        mPath = new Path();
        mPath.incReserve(200);
        mDotPath = new Path();
        mDotPath.incReserve(2);

        mBitmapPaint = new Paint();
        mBitmapPaint.setColor(color);
        mBitmapPaint.setDither(true);
        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setFilterBitmap(true);

        Paint emptyBackGroundPaint = new Paint();
        emptyBackGroundPaint.setColor(mBackgroundImageColor);
        emptyBackGroundPaint.setDither(true);
        emptyBackGroundPaint.setAntiAlias(true);
        emptyBackGroundPaint.setFilterBitmap(true);

        mGrayBitmapPaint = new Paint(mPaint);
        mGrayBitmapPaint.setColor(mBackgroundImageColor);
        mGrayBitmapPaint.setStrokeWidth(1);
        mGrayBitmapPaint.setStyle(Paint.Style.FILL);

        // Sentinels: -1 for the largest and latest points, MAX_X for the smallest.
        // check4EventPointer treats exactly these values as "no signature yet".
        mLargestXPoint.set(-1, -1);
        mSmallestXPoint.set(MAX_X, MAX_X);
        mLatestPoint.set(-1, -1);

        // Every PointF is allocated up front, so the touch handlers can call set() on any slot
        // without allocating during input.
        for (int i = 0; i < MAX_POINTERS; i++) {
            mLastPoint[i] = new PointF(-1, -1);
            mAktPoint[i] = new PointF(-1, -1);
        }

        // -1 keeps onTouchEvent ignoring input until onSizeChanged, or setTimeReady4TouchEvents,
        // records a ready time.
        mTimeReady4TouchEvents = -1;

        int borderColor = ContextCompat.getColor(AppContext.mContext, R.color.sigView_sigArea_border_color);
        mSignAreaBorderPaint = new Paint();
        mSignAreaBorderPaint.setColor(borderColor);
        mSignAreaBorderPaint.setAlpha(Color.alpha(borderColor));
        mSignAreaBorderPaint.setStyle(Paint.Style.STROKE);
        mSignAreaBorderPaint.setStrokeWidth(AppContext.mResources.getInteger(R.integer.sigView_sigArea_border_thickness));
        mSignAreaBorderPaint.setStrokeCap(Paint.Cap.SQUARE);
    }

    // </editor-fold>

    // <editor-fold desc="Canvas and rendering">

    /**
     * If bitmap already exists, delete it, and create a new bitmap that fills the whole SigView and is fully transparent.
     *
     * @param w Width of the bitmap
     * @param h Height of the bitmap
     */
    private void createTransparentCanvasBitmap(int w, int h) {
        // Releases the old stroke bitmap, allocates a new one of the given size and binds it to
        // mCanvas, which receives every committed stroke. If allocation fails, the listener is
        // told about low memory and the bitmap is released again, so no stroke surface exists
        // until the next successful call.
        try {
            mBitmap = Bitmaps.dumpBitmap(mBitmap);
            mBitmap = Bitmap.createBitmap(w, h, mBitmapConfig);
            // Color 0 is fully transparent, so the background set on the ImageView shows through
            // everywhere no stroke is drawn.
            mBitmap.eraseColor(0);
            mCanvas.setBitmap(mBitmap);
        } catch(OutOfMemoryError oom) {
            if (mSigViewNotificationListener != null) {
                mSigViewNotificationListener.notifyIsOutOfMemory();
            }
            mBitmap = Bitmaps.dumpBitmap(mBitmap);
        } catch(Exception ex) {
            ex.printStackTrace();
            mBitmap = Bitmaps.dumpBitmap(mBitmap);
        }
    }

    /**
     * Throws away the current signature and returns to the initial input state. stopStroke calls
     * it when an early tap or a two-packet stroke is discarded, and reset and the retry button
     * call it too. Whatever bitmaps the last layout produced remain in place.
     */
    public void clear() {
        SIGNificantLog.d("clear, clear bitmap and create new empty bitmap!");
        createTransparentCanvasBitmap(getWidth(), getHeight());

        // Releasing the tracked pointer means any move or up events still in flight are ignored
        // until a new down event starts tracking.
        mPointerId = -1;
        mPointerIndex = -1;
        mEventPointerIndex = -1;

        mLargestXPoint.set(-1, -1);
        mSmallestXPoint.set(MAX_X, MAX_X);
        mLatestPoint.set(-1, -1);

        mPath.reset();
        mDotPath.reset();
        invalidate();

        if (mSignaturePackets != null) {
            mSignaturePackets.clear();
        }

        if (mSignatureColors != null) {
            mSignatureColors.clear();
        }

        if (mSigViewNotificationListener != null) {
            mSigViewNotificationListener.notifySignatureIsAvailable(false);
        }

        // Releases the orientation lock (FULL_USER) that touchStart set when the first stroke
        // began; the three listed app types are excluded.
        if (!AppContext.isSignOnPhoneApp() && !AppContext.isESAWApp() && !AppContext.isEnrollApp()) {
            this.handleOrientation(false);
        }

        if (mSignatureData != null) {
            mSignatureData.resetNormalization();
        }

        // Running setIsAnyPenSupported again here can show the pen prompt again and notifies
        // mSignModeListener of the current mode.
        if (isAnyPenActiveAndSupported()) {
            setIsAnyPenSupported(true);
        } else {
            setIsAnyPenSupported(false);
        }

        mSignatureInProgress = false;
    }

    /**
     * With toRemove true, locks rotation to the current orientation (sensor landscape or sensor
     * portrait) so the layout is not rebuilt during a signature. False releases it to FULL_USER.
     * Nothing happens without a listener.
     */
    private void handleOrientation(boolean toRemove) {
        if (mSigViewNotificationListener != null) {
            if (toRemove) {
                Configuration c = AppContext.mResources.getConfiguration();
                if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    mSigViewNotificationListener.notifyOrientationLock(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    mSigViewNotificationListener.notifyOrientationLock(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else {
                mSigViewNotificationListener.notifyOrientationLock(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            }
        }
    }

    // </editor-fold>

    // <editor-fold desc="Layout">
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Rebuilds the whole layout; setMiddleMode and reset also call it directly. With a
        // background path it sizes the field, derives the scale and visible document area, and
        // builds the document, gray and sign-rect bitmaps. Without a path, or after any exception,
        // the field becomes the signature's bounding box, placed proportionally in the new size.
        // In every case it then rebuilds the boundary rects and stroke bitmap and repaints the
        // moved packets.
        super.onSizeChanged(w, h, oldw, oldh);

        mW = w;
        mH = h;
        mOldW = oldw;
        mOldH = oldh;

        // A zero dimension can occur during layout passes. Nothing is computed then, and the
        // previous layout stays in effect.
        if ((w > 0) && (h > 0)) {
            // true when the sign rect was derived from the signature bounding box instead of the background image
            boolean fallbackLayoutUsed = false;

            try {
                if ((mBackgroundImagePath != null) &&
                        (!mBackgroundImagePath.equalsIgnoreCase(""))) {

                    // With inJustDecodeBounds, decodeFile only reads the image size into outWidth
                    // and outHeight; the pixels are decoded later. The same options object is
                    // reused for that second decode.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    options.inPreferredConfig = mBitmapConfig;
                    options.inMutable = true;

                    mBackgroundBitmap = BitmapFactory.decodeFile(mBackgroundImagePath, options);
                    mBackgroundPageWidth = options.outWidth;
                    mBackgroundPageHeight = options.outHeight;

                    // With no usable size, an empty placeholder is created only to take the page
                    // dimensions from it, and is then released again.
                    if ((mBackgroundPageWidth == 0) || (mBackgroundPageHeight == 0)) {
                        SIGNificantLog.d("onsizechanged, need to create empty graphic!");

                        mBackgroundBitmap = Bitmaps.dumpBitmap(mBackgroundBitmap);

                        try {
                            mBackgroundBitmap = createEmptyBackgroundBitmap(w, h);
                            mBackgroundPageWidth = mBackgroundBitmap.getWidth();
                            mBackgroundPageHeight = mBackgroundBitmap.getHeight();
                        } catch (OutOfMemoryError oom) {
                            if (mSigViewNotificationListener != null) {
                                mSigViewNotificationListener.notifyIsOutOfMemory();
                            }
                        }

                        if (mBackgroundBitmap == null) {
                            SIGNificantLog.e(TAG, "Out of memory exception! 2", null);
                            return;
                        }

                        mBackgroundBitmap = Bitmaps.dumpBitmap(mBackgroundBitmap);
                    }

                    // The document rect's aspect ratio turns the centimetre width into a height.
                    // For example, a 400 x 100 rect with an 8 cm width gives 2 cm.
                    float signRectAspectRatio = mSignRectDoc.width() / mSignRectDoc.height();
                    float signRectHeightInCM = mSignRectWidthInCM / signRectAspectRatio;

                    if (android.os.Build.MODEL.contains("SM-J5")) {
                        // Override the DPI values reported by this device model.
                        mDisplayMetrics.xdpi = 281.353f;
                        mDisplayMetrics.ydpi = 282.713f;
                    }

                    // The screen size in centimetres is pixels / dpi * 2.54. A field larger than
                    // the screen shrinks to fit while keeping its aspect ratio. For example, 1080
                    // px at 420 dpi is about 6.53 cm, so an 8 cm field becomes 6.53 cm wide.
                    if (((float) w / mDisplayMetrics.xdpi) * 2.54f < mSignRectWidthInCM) {
                        mSignRectWidthInCM = ((float) w / mDisplayMetrics.xdpi) * 2.54f;
                        signRectHeightInCM = mSignRectWidthInCM / signRectAspectRatio;
                    }
                    if (((float) h / mDisplayMetrics.ydpi) * 2.54f < signRectHeightInCM) {
                        signRectHeightInCM = ((float) h / mDisplayMetrics.ydpi) * 2.54f;
                        mSignRectWidthInCM = signRectHeightInCM * signRectAspectRatio;
                    }

                    // In full-screen mode the scale fits the page to the view. If the page is
                    // larger in both directions the smaller factor is used, otherwise the larger.
                    // For example, a 1200 x 1600 view over a 1000 x 2000 page gives factors 1.2
                    // and 0.8; they are not both below 1, so 1.2 is used.
                    float fitDocumentToScreenScaleFactor = 1.0f;
                    if (mShowSignatureBackgroundAsFullScreen) {
                        float fitDocumentToScreenScaleW = (float) w / (float) mBackgroundPageWidth;
                        float fitDocumentToScreenScaleH = (float) h / (float) mBackgroundPageHeight;

                        // If the document is larger than the screen in both directions, use the smaller
                        // scale, otherwise use the larger one.
                        if (fitDocumentToScreenScaleW < 1.0f && fitDocumentToScreenScaleH < 1.0f) {
                            fitDocumentToScreenScaleFactor = Math.min(fitDocumentToScreenScaleW, fitDocumentToScreenScaleH);
                        } else {
                            fitDocumentToScreenScaleFactor = Math.max(fitDocumentToScreenScaleW, fitDocumentToScreenScaleH);
                        }
                    }

                    // In portrait the field's pixel width sets its height; in landscape its pixel
                    // height is used directly. Outside full-screen mode the scale is field pixels
                    // per document unit, for example 1080 px over a 540-unit rect gives 2.0.
                    float tempSignRectScreenHeightInPx;
                    if (w <= h) {
                        float tempSignRectWidthInPx;
                        /* Upright: outside stylus mode the screen width is used as signature area width.
                         */
                        if (mUseStylusMode) {
                            /* In stylus mode the signature area is determined by measuring in cm.
                             */
                            tempSignRectWidthInPx = mSignRectWidthInCM * mDisplayMetrics.xdpi / 2.54f;

                        } else {
                            tempSignRectWidthInPx = (float) w;
                        }
                        tempSignRectScreenHeightInPx = tempSignRectWidthInPx / signRectAspectRatio;

                        if (!mShowSignatureBackgroundAsFullScreen) {
                            mScaleFromScreenToDoc = tempSignRectWidthInPx / mSignRectDoc.width();
                        } else {
                            mScaleFromScreenToDoc = fitDocumentToScreenScaleFactor;
                        }

                    } else {
                        // In landscape, stylus mode converts the centimetre height to pixels with
                        // ydpi; otherwise the field takes the full view height.
                        if (mUseStylusMode) {
                            tempSignRectScreenHeightInPx = signRectHeightInCM * mDisplayMetrics.ydpi / 2.54f;
                        } else {
                            tempSignRectScreenHeightInPx = (float) h;
                        }

                        if (!mShowSignatureBackgroundAsFullScreen) {
                            mScaleFromScreenToDoc = tempSignRectScreenHeightInPx / mSignRectDoc.height();
                        } else {
                            mScaleFromScreenToDoc = fitDocumentToScreenScaleFactor;
                        }
                    }

                    // The visible document area is centred on the sign rect: the view size in
                    // document units minus the rect size, halved, gives the margin on each side.
                    // For example, h 2000 px at scale 2.0 is 1000 units; a 100-unit rect at top
                    // 600 gives a margin of 450 and a visible span of 150..1150.
                    mSignAreaScreen.set(getLeft(), getTop(), getRight(), getBottom());
                    float documentHeightInDocCoordinates = h / mScaleFromScreenToDoc;
                    float documentWidthInDocCoordinates = w / mScaleFromScreenToDoc;
                    float offsetHeightTop = (documentHeightInDocCoordinates - mSignRectDoc.height()) / 2.0f;
                    float topInDocCoordinates = mSignRectDoc.top - offsetHeightTop;
                    float bottomInDocCoordinates = topInDocCoordinates + documentHeightInDocCoordinates;
                    float offsetWidthLeft = (documentWidthInDocCoordinates - mSignRectDoc.width()) / 2.0f;
                    float leftInDocCoordinates = mSignRectDoc.left - offsetWidthLeft;
                    float rightInDocCoordinates = leftInDocCoordinates + documentWidthInDocCoordinates;

                    // An area that would start above the page is pinned to 0, or one that would
                    // end below the page is pinned to its bottom. The shift is kept as a vertical
                    // offset so the document is drawn displaced; full-screen mode instead centres
                    // the page. For example, a top of -50 gives an offset of 50.
                    if (topInDocCoordinates < 0) {
                        if (mShowSignatureBackgroundAsFullScreen) {
                            mSignAreaDocVerticalOffset = (documentHeightInDocCoordinates - mBackgroundPageHeight) / 2.0f;
                        } else {
                            mSignAreaDocVerticalOffset = -topInDocCoordinates;
                        }
                        topInDocCoordinates = 0;
                        bottomInDocCoordinates = documentHeightInDocCoordinates;
                    } else if (bottomInDocCoordinates > mBackgroundPageHeight){
                        if (mShowSignatureBackgroundAsFullScreen) {
                            mSignAreaDocVerticalOffset = (documentHeightInDocCoordinates - mBackgroundPageHeight) / 2.0f;
                        } else {
                            mSignAreaDocVerticalOffset = mBackgroundPageHeight - bottomInDocCoordinates;
                        }
                        bottomInDocCoordinates = mBackgroundPageHeight;
                        topInDocCoordinates = mBackgroundPageHeight - documentHeightInDocCoordinates;
                    }

                    // The same clamping horizontally: a left edge below 0 or a right edge past the
                    // page width is pinned, and the shift becomes the horizontal offset.
                    if (leftInDocCoordinates < 0) {
                        if (mShowSignatureBackgroundAsFullScreen) {
                            mSignAreaDocHorizontalOffset = (documentWidthInDocCoordinates - mBackgroundPageWidth) / 2.0f;
                        } else {
                            mSignAreaDocHorizontalOffset = -leftInDocCoordinates;
                        }
                        leftInDocCoordinates = 0;
                        rightInDocCoordinates = documentWidthInDocCoordinates;
                    } else if (rightInDocCoordinates > mBackgroundPageWidth){
                        if (mShowSignatureBackgroundAsFullScreen) {
                            mSignAreaDocHorizontalOffset = (documentWidthInDocCoordinates - mBackgroundPageWidth) / 2.0f;
                        } else {
                            mSignAreaDocHorizontalOffset = mBackgroundPageWidth - rightInDocCoordinates;
                        }
                        rightInDocCoordinates = mBackgroundPageWidth;
                        leftInDocCoordinates = mBackgroundPageWidth - documentWidthInDocCoordinates;
                    }

                    mSignAreaDoc = new RectF(leftInDocCoordinates, topInDocCoordinates, rightInDocCoordinates, bottomInDocCoordinates);
                    // ScaleToFit.CENTER keeps the aspect ratio. The inverse matrix maps the
                    // document sign rect onto the screen, giving mSignRectScreen.
                    mScreen2DocMatrix.setRectToRect(mSignAreaScreen, mSignAreaDoc, Matrix.ScaleToFit.CENTER);

                    Matrix doc2ScreenMatrix = new Matrix();
                    mScreen2DocMatrix.invert(doc2ScreenMatrix);
                    doc2ScreenMatrix.mapRect(mSignRectScreen, mSignRectDoc);

                    // If the mapped field overruns the view's right or bottom edge by more than 25
                    // px, the layout switches to the full page width. The area height becomes page
                    // width * h / w, centred vertically, and both matrices are rebuilt.
                    if ((mSignRectScreen.right > (mSignAreaScreen.right + 25.0f)) ||
                            (mSignRectScreen.bottom > (mSignAreaScreen.bottom + 25.0f))) {
                        mSignRectToLarge = true;
                        float oldHeightTemp = ((float) mBackgroundPageWidth * (float) h) / (float) w;
                        mSignAreaDocVerticalOffset = (oldHeightTemp - (float) mBackgroundPageHeight) / 2.0f;
                        mSignAreaScreen.set(getLeft(), getTop(), getRight(), getBottom());
                        mSignAreaDoc = new RectF(0, 0, mBackgroundPageWidth, oldHeightTemp);
                        mScreen2DocMatrix.setRectToRect(mSignAreaScreen, mSignAreaDoc, Matrix.ScaleToFit.CENTER);
                        doc2ScreenMatrix = new Matrix();
                        mScreen2DocMatrix.invert(doc2ScreenMatrix);
                        doc2ScreenMatrix.mapRect(mSignRectScreen, mSignRectDoc);
                        // The derived scale reduces to w divided by the page width; for example,
                        // 1200 px over a 2400-unit page gives 0.5.
                        float tweakedDocumentWidth = mSignAreaDoc.width() * h / w;
                        mScaleFromScreenToDoc = (float) h / tweakedDocumentWidth;
                    }

                    // All derived bitmaps are released before the full background is decoded, so
                    // their memory is free for that decode.
                    mGrayBackgroundBitmap = Bitmaps.dumpBitmap(mGrayBackgroundBitmap);
                    mDocumentBackgroundBitmap = Bitmaps.dumpBitmap(mDocumentBackgroundBitmap);
                    mBackgroundBitmap = Bitmaps.dumpBitmap(mBackgroundBitmap);
                    mSignRectBackgroundBitmap = Bitmaps.dumpBitmap(mSignRectBackgroundBitmap);

                    // Decodes the pixels with the same options; the width and height match the
                    // bounds read earlier.
                    options.inJustDecodeBounds = false;

                    // mBackgroundPageWidth and mBackgroundPageHeight will have the same value after this call as earlier
                    // (see above where this has been done already!!)
                    try {
                        if ((mBackgroundImagePath != null) &&
                                (!mBackgroundImagePath.equalsIgnoreCase(""))) {
                            mBackgroundBitmap = BitmapFactory.decodeFile(mBackgroundImagePath, options);
                        } else {
                            // The placeholder is square and 500 px larger than the longer view
                            // side, e.g. 2420 x 2420 for a 1080 x 1920 view.
                            int iSize;

                            if (w > h) {
                                iSize = w + 500;
                            } else {
                                iSize = h + 500;
                            }

                            mBackgroundBitmap = createEmptyBackgroundBitmap(iSize, iSize);
                        }

                        // A decode that yields nothing usable falls back to an empty bitmap of the
                        // sign rect size. Only a failure to create even that ends the layout
                        // early.
                        if ((mBackgroundBitmap == null) || (mBackgroundBitmap.getWidth() == 0) || (mBackgroundBitmap.getHeight() == 0)) {
                            mBackgroundBitmap = Bitmaps.dumpBitmap(mBackgroundBitmap);

                            mBackgroundBitmap = createEmptyBackgroundBitmap(w, h);

                            if (mBackgroundBitmap == null) {
                                SIGNificantLog.e(TAG, "Out of memory exception! 3", null);
                                return;
                            }
                        }
                    } catch (OutOfMemoryError oom) {
                        if (mSigViewNotificationListener != null) {
                            mSigViewNotificationListener.notifyIsOutOfMemory();
                        }

                        SIGNificantLog.e(TAG, "Out of memory exception! 4", null);
                        return;
                    }

                    // A negative area origin becomes an additional offset, which moves the crop
                    // start back inside the background bitmap.
                    if (mSignAreaDoc.top < 0) {
                        mAdditionalDocVerticalOffset = -mSignAreaDoc.top;
                    }

                    if (mSignAreaDoc.left < 0) {
                        mAdditionalDocHorizontalOffset = -mSignAreaDoc.left;
                    }

                    // With less than 150 px of screen left beside the field, the button that moves
                    // the field to the middle is hidden. Otherwise, unless middle mode or full
                    // screen is on, the field slides toward the bottom of the visible area.
                    if ((h - tempSignRectScreenHeightInPx) < MINIMUM_OFFSET_TO_ENABLE_SLIDE_BAR_BUTTON) {
                        View btShowSignButtonsAbove = AppContext.mCurrentActivity.findViewById(R.id.SigViewToMiddleButton);

                        if ((btShowSignButtonsAbove != null) &&
                                (btShowSignButtonsAbove.getVisibility() != GONE)) {
                            btShowSignButtonsAbove.setVisibility(GONE);
                        }

                    } else if (!mSlideUpSignatureField && !mShowSignatureBackgroundAsFullScreen) {
                        // the idea here is that, if we have only one line to sign, we sign on the line
                        // by moving the SignatureField up
                        float phi = mSignAreaDoc.height() - mSignRectDoc.height();
                        // phi is the spare height around the field; half of it minus 15 is the
                        // slide distance. For example, a 1000-unit area and a 100-unit rect give
                        // 450 - 15 = 435. It is added to the vertical offset, and dropped again if
                        // the crop would then start above the page.
                        float newOffset = (phi / 2.0f) - SIGNATURE_OFFSET_TO_BOTTOM_BORDER;
                        mSlideUpAdditionalDocVerticalOffset = newOffset;
                        mSignAreaDocVerticalOffset += mSlideUpAdditionalDocVerticalOffset;
                        if ((mSignAreaDoc.top + mAdditionalDocVerticalOffset - mSlideUpAdditionalDocVerticalOffset) < 0) {
                            mSlideUpAdditionalDocVerticalOffset = 0;
                        }
                    }

                    mGrayBackgroundBitmap = Bitmaps.dumpBitmap(mGrayBackgroundBitmap);

                    // The gray bitmap has the visible area's size in document units and is filled
                    // with the background colour before anything else is drawn on it.
                    mGrayBackgroundBitmap = Bitmap.createBitmap(Math.round(mSignAreaDoc.width()), Math.round(mSignAreaDoc.height()), mBitmapConfig);

                    mGrayBackgroundBitmap.eraseColor(mBackgroundImageColor);

                    try {
                        // The document crop starts at the area origin, corrected by the additional
                        // offsets and moved up by the slide distance, and is taller by that
                        // distance. The oversized layout keeps the whole background instead.
                        if (mSignRectToLarge) {
                            mDocumentBackgroundBitmap = Bitmap.createBitmap(mBackgroundBitmap);
                        } else {
                            mDocumentBackgroundBitmap = Bitmaps.copyBitmapWithCheck(mBackgroundBitmap,
                                    Math.round((mSignAreaDoc.left + mAdditionalDocHorizontalOffset)),
                                    Math.round((mSignAreaDoc.top + mAdditionalDocVerticalOffset - mSlideUpAdditionalDocVerticalOffset)),
                                    Math.round(mSignAreaDoc.width()),
                                    Math.round((mSignAreaDoc.height() + mSlideUpAdditionalDocVerticalOffset)),
                                    mBitmapConfig);
                        }
                    } catch(OutOfMemoryError ooe) {
                        if (mSigViewNotificationListener != null) {
                            mSigViewNotificationListener.notifyIsOutOfMemory();
                        }
                        mDocumentBackgroundBitmap = null;
                        SIGNificantLog.e(TAG, "Out of memory exception! 5", null);
                        return;
                    }

                    if (mDocumentBackgroundBitmap == null) {
                        SIGNificantLog.e(TAG, "Out of memory exception! 6", null);
                        return;
                    }

                    // Stylus mode only: the sign rect is cut out separately, then the gray bitmap
                    // receives the document crop at its offsets, the colour overlay and the
                    // unfaded field with its border. Outside stylus mode the gray bitmap stays a
                    // plain colour fill.
                    if (mUseStylusMode) {
                        mSignRectBackgroundBitmap = Bitmaps.dumpBitmap(mSignRectBackgroundBitmap);

                        try {
                            mSignRectBackgroundBitmap = Bitmaps.copyBitmapWithCheck(mBackgroundBitmap,
                                    Math.round(mSignRectDoc.left), Math.round(mSignRectDoc.top),
                                    Math.round(mSignRectDoc.width()), Math.round(mSignRectDoc.height()),
                                    mBitmapConfig);

                            if (mSignRectBackgroundBitmap == null) {
                                SIGNificantLog.e(TAG, "Out of memory exception! 7", null);
                                return;
                            }

                            if (mDocumentBackgroundBitmap != mBackgroundBitmap) {
                                mBackgroundBitmap = Bitmaps.dumpBitmap(mBackgroundBitmap);
                            }
                        } catch (OutOfMemoryError oom) {
                            if (mSigViewNotificationListener != null) {
                                mSigViewNotificationListener.notifyIsOutOfMemory();
                            }
                            SIGNificantLog.e(TAG, "Out of memory exception! 8", null);
                            return;
                        }

                        // Document offsets scaled to pixels. Packets store touch positions minus
                        // the screen offsets, and repainting and the boundary rects add them back.
                        mSignAreaScreenHorizontalOffset = mSignAreaDocHorizontalOffset * mScaleFromScreenToDoc;
                        mSignAreaScreenVerticalOffset = mSignAreaDocVerticalOffset * mScaleFromScreenToDoc;
                        mAdditionalScreenVerticalOffset = mAdditionalDocVerticalOffset * mScaleFromScreenToDoc;
                        mAdditionalScreenHorizontalOffset = mAdditionalDocHorizontalOffset * mScaleFromScreenToDoc;

                        Canvas tempCanvas = new Canvas(mGrayBackgroundBitmap);
                        tempCanvas.drawBitmap(mDocumentBackgroundBitmap, mSignAreaDocHorizontalOffset + mAdditionalDocHorizontalOffset,
                                mSignAreaDocVerticalOffset + mAdditionalDocVerticalOffset - mSlideUpAdditionalDocVerticalOffset, mBitmapPaint);

                        // change background for faded user interface!
                        tempCanvas.drawRect(0, 0,
                                mGrayBackgroundBitmap.getWidth(),
                                mGrayBackgroundBitmap.getHeight(),
                                mGrayBitmapPaint);

                        mDocumentBackgroundBitmap = Bitmaps.dumpBitmap(mDocumentBackgroundBitmap);

                        // Position of the field inside the gray bitmap: its document distance from
                        // the area origin plus the shift applied to the document. For example,
                        // rect left 300, area left 100 and offset 20 give 220.
                        float positionInsideRectLeft = mSignRectDoc.left - mSignAreaDoc.left +
                                mSignAreaDocHorizontalOffset;
                        float positionInsideRectTop = mSignRectDoc.top - mSignAreaDoc.top +
                                mSignAreaDocVerticalOffset;

                        // draw the unfaded sign rect background and its border
                        tempCanvas.drawBitmap(mSignRectBackgroundBitmap, positionInsideRectLeft, positionInsideRectTop, mBitmapPaint);

                        tempCanvas.drawRect(
                                positionInsideRectLeft,
                                positionInsideRectTop,
                                positionInsideRectLeft + mSignRectBackgroundBitmap.getWidth(),
                                positionInsideRectTop + mSignRectBackgroundBitmap.getHeight(),
                                mSignAreaBorderPaint);

                        mSignRectBackgroundBitmap = Bitmaps.dumpBitmap(mSignRectBackgroundBitmap);
                    }

                    // Bitmap.createBitmap(src) may return the source itself, so the full
                    // background is released only when it is a different object from the document
                    // bitmap.
                    if (mDocumentBackgroundBitmap != mBackgroundBitmap) {
                        mBackgroundBitmap = Bitmaps.dumpBitmap(mBackgroundBitmap);
                    }

                } else {
                    // Fallback without a background image: the whole view is the area, and the
                    // field is the signature's bounding box placed at the same relative position
                    // as in the last rect, centred when the view grew. For example, last width 600
                    // with a box at left 100 and width 200 gives a ratio of 0.25; a new width of
                    // 800 gives 0.25 * 400 + 100 = 200.
                    fallbackLayoutUsed = true;

                    mSignAreaScreen = new RectF(0, 0, w, h);

                    RectF newBBoxRectF = getSignatureBoundingBoxRectF();

                    int bBoxWidth = (int) newBBoxRectF.width();
                    if (bBoxWidth > w) {
                        bBoxWidth = w;
                    }

                    int bBoxHeight = (int) newBBoxRectF.height();
                    if (bBoxHeight > h) {
                        bBoxHeight = h;
                    }

                    int bBoxTop;
                    int bBoxLeft;

                    float leftRatio = newBBoxRectF.left / (mSignRectScreenLast.width() - newBBoxRectF.width());

                    if (w > mSignRectScreenLast.width()) {
                        bBoxLeft = (int) ((int) ((mSignRectScreenLast.width() - bBoxWidth) * leftRatio) + ((w - mSignRectScreenLast.width()) / 2.0f));
                    } else {
                        bBoxLeft = (int) ((w - bBoxWidth) * leftRatio);
                    }

                    // The vertical placement follows the same rule: the top keeps its ratio within
                    // the spare height and gains half of any growth.
                    float topRatio = newBBoxRectF.top / (mSignRectScreenLast.height() - newBBoxRectF.height());

                    if (h > mSignRectScreenLast.height()) {
                        bBoxTop = (int) ((int) ((mSignRectScreenLast.height() - bBoxHeight) * topRatio) + ((h - mSignRectScreenLast.height()) / 2.0f));
                    } else {
                        bBoxTop = (int) ((h - bBoxHeight) * topRatio);
                    }

                    mSignRectScreen = new RectF(bBoxLeft, bBoxTop, bBoxLeft + bBoxWidth, bBoxTop + bBoxHeight);

                    mSignRectScreenLast = newBBoxRectF;
                }

            } catch (Exception ex) {
                // Any exception in the image-based layout leads to the same bounding-box placement
                // as the no-image branch.
                fallbackLayoutUsed = true;

                mSignAreaScreen = new RectF(0, 0, w, h);

                RectF newBBoxRectF = getSignatureBoundingBoxRectF();

                int width = (int) newBBoxRectF.width();
                if (width > w) {
                    width = w;
                }

                int height = (int) newBBoxRectF.height();
                if (height > h) {
                    height = h;
                }

                int top;
                int left;

                float leftRatio = newBBoxRectF.left / (mSignRectScreenLast.width() - newBBoxRectF.width());

                if (w > mSignRectScreenLast.width()) {
                    left = (int) ((int) ((mSignRectScreenLast.width() - width) * leftRatio) + ((w - mSignRectScreenLast.width()) / 2.0f));
                } else {
                    left = (int) ((w - width) * leftRatio);
                }

                float topRatio = newBBoxRectF.top / (mSignRectScreenLast.height() - newBBoxRectF.height());

                if (h > mSignRectScreenLast.height()) {
                    top = (int) ((int) ((mSignRectScreenLast.height() - height) * topRatio) + ((h - mSignRectScreenLast.height()) / 2.0f));
                } else {
                    top = (int) ((h - height) * topRatio);
                }

                mSignRectScreen = new RectF(left, top, left + width, top + height);

                mSignRectScreenLast = newBBoxRectF;
            }

            // The boundary rects depend on the new field and offsets, so they are rebuilt here
            // before the boundary is chosen.
            initTempBoundaryRects();

            setBoundaryRect();

            SIGNificantLog.d("onsizechanged, mBoundaryRect right: " + Float.toString(mBoundaryRect.right) + ", two-third: " + Float.toString(mTwoThird) + ", half: " + Float.toString(mHalf) + ", left: " + Float.toString(mBoundaryRect.left));

            SIGNificantLog.d("onsizechanged, mBoundaryRect: " + mBoundaryRect);

            // A new size discards the drawn pixels; the strokes are repainted below from the
            // packets.
            this.createTransparentCanvasBitmap(w, h);

            // Existing packets are mapped from the last rect to the new field with CENTER
            // rect-to-rect, so after a rotation the signature keeps its place relative to the
            // field. The coordinates go through a flat x,y array so that one mapPoints call
            // handles them all.
            if ((mSignRectScreenLast != null) && !mSignRectScreenLast.isEmpty()) {
                if ((mSignaturePackets != null) && !mSignaturePackets.isEmpty()) {
                    mRotateMatrix.setRectToRect(mSignRectScreenLast, mSignRectScreen, Matrix.ScaleToFit.CENTER);

                    //copy original signature coordinates
                    float[] sigTmp = new float[mSignaturePackets.size() * 2];

                    int i = 0;

                    for (Packet p : mSignaturePackets) {
                        sigTmp[i] = p.getXF();
                        sigTmp[i + 1] = p.getYF();

                        i += 2;
                    }

                    //map coordinates to the new sign rect
                    mRotateMatrix.mapPoints(sigTmp);

                    //move data to mSignaturePackets
                    i = 0;
                    for (Packet p : mSignaturePackets) {
                        p.setXF(sigTmp[i]);
                        p.setYF(sigTmp[i + 1]);

                        i += 2;
                    }

                    // If the colour list is out of step with the packets, it is refilled with the
                    // current colour, one entry per packet, before repainting.
                    if (mSignatureColors.size() != mSignaturePackets.size()) {
                        mSignatureColors.clear();

                        for (i = 0; i < mSignaturePackets.size(); i++) {
                            mSignatureColors.add(mSignatureColor);
                        }
                    }

                    Draw.rePaintSignature(mCanvas, mPaint, mPath, mSignaturePackets, getSignatureColorsWithIntArray(), mSignatureThickness, mSignAreaScreenHorizontalOffset, mSignAreaScreenVerticalOffset);
                }
            }

            if (mSignRectScreenLast == null) {
                mSignRectScreenLast = new RectF();
            }

            // The image layout remembers the field rect; the fallback remembers the whole view
            // area as the last rect.
            if (!fallbackLayoutUsed && (mBackgroundImagePath != null) &&
                    (!mBackgroundImagePath.equalsIgnoreCase(""))) {
                mSignRectScreenLast.set(mSignRectScreen);
            } else {
                mSignRectScreenLast.set(mSignAreaScreen);
            }

            // The enroll app shows the plain document crop; all others show the composed gray
            // background. CENTER_CROP then fills the view with it.
            if (AppContext.isEnrollApp()) {
                setImageBitmap(mDocumentBackgroundBitmap);
            } else {
                setImageBitmap(mGrayBackgroundBitmap);
            }

            setScaleType(ImageView.ScaleType.CENTER_CROP);

            // On the first real layout (old size zero) the ready time is stamped once.
            // onTouchEvent ignores events stamped earlier than it.
            if (((mOldW == 0) || (mOldH == 0))
                    && (mTimeReady4TouchEvents == -1)) {
                mTimeReady4TouchEvents = SystemClock.uptimeMillis();
            }

        } else {
            SIGNificantLog.d("SigView onSizeChanged with widh == 0 or hight == 0");
        }
    }

    // </editor-fold>

    // <editor-fold desc="Initializing and GUI set-up">

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Resizes the centre bar helper to the current field on every draw, so it follows layout
        // changes.
        centerMiddleBar();

        try {
            // Layering order: committed strokes in mBitmap, then the stroke in progress, then any
            // dot. Drawing before any layout has created these objects throws and is silently
            // skipped.
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint); // This draws the actual bitmap on canvas!
            canvas.drawPath(mPath, mPaint);
            canvas.drawPath(mDotPath, mDotPaint);

            if (mShowWatermark) {
                CanvasHelper.drawWatermark(canvas);
            }
        } catch (NullPointerException e) {
            //View noch nicht initialisiert
        }
    }

    // </editor-fold>

    // <editor-fold desc="Touch events">

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Outside an emulator, any hover event switches on mHoverSupported. From then on ACTION_UP
        // continues the stroke instead of ending it, and getDeviceInformation reports air moves.
        int action = event.getAction() & MotionEvent.ACTION_MASK;

        if((!mHoverSupported) && (!mIsEmulator)) {
            mHoverSupported = true;
        }

        // hover events are only followed while a pointer is tracked
        if (mPointerId < 0) {
            return super.onHoverEvent(event);
        }

        // Hover move or enter extends the tracked stroke, and hover exit ends it and releases the
        // pointer.
        if ((action == MotionEvent.ACTION_HOVER_MOVE) ||
                (action == MotionEvent.ACTION_HOVER_ENTER)) {

            touchMove(event);
            invalidate();

            return true;
        } else if (action == MotionEvent.ACTION_HOVER_EXIT) {

            touchUp(event);
            invalidate();

            return true;
        }

        return super.onHoverEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gates run in order: warm-up time, enabled state, pointer index refresh, then pen/finger
        // filtering by the first active pen support flag. Only after these is the signature marked
        // as started and the action dispatched.
        SIGNificantLog.d("SigView, onTouchEvent " + Integer.toString(event.getAction() & MotionEvent.ACTION_MASK));

        boolean isFinger = false;

        if (!mFirstPointAllowed) { //es muss eine Zeit vergangen sein, sonst verarbeiten wir die Events nicht
            // Events stamped before mTimeReady4TouchEvents are consumed; both values use the
            // uptime clock. Once one event passes, the check is skipped for the rest of the view's
            // life unless setFirstPointAllowed(false) is called.
            if ((mTimeReady4TouchEvents == -1) || (mTimeReady4TouchEvents > event.getEventTime())) {
                return true;
            } else {
                mFirstPointAllowed = true;
            }
        }

        if (!isEnabled()) {
            return false;
        }

        /* reset mPointerIndex */
        if (mPointerId >= 0) {
            // Pointer indices shift as other fingers go down or up, so the tracked ID is mapped to
            // its index in this event. mPointerIndex, the array slot, is kept once set.
            mEventPointerIndex = event.findPointerIndex(mPointerId);

            /* Only set mPointerIndex, if it has not already been set (--> touchStart()).
             */
            if (mPointerIndex < 0) {
                mPointerIndex = mEventPointerIndex;
            }
        }
        /* --------------- */

        //---------------------------- get supported touch device informations ----------------------------
        if(mHTCPenSupport) {
            try {
                if (PenEvent.isPenEvent(event)) {
                    isFinger = false;
                } else {
                    isFinger = true;
                }
            } catch(NoSuchMethodError | Exception noSuch) {
                // If the pen API is missing at runtime, that path is switched off for good and pen
                // mode is recomputed from the remaining support flags.
                mHTCPenSupport = false;
                setIsAnyPenSupported((mSPenSupport || mThinkPadSupport || mHuaweiMediaPadM2Support || mHuaweiMediaPadM5ProSupport || mQualcommSnapdragonTabletSupport || mZStylusSupportedDeviceSupport || isFinger) ? true : false);
            }

            if (isFinger) {
                //ignore the input event it originates from a finger, thus doing nothing!
                return  true;
            }
        } else if(mSPenSupport) {
            // Each remaining support flag works the same way: only pen events continue, and finger
            // events are consumed without drawing, so they do not reach parent views either.
            if (isPenEvent(event)) {
                isFinger = false;
            } else {
                isFinger = true;
            }

            if (isFinger) {
                //ignore the input event it originates from a finger, thus doing nothing!
                return  true;
            }
        } else if(mThinkPadSupport) {
            if (isPenEvent(event)) {
                isFinger = false;
            } else {
                isFinger = true;
            }

            if (isFinger) {
                //ignore the input event it originates from a finger, thus doing nothing!
                return  true;
            }
        } else if(mHuaweiMediaPadM2Support) {
            if (isPenEvent(event)) {
                isFinger = false;
            } else {
                isFinger = true;
            }

            if (isFinger) {
                //ignore the input event it originates from a finger, thus doing nothing!
                return  true;
            }
        } else if(mHuaweiMediaPadM5ProSupport) {
            if (isPenEvent(event)) {
                isFinger = false;
            } else {
                isFinger = true;
            }

            if (isFinger) {
                //ignore the input event it originates from a finger, thus doing nothing!
                return  true;
            }
        } else if(mZStylusSupportedDeviceSupport) {
            if (isPenEvent(event)) {
                isFinger = false;
            } else {
                isFinger = true;
            }

            if (isFinger) {
                //ignore the input event it originates from a finger, thus doing nothing!
                return  true;
            }
        } else if(mQualcommSnapdragonTabletSupport) {
            if (isPenEvent(event)) {
                isFinger = false;
            } else {
                // The tool type is only logged; index 0 is used when no pointer is tracked.
                if(mEventPointerIndex >= 0) {
                    SIGNificantLog.d("SigView, onTouchEvent, it was a finger/unknown touch with type code: " + event.getToolType(mEventPointerIndex));
                } else {
                    SIGNificantLog.d("SigView, onTouchEvent, it was a finger/unknown touch with type code: " + event.getToolType(0));
                }

                isFinger = true;
            }

            if (isFinger) {
                //ignore the input event it originates from a finger, thus doing nothing!
                return  true;
            }
        } else {
            // Without a support flag: a detected pen switches the view into pen mode and changes
            // the hint text, and while pen mode is on, non-pen input is dropped. If pen detection
            // is off, the flag stays false and input passes while pen mode is off.
            boolean isPenEventFlag = false;

            if (mIsFlyer) {
                try {
                    isPenEventFlag = PenEvent.isPenEvent(event);
                } catch (NoSuchMethodError | Exception ignore) {
                    // pen API not available, treat as no pen event
                }
            } else if(mIsSPen) {
                isPenEventFlag = isPenEvent(event);
            } else if((mUseAutoPenDetection)) {
                isPenEventFlag = isPenEvent(event);
            }

            if (!this.mIsEmulator){
                if (!mIsAnyPenSupported && isPenEventFlag) {
                    SIGNificantLog.d("SigView, onTouchEvent, we have found a pen, even mIsAnyPenSupported is false! We change value to true!");

                    this.setIsAnyPenSupported(true);
                    this.setupPenHint();
                } else if (this.mIsAnyPenSupported && !isPenEventFlag) {
                    //ignore non-pen input while pen mode is active
                    return true;
                }
            }
        }

        // Listeners hear onSignatureStart once per signature; clear() and the idle timeout re-arm
        // it.
        if (!mSignatureInProgress) {
            for (SignatureTimeoutListener signatureTimeoutListener : mSignatureTimeoutListeners) {
                signatureTimeoutListener.onSignatureStart();
            }
            mSignatureInProgress = true;
        }

        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            // Both ACTION_DOWN and ACTION_POINTER_DOWN go to touchStart, which ignores them while
            // a pointer is already tracked.
            case MotionEvent.ACTION_DOWN:
                touchStart(event);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(event);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                //if hover is supported, the pen keeps moving above the screen, so we continue the move
                if (mHoverSupported) {
                    // With hover support, lifting the pen ends only the drawn segment (touchMove
                    // calls stopStroke); the pointer stays tracked until ACTION_HOVER_EXIT.
                    touchMove(event);
                } else {
                    touchUp(event);
                }

                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                touchStart(event);
                invalidate();
                break;
            // Without the pen API, a pointer-up may end the stroke (touchUp ignores other
            // pointers' releases). With it, a pen pointer-up continues the move, and other
            // pointer-ups are ignored.
            case MotionEvent.ACTION_POINTER_UP:

                if(!mHTCPenSupport)
                {
                    touchUp(event);
                    invalidate();
                }
                else
                if(PenEvent.isPenEvent(event)) {
                    touchMove(event);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                SIGNificantLog.d("Cancelled touch was received ... thus stopping stroke now!");
                touchCancel(event);
                invalidate();

                break;
            // Any other action is treated as a move.
            default:
                SIGNificantLog.d("unknown event action: " + event.getAction());
                touchMove(event);
                invalidate();
                break;
        }

        // Wall-clock time of the last handled event, read by the idle check. Events consumed by
        // the earlier gates do not update it.
        mTimeSinceLastTouchEvent = System.currentTimeMillis();
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // FLAG_WINDOW_IS_OBSCURED marks events delivered while another window overlaps this one.
        // The listener is told once per view.
        boolean viewIsObscured = (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0;
        SIGNificantLog.d("dispatchTouchEvent: view is obscured = " + viewIsObscured);

        if (viewIsObscured && !mHasBeenNotifiedThatViewIsObscured) {
            mHasBeenNotifiedThatViewIsObscured = true;
            if (mSigViewNotificationListener != null) {
                mSigViewNotificationListener.notifyIsObscured();
            }
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onFilterTouchEventForSecurity(MotionEvent ev) {
        // Shares the once-only flag with dispatchTouchEvent, so whichever sees an obscured event
        // first notifies the listener. The base method then applies the filter enabled in the
        // constructor.
        boolean viewIsObscured = (ev.getFlags()
                & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0;
        SIGNificantLog.d("onFilterTouchEventForSecurity: view is obscured = " + viewIsObscured);

        if (viewIsObscured && !mHasBeenNotifiedThatViewIsObscured) {
            mHasBeenNotifiedThatViewIsObscured = true;
            if (mSigViewNotificationListener != null) {
                mSigViewNotificationListener.notifyIsObscured();
            }
        }

        return super.onFilterTouchEventForSecurity(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        // Attaching starts the 500 ms idle polling loop, and detaching removes pending checks so
        // the Handler has none left queued.
        startLastSingInputChecking();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopLastSingInputChecking();
        super.onDetachedFromWindow();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Only the in-progress flag is saved, wrapped together with the base state; packets and
        // bitmaps are not part of the saved state.
        Parcelable basicState = super.onSaveInstanceState();

        Bundle b = new Bundle();
        b.putBoolean(STATE_SIGN_IN_PROGRESS, mSignatureInProgress);
        b.putParcelable("instanceState", basicState);
        return b;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Anything that is not this view's Bundle is passed straight to the base class.
        if (state instanceof Bundle) {
            Bundle b = (Bundle) state;
            mSignatureInProgress = b.getBoolean(STATE_SIGN_IN_PROGRESS);
            Parcelable basicState = b.getParcelable("instanceState");
            super.onRestoreInstanceState(basicState);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Starts following one pointer. A detected pen pointer is preferred; otherwise pointer 0 or
     * the palm-filtered choice is used. The point must lie inside the boundary rect, then its
     * first point and pressure are recorded and a stroke begins.
     */
    private void touchStart(MotionEvent event) {
        if (mPointerId >= 0) { //wir tracken nur einen Pointer
            return;
        }

        boolean isPenEventFlag = false;
        int targetPenPointerIndex = -1;

        if (mIsFlyer) {
            isPenEventFlag = PenEvent.isPenEvent(event);

            if(isPenEventFlag) {
                targetPenPointerIndex = event.getActionIndex();
            }
        } else if(mIsSPen) {
            isPenEventFlag = isPenEvent(event);

            if(isPenEventFlag) {
                targetPenPointerIndex = event.getActionIndex();
            }
        } else if ((mIsQualcommSnapdragonTablet) ||
                (mIsThinkPad) ||
                (mIsHuaweiMediaPadM2) ||
                (mIsHuaweiMediaPadM5Pro) ||
                (mIsZStylusSupportedDevice)) {
            isPenEventFlag = isPenEvent(event);

            if (isPenEventFlag) {
                targetPenPointerIndex = event.getActionIndex();
            }

        } else if ((mUseAutoPenDetection))
        {
            int targetPointerIndex = event.getActionIndex();

            isPenEventFlag = isPenEvent(event);

            if(isPenEventFlag) {
                targetPenPointerIndex = targetPointerIndex;
            }
        }

        // The boundary depends on whether anything has been drawn yet (intersect mode), so it is
        // refreshed before the start point is tested.
        setBoundaryRect();

        // A finger on distinct-multitouch hardware. Without palm protection, pointer 0 must be
        // inside the boundary; with it, check4EventPointer chooses a pointer and also sets
        // mPointerId.
        if (!isPenEventFlag && mDeviceSupports_FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT) {
            if (!mUsePalmProtection) {
                /* Without palm protection always use the pointer index 0.
                 */

                float cursorX = event.getX(0);
                float cursorY = event.getY(0);

                if (check4PointerInSignRect(cursorX,cursorY,mBoundaryRect,mBoundaryRect.right, mBoundaryRect.left)) {
                    mEventPointerIndex = 0;
                    mPointerIndex = 0;
                } else {
                    return;
                }

            } else {
                check4EventPointer(event);

                if (mEventPointerIndex < 0) {
                    return; //kein Pointer einsetzen!  ... pointerDown-Version, Doppelsicherung
                }
            }

        } else {
            // follow the pen pointer if one was detected, otherwise pointer index 0
            int startPointerIndex = 0;

            // A pen pointer found above replaces the default index 0, so the pen starts the stroke
            // even when a finger touched first.
            if(targetPenPointerIndex >= 0) {
                startPointerIndex = targetPenPointerIndex;
            }

            float cursorX = event.getX(startPointerIndex);
            float cursorY = event.getY(startPointerIndex);

            if (check4PointerInSignRect(cursorX, cursorY, mBoundaryRect, mBoundaryRect.right, mBoundaryRect.left)) {
                mEventPointerIndex = startPointerIndex;
                mPointerIndex = startPointerIndex;
            } else {
                return;
            }
        }

        // From here on the pointer is followed by ID; the first point and pressure go into the
        // slot selected by mPointerIndex.
        mPointerId = event.getPointerId(mEventPointerIndex);
        SIGNificantLog.d("touchStart: We just follow pointer with ID: " + mPointerId);

        mLastPoint[mPointerIndex].set(event.getX(mEventPointerIndex), event.getY(mEventPointerIndex));
        mLastPressure[mPointerIndex] = event.getPressure(mEventPointerIndex);

        // During a fake start only the position is recorded; touchMove starts the stroke itself
        // once the pointer is inside.
        if (mFakeStart) {
            SIGNificantLog.d("Fake-Start is still active, therefore I stop touchStart!");
            return;
        }

        if (mSigViewNotificationListener != null) {
            mSigViewNotificationListener.notifySignatureIsAvailable(true);
        }

        // Locks the orientation for the signature; clear() releases it again, and the listed app
        // types skip the lock.
        if (!AppContext.isSignOnPhoneApp() && !AppContext.isESAWApp()) {
            this.handleOrientation(true);
        }

        startStroke(event);
    }

    /**
     * Null packets, and any packet while no list is set, are ignored. The listener sees every
     * stored packet; callers add the matching colour entry themselves.
     */
    private void addSignaturePacket(Packet aPacket) {
        if (aPacket != null) {
            if (mSignaturePackets != null) {
                mSignaturePackets.add(aPacket);

                if (mSigViewNotificationListener != null) {
                    mSigViewNotificationListener.notifySignaturePacketAdded(aPacket);
                }
            }
        }
    }

    private void startStroke(MotionEvent event) {
        float pressure = 0.f;

        try
        {
            // An invalid index makes getPressure throw, and the stroke is then not started.
            pressure = event.getPressure(mEventPointerIndex);
        }
        catch(Exception e)
        {
            SIGNificantLog.d("startStroke, exception: " + e.getLocalizedMessage() + ", mEventPointerIndex: " + mEventPointerIndex);
            return;
        }

        // The path restarts at the first point, and the segment counter used for tap detection is
        // reset.
        mPixelCounter = 0;

        if (mPath == null) {
            mPath = new Path();
        }

        mPath.reset();
        mPath.moveTo(mLastPoint[mPointerIndex].x, mLastPoint[mPointerIndex].y);

        long time = event.getEventTime();

        if (mSignaturePackets != null) {
            // Only a packet newer than the last stored one is added, which keeps times strictly
            // increasing. Pressure 0..1 is scaled to 0..1024; without pressure support a constant
            // 100 is stored, which matches the 0..100 range in getDeviceInformation. Coordinates
            // have the screen offsets removed.
            if ((mSignaturePackets.size() == 0) || (mSignaturePackets.size() > 0) && (mSignaturePackets.get(mSignaturePackets.size() - 1).getTime() < time)) {
                if (mPressureSupported) {

                    addSignaturePacket(
                            new Packet(
                                    mLastPoint[mPointerIndex].x - mSignAreaScreenHorizontalOffset,
                                    mLastPoint[mPointerIndex].y - mSignAreaScreenVerticalOffset,
                                    1024 * pressure,
                                    time));
                    mSignatureColors.add(mSignatureColor);

                    mPaint.setStrokeWidth(mSignatureThickness * pressure);

                } else {
                    addSignaturePacket(
                            new Packet(
                                    mLastPoint[mPointerIndex].x - mSignAreaScreenHorizontalOffset,
                                    mLastPoint[mPointerIndex].y - mSignAreaScreenVerticalOffset,
                                    100.f,
                                    time));
                    mSignatureColors.add(mSignatureColor);

                    mPaint.setStrokeWidth(mSignatureThickness);
                }
            }
        }

        // The start point may become the new leftmost or rightmost point, which check4EventPointer
        // uses.
        if (mLastPoint[mPointerIndex].x > mLargestXPoint.x) {
            mLargestXPoint.set(mLastPoint[mPointerIndex]);
        }
        if (mLastPoint[mPointerIndex].x < mSmallestXPoint.x) {
            mSmallestXPoint.set(mLastPoint[mPointerIndex]);
        }
        mLatestPoint.set(mLastPoint[mPointerIndex]);
    }

    /**
     * Returns true if the touch event is inside the touchable area of the page, otherwise false.
     *
     * @param event MotionEvent...
     */
    private boolean touchMoveInBounds(MotionEvent event) {

        // Bounds are the view's own edges in parent coordinates, inset by 5 px, with the bottom
        // extended by the button bar height; pointer 0's x and y are compared against them. For
        // example, a view at 0,0..1000,800 with a 100 px bar accepts 5 < x < 995 and 5 < y < 895.
        int left = (int) (this.getLeft() + TOUCH_BORDER_PADDING);
        int right = (int)(this.getRight() - TOUCH_BORDER_PADDING);
        int buttonBarHeight = (int) getResources().getDimension(R.dimen.capturesignature_buttonBar_size);
        int top = (int)(this.getTop() + TOUCH_BORDER_PADDING);
        int bottom = this.getBottom() - TOUCH_BORDER_PADDING + buttonBarHeight;

        if ((event.getX() > left) && (event.getX() < right) &&
                (event.getY() > top) && (event.getY() < bottom)) {
            return true;
        }

        return false;
    }

    private void touchMove(MotionEvent event) {
        // Extends the tracked stroke. It clips against the boundary (fake start or stop at the
        // edges), smooths samples into quadratic segments, stores packets, and commits segments to
        // mCanvas.
        if (mPointerId < 0) {
            SIGNificantLog.d("touchMove, mPointerId: " + mPointerId + " --> kein MOVE für uns!");
            return; //kein MOVE für uns!
        }

        // Leaving the view ends the stroke as a touch up, except in the enroll app.
        if (!AppContext.isEnrollApp() && !touchMoveInBounds(event)) {
            // this means, the user has moved outside of the 'page'
            touchUp(event);
            return;
        }

        int actionMask = event.getAction() & MotionEvent.ACTION_MASK;

        setBoundaryRect();

        // With palm protection and no pen mode, the signing pointer is chosen again on every move,
        // because a palm may have landed closer to the writing.
        if (mUsePalmProtection && (!mIsAnyPenSupported)) {
            /* Re-evaluate which pointer is the signing one, since a palm can
             * interfere with the signing process.
             */

            if (mDeviceSupports_FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT) {
                check4EventPointer(event);

                if (mEventPointerIndex < 0) {
                    return; //no pointer is suitable ... thus let's stop!
                }
            }
        }

        try {
            mAktPoint[mPointerIndex].set(event.getX(mEventPointerIndex), event.getY(mEventPointerIndex));
            mAktPressure[mPointerIndex] = event.getPressure(mEventPointerIndex);
        }
        catch(Exception e)
        {
            e.printStackTrace();

            SIGNificantLog.d("touchMove, exception: " + e.getLocalizedMessage() + ", mEventPointerIndex: " + mEventPointerIndex);

            //release pointers and forget them ... ie. act as if nothing had happened ... observe another area of the screen the next time!
            mPointerId = -1;
            mEventPointerIndex = -1;
            mPointerIndex = -1;

            return;
        }

        // Boundary cases. Both points inside clears the fake start. Previous and current outside
        // only advances. Previous outside and current inside clamps the previous point to the edge
        // and sets the fake start. Previous inside and current outside clamps the current point
        // and sets abort. For example, with boundary top 100, last y 80 and current y 150, last y
        // becomes 100 and a new stroke starts there.
        boolean abort = false;
        if ((check4PointInBoundaryRect(mAktPoint[mPointerIndex])) && (check4PointInBoundaryRect(mLastPoint[mPointerIndex]))) {
            mFakeStart = false;
        } else {
            SIGNificantLog.d("touchMove: someone is outside!");
            if ((mLastPoint[mPointerIndex].y < mBoundaryRect.top)
                    || (mLastPoint[mPointerIndex].x < mBoundaryRect.left)
                    || (mLastPoint[mPointerIndex].y > mBoundaryRect.bottom)
                    || (mLastPoint[mPointerIndex].x > mBoundaryRect.right)) {
                //die alten Koordinaten liegen außerhalb: Prüfe, ob aktuelle Punkte innerhalb liegen und starte wenn ja für das innere Teilstück neu!
                SIGNificantLog.d("touchMove: one of the old values is outside!");
                if ((mAktPoint[mPointerIndex].y < mBoundaryRect.top)
                        || (mAktPoint[mPointerIndex].y > mBoundaryRect.bottom)
                        || (mAktPoint[mPointerIndex].x < mBoundaryRect.left)
                        || (mAktPoint[mPointerIndex].x > mBoundaryRect.right)) {
                    SIGNificantLog.d("touchMove: One of the current values is outside!");
                    mLastPoint[mPointerIndex].set(mAktPoint[mPointerIndex]);
                    SIGNificantLog.d("touchMove: Nothing to do anymore, return!");
                    return;
                } else {
                    SIGNificantLog.d("touchMove: But all current values are inside! We make a fake start!");
                    //wir simulieren einen Start ab einem Punkt außerhalb
                    mFakeStart = true;
                    /*
                     * mLastPoint wird auf den Rand von BoundaryRect gesetzt, damit der neue Teilstrich innerhalb beginnt.
                     */
                    if (mLastPoint[mPointerIndex].y < mBoundaryRect.top) {
                        mLastPoint[mPointerIndex].y = mBoundaryRect.top;

                    } else if (mLastPoint[mPointerIndex].y > mBoundaryRect.bottom) {
                        mLastPoint[mPointerIndex].y = mBoundaryRect.bottom;

                    } else {
                        mLastPoint[mPointerIndex].y = mAktPoint[mPointerIndex].y;

                    }

                    if (mLastPoint[mPointerIndex].x < mBoundaryRect.left) {
                        mLastPoint[mPointerIndex].x = mBoundaryRect.left;

                    } else if (mLastPoint[mPointerIndex].x > mBoundaryRect.right) {
                        mLastPoint[mPointerIndex].x = mBoundaryRect.right;

                    } else {
                        mLastPoint[mPointerIndex].x = mAktPoint[mPointerIndex].x;
                    }
                }
            } else {
                // mLastPoint takes the raw current position before clamping, so the next event
                // sees it as outside and does not draw along the edge.
                mLastPoint[mPointerIndex].set(mAktPoint[mPointerIndex]);
                boolean nYChanged = false;
                boolean nXChanged = false;
                if (mAktPoint[mPointerIndex].y < mBoundaryRect.top) {
                    mAktPoint[mPointerIndex].y = mBoundaryRect.top;
                    nYChanged = true;

                } else if (mAktPoint[mPointerIndex].y > mBoundaryRect.bottom) {
                    mAktPoint[mPointerIndex].y = mBoundaryRect.bottom;
                    nYChanged = true;
                }
                if (mAktPoint[mPointerIndex].x < mBoundaryRect.left) {
                    mAktPoint[mPointerIndex].x = mBoundaryRect.left;
                    nXChanged = true;

                } else if (mAktPoint[mPointerIndex].x > mBoundaryRect.right) {
                    mAktPoint[mPointerIndex].x = mBoundaryRect.right;
                    nXChanged = true;
                }

                //wir simulieren einen stop am Rand, stop von move nicht up!
                abort = nYChanged || nXChanged;
                mFakeStart = false;
            }
        }

        // The abort ends the segment at the edge without releasing the pointer, so the same finger
        // can re-enter and continue.
        if (abort) {
            SIGNificantLog.d("fake stop!");
            stopStroke(event, true);

            return;
        }

        // The fake start is still true here; startStroke begins a new segment at the clamped edge
        // point. The next move with both points inside clears it.
        if (mFakeStart) {
            SIGNificantLog.d("fake start!");
            startStroke(event);

            return;
        }

        float historicalXs = 0;
        float historicalYs = 0;
        float pressure_old = mLastPressure[mPointerIndex];
        float historicalXs2 = mLastPoint[mPointerIndex].x;
        float historicalYs2 = mLastPoint[mPointerIndex].y;

        int tool = event.getToolType(mEventPointerIndex);

        //The below code is to capture any firmware reporting failure.
        if (!mPressureSupported && MotionEvent.TOOL_TYPE_STYLUS == tool) {
            // Once a stylus tool type is seen, pressure stays on for the rest of the view's life.
            SIGNificantLog.w("Significant", "SigView, touchMove, A pen was detected with MotionEvent.TOOL_TYPE_STYLUS. Pressure support will be activated!");
            mPressureSupported = true;
        }

        // For touch actions, each historical sample inside the boundary adds a quadratic segment
        // with the previous sample as control point and the midpoint as end, which smooths the
        // line. For example, samples (0,0) and then (10,0) give a segment ending at (5,0). Hover
        // events skip the history.
        if ((actionMask != MotionEvent.ACTION_HOVER_MOVE) &&
                (actionMask != MotionEvent.ACTION_HOVER_ENTER) &&
                (actionMask != MotionEvent.ACTION_HOVER_EXIT)) {
            historicalXs2 = mLastPoint[mPointerIndex].x;
            historicalYs2 = mLastPoint[mPointerIndex].y;

            for (int i = 0; i < event.getHistorySize(); i++) {
                historicalXs = event.getHistoricalX(mEventPointerIndex, i);
                historicalYs = event.getHistoricalY(mEventPointerIndex, i);
                float pressure = event.getHistoricalPressure(mEventPointerIndex, i);

                if (check4PointInBoundaryRect(historicalXs, historicalYs)) {
                    // on a pressure change the segment so far is drawn with the previous pressure
                    if ((pressure != pressure_old) && mUseAutoPenDetection && mPressureSupported) {
                        mPaint.setStrokeWidth(mSignatureThickness * pressure_old);
                        mPath.quadTo(historicalXs2, historicalYs2, (historicalXs + historicalXs2) / 2, (historicalYs + historicalYs2) / 2);
                        mPath.setLastPoint(historicalXs, historicalYs);
                        mCanvas.drawPath(mPath, mPaint);
                        mPath.reset();
                        mPath.moveTo(historicalXs, historicalYs);
                        mPath.lineTo(historicalXs, historicalYs);


                        historicalXs2 = historicalXs;
                        historicalYs2 = historicalYs;
                        pressure_old = pressure;
                    } else {
                        mPath.quadTo(historicalXs2, historicalYs2, (historicalXs + historicalXs2) / 2, (historicalYs + historicalYs2) / 2);

                        historicalXs2 = historicalXs;
                        historicalYs2 = historicalYs;
                    }
                }
            }
        }

        // The current sample becomes the previous one for the next event, before the path and
        // packets are finished.
        mLastPoint[mPointerIndex].set(mAktPoint[mPointerIndex]);
        mLastPressure[mPointerIndex] = mAktPressure[mPointerIndex];

        int m = mEventPointerIndex;

        // The current point adds one more midpoint segment. ACTION_UP reaches this method only
        // with hover support, and there it closes the drawn segment.
        if (actionMask == MotionEvent.ACTION_MOVE) {
            mPath.quadTo(historicalXs2, historicalYs2, (mAktPoint[mPointerIndex].x + historicalXs2) / 2, (mAktPoint[mPointerIndex].y + historicalYs2) / 2);
            mPixelCounter++;
        } else if(actionMask == MotionEvent.ACTION_UP) {
            stopStroke(event, false);
        }

        if(mPressureSupported)
        {
            // If the first historical sample is not newer than the last stored packet, it was
            // already recorded and is skipped. detectInvalidEvents then filters each remaining
            // sample by time order.
            boolean append = true;
            if ((event.getHistorySize() > 0) && (mSignaturePackets.size() > 0)) {
                if (mSignaturePackets.get(mSignaturePackets.size() - 1).getTime() >= event.getHistoricalEventTime(0)) {
                    append = false;
                }
            }

            int i = append ? 0 : 1;

            //holen uns alle historischen Punkte
            for (; i < event.getHistorySize(); i++) {
                if (check4PointInBoundaryRect(event.getHistoricalX(m, i), event.getHistoricalY(m, i))) {
                    /*
                     * data points and pressures have the same history index
                     * */
                    if (!detectInvalidEvents(event, i)) {
                        addSignaturePacket(
                                new Packet(
                                        event.getHistoricalX(m, i) - mSignAreaScreenHorizontalOffset,
                                        event.getHistoricalY(m, i) - mSignAreaScreenVerticalOffset,
                                        1024 * event.getHistoricalPressure(m, i),
                                        event.getHistoricalEventTime(i)));
                        mSignatureColors.add(mSignatureColor);
                    }
                }
            }

            //anhängen, falls dieses Event noch nicht untersucht wurde
            if ((mSignaturePackets.size() > 0) && (mSignaturePackets.get(mSignaturePackets.size() - 1).getTime() < event.getEventTime())) {
                addSignaturePacket(
                        new Packet(
                                (mAktPoint[mPointerIndex].x - mSignAreaScreenHorizontalOffset),
                                (mAktPoint[mPointerIndex].y - mSignAreaScreenVerticalOffset),
                                1024 * event.getPressure(m),
                                event.getEventTime()));
                mSignatureColors.add(mSignatureColor);
            }

            // With pressure, every move is drawn at once with a width scaled by its pressure, and
            // the path restarts at the current point, so the width varies per segment. Without
            // pressure the path keeps growing until stopStroke draws it.
            if (actionMask == MotionEvent.ACTION_MOVE) {
                mPaint.setStrokeWidth(mSignatureThickness * event.getPressure(m));
                mPath.setLastPoint(mAktPoint[mPointerIndex].x, mAktPoint[mPointerIndex].y);
                mCanvas.drawPath(mPath, mPaint);
                mPath.reset();
                mPath.moveTo(mAktPoint[mPointerIndex].x, mAktPoint[mPointerIndex].y);
                mPath.lineTo(mAktPoint[mPointerIndex].x, mAktPoint[mPointerIndex].y);
            }
        } else {
            // The same history and current-sample logic with the constant pressure 100.
            boolean append = true;
            if ((event.getHistorySize() > 0) && (mSignaturePackets.size() > 0)) {
                if (mSignaturePackets.get(mSignaturePackets.size() - 1).getTime() >= event.getHistoricalEventTime(0)) {
                    append = false;
                }
            }

            int i = append ? 0 : 1;
            for (; i < event.getHistorySize(); i++) {
                if (check4PointInBoundaryRect(event.getHistoricalX(m, i), event.getHistoricalY(m, i))) {
                    if (!detectInvalidEvents(event, i)) {
                        addSignaturePacket(
                                new Packet(
                                        event.getHistoricalX(m, i) - mSignAreaScreenHorizontalOffset,
                                        event.getHistoricalY(m, i) - mSignAreaScreenVerticalOffset,
                                        100.f,
                                        event.getHistoricalEventTime(i)));
                        mSignatureColors.add(mSignatureColor);
                    }
                }
            }

            if ((mSignaturePackets.size() > 0) && (mSignaturePackets.get(mSignaturePackets.size() - 1).getTime() < event.getEventTime())) {
                addSignaturePacket(
                        new Packet(
                                mAktPoint[mPointerIndex].x - mSignAreaScreenHorizontalOffset,
                                mAktPoint[mPointerIndex].y - mSignAreaScreenVerticalOffset,
                                100f,
                                event.getEventTime()));
                mSignatureColors.add(mSignatureColor);
            }
        }

        // The latest point and the x extremes feed the palm filtering in check4EventPointer.
        if (mAktPoint[mPointerIndex].x > mLargestXPoint.x) {
            mLargestXPoint.set(this.mAktPoint[mPointerIndex]);
        }
        if (mAktPoint[mPointerIndex].x < mSmallestXPoint.x) {
            mSmallestXPoint.set(mAktPoint[mPointerIndex]);
        }
        mLatestPoint.set(mAktPoint[mPointerIndex]);
    }

    private void touchUp(MotionEvent event) {
        // Events arriving while no pointer is tracked do nothing.
        if (mPointerId < 0) {
            return;  //wir tracken anderen Pointer!
        }

        int actionMask = event.getAction() & MotionEvent.ACTION_MASK;

        // In multi-pointer events only the release of the tracked pointer ends the stroke;
        // releases of other pointers are ignored.
        if (event.getPointerCount() > 1) {
            int actionIndex = event.getActionIndex();
            if (actionIndex != mEventPointerIndex) {
                SIGNificantLog.d("touchUp: We follow pointer " + mEventPointerIndex + ", but pointer " + actionIndex + " was increased. It doesn't matter, we continue!");
                return;
            }

            // Without distinct multitouch, an ACTION_UP while tracking index 1 is also ignored.
            if (!mDeviceSupports_FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT) {
                SIGNificantLog.d("touchUp: mDeviceSupports_FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT == false!");
                if ((mEventPointerIndex == 1) && (actionMask == MotionEvent.ACTION_UP)) {
                    SIGNificantLog.d("touchUp: we follow pointer 1, but pointer 0 was increased. It doesn't matter, we continue!");
                    return;
                }
            }
        }

        try
        {
            mAktPoint[mPointerIndex].set(event.getX(mEventPointerIndex), event.getY(mEventPointerIndex));
            mAktPressure[mPointerIndex] = event.getPressure(mEventPointerIndex);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            SIGNificantLog.d("touchUp, exception: " + e.getLocalizedMessage() + ", mEventPointerIndex: " + mEventPointerIndex);

            //release pointers and forget them ... ie. act as if nothing had happened ... observe another area of the screen the next time!
            mPointerId = -1;
            mEventPointerIndex = -1;
            mPointerIndex = -1;

            return;
        }

        // The end point is clamped into the boundary, the stroke is closed with a final packet,
        // and the pointer is released.
        if (mAktPoint[mPointerIndex].y < mBoundaryRect.top) {
            mAktPoint[mPointerIndex].y = mBoundaryRect.top;
        } else if (mAktPoint[mPointerIndex].y > mBoundaryRect.bottom) {
            mAktPoint[mPointerIndex].y = mBoundaryRect.bottom;
        }

        if (mAktPoint[mPointerIndex].x < mBoundaryRect.left) {
            mAktPoint[mPointerIndex].x = mBoundaryRect.left;
        } else if (mAktPoint[mPointerIndex].x > mBoundaryRect.right) {
            mAktPoint[mPointerIndex].x = mBoundaryRect.right;
        }

        stopStroke(event, true);

        SIGNificantLog.d("touchUp, we forget our pointer with ID: " + mPointerId);

        mPointerId = -1;
        mPointerIndex = -1;
        mEventPointerIndex = -1;
    }

    /**
     * Closes the current stroke. setAktualPoint asks for final packets at the current point;
     * touchMove passes false for a hover-mode ACTION_UP. A tap or a too-short stroke can instead
     * discard the whole signature through clear().
     */
    private void stopStroke(MotionEvent event, boolean setAktualPoint) {
        float pressure = 0.f;

        try
        {
            // If the tracked index is no longer valid, the stroke is left open.
            pressure = event.getPressure(mEventPointerIndex);
        }
        catch(Exception e)
        {
            SIGNificantLog.d("stopStroke, exception: " + e.getLocalizedMessage() + ", mEventPointerIndex: " + mEventPointerIndex);
            return;
        }

        // A tap with no movement and no segments: if first points are allowed or more than two
        // packets exist, a 2 px dot is drawn. Without pressure, two extra packets 1 px to the
        // right and 1 px down, at +1 and +2 ms, give it a length. Otherwise everything is cleared.
        if (mAktPoint[mPointerIndex].equals(mLastPoint[mPointerIndex].x, mLastPoint[mPointerIndex].y) && mPixelCounter == 0) {
            if (mFirstPointAllowed || (mSignaturePackets.size() > 2)) {
                mDotPath.reset();
                mDotPath.moveTo(mAktPoint[mPointerIndex].x, mAktPoint[mPointerIndex].y);
                mDotPath.addCircle(mAktPoint[mPointerIndex].x, mAktPoint[mPointerIndex].y, 2.f, Path.Direction.CW);
                mCanvas.drawPath(mDotPath, mDotPaint);
                mDotPath.reset();
                if (!mPressureSupported) {
                    Packet p = mSignaturePackets.get(mSignaturePackets.size() - 1);
                    addSignaturePacket(new Packet(p.getXF() + 1, p.getYF(), p.getPressureF(), p.getTime() + 1));
                    mSignatureColors.add(mSignatureColor);
                    addSignaturePacket(new Packet(p.getXF(), p.getYF() + 1, p.getPressureF(), p.getTime() + 2));
                    mSignatureColors.add(mSignatureColor);
                }
            } else { // here we are abandoning the stroke, since we haven't allowed the first point yet, thus all deleted!!
                clear();
                return;
            }
        } else if ((mAktPoint[mPointerIndex].equals(mLastPoint[mPointerIndex].x, mLastPoint[mPointerIndex].y)) && (mSignaturePackets.size() <= 2)) {
            // a stroke ending where it started with at most two packets is abandoned
            clear();
            return;
        }

        //reset last added point to current one
        mPath.setLastPoint(mAktPoint[mPointerIndex].x, mAktPoint[mPointerIndex].y);

        long time = event.getEventTime();

        //sicherstellen, dass wir einen letzten Punkt mit aktueller Koordinate im Pfad haben
        if (setAktualPoint && (mSignaturePackets != null) && (mSignaturePackets.size() > 0) && (mSignaturePackets.get(mSignaturePackets.size() - 1).getTime() >= time)) {
            ;
        } else if (setAktualPoint && (mSignaturePackets != null) && (mSignaturePackets.size() > 0)) {
            int index = mSignaturePackets.size() - 1;
            Packet p = mSignaturePackets.get(index);

            if ((p.getX() != mAktPoint[mPointerIndex].x) || (p.getY() != mAktPoint[mPointerIndex].y)) {
                if (mPressureSupported) {
                    addSignaturePacket(new Packet(mAktPoint[mPointerIndex].x - mSignAreaScreenHorizontalOffset,
                            mAktPoint[mPointerIndex].y - mSignAreaScreenVerticalOffset,
                            0,
                            time));
                    mSignatureColors.add(mSignatureColor);                             //this point is a stop/pen-up coordinate, therefore pressure 0

                    mPaint.setStrokeWidth(mSignatureThickness * pressure);
                } else {
                    addSignaturePacket(new Packet(mAktPoint[mPointerIndex].x - mSignAreaScreenHorizontalOffset,
                            mAktPoint[mPointerIndex].y - mSignAreaScreenVerticalOffset,
                            100f,
                            time));
                    mSignatureColors.add(mSignatureColor);

                    mPaint.setStrokeWidth(mSignatureThickness);
                }
            }

            if (!mHoverSupported || !mPressureSupported) {
                addSignaturePacket(new Packet(mAktPoint[mPointerIndex].x - mSignAreaScreenHorizontalOffset,
                        mAktPoint[mPointerIndex].y - mSignAreaScreenVerticalOffset,
                        0,
                        time));
                mSignatureColors.add(mSignatureColor);                             //this point is a stop/pen-up coordinate, therefore pressure 0
            }
        }

        // The path is committed to the stroke bitmap and restarted at the end point, so a
        // following fake start or move continues from there.
        mCanvas.drawPath(mPath, mPaint);

        mPath.reset();
        mPath.moveTo(mAktPoint[mPointerIndex].x, mAktPoint[mPointerIndex].y);

        if (mAktPoint[mPointerIndex].x > mLargestXPoint.x) {
            mLargestXPoint.set(this.mAktPoint[mPointerIndex]);
        }

        if (mAktPoint[mPointerIndex].x < mSmallestXPoint.x) {
            mSmallestXPoint.set(this.mAktPoint[mPointerIndex]);
        }

        mLatestPoint.set(this.mAktPoint[mPointerIndex]);
    }

    private void touchCancel(MotionEvent event) {
        // A cancel ends the stroke at the last known point rather than at the cancelled position,
        // then releases the pointer.
        if (mPointerId < 0) {
            return;  //wir tracken anderen Pointer!
        }

        try
        {
            mAktPoint[mPointerIndex].set(mLastPoint[mPointerIndex]);
            mAktPressure[mPointerIndex] = mLastPressure[mPointerIndex];
        }
        catch(Exception e)
        {
            e.printStackTrace();
            SIGNificantLog.d("touchCancel, exception: " + e.getLocalizedMessage() + ", mEventPointerIndex: " + mEventPointerIndex);

            //release pointers and forget them ... ie. act as if nothing had happened ... observe another area of the screen the next time!
            mPointerId = -1;
            mEventPointerIndex = -1;
            mPointerIndex = -1;

            return;
        }

        stopStroke(event, true);

        SIGNificantLog.d("touchCancel, we forget now our pointer with ID: " + mPointerId);

        mPointerId = -1;
        mPointerIndex = -1;
        mEventPointerIndex = -1;
    }

    /**
     * Returns false (valid) when the sample is newer than the last stored packet and, for i > 0,
     * newer than the previous historical sample. For example, with the last packet at 1000 ms and
     * samples at 1004 and 1004, the second is rejected. An empty or missing packet list rejects
     * every sample.
     */
    private boolean detectInvalidEvents(MotionEvent event, int i) {
        long historicalEventTime = event.getHistoricalEventTime(i);

        if ((mSignaturePackets != null) && (mSignaturePackets.size() > 0) && (mSignaturePackets.get(mSignaturePackets.size() - 1).getTime() < historicalEventTime)) {
            /* this checks, whether the values recorded are in good time order,
             * else they are not added to the signature.
             * */
            if (i > 0) {
                long eventTime = event.getHistoricalEventTime(i);
                long eventBeforeTime = event.getHistoricalEventTime(i - 1);

                if (eventBeforeTime < eventTime) {
                    return false;
                } else {
                    SIGNificantLog.d("SigView, touchMove, time failure in touch events!");
                }
            } else {
                return false;
            }
        } else {
            /* The historical touch data cannot be compared to the last packet inserted into
             * the signature packets, thus it is declared invalid.
             */
            SIGNificantLog.d("SigView, touchMove, cannot compare historical touch to signature packets ... thus better declare this invalid!");
        }

        return true;
    }

    private static int getPenPointerIndex(MotionEvent e) {
        // Index of the first pointer whose tool type is TOOL_TYPE_STYLUS, or -1 when the event has
        // none.
        int ptrCount = e.getPointerCount();
        for (int n = 0; n < ptrCount; ++n) {
            if (e.getToolType(n) == MotionEvent.TOOL_TYPE_STYLUS) {
                return n;
            }
        }
        return -1;
    }

    /**
     * Checks whether the event originates from a stylus pointer.
     *
     * @param event the motion event
     * @return true if the event is a pen event
     */
    private static boolean isPenEvent(MotionEvent event) {
        String eventName = "";
        boolean isSupposedToBeAPenEvent = false;
        // Down and up actions count as pen only if the acting pointer is the stylus; all other
        // actions count if any pointer is a stylus. For example, a finger's ACTION_POINTER_DOWN at
        // index 1 while the pen is at index 0 is not a pen event, but the following ACTION_MOVE
        // is.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                eventName = "ACTION_DOWN";
                isSupposedToBeAPenEvent = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                eventName = "ACTION_POINTER_DOWN";
                isSupposedToBeAPenEvent = true;
                break;
            case MotionEvent.ACTION_MOVE:
                eventName = "ACTION_MOVE";
                isSupposedToBeAPenEvent = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                eventName = "ACTION_CANCEL";
                isSupposedToBeAPenEvent = false;
                break;
            case MotionEvent.ACTION_UP:
                eventName = "ACTION_UP";
                isSupposedToBeAPenEvent = true;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                eventName = "ACTION_POINTER_UP";
                isSupposedToBeAPenEvent = true;
                break;
            default:
                eventName = Integer.valueOf(event.getAction()).toString();
                isSupposedToBeAPenEvent = false;

        }

        int penPointerIndex = getPenPointerIndex(event);

        if ((penPointerIndex >= 0) && ((!isSupposedToBeAPenEvent) || (event.getActionIndex() == penPointerIndex))) {
            SIGNificantLog.d("isPenEvent, action: " + eventName + " is from a pen!");
            return true;
        } else {
            if (isSupposedToBeAPenEvent) {
                SIGNificantLog.d("isPenEvent, action: " + eventName + ", penPointerIndex: " + penPointerIndex + ", event.getActionIndex(): " + event.getActionIndex() + ". so this is NOT a pen event!");
            }
        }

        return false;
    }

    /**
     * Picks the pointer that is most likely the signing one (and not a palm) and
     * sets the event pointer index and pointer id accordingly.
     *
     * @param event MotionEvent
     */
    private void check4EventPointer(MotionEvent event) {
        // maxX and minX start just outside the boundary, so any qualifying pointer replaces them;
        // the loops then keep the leftmost or rightmost candidate.
        float maxX = mBoundaryRect.right + 1;
        float minX = mBoundaryRect.left - 1;
        int newEventPointerIndex = -1;
        int pointerCount = event.getPointerCount();

        if (mLeft2RightLang) { //wenn wir Schreiben von links nach rechts ............
            // The right limit grows with the signature: only up to mHalf before any packet, then
            // up to mTwoThird, and the full width once the largest x reaches mHalf. For example,
            // with a boundary of 100..700 the limit is 400, then 500, then 700.
            float rightXLimit;
            if (mSignaturePackets.size() > 0) {
                if (mLargestXPoint.x >= mTwoThird) {
                    rightXLimit = mBoundaryRect.right;
                } else if (mLargestXPoint.x >= mHalf) {
                    rightXLimit = mBoundaryRect.right;
                } else {
                    rightXLimit = mTwoThird;
                }
            } else {
                rightXLimit = mHalf;
            }

            // Right-handed writers get the leftmost qualifying pointer, left-handed ones the
            // rightmost. A candidate must also lie left of the largest x so far, or within mHalf
            // pixels of that point.
            if (mRightHanded) {
                for (int i = 0; i < pointerCount; i++) {
                    //prüfen, ob Pointer innerhalb vom Rechteck liegt und zur bisherigen Unterschrift passt
                    if ((check4PointerInSignRect(event.getX(i), event.getY(i), mBoundaryRect, rightXLimit, mBoundaryRect.left)) &&
                            (event.getX(i) < maxX) &&
                            ((mLargestXPoint.x == -1) || (mLatestPoint.x == -1) || (event.getX(i) <= mLargestXPoint.x) ||
                            (Calculate.distance(event.getX(i), event.getY(i), mLargestXPoint.x, mLargestXPoint.y) <= mHalf))) {
                        maxX = event.getX(i);
                        newEventPointerIndex = i;
                    }
                }
            } else {
                for (int i = 0; i < pointerCount; i++) {
                    if ((check4PointerInSignRect(event.getX(i), event.getY(i), mBoundaryRect, rightXLimit, mBoundaryRect.left)) &&
                            (event.getX(i) > minX) &&
                            ((mLargestXPoint.x == -1) || (mLatestPoint.x == -1) || (event.getX(i) <= mLargestXPoint.x) ||
                            (Calculate.distance(event.getX(i), event.getY(i), mLargestXPoint.x, mLargestXPoint.y) <= mHalf))) {
                        minX = event.getX(i);
                        newEventPointerIndex = i;
                    }
                }
            }
        } else { //wenn wir Schreiben von rechts nach links ............
            // Mirror image for right-to-left writing: the limits are measured from the right edge,
            // and the smallest x takes the role of the largest.
            float leftXLimit;
            if (mSignaturePackets.size() > 0) {

                if (mSmallestXPoint.x <= mTwoThird) {
                    leftXLimit = mBoundaryRect.left;
                } else if (mSmallestXPoint.x <= mHalf) {
                    leftXLimit = mBoundaryRect.left;
                } else {
                    leftXLimit = mTwoThird;
                }
            } else {
                leftXLimit = mHalf;
            }

            if (mRightHanded) {
                for (int i = 0; i < pointerCount; i++) {
                    if ((check4PointerInSignRect(event.getX(i), event.getY(i), mBoundaryRect, mBoundaryRect.right, leftXLimit)) &&
                            (event.getX(i) < maxX) &&
                            ((mSmallestXPoint.x == MAX_X) || (mLatestPoint.x == -1) || (event.getX(i) >= mSmallestXPoint.x) ||
                            (Calculate.distance(event.getX(i), event.getY(i), mSmallestXPoint.x, mSmallestXPoint.y) <= mHalf))) {
                        maxX = event.getX(i);
                        newEventPointerIndex = i;
                    }
                }
            } else {
                for (int i = 0; i < pointerCount; i++) {
                    if ((check4PointerInSignRect(event.getX(i), event.getY(i), mBoundaryRect, mBoundaryRect.right, leftXLimit)) &&
                            (event.getX(i) > minX) &&
                            ((mSmallestXPoint.x == MAX_X) || (mLatestPoint.x == -1) || (event.getX(i) >= mSmallestXPoint.x) ||
                            (Calculate.distance(event.getX(i), event.getY(i), mSmallestXPoint.x, mSmallestXPoint.y) <= mHalf))) {
                        minX = event.getX(i);
                        newEventPointerIndex = i;
                    }
                }
            }
        }

        // If nothing qualifies, the indices and ID keep their previous values, so callers check
        // mEventPointerIndex themselves.
        if (newEventPointerIndex >= 0) {
            mEventPointerIndex = newEventPointerIndex;

            if (mPointerIndex < 0) {
                mPointerIndex = newEventPointerIndex;
            }

            mPointerId = event.getPointerId(newEventPointerIndex);
        }
    }

    /**
     * Inclusive test using the caller's x limits (v right, v2 left) and the rect's top and bottom.
     */
    private boolean check4PointerInSignRect(float x, float y, RectF rect, float v, float v2) {

        return (x >= v2) && (x <= v) && (y >= rect.top) && (y <= rect.bottom);
    }

    /**
     * tells us if point is IN
     *
     * @param p point
     * @return True if p is inside boundary rect!
     */
    private boolean check4PointInBoundaryRect(PointF p) {
        return this.check4PointInBoundaryRect(p.x, p.y);
    }

    /**
     * tells us if point is IN
     *
     * @param px point x
     * @param py point y
     * @return True if p is inside boundary rect!
     */
    private boolean check4PointInBoundaryRect(float px, float py) {
        // Strict test: a point exactly on an edge counts as outside, and a null or empty boundary
        // rejects every point.
        return (mBoundaryRect != null) && (!mBoundaryRect.isEmpty()) &&
                (py > mBoundaryRect.top) && (py < mBoundaryRect.bottom) &&
                (px > mBoundaryRect.left) && (px < mBoundaryRect.right);
    }

    private void initTempBoundaryRects() {
        // The field rect in screen space is shifted by the screen offsets, which match the
        // position at which the document is drawn.
        mTempRectBoundaryRect = new RectF(
                mSignRectScreen.left + mSignAreaScreenHorizontalOffset,
                mSignRectScreen.top + mSignAreaScreenVerticalOffset,
                mSignRectScreen.right + mSignAreaScreenHorizontalOffset,
                mSignRectScreen.bottom + mSignAreaScreenVerticalOffset);

        // Oversized layout: the whole area shifted by the offsets, with the bottom pulled in by
        // twice the vertical offset.
        if (mSignRectToLarge) {
            mTempAreaBoundaryRect = new RectF(
                    mSignAreaScreen.left + mSignAreaScreenHorizontalOffset,
                    mSignAreaScreen.top + mSignAreaScreenVerticalOffset,
                    mSignAreaScreen.right + mSignAreaScreenHorizontalOffset,
                    mSignAreaScreen.bottom + mSignAreaScreenVerticalOffset - (2.f * mSignAreaScreenVerticalOffset));
        } else if (AppContext.isSignOnPhoneApp() || AppContext.isESAWApp()) {
            /*
             * In Case of Sign On Phone
             */
            if ((mSOP_DocumentRect != null) && (!mSOP_DocumentRect.isEmpty())) {
                // The field is widened by the distance from the sign rect to each edge of the
                // document rect, converted with the scale and clamped to the view. For example,
                // sign rect left 300, document left 100 and scale 2 move the left edge 400 px
                // further out, stopping at 0.
                float left = Math.max(0, mTempRectBoundaryRect.left - (mSignRectDoc.left - mSOP_DocumentRect.left) * mScaleFromScreenToDoc);
                float right = Math.min(getRight(), mTempRectBoundaryRect.right + (mSOP_DocumentRect.right - mSignRectDoc.right) * mScaleFromScreenToDoc);
                float top = Math.max(0, mTempRectBoundaryRect.top - (mSignRectDoc.top - mSOP_DocumentRect.top) * mScaleFromScreenToDoc);
                float bottom = Math.min(getBottom(), mTempRectBoundaryRect.bottom + (mSOP_DocumentRect.bottom - mSignRectDoc.bottom) * mScaleFromScreenToDoc);

                mTempAreaBoundaryRect = new RectF(
                        left,
                        top,
                        right,
                        bottom
                );

            } else {
                mTempAreaBoundaryRect = new RectF(
                        mTempRectBoundaryRect.left,
                        mTempRectBoundaryRect.top,
                        mTempRectBoundaryRect.right,
                        mTempRectBoundaryRect.bottom
                );
            }

        } else {
            // Otherwise the whole background page projected to the screen: it starts at the offset
            // minus the area origin times the scale, and extends by the page size times the scale.
            // For example, offset 0, area left 150 and scale 2 start the page at -300 px.
            float leftDocCoordinate = mSignAreaScreenHorizontalOffset + mAdditionalScreenHorizontalOffset;
            float leftBackground = leftDocCoordinate - (mSignAreaDoc.left * mScaleFromScreenToDoc + mAdditionalScreenHorizontalOffset);
            float topDocCoordinate = mSignAreaScreenVerticalOffset + mAdditionalScreenVerticalOffset;
            float topBackground = topDocCoordinate - (mSignAreaDoc.top * mScaleFromScreenToDoc + mAdditionalScreenVerticalOffset);
            float rightBackground = leftBackground + mBackgroundPageWidth * mScaleFromScreenToDoc;
            float bottomBackground = topBackground + mBackgroundPageHeight * mScaleFromScreenToDoc;

            mTempAreaBoundaryRect = new RectF(
                    leftBackground,
                    topBackground,
                    rightBackground,
                    bottomBackground
            );
        }
    }

    /**
     * Stylus mode: onpage allows the whole area, withinfield only the field, and
     * intersectswithfield (and an unset mode) starts inside the field and widens to the area once
     * anything has been drawn. The enroll app uses the unshifted screen rects, and non-stylus mode
     * always uses the area.
     */
    private void setBoundaryRect() {
        if (mUseStylusMode) {
            if (mSigPositioning != null) {
                switch (mSigPositioning) {
                    case onpage: {
                        if (!AppContext.isEnrollApp()) {
                            mBoundaryRect.set(mTempAreaBoundaryRect);
                        } else {
                            mBoundaryRect.set(mSignAreaScreen);
                        }
                    }
                    break;
                    case withinfield: {
                        if (!AppContext.isEnrollApp()) {
                            mBoundaryRect.set(mTempRectBoundaryRect);
                        } else {
                            mBoundaryRect.set(mSignRectScreen);
                        }
                    }
                    break;
                    case intersectswithfield: {
                        if (!AppContext.isEnrollApp()) {
                            if (mSignaturePackets.isEmpty() && mPath.isEmpty()) {
                                mBoundaryRect.set(mTempRectBoundaryRect);
                            } else {
                                mBoundaryRect.set(mTempAreaBoundaryRect);
                            }
                        } else {
                            if (mSignaturePackets.isEmpty() && mPath.isEmpty()) {
                                mBoundaryRect.set(mSignRectScreen);
                            } else {
                                mBoundaryRect.set(mSignAreaScreen);
                            }
                        }
                    }
                    break;
                    default: {
                        if (!AppContext.isEnrollApp()) {
                            mBoundaryRect.set(mTempRectBoundaryRect);
                        } else {
                            mBoundaryRect.set(mSignRectScreen);
                        }
                    }
                }
            } else {
                if (!AppContext.isEnrollApp()) {
                    if (mSignaturePackets.isEmpty() && mPath.isEmpty()) {
                        mBoundaryRect.set(mTempRectBoundaryRect);
                    } else {
                        mBoundaryRect.set(mTempAreaBoundaryRect);
                    }
                } else {
                    if (mSignaturePackets.isEmpty() && mPath.isEmpty()) {
                        mBoundaryRect.set(mSignRectScreen);
                    } else {
                        mBoundaryRect.set(mSignAreaScreen);
                    }
                }
            }
        } else {
            if (!AppContext.isEnrollApp()) {
                mBoundaryRect.set(mTempAreaBoundaryRect);
            } else {
                mBoundaryRect.set(mSignAreaScreen);
            }
        }

        // Insets 16 px on every side, then derives mHalf and mTwoThird from the inset width. For
        // example, 0..732 becomes 16..716, with half 366 when writing left to right.
        mBoundaryRect.left += 16.0f;
        mBoundaryRect.top += 16.0f;
        mBoundaryRect.right -= 16.0f;
        mBoundaryRect.bottom -= 16.0f;

        float deltaMX = ((mBoundaryRect.right - mBoundaryRect.left) / 2.f);
        float deltaDX = ((mBoundaryRect.right - mBoundaryRect.left) / 3.f) * 2.f;

        if (mLeft2RightLang) {
            mHalf = mBoundaryRect.left + deltaMX;
            mTwoThird = mBoundaryRect.left + deltaDX;
        } else {
            mHalf = mBoundaryRect.right - deltaMX;
            mTwoThird = mBoundaryRect.right - deltaDX;
        }
    }

    //</editor-fold>

    /**
     * Creates an empty Bitmap which could be used as a background
     * image on the SigView.
     * <p/>
     * The Bitmap has the size of the sign rect (or of the given width and height, if
     * no sign rect is set) and is filled with the touch image view background color.
     *
     * @param width  Bitmap Width
     * @param height Bitmap Height
     * @return new (empty) created Bitmap
     */
    private Bitmap createEmptyBackgroundBitmap(int width, int height) {
        // When no sign rect is set, it becomes 0,0,width,height; this changes mSignRectDoc as a
        // side effect. The bitmap is one pixel larger than the rect in each direction.
        if ((mSignRectDoc == null) || (mSignRectDoc.isEmpty()) ||
                (mSignRectDoc.width() <= 0) || (mSignRectDoc.height() <= 0)) {
            mSignRectDoc = new RectF(0, 0, width, height);
        }

        Bitmap emptyBackGroundBitmap = Bitmap.createBitmap(
                Math.round(mSignRectDoc.width()) + 1,
                Math.round(mSignRectDoc.height()) + 1,
                mBitmapConfig);
        try {
            emptyBackGroundBitmap.eraseColor(ContextCompat.getColor(AppContext.mContext, R.color.touchimageview_background));
        } catch (IllegalStateException e) {
            SIGNificantLog.d("createEmptyBackgroundBitmap, IllegalStateException on eraseColor of emptyBackGroundBitmap!");
        }

        return emptyBackGroundBitmap;
    }

    // <editor-fold desc="Signature capture timeout">
    private void startLastSingInputChecking() {
        // Removes any pending check before scheduling, so only one polling chain runs.
        if (this.mHandler.hasMessages(MSG_CHECK_LAST_SIGN_INPUT)) {
            this.mHandler.removeMessages(MSG_CHECK_LAST_SIGN_INPUT);
        }

        scheduleLastSingInputChecking();
    }

    private void stopLastSingInputChecking() {
        if (this.mHandler.hasMessages(MSG_CHECK_LAST_SIGN_INPUT)) {
            this.mHandler.removeMessages(MSG_CHECK_LAST_SIGN_INPUT);
        }
    }

    void scheduleLastSingInputChecking() {
        this.mHandler.sendMessageDelayed(this.mHandler.obtainMessage(MSG_CHECK_LAST_SIGN_INPUT), CHECK_DELAY);
    }
    // </editor-fold>

    private long mTimeSinceLastTouchEvent;
    /**
     * The Handler uses the looper of the thread that constructs the view. Each check message runs
     * the idle test and then schedules the next one, which keeps the loop going until
     * stopLastSingInputChecking removes it.
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_LAST_SIGN_INPUT:
                    checkTimeSinceLastSignInput();
                    scheduleLastSingInputChecking();
                    return true;
            }

            return false;
        }
    });

    void checkTimeSinceLastSignInput() {
        // Fires once per signature: the flag is cleared before the listeners run, so later polls
        // do nothing until a new touch marks progress again. For example, a last touch at t and a
        // poll at t + 1500 ms report a timeout.
        if (mSignatureInProgress) {
            long timeDiff = System.currentTimeMillis() - mTimeSinceLastTouchEvent;

            if (timeDiff > AUTO_ACCEPT_TIME) {
                mSignatureInProgress = false;
                for (SignatureTimeoutListener signatureTimeoutListener : mSignatureTimeoutListeners) {
                    signatureTimeoutListener.onSignatureTimeout();
                }
            }
        }
    }

    /**
     * displays a text on the Activity surface.
     */
    public void setupPenHint() {
        // Shows the pen hint only in pen mode, preferring the palm-hint text view and falling back
        // to the title view.
        TextView tv = (TextView) AppContext.mCurrentActivity.findViewById(R.id.signpalmhint);
        TextView tvsigTitle = (TextView) AppContext.mCurrentActivity.findViewById(R.id.signtitle);

        if (this.mIsAnyPenSupported) {
            if (tv != null) {
                SIGNificantLog.d("SigView, setupPenHint, change palm hint to pen hint!");
                tv.setText(R.string.usepenhint2);
            } else if (tvsigTitle != null) {
                SIGNificantLog.d("SigView, setupPenHint, use signTitle for the pen hint!");
                tvsigTitle.setText(R.string.usepenhint);
            }
        }
    }

    // <editor-fold desc="Signature data management">

    protected void StoreSignature2SignatureDataContainer(SignatureDataContainer sigData, boolean saveToDisk, boolean normalizeSigData) {
        // Copies the packets as an array, together with freshly built device information, into the
        // container and optionally normalizes them. Without packets the container is left
        // unchanged.
        if (sigData == null) {
            return;
        }

        if ((this.mSignaturePackets != null) && (this.mSignaturePackets.size() > 0)) {
            SIGNificantLog.d("onClick captureCompleteListener, singature has now " + this.mSignaturePackets.size() + " packets");

            setDeviceInformation(sigData);

            sigData.setSignatureData(mSignaturePackets.toArray(new Packet[mSignaturePackets.size()]));

            if (normalizeSigData) {
                sigData.normalizeSignatureData();
            }

            if (saveToDisk) {
                sigData.ToXmlElement();

                getResources().getString(R.string.pref_default_sigdata_folder);
            }
        } else {
            SIGNificantLog.d("SigView, StoreSignature2SignatureDataContainer, keine signaturdaten da um zu speichern!");
        }
    }

    /**
     * Always normalizes and always writes into the view's own container.
     */
    protected void StoreSignature2SignatureDataContainer(boolean save) {
        StoreSignature2SignatureDataContainer(mSignatureData, save, true);
    }

    protected SignatureDataContainer getSignatureDataContainer() {
        return mSignatureData;
    }

    public DeviceInformation getDeviceInformation() {
        /*
         * Device information sent along with the signature data
         */
        DeviceInformation di = new DeviceInformation();
        // The nested info objects are created first because the setters below write into them.
        di.PressureInfo = new PressureInformation();
        di.TimeInfo = new TimeInformation();
        di.zAxisInfo = new ZAxisInformation();
        di.Device = new GeneralInfo();
        di.CapturingComponentInfo = new CapturingComponentInformation();

        //filling in capturing information into the deviceInformation object!
        di.CapturingComponentInfo.setName(AppContext.getAppType().toString() + ", " + AppContext.mContext.getPackageName());
        di.CapturingComponentInfo.setVersion(AppContext.getAppVersionWithGitHash());

        di.Device.setName(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " " + android.os.Build.ID);
        di.Device.setDeviceId(android.os.Build.DEVICE);
        di.Device.setDeviceVersion(android.os.Build.ID);
        DisplayMetrics metrics = mResources.getDisplayMetrics();
        // The signature area is the view's bounds within its parent. The physical size converts
        // the sign-area pixels to points with the x and y dpi.
        di.SignatureArea = new SignatureArea(new Point(this.getLeft(), this.getTop()), new Dimension(this.getRight() - this.getLeft(), this.getBottom() - this.getTop()));
        di.PhysicalSizeInPoints = new Dimension(Math.round(Calculate.Pixel2Points(mSignAreaScreen.width(), metrics.xdpi)), Math.round(Calculate.Pixel2Points(mSignAreaScreen.height(), metrics.ydpi))); //Wir geben die Größe an, wie wir sie Richtung Server melden!
        di.LCDSize = new Dimension(metrics.widthPixels, metrics.heightPixels);
        // Every pen path reports a pressure range of 0..1024, matching the scaling applied to
        // packets; without pressure the range is 0..100, matching the constant 100 stored then.
        if (mSPenSupport) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through SPen, writing default pressure range! 0 - 1024");
            di.PressureInfo.setSupported(true);
            di.PressureInfo.setMinPressure((short) 0);
            di.PressureInfo.setMaxPressure((short) 1024);
        } else if (mHTCPenSupport) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through HTC flyer pen, writing default pressure range! 0 - 1024");
            di.PressureInfo.setSupported(true);
            di.PressureInfo.setMinPressure((short) 0);
            di.PressureInfo.setMaxPressure((short) 1024);
        } else if (mThinkPadSupport) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through lenovo Thinkpad pen, writing default pressure range! 0 - 1024");
            di.PressureInfo.setSupported(true);
            di.PressureInfo.setMinPressure((short) 0);
            di.PressureInfo.setMaxPressure((short) 1024);

        } else if (mHuaweiMediaPadM2Support) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through m-pen, writing default pressure range! 0 - 1024");
            di.PressureInfo.setSupported(true);
            di.PressureInfo.setMinPressure((short) 0);
            di.PressureInfo.setMaxPressure((short) 1024);
        } else if (mHuaweiMediaPadM5ProSupport) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through m-pen, writing default pressure range! 0 - 1024");
            di.PressureInfo.setSupported(true);
            di.PressureInfo.setMinPressure((short) 0);
            di.PressureInfo.setMaxPressure((short) 1024);

        } else if (mQualcommSnapdragonTabletSupport) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through qualcomm snapdragon pen, writing default pressure range! 0 - 1024");
            di.PressureInfo.setSupported(true);
            di.PressureInfo.setMinPressure((short) 0);
            di.PressureInfo.setMaxPressure((short) 1024);

        } else if (mZStylusSupportedDeviceSupport) {
            SIGNificantLog.d("setDeviceInformation, pressure supported through Z Stylus pen, writing default pressure range! 0 - 1024");
            di.PressureInfo.setSupported(true);
            di.PressureInfo.setMinPressure((short) 0);
            di.PressureInfo.setMaxPressure((short) 1024);

        }
        else if (di.PressureInfo.isSupported()) {
            di.PressureInfo.setSupported(true);
            di.PressureInfo.setMinPressure((short) 0);
            di.PressureInfo.setMaxPressure((short) 1024);
        } else if (mPressureSupported) {
            SIGNificantLog.d("setDeviceInformation, generic pressure support for android 3.x and 4.x, writing default pressure range! 0 - 1024");
            di.PressureInfo.setSupported(true);
            di.PressureInfo.setMinPressure((short) 0);
            di.PressureInfo.setMaxPressure((short) 1024);
        } else {
            SIGNificantLog.d("setDeviceInformation, pressure not supported, writing default pressure range! 0 - 100");
            di.PressureInfo.setMinPressure((short) 0);
            di.PressureInfo.setMaxPressure((short) 100);
        }

        di.PressureInfo.setAirmovesSupported(mHoverSupported);

        // Every packet carries its event time and samples arrive at the input rate, so time is
        // reported as supported and not fixed-rate.
        di.TimeInfo.setSupported(true);
        di.TimeInfo.setFixedSamplingRate(false);
        di.TimeInfo.setTimeSupportDuringAirmoves(true);

        di.AzimuthSupported = false;
        di.PenRotationSupported = false;
        di.ElevationSupported = false;
        di.zAxisInfo.setSupported(false);

        return di;
    }

    protected void setDeviceInformation(SignatureDataContainer signatureDataContainer) {
        DeviceInformation di = getDeviceInformation();

        signatureDataContainer.setDeviceInfo(di);
    }

    // </editor-fold>

    // <editor-fold desc="Public setters and getters">

    /**
     * Set path to background image as defined by client.
     *
     * @param background Path to background image, in canonical path
     */
    public void setBackgroundImagePath(String background) {
        mBackgroundImagePath = background;
    }

    public RectF getSignRectDoc() {
        return mSignRectDoc;
    }

    public void setSignRectDoc(RectF signRectDoc) {
        mSignRectDoc = signRectDoc;
    }

    void setSOPSignRectDoc(RectF signRectDoc) {
        // Stored only for the SOP and ESAW app types; initTempBoundaryRects uses it to widen the
        // writing area to the document view.
        if (AppContext.isSignOnPhoneApp() || AppContext.isESAWApp()) {
            mSOP_DocumentRect = signRectDoc;
        }
    }

    public float getDPI() {
        return mDPI;
    }

    public void setDPI(float dpi) {
        this.mDPI = dpi;
    }

    public SigPositioningType getSigPositioning() {
        return mSigPositioning;
    }

    public void setSigPositioning(SigPositioningType sigPositioning) {
        this.mSigPositioning = sigPositioning;
    }

    /**
     * Turning pen mode on shows the pen prompt, unless a new pen is already remembered or prompts
     * are off; a remembered pen forces pen mode on. Hover support can only stay true while pen
     * mode is on. Pressure support is derived again and the mode listener is told.
     */
    public void setIsAnyPenSupported(boolean isAnyPenSupported) {
        if ((PenDeviceDetector.isNewPenDetected() == false) && (isAnyPenSupported) && (mAskPenAsDefault_DontAgain) && (mAskPenAsDefault)) {
            askPenSettings();

        } else if((PenDeviceDetector.isNewPenDetected()) && (!isAnyPenSupported)) {
            isAnyPenSupported = true;
        }

        //has no pencil down to hover or hover is NOT supported
        mHoverSupported = ((!isAnyPenSupported) || (!mHoverSupported)) ? false : true;

        this.mIsAnyPenSupported = isAnyPenSupported;

        mPressureSupported = FeatureDetector.hasPressureSupport(isAnyPenSupported);

        if (mSignModeListener != null) {
            mSignModeListener.setNewSignatureMode(isAnyPenSupported ? SignatureModes.SignatureMode_Pen : SignatureModes.SignatureMode_Touch);
        }
    }

    private void askPenSettings() {
        // Shown only outside the enroll app and for devices without a known pen. Yes remembers the
        // new pen, "don't ask again" stores the preference, and No suppresses the prompt for this
        // view.
        if (!AppContext.isEnrollApp()) {

            if (!PenDeviceDetector.isDeviceWithKnownPen())
            {
                AlertDialog.Builder penhintbox = new AlertDialog.Builder(getContext());

                penhintbox.setTitle(R.string.pref_title_new_pen_detected);
                penhintbox.setMessage(R.string.pref_hint_pen_default_input_mechanism);

                penhintbox.setPositiveButton(R.string.yesText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        PenDeviceDetector.newPenDetected(); //remember that a new pen was detected!
                    }
                });

                penhintbox.setNeutralButton(R.string.dontaskagain, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        mAskPenAsDefault_DontAgain = false;

                        PenDeviceDetector.updateAskPenAsDefault(mAskPenAsDefault_DontAgain);
                    }
                });

                penhintbox.setNegativeButton(R.string.noText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        mAskPenAsDefault = false;
                    }
                });

                AlertDialog alert = penhintbox.create();
                alert.show();
            }
        }
    }

    public RectF getSignRectScreenLast() {
        return mSignRectScreenLast;
    }

    public void setSignRectScreenLast(RectF signRectScreenLast) {
        mSignRectScreenLast = signRectScreenLast;
    }

    public long getTimeReady4TouchEvents() {
        return mTimeReady4TouchEvents;
    }

    public void setTimeReady4TouchEvents(long timeReady4TouchEvents) {
        mTimeReady4TouchEvents = timeReady4TouchEvents;
    }

    public boolean isFirstPointAllowed() {
        return mFirstPointAllowed;
    }

    public void setFirstPointAllowed(boolean firstPointAllowed) {
        mFirstPointAllowed = firstPointAllowed;
    }

    public ArrayList<Packet> getSignaturePackets() {
        return mSignaturePackets;
    }

    /**
     * Tells whether there are signature packets.
     */
    public boolean hasSignaturePackets()
    {
        // False both when the list is unset and when it is empty.
        return (mSignaturePackets != null) && (!mSignaturePackets.isEmpty());
    }


    public void setSignaturePackets(ArrayList<Packet> signaturePackets) {
        mSignaturePackets = signaturePackets;
    }

    public ArrayList<Integer> getSignatureColors() {
        return mSignatureColors;
    }

    public int[] getSignatureColorsWithIntArray() {
        // Unboxes the colour list into the array Draw.rePaintSignature expects; the list must be
        // set.
        int[] colorArray = new int[mSignatureColors.size()];

        for (int i = 0; i < mSignatureColors.size(); i++) {
            colorArray[i] = mSignatureColors.get(i);
        }

        return colorArray;
    }

    public void setSignatureColors(ArrayList<Integer> signatureColors) {
        mSignatureColors = signatureColors;
    }

    public boolean getIsAnyPenSupported() {
        return mIsAnyPenSupported;
    }

    public Bitmap getBackgroundBitmap() {
        return mBackgroundBitmap;
    }

    public Bitmap getSignRectBackgroundBitmap() {
        return mSignRectBackgroundBitmap;
    }

    public Bitmap getGrayBackgroundBitmap() {
        return mGrayBackgroundBitmap;
    }

    public Bitmap getDocumentBackgroundBitmap() {
        return mDocumentBackgroundBitmap;
    }

    public RectF getSignAreaDoc() {
        return mSignAreaDoc;
    }

    public Matrix getScreen2DocMatrix() {
        return mScreen2DocMatrix;
    }

    public RectF getSignatureBoundingBoxRectF() {
        // Each packet is widened by half of its stroke width: the full thickness when pressure is
        // 100 (no pressure data), otherwise thickness * pressure / 1024. For example, thickness 4
        // at pressure 512 gives width 2, half 1. With no packets the result is inverted, running
        // from MAX_VALUE to -MAX_VALUE.
        Packet[] signatureDataArray = (mSignaturePackets == null) ? new Packet[0] : mSignaturePackets.toArray(new Packet[mSignaturePackets.size()]);
        float leftX = Float.MAX_VALUE;
        float topY = Float.MAX_VALUE;
        float rightX = -Float.MAX_VALUE;
        float bottomY = -Float.MAX_VALUE;

        for (int i = 0; i < signatureDataArray.length; i++) {
            SIGNificantLog.d("getSignatureBoundingBoxRectF: i: " + i +
                    " x:" + signatureDataArray[i].getXF() + " y:" + signatureDataArray[i].getYF());

            float pressure = signatureDataArray[i].getPressureF();
            float w;
            if (pressure == 100) {
                w = mSignatureThickness;
            } else {
                w = (pressure / 1024.0f) * (mSignatureThickness);
            }

            w *= 0.5f;

            if (leftX > (signatureDataArray[i].getXF() - w)) {
                leftX = signatureDataArray[i].getXF() - w;
            }

            if (topY > (signatureDataArray[i].getYF() - w)) {
                topY = signatureDataArray[i].getYF() - w;
            }

            if (rightX < (signatureDataArray[i].getXF() + w)) {
                rightX = signatureDataArray[i].getXF() + w;
            }

            if (bottomY < (signatureDataArray[i].getYF() + w)) {
                bottomY = signatureDataArray[i].getYF() + w;
            }
        }

        return new RectF(leftX, topY, rightX, bottomY);
    }

    public void initializePenSettings(boolean isSignOnPhone) {
        // Must run before layout and input. It chooses stylus mode from the screen diagonal, reads
        // handedness (always right-handed outside stylus mode) and writing direction, sets the pen
        // flags, pressure and auto-detection, rebuilds the stroke paint, and loads the field
        // width. It ends with setIsAnyPenSupported, so the prompt and listener logic run.
        mDeviceSupports_FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT = FeatureDetector.hasTouchscreenMultitouchDistinctSupport();

        float sc = Calculate.CalcScreenDiagonal(getResources());

        SIGNificantLog.d("screen diagonal: " + sc);

        mUseStylusMode = sc > FeatureDetector.MIN_STYLUSMODE_SCREENDIAGONAL;
        mUsePalmProtection = AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_usepalmprotection), getResources().getBoolean(R.bool.pref_default_usepalmprotection));

        if (mUseStylusMode) {
            // The handedness preference matches "right" ignoring case; the writing-direction
            // preference matches values starting with "Left".
            mRightHanded = AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_rightlefthanded), getResources().getString(R.string.pref_default_rightlefthanded)).equalsIgnoreCase("right");
        } else {
            mRightHanded = true;
        }

        mLeft2RightLang = AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_leftrightlanguage), getResources().getString(R.string.pref_default_leftrightlanguage)).startsWith("Left");

        // Check for supported Pen devices
        mIsFlyer = PenDeviceDetector.isFlyer();
        boolean mUsePen = PenDeviceDetector.isPenEnabledInPrefs();
        mHTCPenSupport = mIsFlyer && mUsePen;
        mIsSPen = PenDeviceDetector.isGalaxyNote();
        mSPenSupport = mIsSPen && mUsePen;
        mIsThinkPad = PenDeviceDetector.isThinkPad();
        mThinkPadSupport = mIsThinkPad && mUsePen;
        mIsQualcommSnapdragonTablet = PenDeviceDetector.isQualcommSnapdragonTablet();
        mQualcommSnapdragonTabletSupport = mIsQualcommSnapdragonTablet && mUsePen;
        mIsHuaweiMediaPadM2 = PenDeviceDetector.isHuaweiMediaPadM2();
        mHuaweiMediaPadM2Support = mIsHuaweiMediaPadM2 && mUsePen;
        mIsHuaweiMediaPadM5Pro = PenDeviceDetector.isHuaweiMediaPadM5Pro();
        mHuaweiMediaPadM5ProSupport = mIsHuaweiMediaPadM5Pro && mUsePen;
        mIsZStylusSupportedDevice = PenDeviceDetector.isZStylusSupportedDevice();
        mZStylusSupportedDeviceSupport = mIsZStylusSupportedDevice && mUsePen;

        //refresh support for pressure!
        mIsAnyPenSupported = isAnyPenActiveAndSupported();

        mPressureSupported = FeatureDetector.hasPressureSupport(mIsAnyPenSupported);

        mUseAutoPenDetection = AppContext.mPreferences.getBoolean(getResources().getString(R.string.pref_key_useautopendetection), getResources().getBoolean(R.bool.pref_default_useautopendetection));

        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.parseColor(AppContext.mPreferences.getString(mResources.getString(R.string.pref_key_sigcolor), mResources.getString(R.string.pref_default_sigcolor))));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mSignatureThickness = Float.valueOf(AppContext.mPreferences.getString(getResources().getString(R.string.pref_key_sigthickness), getResources().getString(R.string.pref_default_sigthickness)));
        mPaint.setStrokeWidth(mSignatureThickness);

        if (isSignOnPhone) {
            // The sign-on-phone field width is parsed from a resource string as an integer number
            // of centimetres.
            mSignRectWidthInCM = Integer.parseInt(getResources().getString(R.string.pref_default_signonphone_sigfieldSize));
        } else {
            mSignRectWidthInCM = Float.valueOf(AppContext.mPreferences.getString(mResources.getString(R.string.pref_key_sigfieldSize), mResources.getString(R.string.pref_default_sigfieldSize)));
        }

        setIsAnyPenSupported(mIsAnyPenSupported);
    }

    /**
     *
     * @param sigArea area to which you want the signature bitmap to fit
     * @param showWatermark whether a watermark is drawn onto the bitmap
     * @return the signature bitmap according to the screen size given
     */
    public Bitmap getSignatureBitmap(RectF sigArea, boolean showWatermark) {
        // Crops the stroke bitmap to the signature's bounds, scales it into sigArea keeping the
        // aspect ratio, and centres it. Returns null when there is no stroke bitmap or no target
        // area.
        if (mBitmap != null) {
            RectF signatureBoundsInArea = getSignatureBoundsInArea();
            // packets are stored without the sign area screen offsets, while mBitmap is in screen space
            signatureBoundsInArea.offset(mSignAreaScreenHorizontalOffset, mSignAreaScreenVerticalOffset);
            // Clipping to the bitmap keeps createBitmap's source rectangle inside mBitmap.
            signatureBoundsInArea.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());

            Matrix resizeMatrix = new Matrix();
            if (sigArea != null) {
                resizeMatrix.setRectToRect(signatureBoundsInArea, sigArea, Matrix.ScaleToFit.CENTER);

                SIGNificantLog.d(TAG, signatureBoundsInArea.toString());

                Bitmap b = Bitmap.createBitmap(
                        Math.round(sigArea.width()),
                        Math.round(sigArea.height()),
                        mBitmapConfig);
                Canvas c = new Canvas(b);

                // we need to create this bitmap beforehand in order to avoid whitespace around signature
                Bitmap tempSigBitmap = Bitmap.createBitmap(
                        mBitmap,
                        Math.round(signatureBoundsInArea.left),
                        Math.round(signatureBoundsInArea.top),
                        Math.round(signatureBoundsInArea.width()),
                        Math.round(signatureBoundsInArea.height()),
                        resizeMatrix,
                        true);
                // Centres the scaled crop; any leftover space stays transparent.
                c.drawBitmap(tempSigBitmap, (sigArea.width() - tempSigBitmap.getWidth()) / 2.0f, (sigArea.height() - tempSigBitmap.getHeight()) / 2.0f, mSignRectPaint);
                tempSigBitmap = Bitmaps.dumpBitmap(tempSigBitmap);

                if (showWatermark)
                    CanvasHelper.drawWatermark(c);

                return b;
            }
        }

        return null;
    }

    public RectF getSignatureBoundsInArea() {
        // Integer bounds of the packet coordinates, padded by 5 px and clamped to the view. For
        // example, x from 20 to 300 in a 320 px wide view gives 15..305. Packets exclude the
        // screen offsets, so getSignatureBitmap adds them back.
        int maxX = -1;
        int maxY = -1;
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;

        for (Packet signPacket : mSignaturePackets) {
            if (signPacket.getX() > maxX) {
                maxX = signPacket.getX();
            }
            if (signPacket.getY() > maxY) {
                maxY = signPacket.getY();
            }
            if (signPacket.getX() < minX) {
                minX = signPacket.getX();
            }
            if (signPacket.getY() < minY) {
                minY = signPacket.getY();
            }
        }

        minX = (minX - TOUCH_BORDER_PADDING) > 0 ? (minX - TOUCH_BORDER_PADDING) : 0;
        minY = (minY - TOUCH_BORDER_PADDING) > 0 ? (minY - TOUCH_BORDER_PADDING) : 0;

        maxX = (maxX + TOUCH_BORDER_PADDING) > getWidth() ? getWidth() : (maxX + TOUCH_BORDER_PADDING);
        maxY = (maxY + TOUCH_BORDER_PADDING) > getHeight() ? getHeight() : (maxY + TOUCH_BORDER_PADDING);

        return new RectF(minX, minY, maxX, maxY);
    }

    public void setShowWatermark(boolean showWatermark) {
        this.mShowWatermark = showWatermark;
    }

    public void addSingatureTimeoutListener(SignatureTimeoutListener listener) {
        mSignatureTimeoutListeners.add(listener);
    }

    public void removeSingatureTimeoutListener(SignatureTimeoutListener listener) {
        mSignatureTimeoutListeners.remove(listener);
    }

    public void setSlideUpSignatureField(boolean slideUpSignatureField) {
        this.mSlideUpSignatureField = slideUpSignatureField;
    }

    public boolean getSlideUpSignatureField() {
        return mSlideUpSignatureField;
    }

    public void setMiddleMode(boolean middleModeActive) {
        // Sets middle mode, zeroes every offset so that onSizeChanged derives them again from
        // scratch, and reruns the layout with the stored sizes. While it is true the slide-up step
        // is skipped.
        mSlideUpSignatureField = middleModeActive;

        mSignAreaDocHorizontalOffset = 0.0f;
        mSignAreaDocVerticalOffset = 0.0f;
        mSignAreaScreenHorizontalOffset = 0.0f;
        mSignAreaScreenVerticalOffset = 0.0f;

        mAdditionalDocVerticalOffset = 0.0f;
        mAdditionalScreenVerticalOffset = 0.0f;

        mAdditionalDocHorizontalOffset = 0.0f;
        mAdditionalScreenHorizontalOffset = 0.0f;

        mSlideUpAdditionalDocVerticalOffset = 0.0f;

        onSizeChanged(mW, mH, mOldW, mOldH);
    }

    public void setSignatureColor(int color) {
        mSignatureColor = color;
        mPaint.setColor(color);
        mDotPaint.setColor(color);
    }

    public void setStrokeThickness(float strokeWidth) {
        // Non-positive widths are ignored; otherwise the stroke and dot paints both take the new
        // width.
        if (strokeWidth > 0) {
            mSignatureThickness = strokeWidth;
            mPaint.setStrokeWidth(strokeWidth);
            mDotPaint.setStrokeWidth(strokeWidth);
        }
    }

    public void reset() {
        // Clears the signature, reloads the field width (the fixed resource value for the listed
        // app types), zeroes all offsets and reruns the layout.
        clear();

        if (AppContext.isSignOnPhoneApp() || AppContext.isESAWApp() || AppContext.isEnrollApp()) {
            mSignRectWidthInCM = Integer.parseInt(getResources().getString(R.string.pref_default_signonphone_sigfieldSize));
        } else {
            mSignRectWidthInCM = Float.valueOf(AppContext.mPreferences.getString(mResources.getString(R.string.pref_key_sigfieldSize), mResources.getString(R.string.pref_default_sigfieldSize)));
        }

        mSignAreaDocHorizontalOffset = 0.0f;
        mSignAreaDocVerticalOffset = 0.0f;
        mSignAreaScreenHorizontalOffset = 0.0f;
        mSignAreaScreenVerticalOffset = 0.0f;

        mAdditionalDocVerticalOffset = 0.0f;
        mAdditionalScreenVerticalOffset = 0.0f;

        mAdditionalDocHorizontalOffset = 0.0f;
        mAdditionalScreenHorizontalOffset = 0.0f;

        mSlideUpAdditionalDocVerticalOffset = 0.0f;

        onSizeChanged(mW, mH, mOldW, mOldH);
    }

    public void setSignModeListener(SignatureModeChangeListener signModeChangeListener) {
        this.mSignModeListener = signModeChangeListener;
    }

    /**
     * Sets whether the signature background is shown as full screen.
     *
     * @param showSignatureBackgroundAsFullScreen value, if true signature view is shown as full screen, otherwise not!
     */
    public void setShowSignatureBackgroundAsFullScreen(boolean showSignatureBackgroundAsFullScreen) {
        this.mShowSignatureBackgroundAsFullScreen = showSignatureBackgroundAsFullScreen;
    }

    /**
     * Checks all supported pen devices, a newly detected pen and the pen mode setting.
     *
     * @return True, if any supported pen device is active. Otherwise false.
     */
    public boolean isAnyPenActiveAndSupported() {
        // True if any device-specific pen support is active, or the detector remembers a new pen
        // or reports pen mode as active.
        return mSPenSupport
                || mHTCPenSupport
                || mThinkPadSupport
                || mQualcommSnapdragonTabletSupport
                || mHuaweiMediaPadM2Support
                || mHuaweiMediaPadM5ProSupport
                || mZStylusSupportedDeviceSupport
                || PenDeviceDetector.isNewPenDetected()
                || PenDeviceDetector.isPenModeActive();
    }

    Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap b) {
        mBitmap = b;
    }

    public void setBitmapConfig(Bitmap.Config config) {
        this.mBitmapConfig = config;
    }

    private int mBackgroundImageColor;
    public View.OnClickListener getRetryClickListener() {
        return mRetryClickListener;
    }

    /**
     * The view stays non-clickable while clear() runs, then becomes clickable again.
     */
    private final View.OnClickListener mRetryClickListener = view -> {
        view.setClickable(false);

        clear();

        view.setClickable(true);
    };

    /**
     * Paint using signature color for new bitmap.
     */
    private Paint mBitmapPaint;

    private void centerMiddleBar() {
        // Sizes a helper layout to the field's screen rect and redraws; failures are only logged.
        try {
            ConstraintLayout middleMiddleBarHelper = (ConstraintLayout) AppContext.mCurrentActivity.findViewById(R.id.centerMiddleBarHelper);
            if ((middleMiddleBarHelper != null) && (mTempRectBoundaryRect != null)) {
                ViewGroup.LayoutParams params = middleMiddleBarHelper.getLayoutParams();
                params.height = Math.round(mTempRectBoundaryRect.bottom - mTempRectBoundaryRect.top);
                params.width = Math.round(mTempRectBoundaryRect.right - mTempRectBoundaryRect.left);
                middleMiddleBarHelper.setLayoutParams(params);
                invalidate();
            }
        } catch (Exception ex) {
            SIGNificantLog.d("CenterMiddleBarHelper failed");
        }
    }

    public void setSigViewNotificationListener(SigViewNotificationListener listener) {
        this.mSigViewNotificationListener = listener;
    }

    /**
     * Host callbacks. notifySignaturePacketAdded fires for every stored packet.
     * notifySignatureIsAvailable receives true at stroke start and false on clear.
     * notifyOrientationLock receives ActivityInfo orientation constants. notifyIsObscured fires at
     * most once per view.
     */
    interface SigViewNotificationListener {
        void notifySignaturePacketAdded(Packet packet);
        void notifySignatureIsAvailable(boolean isAvailable);
        void notifyOrientationLock(int orientation);
        void notifyIsOutOfMemory();
        void notifyIsObscured();
    }
}
