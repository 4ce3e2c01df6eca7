/*
 * Shows a bitmap in an image view, lets the user drag, pinch-zoom, rotate and fit it, and exports
 * the visible part. The placement lives in two matrices: matrix is handed to the view, and
 * pageMatrix gets the same translations, scales and rotations. The touch listener first passes
 * each event to a gesture detector, so a double tap can refit the picture and block dragging. Zoom
 * limits show or hide the zoom buttons through PictureAnnotationHandler. toBitmap renders the crop
 * at the picture rectangle's size, and saved state holds the matrices and IDs while the bitmap
 * waits in the static native holder.
 */
package com.evberel.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.GestureDetectorCompat;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.evberel.enums.ColorDepthType;
import com.evberel.enums.PictureAnnotationZoomMode;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.SIGNificantLog;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature_sdk.R;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Callers set mPictureRectangleID before the bitmap, because setImageBitmap, fitToSize and
 * toBitmap all look the rectangle up by that ID.
 */
public class PictureAnnotationTouchImageView extends AppCompatImageView
{
	/**
	 * The bitmap on screen, replaced by setImageBitmap and onRestoreInstanceState and dumped by
	 * clear. Size, centre and zoom math read it, and with null most operations do nothing or
	 * return -1, null or false.
	 */
	private Bitmap mBitmap;
	/**
	 * Upper resolution used by toBitmap when the picture rectangle's mMaxResolution is 0.
	 */
	private int mMaxDefaultResolution = 500;
	public String mPictureRectangleID;
	public String mOldPictureRectangleID;

	/**
	 * Set in onRestoreInstanceState from the current document view's scale at save time; it is 0
	 * when no view existed then.
	 */
	public float mTouchImageViewMatrixScaleOld;
	public float mTouchImageViewMatrixScale;

	/*
	 * used to limit how far the picture can be moved out and how far it can be zoomed out and in;
	 * when a zoom limit is reached, the corresponding zoom button is hidden.
	 */
	double mMaxPictureMoveOutRange = 0.5;
    /**
     * Both ranges are compared with the on-screen picture height divided by the view height.
     * Example: a 1000 px tall bitmap at scale 0.5 in a 1000 px tall view gives 0.5, which is
     * exactly the zoom-out limit.
     */
    private double mMaxPictureZoomOutRange = 0.5;
    private double mMaxPictureZoomInRange = 4.0;
    /**
     * True while one zoom button is hidden. checkZoomButtonVisibility shows both buttons again
     * only once, when the zoom returns into range, and not on every step.
     */
    private boolean mOnePictureZoomButtonIsNotVisible = true;

	/**
	 * Built in initialize and fed every touch event before the listener's own switch, so
	 * onDoubleTap can set mPictureDoubleTapped before the drag code runs.
	 */
	GestureDetectorCompat mPictureAnnotGestureListener;

	/**
	 * Set by a double tap and cleared only on ACTION_UP. While it is set, drag and pinch moves are
	 * ignored, so the placement from fitToSize is not shifted right away.
	 */
	boolean mPictureDoubleTapped = false;

	public PictureAnnotationTouchImageView(Context context)
	{
		super(context);
		this.initialize();
	}

	public PictureAnnotationTouchImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.initialize();
	}

	public PictureAnnotationTouchImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.initialize();
	}

	/**
	 * Shared by all three constructors. The detector is built on AppContext.mCurrentActivity, not
	 * on the constructor's context. The native holder is static, so the first instance creates it
	 * and later instances reuse it.
	 */
	private void initialize()
	{
		mPictureAnnotGestureListener = new GestureDetectorCompat(AppContext.mCurrentActivity, new PictureAnnotationTouchImageViewGestureListener());
		this.setOnTouchListener(mPictureAnnotationViewOnTouchListener);
	
		if (mJniBitmapHolder == null)
		{
			mJniBitmapHolder = new JniBitmapHolder();
		}
	}
	
	/**
	 * Resets both matrices to identity. pageMatrix copies the new matrix instead of pointing to
	 * it, so the two stay separate objects.
	 */
	public void clear()
	{
		mBitmap = Bitmaps.dumpBitmap(mBitmap);
		mPictureRectangleID = null;
		
		matrix = new Matrix();
		pageMatrix.set(matrix);
	}
	
	@Override
	public void setImageBitmap(Bitmap bm)
	{
		// Downscales the bitmap when either side exceeds the GL texture limit, keeping its aspect
		// ratio. Example: 4096x3072 with a limit of 2048 gives ratio 2, scale 0.5 and a 2048x1536
		// bitmap.
		int maxSize = getMaxTextureSize();
		if (maxSize < bm.getHeight() || maxSize < bm.getWidth())
		{
			int s = bm.getHeight() > bm.getWidth() ? bm.getHeight() : bm.getWidth();
			float ratio = (float) s / (float) maxSize;
			Matrix m = new Matrix();
			m.setScale(1.0f / ratio, 1.0f / ratio);
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, false);
		}

		mBitmap = bm;
		// A rotation left pending in the handler is applied around the picture centre, and it is
		// reset to 0 at the end, so it affects only this bitmap.
		if (PictureAnnotationHandler.mPictureRotation != 0)
		{
			rotate(PictureAnnotationHandler.mPictureRotation);
		}
		
		// Grayscale depends on the color depth of the rectangle found by mPictureRectangleID.
		// toGrayscale dumps the bitmap it is given and returns a new one.
		if(mPictureRectangleID != null)
		{
			PictureRectangle pictureRect = AppMembers.sDocumentView.findPictureRectById(mPictureRectangleID);
			if(pictureRect.mColorDepth == ColorDepthType.Grayscale256)
			{
				mBitmap = toGrayscale(mBitmap);
			}
		}
		
		super.setImageBitmap(mBitmap);
		
		// The new bitmap is shown under whatever placement matrix already holds; the matrix is not
		// reset here.
		setImageMatrix(matrix);
		
		PictureAnnotationHandler.mPictureRotation = 0;
	}

	/**
	 * Used by fitToSize. Clearing the flag means the next out-of-range check hides one button
	 * again.
	 */
	private void enableZoomButtonVisibility()
	{
	    PictureAnnotationHandler.sharedInstance().setZoomInButtonVisibility(true);
	    PictureAnnotationHandler.sharedInstance().setZoomOutButtonVisibility(true);
	    mOnePictureZoomButtonIsNotVisible = false;
	}

    /**
     * @return the maximum texture size supported by the EGL configurations, at least 2048
     */
    public static int getMaxTextureSize()
    {
        // Opens its own EGL display connection for the query and closes it with eglTerminate at
        // the end. It runs on every setImageBitmap call.
        final EGL10 egl = (EGL10) EGLContext.getEGL();
        final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        // Initialise
        final int[] version = new int[2];
        egl.eglInitialize(display, version);

        // Query total number of configurations
        final int[] totalConfigurations = new int[1];
        // The first call passes no array and only fills in the count; that count sizes the array
        // for the second call.
        egl.eglGetConfigs(display, null, 0, totalConfigurations);

        // Query actual list configurations
        final EGLConfig[] configurationsList = new EGLConfig[totalConfigurations[0]];
        egl.eglGetConfigs(display, configurationsList, totalConfigurations[0], totalConfigurations);

        final int[] textureSize = new int[1];
        int maximumTextureSize = 0;

        // Iterate through all the configurations to locate the maximum texture size
        for (int i = 0; i < totalConfigurations[0]; i++)
        {
            // Only need to check for width since opengl textures are always squared
            egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH, textureSize);

            // Keep track of the maximum texture size
            if (maximumTextureSize < textureSize[0])
            {
                maximumTextureSize = textureSize[0];
            }

        }

        // Release
        egl.eglTerminate(display);

		// The 2048 floor also covers the case where no configuration reports a size and the
		// maximum stays 0.
		return Math.max(maximumTextureSize, 2048);
    }
	
	public String getmPictureRectangleID() 
	{
		return mPictureRectangleID;
	}

	public void setmPictureRectangleID(String mPictureRectangleID) 
	{
		this.mPictureRectangleID = mPictureRectangleID;
	}

	/**
	 * Mapped through the matrices at drag end and written to saved state. In this class only
	 * onRestoreInstanceState assigns a new rectangle to it.
	 */
	RectF mBitmapRect = new RectF();

	/**
	 * matrix is handed to the view, and pageMatrix gets the same changes. ACTION_DOWN copies
	 * pageMatrix into matrix when they differ, so each gesture starts from pageMatrix's placement.
	 */
	public Matrix matrix = new Matrix();
	public Matrix pageMatrix = new Matrix();

	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	int mode = NONE;
	/**
	 * Last touch point, updated on every drag move, so each move applies only the distance since
	 * the previous event.
	 */
	PointF start = new PointF(-1, -1);
	/* Center of the 2 fingers while zooming */
	public PointF mid = new PointF(-1, -1);
	/**
	 * Finger distance at the previous pinch step; newDist / oldDist gives the scale for one step.
	 */
	float oldDist = 1f;
	
	/**
	 * This class only ever sets these flags to true, on drag moves, pinch starts and double taps.
	 */
	public boolean positionChanged = true;
	public boolean scaleChanged = true;
	
	/**
	 * Bounds of the picture on screen. The translation comes from matrix and the scale or skew
	 * entries from pageMatrix, split into the same four rotation cases as getOrientation. Upright
	 * example: translation (10,20), scale 0.5 and a 400x200 bitmap give (10,20,210,120).
	 */
	RectF getPicturePositionInRectangle()
	{
		PointF transPointFImage = getTranslation();
		float[] matrixValues = new float[9];
		pageMatrix.getValues(matrixValues);

		RectF picturePositionInRectangle;
		// 90 degrees: the translation point is the top-right corner, and the bitmap's height spans
		// the screen width, so the rectangle extends to the left.
		if (matrixValues[0] == 0 && matrixValues[1] < 0)
		{
			picturePositionInRectangle = new RectF(transPointFImage.x - this.getBitmapHeight() * Math.abs(matrixValues[1]),
					transPointFImage.y, transPointFImage.x,
					transPointFImage.y + this.getBitmapWidth() * Math.abs(matrixValues[3]));
		}
		else if (matrixValues[0] < 0 && matrixValues[1] == 0)
		{
			picturePositionInRectangle = new RectF(transPointFImage.x - this.getBitmapWidth() * Math.abs(matrixValues[0]),
					transPointFImage.y - this.getBitmapHeight() * Math.abs(matrixValues[4]),
					transPointFImage.x,
					transPointFImage.y);
		}
		else if (matrixValues[0] == 0 && matrixValues[1] > 0)
		{
			picturePositionInRectangle = new RectF(
					transPointFImage.x,
					transPointFImage.y - this.getBitmapWidth() * Math.abs(matrixValues[3]),
					transPointFImage.x + this.getBitmapHeight() * Math.abs(matrixValues[1]),
					transPointFImage.y);
		}
		else
		{
			picturePositionInRectangle = new RectF(
					transPointFImage.x,
					transPointFImage.y,
					transPointFImage.x + this.getBitmapWidth() * Math.abs(matrixValues[0]),
					transPointFImage.y + this.getBitmapHeight() * Math.abs(matrixValues[4]));
		}

		return picturePositionInRectangle;
	}
	
	/**
	 * For every action, the listener applies matrix to the view and invalidates at the end. It
	 * returns true, so the rest of the gesture keeps arriving here.
	 */
	View.OnTouchListener mPictureAnnotationViewOnTouchListener = new OnTouchListener()
	{
		// These values carry over between events of one gesture. scale is the step factor of the
		// last pinch move.
		float aktX;
		float aktY;
		float xDiff;
		float yDiff;
		float scale;
				
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			RectF transPointFImage;
			
			if (mPictureAnnotGestureListener != null)
			{
				mPictureAnnotGestureListener.onTouchEvent(event);
			}
			
			aktX = event.getX();
			aktY = event.getY();
			
			PictureAnnotationTouchImageView.this.setClickable(false);
			
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
				case MotionEvent.ACTION_DOWN:
				{
					// If matrix drifted from pageMatrix, for example after being replaced, this
					// starts the gesture from pageMatrix's placement.
					if (!matrix.equals(pageMatrix))
					{
						matrix.set(pageMatrix);
					}
					
					start.set(aktX, aktY);
					mode = DRAG;
				}
				break;

				// Lifting any finger ends both drag and zoom, so the remaining finger does not
				// keep dragging until a new ACTION_DOWN.
				case MotionEvent.ACTION_POINTER_UP:
				{
					mode = NONE;
					break;
				}

				case MotionEvent.ACTION_POINTER_DOWN:
				{
					 // A finger spacing of 1 px or less leaves mode unchanged. getX()/getY() are
					 // the first pointer's coordinates, so the pinch only starts if that pointer
					 // lies strictly inside the picture bounds.
					 oldDist = spacing(event);
					 
					if(oldDist > 1f)
					{
						transPointFImage = getPicturePositionInRectangle();
						
						if(aktX > transPointFImage.left && aktX < transPointFImage.right)
						{
							if(aktY > transPointFImage.top && aktY < transPointFImage.bottom)
							{
								scaleChanged = true;
								midPoint(mid, event);
								mode = ZOOM;
							}
							else
							{
								mode = NONE;
							}
						}
						else
						{
							mode = NONE;
						}
					}
					
					break;
				}

				case MotionEvent.ACTION_UP:
				{
					// start holds the point of the last drag move, so this adds only the movement
					// after the final ACTION_MOVE.
					float absValueX = aktX - start.x;
					float absValueY = aktY - start.y;

					if (mode == DRAG && !mPictureDoubleTapped)
					{
						matrix.postTranslate(absValueX, absValueY);
						pageMatrix.postTranslate(absValueX, absValueY);
						
						RectF mappedBitmapRect = new RectF();
						matrix.mapRect(mappedBitmapRect, mBitmapRect);
						pageMatrix.mapRect(mappedBitmapRect, mBitmapRect);
					}
					// The only place the double-tap flag is cleared, so the next gesture is
					// handled normally.
					mPictureDoubleTapped = false;
				}
				break;

				case MotionEvent.ACTION_MOVE:
				{
					if (mode == DRAG && !mPictureDoubleTapped)
					{
						positionChanged = true;
						
						// xDiff and yDiff are the movement since the previous event, and each is
						// zeroed separately when it would push the picture past its limit on that
						// axis.
						xDiff = aktX - start.x;
						yDiff = aktY - start.y;
						
						transPointFImage = getPicturePositionInRectangle();
						
						int measuredImageHeigth = PictureAnnotationTouchImageView.this.getMeasuredHeight();
						int measuredImageWidth = PictureAnnotationTouchImageView.this.getMeasuredWidth();
						
						if(transPointFImage.left < 0 && transPointFImage.right > measuredImageWidth)
						{
							if(xDiff < 0 && transPointFImage.right < measuredImageWidth)
							{
								xDiff = 0;
							}
							else if(xDiff > 0 && transPointFImage.left > 0)
							{
								xDiff = 0;
							}
						}
						else
						{
							// When the picture does not span the view, it may leave on either side
							// by at most mMaxPictureMoveOutRange of its own width. Example: width
							// 400 and range 0.5 stop leftward drags once left is below -200. The
							// test uses the position before this step, so one step can pass the
							// limit by its own delta.
							if(xDiff < 0 && transPointFImage.left < 0 - transPointFImage.width() * mMaxPictureMoveOutRange)
							{
								xDiff = 0;
							}
							else if(xDiff > 0 && transPointFImage.right > measuredImageWidth + transPointFImage.width() * mMaxPictureMoveOutRange)
							{
								xDiff = 0;
							}
						}
						
						if(transPointFImage.top < 0 && transPointFImage.bottom > measuredImageHeigth)
						{
							if(yDiff < 0 && transPointFImage.bottom < measuredImageHeigth)
							{
								yDiff = 0;
							}
							else if(yDiff > 0 && transPointFImage.top > 0)
							{
								yDiff = 0;
							}
						}
						else
						{
							// Same rule for the vertical axis: up to half the picture height
							// beyond the top or bottom edge.
							if(yDiff < 0 && transPointFImage.top < 0 && transPointFImage.top < -transPointFImage.height() * mMaxPictureMoveOutRange)
							{
								yDiff = 0;
							}
							else if(yDiff > 0 && transPointFImage.bottom > measuredImageHeigth + transPointFImage.height() * mMaxPictureMoveOutRange)
							{
								yDiff = 0;
							}
						}
						
						// Resetting start after each step keeps the deltas incremental instead of
						// measured from the finger-down point.
						start.set(aktX, aktY);
						
						matrix.postTranslate(xDiff, yDiff);
						pageMatrix.postTranslate(xDiff, yDiff);
					}
					else if (mode == ZOOM && !mPictureDoubleTapped)
					{
						float newDist = spacing(event);
						if (newDist > 1f)
						{
							// The scale is relative to the previous step. Fingers moving from 200
							// to 220 px apart give 1.1, and oldDist becomes 220 for the next
							// event.
							scale = newDist / oldDist;
							PictureAnnotationTouchImageView.this.oldDist = newDist;
							
							zoom(scale);
						}
					}
				}
				break;
			}

			PictureAnnotationTouchImageView.this.setImageMatrix(matrix);
			PictureAnnotationTouchImageView.this.invalidate();
		
			return true;
		}
	};
	
	/**
	 * The pivot is the last pinch midpoint. mid starts at (-1,-1), not null, so the centre
	 * fallback in zoom(float, PointF) is not used from this overload.
	 */
	public void zoom(float scale)
	{
		zoom(scale, mid);
	}
	
	/**
	 * With a null center, the pivot is the picture centre from centerPointImage. Nothing happens
	 * without a bitmap.
	 */
	public void zoom(float scale, PointF center)
	{
		if (mBitmap != null)
		{
			PointF middlePointFImage;
			if(center != null)
			{
				middlePointFImage = center;
			}
			else
			{
				middlePointFImage = centerPointImage();
			}
			
			if(middlePointFImage == null)
			{
				return;
			}
			
			// zoomFactor is the on-screen picture height as a fraction of the view height.
			// Example: a 1000 px bitmap at scale 0.8 in an 800 px view gives 1.0. A zoom goes
			// through when above the lower limit or enlarging, and when below the upper limit or
			// shrinking, so at a limit only zooming back is accepted.
			final double zoomFactor = getBitmapHeight() * getScaleFactor() / getHeight();
			if ((zoomFactor > mMaxPictureZoomOutRange || scale > 1) && (zoomFactor < mMaxPictureZoomInRange || scale < 1))
			{
				// clamp the scale so that the zoom limits are not exceeded
				final float scaleForMaxZoomIn = (float) (mMaxPictureZoomInRange / (getScaleFactor() * getBitmapHeight()) * getHeight());

				if (scaleForMaxZoomIn < scale)
				{
					scale = scaleForMaxZoomIn;
				}
				
				final float scaleForMaxZoomOut = (float) (mMaxPictureZoomOutRange / (getScaleFactor() * getBitmapHeight()) * getHeight());

				if (scaleForMaxZoomOut > scale)
				{
					scale = scaleForMaxZoomOut;
				}
				
				// Both matrices are scaled around the same pivot so they stay in step.
				matrix.postScale(scale, scale, middlePointFImage.x, middlePointFImage.y);
				pageMatrix.postScale(scale, scale, middlePointFImage.x, middlePointFImage.y);
				
				this.setImageMatrix(matrix);
			}
			// Runs even when the zoom was refused, so the buttons match the current zoom.
			checkZoomButtonVisibility();
		}
	}
	
	public void zoomAfterOrientationChanged(float scale)
	{
		if (mBitmap != null)
		{
			// Scales around the view origin and skips the range checks in zoom(float, PointF).
			matrix.postScale(scale, scale, 0,0);

			pageMatrix.postScale(scale, scale, 0, 0);
			this.setImageMatrix(matrix);
			checkZoomButtonVisibility();
		}
	}
	/**
	 * checks the zoom scale of the picture and hides or shows the zoom buttons
	 */
	private void checkZoomButtonVisibility()
	{
		// At or below the lower limit only zoom-in is shown, and at or above the upper limit only
		// zoom-out. Inside the range both are shown again only if one had been hidden, so other
		// in-range calls change nothing.
		final double zoomFactor = getBitmapHeight() * getScaleFactor() / getHeight();
		if (zoomFactor <= mMaxPictureZoomOutRange)
		{
			PictureAnnotationHandler.sharedInstance().setZoomInButtonVisibility(true);
			PictureAnnotationHandler.sharedInstance().setZoomOutButtonVisibility(false);
			mOnePictureZoomButtonIsNotVisible = true;
		}
		else if (zoomFactor >= mMaxPictureZoomInRange)
		{
			PictureAnnotationHandler.sharedInstance().setZoomInButtonVisibility(false);
			PictureAnnotationHandler.sharedInstance().setZoomOutButtonVisibility(true);
			mOnePictureZoomButtonIsNotVisible = true;
		}
		else if (zoomFactor >= mMaxPictureZoomOutRange && zoomFactor <= mMaxPictureZoomInRange && mOnePictureZoomButtonIsNotVisible)
		{
			PictureAnnotationHandler.sharedInstance().setZoomInButtonVisibility(true);
			PictureAnnotationHandler.sharedInstance().setZoomOutButtonVisibility(true);
			mOnePictureZoomButtonIsNotVisible = false;
		}
	}

	// Determine the space between the first two fingers
	float spacing(MotionEvent event)
	{
		// Reads pointers 0 and 1, so the event needs two pointers. Pointer-down events and
		// ZOOM-mode moves have them, because ACTION_POINTER_UP ends ZOOM.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	// Calculate the mid point of the first two fingers
	void midPoint(PointF point, MotionEvent event)
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	private float getScale()
	{
		// Under a 90 or 270 degree rotation both scale entries are 0, so the X scale no longer
		// gives the size there.
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);
		
		float scaleX = matrixValues[Matrix.MSCALE_X];
		float scaleY = matrixValues[Matrix.MSCALE_Y];
		
		if (scaleX != scaleY)
		{
			SIGNificantLog.d("TouchImageView, getScaleFromMatrix, WARNING! scaleX und scaleY sind nicht gleich. scaleX: "
					+ String.valueOf(scaleX) + ", scaleY: " + String.valueOf(scaleY));
		}
		
		return scaleX;
	}
	
	private PointF getTranslation()
	{
		// Reads matrix, while the rotation and scale in getPicturePositionInRectangle come from
		// pageMatrix.
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);
		
		float transX = matrixValues[Matrix.MTRANS_X];
		float transY = matrixValues[Matrix.MTRANS_Y];
		
		return new PointF(transX, transY);
	}
	
	private PointF centerPointImage()
	{
		// Centre of the picture on screen, taken from pageMatrix. Each rotation case moves the
		// translation corner back to the top-left of the bounds and adds half the scaled size.
		// Upright example: translation (10,20), scale 0.5 and a 400x200 bitmap give (110,70).
		if (mBitmap != null)
		{
			float[] matrixValues = new float[9];
			pageMatrix.getValues(matrixValues);
			
			// with a 90 or 270 degree rotation the bitmap's width and height are swapped on screen
			float scaleImageHeigth = (matrixValues[0] == 0 && matrixValues[1] != 0) ? 
					getBitmapHeight() : getBitmapWidth();

			float scaleImageWidth = (matrixValues[0] == 0 && matrixValues[1] != 0) ? 
					getBitmapWidth() : getBitmapHeight();

			float transImageX = matrixValues[Matrix.MTRANS_X];
			float transImageY = matrixValues[Matrix.MTRANS_Y];
			PointF middlePointFImage = new PointF();
			
			if (matrixValues[0] == 0 && matrixValues[1] < 0)
			{
				float middleImageX = scaleImageHeigth * Math.abs(matrixValues[1]);
				float middleImageY = scaleImageWidth * Math.abs(matrixValues[3]);
				
				transImageX = transImageX - middleImageX;
				
				middlePointFImage.x = transImageX + middleImageX / 2;
				middlePointFImage.y = transImageY + middleImageY / 2;
				
			}
			else if (matrixValues[0] < 0 && matrixValues[1] == 0)
			{
				float middleImageX = scaleImageHeigth * Math.abs(matrixValues[0]);
				float middleImageY = scaleImageWidth * Math.abs(matrixValues[4]);
				
				transImageX = transImageX - middleImageX;
				transImageY = transImageY - middleImageY;
				
				middlePointFImage.x = transImageX + middleImageX / 2;
				middlePointFImage.y = transImageY + middleImageY / 2;
				
			}
			else if (matrixValues[0] == 0 && matrixValues[1] > 0)
			{
				float middleImageX = scaleImageHeigth * Math.abs(matrixValues[1]);
				float middleImageY = scaleImageWidth * Math.abs(matrixValues[3]);
				
				transImageY = transImageY - middleImageY;
				
				middlePointFImage.x = transImageX + middleImageX / 2;
				middlePointFImage.y = transImageY + middleImageY / 2;
				
			}
			else
			{
				float middleImageX = scaleImageHeigth * Math.abs(matrixValues[0]);
				float middleImageY = scaleImageWidth * Math.abs(matrixValues[4]);
				
				middlePointFImage.x = transImageX + middleImageX / 2;
				middlePointFImage.y = transImageY + middleImageY / 2;
				
			}
			
			return middlePointFImage;
		}
		else return null;
	}
	
	// takes the first positive scale or skew value of the matrix, otherwise the absolute y scale
	private float getScaleFactor(float[] matrixValues)
	{
		float scaleFactorImage;

		if (matrixValues[0] > 0)
		{
			scaleFactorImage = matrixValues[0];
		}
		else if (matrixValues[1] > 0)
		{
			scaleFactorImage = matrixValues[1];
		}
		else if (matrixValues[3] > 0)
		{
			scaleFactorImage = matrixValues[3];
		}
		else
		{
			scaleFactorImage = matrixValues[4];
		}
		if (scaleFactorImage < 0)
		{
			scaleFactorImage = -scaleFactorImage;
		}
		
		return scaleFactorImage;
	}

	/**
	 * Same selection as the overload that takes an array, but reading matrix. For a 90 degree
	 * rotation at scale 0.5, values[0] is 0 and values[1] is -0.5, so 0.5 comes from values[3].
	 */
	private float getScaleFactor()
	{
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);
	
		float scaleFactorImage;
	
		if (matrixValues[0] > 0)
		{
			scaleFactorImage = matrixValues[0];
		}
		else if (matrixValues[1] > 0)
		{
			scaleFactorImage = matrixValues[1];
		}
		else if (matrixValues[3] > 0)
		{
			scaleFactorImage = matrixValues[3];
		}
		else
		{
			scaleFactorImage = matrixValues[4];
		}
		if (scaleFactorImage < 0)
		{
			scaleFactorImage = -scaleFactorImage;
		}
		
		return scaleFactorImage;
	}
	
	/**
	 * Turns the sign pattern of the scale and skew entries into 0, 90, 180 or 270. An upright
	 * matrix, or any pattern that matches none of the three tests, gives 0.
	 */
	private int getOrientation(float[] matrixValues)
	{
		int orientation = 0;
		
		if (matrixValues[0] == 0 && matrixValues[1] < 0)
		{
			orientation = 90;
		}
		else if (matrixValues[0] < 0 && matrixValues[1] == 0)
		{
			orientation = 180;
		}
		else if (matrixValues[0] == 0 && matrixValues[1] > 0)
		{
			orientation = 270;
		}
		return orientation;
	}
	
	public PointF getMiddle()
	{
		// Centre of this view in its parent's coordinates; width and height are halved with
		// integer division.
		return new PointF(getLeft() + getWidth() / 2, getTop() + getHeight() / 2);
	}

	/**
	 * Renders what the picture rectangle shows, in bitmap pixels. The bitmap is copied, turned to
	 * the view's orientation, drawn on white at the scaled offset, then resized within the
	 * resolution bounds. It needs a bitmap and a rectangle ID that resolves. After an
	 * out-of-memory error it returns null, and otherwise the caller gets a new bitmap.
	 */
	public Bitmap toBitmap()
	{
		Locale curLocale;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			curLocale = Locale.getDefault(Locale.Category.DISPLAY);
		} else {
			curLocale = Locale.getDefault();
		}
					
		DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", curLocale);
		
		SIGNificantLog.d("PictureAnnotationTouchImageView.toBitmap, start " + dateFormat.format(new Date()));
		
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);
		
		int orientation = getOrientation(matrixValues);
		
		float scaleFactorImage = getScaleFactor(matrixValues);
		
		PictureRectangle curRectangle = AppMembers.sDocumentView.findPictureRectById(mPictureRectangleID);
		
		// Screen size divided by the picture scale gives bitmap pixels. Example: a 300x200 screen
		// rectangle at scale 0.5 gives a 600x400 target.
		float sizeTargetWidth = curRectangle.getScreenRect().width() / scaleFactorImage;
		float sizeTargetHigth = curRectangle.getScreenRect().height() / scaleFactorImage;

		Bitmap curTempBitmap = mBitmap;
		
		// The copy lets this method rotate and dump its bitmap without touching mBitmap.
		curTempBitmap = curTempBitmap.copy(curTempBitmap.getConfig(), false);
		
		// The shared native holder is freed first, then loaded with the copy. 180 has its own
		// call, 90 takes one clockwise turn and 270 takes three.
		if (orientation != 0)
		{
			mJniBitmapHolder.freeBitmap();
			mJniBitmapHolder.storeBitmap(curTempBitmap);
			
			if (orientation == 180)
			{
				mJniBitmapHolder.rotateBitmap180();
			}
			else
			{
				int nTurns = orientation / 90;
				int i = 0;
				while(i < nTurns)
				{
					mJniBitmapHolder.rotateBitmapCw90();
					i++;
				}
			}
			
			Bitmap curTempBitmap2 = mJniBitmapHolder.getBitmapAndFree();
		
			if (curTempBitmap2 == null)
			{
				// the native rotation failed, rotate in Java instead
				Matrix matrix90 = new Matrix();
				matrix90.postRotate(orientation);
				
				curTempBitmap2 = Bitmap.createBitmap(curTempBitmap, 0, 0, curTempBitmap.getWidth(), curTempBitmap.getHeight(), matrix90, false);
			}
			// Once the rotated bitmap exists, the unrotated copy is released.
			Bitmaps.dumpBitmap(curTempBitmap);
			curTempBitmap = curTempBitmap2;
		}
		
		// A rectangle value of 0 means no lower bound, and for the upper bound it falls back to
		// mMaxDefaultResolution.
		int massloesung = curRectangle.mMinResolution == 0 ? 0 : curRectangle.mMinResolution;
		int massloesungAusgangsWert = curRectangle.mMaxResolution == 0 ? mMaxDefaultResolution : curRectangle.mMaxResolution;

		// The preference is stored as a string and parsed with Float.valueOf, so a non-numeric
		// value throws NumberFormatException.
		float gfxResolution = Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution)
				, AppContext.mResources.getString(R.string.pref_default_gfx_resolution)));
		
		// A DPI set on the current view takes precedence over the preference
		if (AppMembers.sDocumentView.getCurView() != null
				&& AppMembers.sDocumentView.getCurView().mDPI > 0)
		{
			gfxResolution = AppMembers.sDocumentView.getCurView().mDPI;
		}
		
		// The bounds are pixel sizes: the picture rectangle's size divided by gfxResolution, times
		// the resolution value. Example: width 144, gfxResolution 72 and maximum 500 give maxWidth
		// 1000.
		float minWidth = (curRectangle.getPictureRect().width() / gfxResolution) * massloesung;//Mindestbreite foto
		float maxWidth = (curRectangle.getPictureRect().width() / gfxResolution) * massloesungAusgangsWert;//Maxbreite foto
		float minHigth = (curRectangle.getPictureRect().height() / gfxResolution) * massloesung;//Mindesthoehe foto
		float maxHigth = (curRectangle.getPictureRect().height() / gfxResolution) * massloesungAusgangsWert;//Maxhoehe foto
		
		SIGNificantLog.d("Significant", "PictureAnnotationTouchImageView.toBitmap, PictureAnnotation: MinWidth: " + String.valueOf(minWidth));
		SIGNificantLog.d("Significant", "PictureAnnotationTouchImageView.toBitmap, PictureAnnotation: MaxWidth: " + String.valueOf(maxWidth));
		SIGNificantLog.d("Significant", "PictureAnnotationTouchImageView.toBitmap, PictureAnnotation: MinHeight: " + String.valueOf(minHigth));
		SIGNificantLog.d("Significant", "PictureAnnotationTouchImageView.toBitmap, PictureAnnotation: MaxHeight: " + String.valueOf(maxHigth));
		SIGNificantLog.d("Significant", "PictureAnnotationTouchImageView.toBitmap, PictureAnnotation: Picture width : " + String.valueOf(sizeTargetWidth));
		SIGNificantLog.d("Significant", "PictureAnnotationTouchImageView.toBitmap, PictureAnnotation: Picture height : " + String.valueOf(sizeTargetHigth));
		
		// Only the width is tested, and the height follows by the same factor. A 600 px crop with
		// minWidth 900 gives 1.5. The second test divides the width by the current factor, and a
		// 1200 px crop with maxWidth 1000 gives 1000/1200 ≈ 0.833.
		float scaleFactor = 1;
		if (sizeTargetWidth < minWidth)// Wenn ich sehr klein gezoomt habe muss es bis zum umrechnen intern vergroessert werden
		{
			scaleFactor = minWidth / sizeTargetWidth;
		}
		if (sizeTargetWidth / scaleFactor > maxWidth)// Die maximale Breite darf nicht ueberschritten werden
		{
			scaleFactor = maxWidth / sizeTargetWidth;
		}
		SIGNificantLog.d("Significant", "PictureAnnotationTouchImageView.toBitmap, PictureAnnotation: Scale factor : " + String.valueOf(scaleFactor));

		SIGNificantLog.d("Significant", "PictureAnnotationTouchImageView.toBitmap, PictureAnnotation: Scale : " + String.valueOf(scaleFactorImage) + ". " + dateFormat.format(new Date()));
		
		// The bitmap bounds mapped through matrix give the picture's screen position. Dividing its
		// top-left by the scale places the rotated copy in target pixels, so a left edge at -50 px
		// with scale 0.5 draws at -100 and crops 100 px.
		RectF rectF = new RectF(0,0, mBitmap.getWidth(), mBitmap.getHeight());
		
		matrix.mapRect(rectF);

		Canvas canvas = new Canvas();

		Bitmap bitmap = null;
		try
		{
			SIGNificantLog.d("PictureAnnotationTouchImageView.toBitmap, drawBitmap, start. " + dateFormat.format(new Date()));

			// The target size is truncated to whole pixels.
			bitmap = Bitmap.createBitmap((int) sizeTargetWidth, (int) sizeTargetHigth, Bitmap.Config.ARGB_8888);
			
			canvas.setBitmap(bitmap);
			
			canvas.save();

			// White fills any part of the target the picture does not cover, for example after it
			// was dragged partly out of view.
			canvas.drawARGB(255, 255, 255, 255);

			canvas.drawBitmap(curTempBitmap, rectF.left / scaleFactorImage, rectF.top / scaleFactorImage, null);
			canvas.restore();
			
			SIGNificantLog.d("PictureAnnotationTouchImageView.toBitmap, drawBitmap, done. " + dateFormat.format(new Date()));
		}
		catch (OutOfMemoryError e)
		{
			// The dialog has to be shown from the UI thread. Both temporary bitmaps are dumped
			// before returning null.
			AppContext.mCurrentActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_OUT_OF_PICTURE_MEMORY);
						}
					});
			Bitmaps.dumpBitmap(curTempBitmap);
			Bitmaps.dumpBitmap(bitmap);

			// When we run out of memory here, there is no point combining the signature with this failed bitmap
			return null;
		}
		
		if (scaleFactor != 1)
		{
			SIGNificantLog.d("PictureAnnotationTouchImageView.toBitmap, scale, start. " + dateFormat.format(new Date()));

			// Example: a 600x400 render with factor 1.5 becomes 900x600. The native scaler is
			// tried first, and a filtered Bitmap.createBitmap is used when it returns null.
			int bitmapWidth = Math.round(bitmap.getWidth() * scaleFactor);
			int bitmapHeight = Math.round(bitmap.getHeight() * scaleFactor);
			Bitmap scaledBitmap = Bitmaps.scaleWithJNIBitmapholder(bitmap, bitmapWidth, bitmapHeight);

			if (scaledBitmap == null)
			{
				Matrix sizeSetup = new Matrix();
				sizeSetup.setScale(scaleFactor, scaleFactor);
				scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), sizeSetup, true);
			}
			
			SIGNificantLog.d("PictureAnnotationTouchImageView.toBitmap, scale, done. " + dateFormat.format(new Date()));

			Bitmaps.dumpBitmap(bitmap);
			bitmap = scaledBitmap;
		}
		
		// Only the returned bitmap outlives this call; the rotated copy is released here.
		Bitmaps.dumpBitmap(curTempBitmap);
		
		SIGNificantLog.d("Significant", "PictureAnnotation: toBitmap: end, height: " + bitmap.getHeight()
				+ " width:" + bitmap.getWidth() + dateFormat.format(new Date()));

		return bitmap;
	}
	
	public byte[] toByteArray()
	{
		Locale curLocale;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			curLocale = Locale.getDefault(Locale.Category.DISPLAY);
		} else {
			curLocale = Locale.getDefault();
		}
					
		DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", curLocale);
		
		SIGNificantLog.d("PictureAnnotationTouchImageView.toByteArray, start " + dateFormat.format(new Date()));

		// A null result, after running out of memory, is passed on as null.
		Bitmap bitmap = toBitmap();
		
		if (bitmap != null)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			// JPEG at quality 90. The bitmap is dumped right after compressing, so only the bytes
			// are left.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			Bitmaps.dumpBitmap(bitmap);
			byte[] result = out.toByteArray();

			SIGNificantLog.d("PictureAnnotationTouchImageView.toByteArray, done " + dateFormat.format(new Date()));
			
			return result;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Converts the given bitmap to grayscale and dumps the source bitmap
	 * @return the grayscale bitmap
	 */
	public Bitmap toGrayscale(Bitmap srcBmp)
	{
		Bitmap targetBitmap = Bitmap.createBitmap(srcBmp.getWidth(), srcBmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvasResult = new Canvas(targetBitmap);
		Paint paint = new Paint();
		ColorMatrix colorMatrix = new ColorMatrix();
		// Saturation 0 turns each pixel into its gray value. The result is always ARGB_8888 at the
		// source size, and the caller must not use srcBmp after this call.
		colorMatrix.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
		paint.setColorFilter(filter);
		canvasResult.drawBitmap(srcBmp, 0, 0, paint);
		
		Bitmaps.dumpBitmap(srcBmp);
        return targetBitmap;
    }
    
    public int getBitmapHeight()
    {
    	// -1 stands for no bitmap.
    	if (mBitmap != null)
    		return mBitmap.getHeight();
    	else
    		return -1;
    }
    
    public int getBitmapWidth()
    {
    	if (mBitmap != null)
    		return mBitmap.getWidth();
    	else
    		return -1;
    }
    
    /**
     * Rebuilds the placement: it resets matrix, reapplies the rotation that pageMatrix had, scales
     * to the area in zoomMode and centres. The area is the picture rectangle on screen, or the
     * view's measured size when that is empty, and maxWidth or maxHeight override it when
     * positive.
     */
    public void fitToSize(PictureAnnotationZoomMode zoomMode, int maxWidth, int maxHeight)
    {
    	if (mBitmap != null)
    	{
    		enableZoomButtonVisibility();
    		this.matrix.reset();
    		float[] matrixValues = new float[9];
    		// The old values are read before pageMatrix is reset, so the rotation is still known.
    		// centerPointImage then runs on the identity matrix and returns half the bitmap size
    		// as the pivot.
    		pageMatrix.getValues(matrixValues);
    		pageMatrix.set(matrix);
    		
    		PointF middlePointFImage = centerPointImage();
    		// keep the previous rotation of the picture
    		if(middlePointFImage != null && matrixValues[0] == 0 && matrixValues[1] < 0)
    		{
    		    this.matrix.postRotate(90f, middlePointFImage.x, middlePointFImage.y);
    		}
    		else if(middlePointFImage != null && matrixValues[0] < 0 && matrixValues[1] == 0)
    		{
				this.matrix.postRotate(180f, middlePointFImage.x, middlePointFImage.y);
    		}
    		else if(middlePointFImage != null && matrixValues[0] == 0 && matrixValues[1] > 0)
    		{
				this.matrix.postRotate(270f, middlePointFImage.x, middlePointFImage.y);
    		}
    		
    		PictureRectangle pictureRect = AppMembers.sDocumentView.findPictureRectById(mPictureRectangleID);

    		int verfuegbareHoehe = (int)pictureRect.getScreenRect().height();
    		int verfuegbareBreite = (int)pictureRect.getScreenRect().width();

    		if(verfuegbareBreite <= 0 || verfuegbareHoehe <= 0)
    		{
				verfuegbareHoehe  = this.getMeasuredHeight();
				verfuegbareBreite = this.getMeasuredWidth();
    		}
    		
    		if(maxHeight > 0)
    		{
    			verfuegbareHoehe = maxHeight;
    		}
    		if(maxWidth > 0)
    		{
    			verfuegbareBreite = maxWidth;
    		}
    		int currentBitmapWidth = 0;
    		int currentBitmapHeight = 0;
    		float scaleWidth = 0;
    		float scaleHeigth = 0;
    		float scale = 0;

    		// When rotated by 90 or 270, the sides are swapped. Example: an 800x600 bitmap turned
    		// 90 degrees in a 300x800 area gives scaleWidth 300/600 = 0.5 and scaleHeigth 800/800
    		// = 1, so FullPage uses 0.5.
    		if (matrixValues[0] == 0 && matrixValues[1] != 0) 
    		{
    			// rotated by 90 or 270 degrees: width and height are swapped on screen
    			currentBitmapWidth = getBitmapHeight();
    			currentBitmapHeight = getBitmapWidth();

    			scaleWidth = ((float) verfuegbareBreite) / currentBitmapWidth;
    			scaleHeigth = ((float) verfuegbareHoehe) / currentBitmapHeight;
    		}
    		else
    		{
    			currentBitmapWidth = getBitmapWidth();
    			currentBitmapHeight = getBitmapHeight();

    			scaleWidth = ((float)verfuegbareBreite) / currentBitmapWidth;
    			scaleHeigth = ((float)verfuegbareHoehe) / currentBitmapHeight;
    		}

    	    switch(zoomMode)
    	    {
    	        case Fit2Width:
    	            scale = scaleWidth;
    	            break;
    	        case Fit2Height:
    	            scale = scaleHeigth;
    	            break;
    	        default:
    	            scale = Math.min(scaleHeigth, scaleWidth);
    	            break;
    	    }

    	    // Scaling about the origin also scales the offset that the rotation step added.
    	    matrix.postScale(scale, scale);
    	    
			float currentImageWidthScaling = (scale * getBitmapWidth());
			float currentImageHeigthScaling = (scale * getBitmapHeight());
			
			// Half the leftover space on each axis centres the picture. Upright example: an
			// 800x600 bitmap at 0.5 in a 400x400 area gives 400x300 and an offset of (0, 50).
			float defaultXDifForImageCenterning = (float)verfuegbareBreite - currentImageWidthScaling;
			float defaultYDifForImageCenterning = (float)verfuegbareHoehe - currentImageHeigthScaling;
	
			matrix.postTranslate(defaultXDifForImageCenterning / 2, defaultYDifForImageCenterning / 2);
			
			// pageMatrix gets the finished placement, so the next ACTION_DOWN does not overwrite
			// it.
			pageMatrix.set(matrix);
			
			this.setImageMatrix(matrix);
    	}
    }
		
	public boolean isBitmapSet()
	{
		if (mBitmap != null)
			return true;
		else
			return false;
	}

	/**
	 * Adds rotateBy degrees to the current rotation, turning matrix around the picture centre
	 * computed from pageMatrix. It returns false and changes nothing without a bitmap.
	 */
	public boolean rotate(int rotateBy)
	{
		if (mBitmap != null)
		{
			Matrix tempMatrix = new Matrix();
			
			PointF middlePointFImage = centerPointImage();
			
			if(middlePointFImage != null)
			{
				tempMatrix.set(matrix);
				
				float[] matrixValues = new float[9];
				matrix.getValues(matrixValues);
				
				tempMatrix.postRotate(rotateBy, middlePointFImage.x, middlePointFImage.y);
				
				SIGNificantLog.d("PictureAnnotationTouchImageView", "Rotation Matrix = " + tempMatrix.toString() + " by " + rotateBy + "°");
				
				float[] newMatrixValues = new float[9];
				tempMatrix.getValues(newMatrixValues);

				int offsetX = 0;
				int offsetY = 0;
				int marginX;
				int marginY;

				// The offsets are only logged, the picture is not moved by them
		        if(newMatrixValues[0] == 0 && newMatrixValues[1] < 0)
				{
		    		// Each margin is a tenth of the rotated picture's on-screen size; a 400 px
		    		// bitmap height at scale 0.5 gives 20.
		    		marginX = (int) (getBitmapHeight() * Math.abs(newMatrixValues[1]) * 0.1);
		    		marginY = (int) (getBitmapWidth() * Math.abs(newMatrixValues[3]) * 0.1);
		    		if (newMatrixValues[2] < 0)
		    		{
		    			offsetX = (int) (Math.abs(newMatrixValues[2]) + marginX);
		    		}
		    		else if (newMatrixValues[2] - (getBitmapHeight() * Math.abs(newMatrixValues[1])) > this.getWidth())
		    		{
		    			offsetX = (int) -(newMatrixValues[2] - (getBitmapHeight() * Math.abs(newMatrixValues[1])) - this.getHeight() + marginX);
		    		}
		    		if (newMatrixValues[5] + (getBitmapWidth() * Math.abs(newMatrixValues[3])) < 0 )
		    		{
		    			offsetY = (int) (Math.abs(newMatrixValues[5] + (getBitmapWidth() * Math.abs(newMatrixValues[3]))) + marginY);
		    		}
		    		else if (newMatrixValues[5] > this.getHeight() )
		    		{
		    			offsetY = (int) -(newMatrixValues[5] - this.getHeight() + marginY);
		    		}
				}
				else if (newMatrixValues[0] < 0 && newMatrixValues[1] == 0)
				{
		    		marginX = (int) (getBitmapWidth() * Math.abs(newMatrixValues[0]) * 0.1);
		    		marginY = (int) (getBitmapHeight() * Math.abs(newMatrixValues[4]) * 0.1);
		    		if (newMatrixValues[2] < 0)
		    		{
		    			offsetX = (int) (Math.abs(newMatrixValues[2]) + marginX);
		    		}
		    		else if (newMatrixValues[2] - (getBitmapWidth() * Math.abs(newMatrixValues[0])) > this.getWidth() )
		    		{
		    			offsetX = (int) -(newMatrixValues[2] - (getBitmapWidth() * Math.abs(newMatrixValues[0])) - this.getWidth() + marginX);
		    		}
		    		if (newMatrixValues[5] < 0)
		    		{
		    			offsetY = (int) (Math.abs(newMatrixValues[5]) + marginY);
		    		}
		    		else if (newMatrixValues[5] - (getBitmapHeight() * Math.abs(newMatrixValues[4])) > this.getHeight() )
		    		{
		    			offsetY = (int) -(newMatrixValues[5] - (getBitmapHeight() * Math.abs(newMatrixValues[4])) - this.getHeight() + marginY);
		    		}
				}
				else if (newMatrixValues[0] == 0 && newMatrixValues[1] > 0)
				{
		    		marginX = (int) (getBitmapHeight() * Math.abs(newMatrixValues[1]) * 0.1);
		    		marginY = (int) (getBitmapWidth() * Math.abs(newMatrixValues[3]) * 0.1);
		    		if (newMatrixValues[2] + (getBitmapHeight() * Math.abs(newMatrixValues[1])) < 0)
		    		{
		    			offsetX = (int) (Math.abs(newMatrixValues[2] + (getBitmapHeight() * Math.abs(newMatrixValues[1]))) + marginX);
		    		}
		    		else if (newMatrixValues[2] > this.getWidth())
		    		{
		    			offsetX = (int) -(newMatrixValues[2] - this.getWidth() + marginX);
		    		}
		    		if (newMatrixValues[5] < 0)
		    		{
		    			offsetY = (int) (Math.abs(newMatrixValues[5]) + marginY);
		    		}
		    		else if (newMatrixValues[5] - (getBitmapWidth() * Math.abs(newMatrixValues[3])) > this.getHeight() )
		    		{
		    			offsetY = (int) -(newMatrixValues[5] - (getBitmapWidth() * Math.abs(newMatrixValues[3])) - this.getHeight() + marginY);
		    		}
				}
				else
				{
		    		marginX = (int) (getBitmapWidth() * Math.abs(newMatrixValues[0]) * 0.1);
		    		marginY = (int) (getBitmapHeight() * Math.abs(newMatrixValues[4]) * 0.1);
		    		if (newMatrixValues[2] + (getBitmapWidth() * Math.abs(newMatrixValues[0])) < 0 )
		    		{
		    			offsetX = (int) (Math.abs(newMatrixValues[2] + (getBitmapWidth() * Math.abs(newMatrixValues[0]))) + marginX);
		    		}
		    		else if (newMatrixValues[2] > this.getWidth() )
		    		{
		    			offsetX = (int) -(newMatrixValues[2] - this.getWidth() + marginX);
		    		}
		    		if (newMatrixValues[5] + (getBitmapHeight() * Math.abs(newMatrixValues[0])) < 0 )
		    		{
		    			offsetY = (int) (Math.abs(newMatrixValues[5] + (getBitmapHeight() * Math.abs(newMatrixValues[0]))) + marginY);
		    		}
		    		else if (newMatrixValues[5] > this.getHeight() )
		    		{
		    			offsetY = (int) -(newMatrixValues[5] - this.getHeight() + marginY);
		    		}
				}
				
				SIGNificantLog.d("PictureAnnotationTouchImageView", "PIXEL TO MOVE X = " + offsetX + ", Y = " + offsetY);
				
				tempMatrix.postTranslate(0, 0);
				
		 		// Both matrices get the rotated placement, so they stay equal.
		 		this.matrix.set(tempMatrix);
				pageMatrix.set(tempMatrix);

				SIGNificantLog.d("PictureAnnotationTouchImageView", "PAGEMATRIX = " + matrix.toString());

				this.setImageMatrix(matrix);
				
				invalidate();
				
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}
    
    @Override
    protected void onDraw(Canvas canvas)
    {
    	// drawing a missing or recycled bitmap would crash the base class
    	if (mBitmap != null && !mBitmap.isRecycled())
    	{
			super.onDraw(canvas);
    	}
    }
    
    /**
     * Receives the events the touch listener forwards; its only behaviour is refitting on a double
     * tap.
     */
    public class PictureAnnotationTouchImageViewGestureListener extends GestureDetector.SimpleOnGestureListener
    {
    	PictureAnnotationTouchImageViewGestureListener()
    	{
    	}

    	@Override
    	public boolean onDown(MotionEvent e)
    	{
    		super.onDown(e);
    		return true;
    	}
    	
    	@Override
    	public boolean onDoubleTap(MotionEvent motionEvent)
    	{
    		SIGNificantLog.d("PictureAnnotation -> onDoubleTap called!!!");
    		
    		// Setting the flag first makes the touch listener ignore later moves of this tap. With
    		// zero sizes, fitToSize uses the picture rectangle or the measured view size.
    		mPictureDoubleTapped = true;
    		PictureAnnotationTouchImageView.this.fitToSize(PictureAnnotationZoomMode.FullPage, 0, 0);
			scaleChanged = true;
			
    		return true;
    	}
    }
    
    /**
     * Static and shared by every instance. toBitmap frees it and uses it for rotation,
     * onSaveInstanceState parks the bitmap in it, and onRestoreInstanceState takes it back out. A
     * toBitmap call between save and restore would free the parked bitmap.
     */
    private static JniBitmapHolder mJniBitmapHolder;
    
    /**
     * Holds both matrices as 9-value arrays plus the IDs, the bitmap rectangle and the view scale;
     * the bitmap itself is not put in the parcel.
     */
    static class PictureAnnotationTouchImageViewSavedState extends View.BaseSavedState
    {
    	float[] mCurrentMatrix_State;
        float[] mCurrentPageMatrix_State;
        String mCurrentPictureRectangleID_State;
        RectF mCurrentBitmapRect_State;
        float mTouchImageViewMatrixScale;
        String mOldPictureRectangleID;

        /**
         * Parcelable needs this to rebuild the state when it is restored.
         */
        public static final Parcelable.Creator<PictureAnnotationTouchImageViewSavedState> CREATOR = new Parcelable.Creator<PictureAnnotationTouchImageViewSavedState>()
        {
            @Override
            public PictureAnnotationTouchImageViewSavedState createFromParcel(Parcel source)
            {
                return new PictureAnnotationTouchImageViewSavedState(source);
            }

            @Override
            public PictureAnnotationTouchImageViewSavedState[] newArray(int size)
            {
                return new PictureAnnotationTouchImageViewSavedState[size];
            }
        };

        PictureAnnotationTouchImageViewSavedState(final Parcelable superState)
        {
            super(superState);
        }

        PictureAnnotationTouchImageViewSavedState(final Parcel in)
        {
            super(in);

            // The arrays are written and read in the same order as writeToParcel. readFloatArray
            // needs an array of the written length, which is 9 from getFloatArrayFromMatrix.
            this.mCurrentMatrix_State = new float[9];
            in.readFloatArray(this.mCurrentMatrix_State);
            
            this.mCurrentPageMatrix_State = new float[9];
            in.readFloatArray(this.mCurrentPageMatrix_State);
            
            this.mCurrentPictureRectangleID_State = in.readString();
            this.mCurrentBitmapRect_State = in.readParcelable(RectF.class.getClassLoader());
            this.mTouchImageViewMatrixScale = in.readFloat();
            this.mOldPictureRectangleID = in.readString();
            
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            super.writeToParcel(dest, flags);
            
            dest.writeFloatArray(mCurrentMatrix_State);
            dest.writeFloatArray(mCurrentPageMatrix_State);
            dest.writeString(mCurrentPictureRectangleID_State);
            dest.writeParcelable(mCurrentBitmapRect_State, flags);
            dest.writeFloat(mTouchImageViewMatrixScale);
            dest.writeString(mOldPictureRectangleID);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
    	PictureAnnotationTouchImageViewSavedState stateToSave = new PictureAnnotationTouchImageViewSavedState(super.onSaveInstanceState());
  	
    	stateToSave.mCurrentMatrix_State = getFloatArrayFromMatrix(matrix);
    	stateToSave.mCurrentPageMatrix_State = getFloatArrayFromMatrix(pageMatrix);
      	
    	// the bitmap is kept in native memory until the state is restored
    	mJniBitmapHolder.storeBitmap(mBitmap);
    	
   		stateToSave.mCurrentPictureRectangleID_State = mPictureRectangleID;
    	
    	stateToSave.mCurrentBitmapRect_State = mBitmapRect;

    	// 0 stands for no current document view.
    	if(AppMembers.sDocumentView != null && AppMembers.sDocumentView.getCurView() != null)
    	{
        	stateToSave.mTouchImageViewMatrixScale = AppMembers.sDocumentView.getCurView().getScaleFactor();
    	}
    	else
    	{
        	stateToSave.mTouchImageViewMatrixScale = 0.0f;
    	}
    	
    	// Holds the ID current at save time; after restore it becomes mOldPictureRectangleID.
    	stateToSave.mOldPictureRectangleID = mPictureRectangleID;
    	
    	return stateToSave;
    }
    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
		// Other state types go straight to the superclass.
		if (!(state instanceof PictureAnnotationTouchImageViewSavedState))
		{
		    super.onRestoreInstanceState(state);
		    return;
		}

		PictureAnnotationTouchImageViewSavedState savedState = (PictureAnnotationTouchImageViewSavedState) state;

		super.onRestoreInstanceState(savedState.getSuperState());

		// Both matrices are rebuilt from the saved pageMatrix values, so they start out equal.
		matrix = getMatrixFromFloatArray(savedState.mCurrentPageMatrix_State);
		pageMatrix = getMatrixFromFloatArray(savedState.mCurrentPageMatrix_State);
		
		mBitmap = mJniBitmapHolder.getBitmapAndFree();
		
		mPictureRectangleID = savedState.mCurrentPictureRectangleID_State;
		
		mBitmapRect = savedState.mCurrentBitmapRect_State;    

		mTouchImageViewMatrixScaleOld = savedState.mTouchImageViewMatrixScale;
	    
	    mOldPictureRectangleID = savedState.mOldPictureRectangleID;
	    
		// Calls the superclass directly, so the downscaling, pending rotation and grayscale in the
		// overridden setImageBitmap are not applied again.
		super.setImageBitmap(mBitmap);
		this.setImageMatrix(matrix);
		
		// The handler decides the skip button's visibility from the restored rectangle ID.
		PictureAnnotationHandler.sharedInstance().setSkipButtonVisibility(mPictureRectangleID);
    }
    
    /**
     * Converts between a Matrix and its 9 values so the saved state can carry both matrices.
     */
    public Matrix getMatrixFromFloatArray(float[] matrixAsFloatArray)
    {
    	Matrix tempMatrix = new Matrix();
    	tempMatrix.setValues(matrixAsFloatArray);
    	
    	return tempMatrix;
    }
    
    public float[] getFloatArrayFromMatrix(Matrix matrix)
    {
    	float[] tempfloatArray = new float[9];
    	matrix.getValues(tempfloatArray);
    	
    	return tempfloatArray;
    }
}
