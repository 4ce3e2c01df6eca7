package com.evberel.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.InputMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.enums.PositionReferenceCorner;
import com.evberel.enums.TouchImageViewState;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.CheckString;
import com.evberel.helper.Draw;
import com.evberel.helper.Fonts;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.FreehandAnnotation;
import com.evberel.signature.FreehandAnnotationStroke;
import com.evberel.signature.FreehandAnnotationStrokePoint;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;

import java.util.IllegalFormatException;

/**
 * An ImageView showing a document page that allows the user to pan and scale it.
 */
public class TouchImageView extends AppCompatImageView
{
	/* ******************** static final constants **************************** */
	static final int PAGETIME = 600;
	 /**
	  * Maximum movement in pixels along either axis for a touch to still count as a click;
	  * ACTION_UP and the drag start in ACTION_MOVE both compare against it.
	  */
	 static final float CLICKTHRESHOLD = 30f;

	/* ******************** instance members **************************** */
	public boolean mTouchEventProcessed;
	public BitmapReference mBitmapRef;
	protected long mStartTime;
	/* ******************** member variables widely used **************************** */
	// Our parent pager
	TouchImageViewPager mParentPager;
	// Remember our bitmap index at the parent pager
	public int mBitmapIndex;
	// Bitmap stuff
	Bitmap mBitmap;
	// OnFreehandAnnotationDrawTouchListener used to draw free hand annotations in
	// combination with InputMode.FreehandAnnotation
	OnFreehandAnnotationDrawTouchListener mFreehandDrawListener;

	/* ******************** member variables used for matix operations **************************** */
	// These matrices will be used to scale points of the image
	private final Matrix INITAL_ZOOM_COMPARABLE_MATRIX = new Matrix();
	public Matrix matrix = new Matrix();
	Matrix mDragMatrix = new Matrix();
	Matrix mZoomMatrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	// A helper matrix instance for matrix operations
	Matrix testMatrix = new Matrix();
	// the current touch state of this view
	TouchImageViewState mTouchState = TouchImageViewState.NONE;
	// Remember some things for zooming
	PointF start = new PointF(-1f, -1f);
	PointF mid = new PointF(-1f, -1f);
	float oldDist = 1.0f;
	// Widths and heights
	PointF mBitmapDimension = new PointF();
	// the bounds in our coordinate system where the active bitmap resides
	RectF mBitmapRect = new RectF();
	// the bounds in our coordinate system where the visible part of the bitmap resides
	RectF mAktBitmapRect = new RectF();
	// a rect for sign rect operations
	RectF testrect = new RectF();
	// rects for sign rect operations
	RectF testScreenrect = new RectF();
	RectF testOldScreenrect = new RectF();
	// a helper rectangle for size based operations
	Rect mSizeRect = new Rect();
	public ZoomMode mAktZoomMode = null;
	// default resolution of the document bitmaps
	private float DEF_DPI = Float.parseFloat(getResources().getString(R.string.pref_default_gfx_resolution));
	public float mDPI = DEF_DPI;
	private SIGNificantToast mActionProhibittedToast;
	// TouchListener to be used as OnTouchListener for the corresponding ImageView
	View.OnTouchListener mImageViewOnTouchListener = new View.OnTouchListener()
	{
		float aktX;
		float aktY;
		float scale;
		long timeDiff;
		float xDiff;
		float yDiff;
		float preXdiff = 0f;
		float preYdiff = 0f;
		boolean signatureRectZooming = false;
		boolean pictureRectZooming = false;
		boolean zoomingFinished = true;
		boolean mDispatchTouchEvent = false;
		boolean mDocumentIsLocked = false;

		@Override
		public boolean onTouch( View v, MotionEvent event )
		{
			if ( TouchImageView.this.isClickable() && TouchImageView.this.mParentPager != null )
			{

				// A negative bitmap index means no page is assigned; only the help background
				// still passes touches through, everything else is swallowed here.
				if ( ( mBitmapIndex < 0 ) && mParentPager.mBackgroundImageType != BackgroundImageType.Help )
				{
					return true;
				}

				// check if document is still locked from the SDK's side
				try
				{
					// If the SDK cannot be queried the document is treated as unlocked, so touch
					// handling goes on.
					mDocumentIsLocked = SdkManager.sharedInstance().isDocumentLocked();
				}
				catch ( Exception e )
				{
					mDocumentIsLocked = false;
				}

				// save our input mode here
				final InputMode actInputMode = mParentPager.getActInputMode();

				// in freehand annotation mode, mFreehandDrawListener consumes the event
				if ( actInputMode == InputMode.FreehandAnnotation && mFreehandDrawListener != null )
				{
					// In freehand mode the draw listener gets every event and pager handling is
					// skipped completely.
					mFreehandDrawListener.onTouch( v, event );
					return true;
				}


				SIGNificantDataPair< Integer, Integer > docRefAndPageNumber;
				if ( WorkstepDocumentHandler.mWorkstepDocument != null )
				{
					docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex( mBitmapIndex );
				}
				else
				{
					// Without a workstep document, document ref 1 and page index 0 are assumed;
					// page numbers below are compared as index + 1.
					docRefAndPageNumber = new SIGNificantDataPair<>( 1, 0 );
				}
				// These per-event flags are reset on every event because the anonymous listener
				// keeps them as fields between events.
				mDispatchTouchEvent = false;
				zoomingFinished = true;
				aktX = event.getX();
				aktY = event.getY();
				mTouchEventProcessed = false;

				// The mask removes the pointer index bits, so POINTER_DOWN and POINTER_UP for any
				// finger match their cases.
				switch ( event.getAction() & MotionEvent.ACTION_MASK )
				{
					case MotionEvent.ACTION_DOWN:
						mStartTime = System.currentTimeMillis();

						// set our save matrix to the current matrix
						savedMatrix.set( matrix );
						// remember the matrix for drag and zoom operations
						mDragMatrix.set( matrix );
						mZoomMatrix.set( matrix );
						// we indicate our set with our new drag start position
						start.set( aktX, aktY );

						// find our next page sign rect
						mParentPager.FindAktRect( aktX, aktY );
						// remember if we should perform a scale operation on the sign rect
						signatureRectZooming = mParentPager.FindAktRectZoomThumb( aktX, aktY );
						mParentPager.findPictureRect( aktX, aktY );
						pictureRectZooming = mParentPager.findPictureRectZoomThumb( aktX, aktY );
						// find our next page text annotation
						mParentPager.FindAktTextAnnotation( aktX, aktY );
						// backup screen positions of all PdfFormFields of this page
						mParentPager.SaveScreen2OldScreen4AllPdfFormFields();
						// find our next page reading task
						mParentPager.FindAktReadingTask( aktX, aktY );

						// DRAG is set on every touch down, even a plain tap; a tap becomes CLICK
						// or NONE only on ACTION_UP.
						setState( TouchImageViewState.DRAG );
						break;

					case MotionEvent.ACTION_UP:
					{
						timeDiff = System.currentTimeMillis() - mStartTime;
						mTouchEventProcessed = true;
						// end of action on a first or only pointer
						xDiff = (float) StrictMath.abs( aktX - start.x );
						yDiff = (float) StrictMath.abs( aktY - start.y );

						Matrix tmpMatrix = new Matrix();
						// The inverse of the screen matrix maps screen rects back to document
						// pixels.
						matrix.invert( tmpMatrix );
						// updated our PDF coordinate representations of all unsaved sign rects
						for ( SignatureRectangle aktRect : mParentPager.mRects )
						{
							if ( aktRect.isSignatureAdhoc() )
							{
								// Rect pages are 1-based and the page index from the workstep is
								// 0-based, which is why 1 is added.
								if ( aktRect.getPage() == docRefAndPageNumber.getValue() + 1 && aktRect.getDocRefNumber() == docRefAndPageNumber.getKey() )
								{
									tmpMatrix.mapRect( aktRect.getDocRect(), aktRect.getScreenRect() );
								}
							}
						}
						for ( PictureRectangle aktPictureRect : mParentPager.mPictureRects )
						{
							if ( aktPictureRect.isPictureAdhoc() )
							{
								if ( aktPictureRect.getPage() == docRefAndPageNumber.getValue() + 1 &&
										aktPictureRect.getDocRefNumber() == docRefAndPageNumber.getKey() )
								{
									tmpMatrix.mapRect( aktPictureRect.getPictureRect(), aktPictureRect.getScreenRect() );
								}
							}
						}
						// adjust our text annotations to the new matrix
						for ( TextAnnotation ta : mParentPager.mTextAnnotations )
						{
							if ( ta.mPage == docRefAndPageNumber.getValue() + 1 && ta.mDocRefNumber == docRefAndPageNumber.getKey() )
							{
								ta.MapScreen2Doc( tmpMatrix );
							}
						}

						// check whether we're at the fit to page zoom
						final boolean atFitZoom = ( Math.abs( getScaleFactorRelativeToFit2Page() ) <= 0.01 );

						// check whether a non adhoc signature rect was selected when the touch started
						final boolean mSignatureRectSelectedAtStart = mTouchState != TouchImageViewState.NONE && atFitZoom &&
								mParentPager.mAktRect != null && mParentPager.mAktRect != mParentPager.mEmptyRect &&
								!mParentPager.mAktRect.isSignatureAdhoc() &&
								mParentPager.mAktRect.isSelected() &&
								mParentPager.mAktRect.getScreenRect() != null &&
								mParentPager.mAktRect.getScreenRect().contains( start.x, start.y );
						// here we check for a previous picture selection
						final boolean mPictureRectSelectedAtStart = mTouchState != TouchImageViewState.NONE && atFitZoom &&
								mParentPager.mPictureRect != null && mParentPager.mPictureRect != mParentPager.mEmptyPictureRect &&
								!mParentPager.mPictureRect.isPictureAdhoc() &&
								mParentPager.mPictureRect.isSelected() &&
								mParentPager.mPictureRect.getScreenRect() != null &&
								mParentPager.mPictureRect.getScreenRect().contains( start.x, start.y );

						// A click needs no two-finger zoom, movement below CLICKTHRESHOLD on both
						// axes, and a duration below PAGETIME milliseconds.
						if ( ( !( mTouchState == TouchImageViewState.ZOOM ) ) && ( xDiff < CLICKTHRESHOLD ) && ( yDiff < CLICKTHRESHOLD ) && ( timeDiff < PAGETIME ) )
						{
							// Seems we performed a click
							// Here we find out if we're currently in "sig rect create" mode and if we should do so
							// if we're clicking into the bitmap representation

							// first we check whether the current click is inside the picture boundaries or not
							RectF r = new RectF();
							// r is the page bitmap in screen coordinates; new rects are only
							// created for taps inside it.
							matrix.mapRect( r, mBitmapRect );

							if ( mParentPager.mCreateNewAktRect && r.contains( aktX, aktY ) )
							{
								// In "sig rect create" mode, we only add a new sig rect at the current screen position
								mParentPager.mCreateNewAktRect = false;
								// Clearing zoomingFinished skips adjustPagePosition in the shared
								// up handling below, and mDispatchTouchEvent keeps the pager
								// listener from also getting this tap.
								zoomingFinished = false;
								mDispatchTouchEvent = true;

								// Add a sig rect at the current position
								createNewSignRectOnScreen( aktX, aktY );

								// remember that we performed a "click" operation
								setState( TouchImageViewState.CLICK );
								break;
							}
							else
							{
								// In create mode, a tap outside the page only stops here when the
								// prohibited toast shows, which happens only without a bitmap or
								// bitmap reference; otherwise the checks go on.
								if ( mParentPager.mCreateNewAktRect && showActionProhibittedToast() )
								{
									break;
								}
							}

							if ( mParentPager.mCreateNewPictureRect && r.contains( aktX, aktY ) )
							{
								// In "picture rect create" mode, we only add a picture rect at the current screen position
								mParentPager.mCreateNewPictureRect = false;
								zoomingFinished = false;
								mDispatchTouchEvent = true;

								// Add a picture rect at the current position
								createNewPictureRectOnScreen( aktX, aktY );

								// remember that we performed a "click" operation
								setState( TouchImageViewState.CLICK );

								break;
							}
							else
							{
								if ( mParentPager.mCreateNewPictureRect && showActionProhibittedToast() )
								{
									break;
								}
							}

							// A tap on a picture rect delete thumb ends handling here, skipping
							// matrix update and forwarding.
							if ( mParentPager.findPictureRectDeleteThumb( aktX, aktY ) )
							{
								mTouchEventProcessed = true;
								return true;
							}

							// if a rect was selected, we unselect it
							if ( mParentPager.mAktRect != null && mParentPager.mAktRect != mParentPager.mEmptyRect && mParentPager.mAktRect.isSelected() )
							{
								// hide any open text entry field and unset all other selections
								mParentPager.hideEditTextAnnotation();
								mParentPager.unsetAktTextAnnotation();
								mParentPager.unsetAktPdfFormField();
								mParentPager.unsetPictureRect();

								// The rect is deselected only if it was already selected at touch
								// down at fit zoom and the tap lands outside it; otherwise the tap
								// keeps it as a click.
								if ( mSignatureRectSelectedAtStart && ( mParentPager.mAktRect.getScreenRect() == null || !mParentPager.mAktRect.getScreenRect().contains( aktX, aktY ) ) )
								{
									// We tapped outside the previously selected rect
									mParentPager.unsetAktRect();
									setClickable( true );
									setState( TouchImageViewState.NONE );
								}
								else
								{
									setState( TouchImageViewState.CLICK );
								}
							}
							else if ( mParentPager.mPictureRect != null && mParentPager.mPictureRect != mParentPager.mEmptyPictureRect && mParentPager.mPictureRect.isSelected() )
							{
								// hide any open text entry field and unset all other selections
								mParentPager.hideEditTextAnnotation();
								mParentPager.unsetAktTextAnnotation();
								mParentPager.unsetAktPdfFormField();
								mParentPager.unsetAktRect();

								if ( mPictureRectSelectedAtStart && ( mParentPager.mPictureRect.getScreenRect() == null || !mParentPager.mPictureRect.getScreenRect().contains( aktX, aktY ) ) )
								{
									// We tapped outside the previously selected rect
									mParentPager.unsetPictureRect();
									setClickable( true );
									setState( TouchImageViewState.NONE );
								}
								else
								{
									setState( TouchImageViewState.CLICK );
								}
							}
							else if ( actInputMode != InputMode.PictureAnnotation )
							{
								// a selected text annotation unsets the pdf form field, otherwise we look for a form field
								if ( ( mParentPager.mAktTextAnno != null && mParentPager.mAktTextAnno != mParentPager.mEmptyTextAnno && mParentPager.mAktTextAnno.mSelected ) )
								{
									mParentPager.unsetAktPdfFormField();
								}
								else
								{
									mParentPager.FindAktPdfFormField( aktX, aktY );

									// On a locked document any form field just found is deselected
									// again, so locked form fields can never be selected.
									if ( mDocumentIsLocked )
									{
										// Do not allow to select form fields if a document is locked
										mParentPager.unsetAktPdfFormField();
									}
								}
							}

							// This assumes mAktRect and mAktTextAnno are never null; the pager's
							// empty placeholders stand in when nothing is selected.
							if ( mParentPager.mAktRect.mSelected )
							{
								if ( isClickable() )
								{
									if ( ( mTouchState != TouchImageViewState.DRAG ) && ( event.getPointerCount() == 1 ) )
									{
										// A selected sign rect makes the view non-clickable after
										// a single-pointer tap; it becomes clickable again when
										// the rect is deselected.
										setClickable( false );
									}
								}
							}
							else
							{
								if ( mParentPager.mAktTextAnno.mSelected )
								{
									setState( TouchImageViewState.NONE );
									mParentPager.openTextAnnotation( mParentPager.mEditTextAnnotation.getVisibility() );
								}
								else
								{
									if ( mParentPager.mEditTextAnnotation.getVisibility() == View.VISIBLE )
									{
										setState( TouchImageViewState.NONE );
										mParentPager.clearTextAnnotationEditText();

										// Tapping while the edit field is open creates a new
										// annotation at the touch start position; it returns null
										// without a pager, bitmap or bitmap reference.
										TextAnnotation ta = createNewTextAnnotation( null );
										if ( ta == null )
										{
											break;
										}
										// save it in the container here because otherwise repaint would destroy the entered text
										mParentPager.mTextAnnotations.add( ta );
										ta.mDocmatrix = tmpMatrix;
										ta.generateAllTextRects();
										Draw.updateTextAnnotationEditText( mParentPager.mTextinput, ta.mScreenRect, ta.mPaint.getTextSize() );
										mParentPager.showTextAnnotationEditText( ta, true );
										invalidate();
									}
								}

							}
						}
						else
						{
							// Any movement past the click rules deselects everything, except in
							// form filling mode, where scrolling between pages keeps the edit
							// control.
							if ( FormFillingHandler.sharedInstance() != null
									&& !FormFillingHandler.sharedInstance().isFormFillingModeActive() )
							{
								// the user has performed a scroll. This will result in unselect all of possible
								// selected selectable content, which is
								// * text annotation input control
								// * pdf form field
								// * selectable rects
								//
								// However we exclude this operation during form filling mode to allow the user to
								// scroll freely through all pages without losing the open text edit control


								mParentPager.unsetAktPdfFormField();
								mParentPager.hideEditTextAnnotation();
								if ( mParentPager.mAktTextAnno != null )
								{
									mParentPager.mAktTextAnno.mSelected = false;
								}
								if ( mParentPager.mPictureRect != null )
								{
									mParentPager.mPictureRect.mSelected = false;
								}
								if ( mParentPager.mAktRect != null )
								{
									mParentPager.mAktRect.mSelected = false;
								}
								setClickable( true );
							}
						}
						// ACTION_UP falls through into the POINTER_UP handling; clearing this flag
						// skips adjustPagePosition for a full lift.
						zoomingFinished = false;
					}
					// fall through
					case MotionEvent.ACTION_POINTER_UP:
						// Only a real POINTER_UP resets the state; on ACTION_UP the state from
						// above is kept.
						if ( ( event.getAction() & MotionEvent.ACTION_MASK ) == MotionEvent.ACTION_POINTER_UP )
						{
							setState( TouchImageViewState.NONE );
						}
						mTouchEventProcessed = true;
						if ( mParentPager.mAktRect != null &&
								mParentPager.mAktRect != mParentPager.mEmptyRect &&
								mParentPager.mAktRect.mSelected &&
								mParentPager.mAktRect.isSignatureAdhoc() )
						{
							// An ad hoc sign rect being edited has its document rect taken from
							// the final screen rect so it keeps its position after later redraws.
							Matrix docMatrix = new Matrix();
							matrix.invert( docMatrix );
							docMatrix.mapRect( mParentPager.mAktRect.getDocRect(), mParentPager.mAktRect.getScreenRect() );
							invalidate();
						}
						if ( mParentPager.mPictureRect != null &&
								mParentPager.mPictureRect != mParentPager.mEmptyPictureRect &&
								mParentPager.mPictureRect.mSelected &&
								mParentPager.mPictureRect.isPictureAdhoc() )
						{
							Matrix docMatrix = new Matrix();
							matrix.invert( docMatrix );
							docMatrix.mapRect( mParentPager.mPictureRect.getPictureRect(), mParentPager.mPictureRect.getScreenRect() );
							invalidate();
						}

						if ( zoomingFinished )
						{
							// after any up action where we don't mess around with our image matrix, call adjustPagePosition
							adjustPagePosition();
						}
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						// another pointer even has touched the screen, so we're not only dragging around
						// here we set ourselves to zoom mode
						mTouchEventProcessed = true;
						// The pinch distance at the start of the zoom; each ZOOM move scales by
						// newDist / oldDist from savedMatrix.
						oldDist = spacing( event );

						// checks prerequisites
						if ( oldDist > 1f )
						{
							// calculate the midpoint and save it
							midPoint( mid, event );
							// set our state to zoom state
							setState( TouchImageViewState.ZOOM );

							if ( actInputMode == InputMode.PictureAnnotation && mParentPager.mPictureAnnotationSourceView != null )
							{
								float[] values = new float[ 9 ];
								mParentPager.mPictureAnnotationSourceView.pageMatrix.getValues( values );
								if ( mParentPager.mPictureAnnotationSourceView.positionChanged )
								{
									// positioning or scaling has changed by user interaction.
									if ( values[ 0 ] == 0 && values[ 1 ] < 0 )
									{
										// counter clockwise rotated
										mParentPager.pictureAnnotSourceSizePercentageLeft = ( values[ 2 ] -
												( mParentPager.mPictureAnnotationSourceView.getBitmapWidth() * Math.abs( values[ 1 ] ) ) ) /
												mParentPager.mPictureAnnotationSourceView.getWidth();
										mParentPager.pictureAnnotSourceSizePercentageTop = values[ 5 ] / mParentPager.mPictureAnnotationSourceView.getHeight();
									}
									else if ( values[ 0 ] < 0 && values[ 1 ] == 0 )
									{
										// 180 degrees rotated
										mParentPager.pictureAnnotSourceSizePercentageLeft = ( values[ 2 ] -
												( mParentPager.mPictureAnnotationSourceView.getBitmapWidth() * Math.abs( values[ 0 ] ) ) ) /
												mParentPager.mPictureAnnotationSourceView.getWidth();
										mParentPager.pictureAnnotSourceSizePercentageTop = ( values[ 5 ] -
												( mParentPager.mPictureAnnotationSourceView.getBitmapHeight() * Math.abs( values[ 4 ] ) ) ) /
												mParentPager.mPictureAnnotationSourceView.getHeight();
									}
									else if ( values[ 0 ] == 0 && values[ 1 ] > 0 )
									{
										// clockwise rotated
										mParentPager.pictureAnnotSourceSizePercentageLeft = values[ 2 ] / mParentPager.mPictureAnnotationSourceView.getWidth();
										mParentPager.pictureAnnotSourceSizePercentageTop = ( values[ 5 ] -
												( mParentPager.mPictureAnnotationSourceView.getBitmapHeight() * Math.abs( values[ 3 ] ) ) ) /
												mParentPager.mPictureAnnotationSourceView.getHeight();
									}
									else
									{
										// no rotation
										mParentPager.pictureAnnotSourceSizePercentageLeft = values[ 2 ] / mParentPager.mPictureAnnotationSourceView.getWidth();
										mParentPager.pictureAnnotSourceSizePercentageTop = values[ 5 ] / mParentPager.mPictureAnnotationSourceView.getHeight();
									}
									mParentPager.mPictureAnnotationSourceView.positionChanged = false;
								}
								// check if we already initially calculated the percentage size (by draging a picture annotation) or if user already performed scaling/zooming
								if ( mParentPager.mPictureAnnotationSourceView.scaleChanged ||
										( mParentPager.pictureAnnotSourceSizePercentageHeight == 0 && mParentPager.pictureAnnotSourceSizePercentageWidth == 0 ) )
								{
									// user can have rotated and scaled too so we need to take care on them
									if ( values[ 0 ] == 0 && values[ 1 ] < 0 )
									{
										// counter clockwise rotated
										mParentPager.pictureAnnotSourceSizePercentageWidth = mParentPager.mPictureAnnotationSourceView.getBitmapWidth() *
												Math.abs( values[ 1 ] ) / mParentPager.mPictureAnnotationSourceView.getWidth();
										mParentPager.pictureAnnotSourceSizePercentageHeight = mParentPager.mPictureAnnotationSourceView.getBitmapHeight() *
												Math.abs( values[ 3 ] ) / mParentPager.mPictureAnnotationSourceView.getHeight();
									}
									else if ( values[ 0 ] < 0 && values[ 1 ] == 0 )
									{
										// 180 degrees rotated
										mParentPager.pictureAnnotSourceSizePercentageWidth = mParentPager.mPictureAnnotationSourceView.getBitmapWidth() *
												Math.abs( values[ 0 ] ) / mParentPager.mPictureAnnotationSourceView.getWidth();
										mParentPager.pictureAnnotSourceSizePercentageHeight = mParentPager.mPictureAnnotationSourceView.getBitmapHeight() *
												Math.abs( values[ 4 ] ) / mParentPager.mPictureAnnotationSourceView.getHeight();
									}
									else if ( values[ 0 ] == 0 && values[ 1 ] > 0 )
									{
										// clockwise rotated
										mParentPager.pictureAnnotSourceSizePercentageWidth = mParentPager.mPictureAnnotationSourceView.getBitmapWidth() *
												Math.abs( values[ 1 ] ) / mParentPager.mPictureAnnotationSourceView.getWidth();
										mParentPager.pictureAnnotSourceSizePercentageHeight = mParentPager.mPictureAnnotationSourceView.getBitmapHeight() *
												Math.abs( values[ 3 ] ) / mParentPager.mPictureAnnotationSourceView.getHeight();
									}
									else
									{
										// no rotation
										mParentPager.pictureAnnotSourceSizePercentageWidth = mParentPager.mPictureAnnotationSourceView.getBitmapWidth() *
												values[ 0 ] / mParentPager.mPictureAnnotationSourceView.getWidth();
										mParentPager.pictureAnnotSourceSizePercentageHeight = mParentPager.mPictureAnnotationSourceView.getBitmapHeight() *
												values[ 4 ] / mParentPager.mPictureAnnotationSourceView.getHeight();
									}
									mParentPager.mPictureAnnotationSourceView.scaleChanged = false;
								}
							}
						}
						break;

					case MotionEvent.ACTION_MOVE:
						if ( mTouchState == TouchImageViewState.DRAG )
						{
							// a drag operation with one pointer
							xDiff = aktX - start.x;
							yDiff = aktY - start.y;
							// test if we should start a move operation
							if ( ( StrictMath.abs( xDiff ) > CLICKTHRESHOLD ) || ( StrictMath.abs( yDiff ) > CLICKTHRESHOLD ) )
							{
								// save TextAnnotation first when user wants to move a TextAnnotation
								if ( mParentPager.mAktTextAnno.mOldScreenRect.contains( start.x, start.y ) )
								{
									// A text annotation hit at touch start is saved before moving
									// so its typed text is not lost.
									saveTextAnnotation( true, true, false );
								}

								mTouchEventProcessed = true;
								// restore our old matrix and store our current position
								matrix.set( savedMatrix );

								// allow moving only when the action was started inside the bitmap
								if ( !mAktBitmapRect.contains( start.x, start.y ) )
								{
									setState( TouchImageViewState.NONE );
									break;
								}

								if ( !mAktBitmapRect.contains( aktX, aktY ) )
								{
									// the pointer left the bitmap, keep the last translation
									setState( TouchImageViewState.NONE );
									testMatrix.set( matrix );
									// When the finger leaves the page, the previous move's offset
									// is applied once more and the drag ends.
									testMatrix.postTranslate( preXdiff, preYdiff );
									testMatrix.mapRect( testrect, mBitmapRect );
									PointF adjustedTranslationPoint = getAdjustedTranslationPoint( testrect, preXdiff, preYdiff );
									matrix.postTranslate( adjustedTranslationPoint.x, adjustedTranslationPoint.y );
									mDragMatrix.set( matrix );
									invalidate();
									break;
								}

								// finally, test whether we should do sign rect moving or canvas moving
								boolean signRectMoving = ( ( mParentPager.mRects.size() > 0 ) || ( mParentPager.mPictureRects.size() > 0 ) ||
										( mParentPager.mTextAnnotations.size() > 0 ) || ( mParentPager.mPdfFormsGroups.size() > 0 ) );

								// check whether there are reading task rectangles to move along
								boolean readingTaskMoving = ( mParentPager.mReadingRects != null && mParentPager.mReadingRects.size() > 0 );


								if ( !signRectMoving && !readingTaskMoving )
								{
									if ( mAktBitmapRect.contains( aktX, aktY ) )
									{
										// set our matrix to the drag matrix and the delta x and delta y
										// pointing from the current touch position back to the start position
										testMatrix.set( matrix );
										testMatrix.postTranslate( xDiff, yDiff );
										testMatrix.mapRect( testrect, mBitmapRect );
										PointF adjustedTranslationPoint = getAdjustedTranslationPoint( testrect, xDiff, yDiff );
										matrix.postTranslate( adjustedTranslationPoint.x, adjustedTranslationPoint.y );
										mDragMatrix.set( matrix );
									}
								}
								else
								{
									// An mPDF_X of -1 marks a sign rect that is not yet saved;
									// only such a rect can be moved or resized.
									if ( mParentPager.mAktRect.mSelected && ( mParentPager.mAktRect.mPDF_X == -1.0f ) )
									{
										// A locked document blocks moving objects, but the page
										// itself can still be moved.
										if ( mDocumentIsLocked )
										{
											break;
										}

										// a sign rect was selected and not yet saved, thus we're allowed to move
										if ( signatureRectZooming )
										{
											// perform a scale operation
											RectF r = mParentPager.mAktRect.getScreenRect();
											// Dragging the zoom thumb sets the bottom-right corner
											// to the finger with no minimum size, unlike picture
											// rects.
											r.right = aktX;
											r.bottom = aktY;
											mParentPager.mAktRect.setScreenRect( r );
											invalidate();
										}
										else
										{
											// set our matrix to the drag matrix
											testMatrix.set( matrix );
											// setTranslate replaces the copy with a pure
											// translation, so the test maps the old screen rect by
											// the offset alone.
											testMatrix.setTranslate( xDiff, yDiff );
											// test whether it would be allowed to drag the sign rect
											testScreenrect.set( mParentPager.mAktRect.getScreenRect() );
											testOldScreenrect.set( mParentPager.mAktRect.getOldScreenRect() );
											testMatrix.mapRect( testScreenrect, testOldScreenrect );
											// The move is applied only if the moved rect stays
											// fully inside the visible page; otherwise the rect
											// stays where it was.
											if ( ( testScreenrect.left >= mAktBitmapRect.left ) &&
													( testScreenrect.top >= mAktBitmapRect.top ) &&
													( testScreenrect.bottom <= mAktBitmapRect.bottom ) &&
													( testScreenrect.right <= mAktBitmapRect.right ) )
											{
												// apply the translation
												matrix.setTranslate( xDiff, yDiff );
												matrix.mapRect( mParentPager.mAktRect.getScreenRect(), mParentPager.mAktRect.getOldScreenRect() );
												// matrix is only borrowed to map the rect; it is set
												// back to the page matrix at once so the page does
												// not move.
												matrix.set( savedMatrix );
												invalidate();
											}

											// end the sign rect move operation here, if we're slightly outside the picture bounds
											RectF r = new RectF();
											r.set( mAktBitmapRect );
											// shrink r to be a little smaller
											r.top += 30f;
											r.bottom -= 30f;
											r.left += 30f;
											r.right -= 30f;
											if ( !r.contains( aktX, aktY ) )
											{
												setState( TouchImageViewState.NONE );
												break;
											}

										}
									}
									else if ( mParentPager.mPictureRect.mSelected && mParentPager.mPictureRect.isPictureAdhoc() )
									{
										if ( mDocumentIsLocked )
										{
											break;
										}

										// a picture rect was selected and not yet saved, thus we're allowed to move
										if ( pictureRectZooming )
										{
											// perform a scale operation
											RectF screenRect = mParentPager.mPictureRect.getScreenRect();
											RectF documentRect = new RectF();
											Matrix tmpMatrix = new Matrix();
											matrix.invert( tmpMatrix );
											tmpMatrix.mapRect( documentRect, screenRect );

											// A picture rect is at least 75 document pixels wide
											// and high, scaled to screen: at a scale of 0.5 that
											// is 37.5 screen pixels.
											float minPictureRectX = 75f * getScaleFactor();
											float newPictureRectRightSide = Math.max( screenRect.left + minPictureRectX, aktX );
											float minPictureRectY = minPictureRectX;
											float newPictureRectBottomSide = Math.max( screenRect.top + minPictureRectY, aktY );

											screenRect.right = newPictureRectRightSide;
											screenRect.bottom = newPictureRectBottomSide;
											mParentPager.mPictureRect.setScreenRect( screenRect );

											invalidate();
										}
										else
										{
											// set our matrix to the drag matrix
											testMatrix.set( matrix );
											testMatrix.setTranslate( xDiff, yDiff );
											// test whether it would be allowed to drag the picture rect
											testScreenrect.set( mParentPager.mPictureRect.getScreenRect() );
											testOldScreenrect.set( mParentPager.mPictureRect.getOldScreenRect() );
											testMatrix.mapRect( testScreenrect, testOldScreenrect );
											if ( ( testScreenrect.left >= mAktBitmapRect.left ) &&
													( testScreenrect.top >= mAktBitmapRect.top ) &&
													( testScreenrect.bottom <= mAktBitmapRect.bottom ) &&
													( testScreenrect.right <= mAktBitmapRect.right ) )
											{
												// apply the translation
												matrix.setTranslate( xDiff, yDiff );
												matrix.mapRect( mParentPager.mPictureRect.getScreenRect(), mParentPager.mPictureRect.getOldScreenRect() );
												matrix.set( savedMatrix );
												invalidate();
											}

											// end the picture rect move operation here, if we're slightly outside the picture bounds
											RectF r = new RectF();
											r.set( mAktBitmapRect );
											// shrink r to be a little smaller
											r.top += 30f;
											r.bottom -= 30f;
											r.left += 30f;
											r.right -= 30f;
											if ( !r.contains( aktX, aktY ) )
											{
												setState( TouchImageViewState.NONE );
												break;
											}

										}
									}
									else if ( mParentPager.mAktTextAnno.mSelected &&
											mParentPager.mAktTextAnno.mOldScreenRect.contains( start.x, start.y ) )
									{
										if ( mDocumentIsLocked )
										{
											break;
										}

										// a text annotation was selected, so we're allowed to move it
										// unless its edit text control is visible
										if ( mParentPager.mEditTextAnnotation.getVisibility() == View.VISIBLE )
										{
											// While the edit field is visible the annotation
											// cannot be moved; the call only keeps the editor
											// open.
											mParentPager.openTextAnnotation( mParentPager.mEditTextAnnotation.getVisibility() );
											break;
										}

										// set our matrix to the drag matrix
										testMatrix.set( matrix );
										testMatrix.setTranslate( xDiff, yDiff );
										// test whether it would be allowed to drag the text annotation
										testScreenrect.set( mParentPager.mAktTextAnno.mScreenRect );
										testOldScreenrect.set( mParentPager.mAktTextAnno.mOldScreenRect );
										testMatrix.mapRect( testScreenrect, testOldScreenrect );
										if ( ( testScreenrect.left >= mAktBitmapRect.left ) &&
												( testScreenrect.top >= mAktBitmapRect.top ) &&
												( testScreenrect.bottom <= mAktBitmapRect.bottom ) &&
												( testScreenrect.right <= mAktBitmapRect.right ) )
										{
											// apply the translation
											matrix.setTranslate( xDiff, yDiff );
											mParentPager.mAktTextAnno.MapOldScreen2Screen( matrix );
											matrix.set( savedMatrix );
											invalidate();
										}

										// end the text annotation move operation here, if we're slightly outside the picture bounds
										RectF r = new RectF();
										r.set( mAktBitmapRect );
										// shrink r to be a little smaller
										r.top += 30f;
										r.bottom -= 30f;
										r.left += 30f;
										r.right -= 30f;
										if ( !r.contains( aktX, aktY ) )
										{
											setState( TouchImageViewState.NONE );
											mDispatchTouchEvent = false;
											break;
										}

									}
									else
									{
										// neither a sign rect nor a text annotation were edited, so we move the page
										// together with all rects, annotations and form fields
										if ( mAktBitmapRect.contains( aktX, aktY ) )
										{
											testMatrix.set( matrix );
											testMatrix.postTranslate( xDiff, yDiff );
											testMatrix.mapRect( testrect, mBitmapRect );
											PointF adjustedTranslationPoint = getAdjustedTranslationPoint( testrect, xDiff, yDiff );
											// The adjusted translation is applied alone to the old
											// screen positions, then combined with savedMatrix for
											// the page, so objects and page move by the same
											// amount.
											matrix.setTranslate( adjustedTranslationPoint.x, adjustedTranslationPoint.y );

											// set our old screen feature to our real screen
											for ( SignatureRectangle aktRect : mParentPager.mRects )
											{
												if ( ( aktRect.getPage() == docRefAndPageNumber.getValue() + 1 ) && ( aktRect.getDocRefNumber() == docRefAndPageNumber.getKey() ) )
												{
													matrix.mapRect( aktRect.getScreenRect(), aktRect.getOldScreenRect() );
												}
											}
											for ( PictureRectangle aktPictureRect : mParentPager.mPictureRects )
											{
												if ( ( aktPictureRect.getPage() == docRefAndPageNumber.getValue() + 1 ) && ( aktPictureRect.getDocRefNumber() == docRefAndPageNumber.getKey() ) )
												{
													matrix.mapRect( aktPictureRect.getScreenRect(), aktPictureRect.getOldScreenRect() );
												}
											}
											if ( mParentPager.mReadingRects != null )
											{
												for ( ReadingTaskRectangle aktReadingRect : mParentPager.mReadingRects )
												{
													if ( ( aktReadingRect.getPage() == docRefAndPageNumber.getValue() + 1 ) && ( aktReadingRect.getDocRefNumber() == docRefAndPageNumber.getKey() ) )
													{
														matrix.mapRect( aktReadingRect.getScreenRect(), aktReadingRect.getOldScreenRect() );
													}
												}
											}

											// same for all text annotations, existing and not saved
											for ( TextAnnotation ta : mParentPager.mTextAnnotations )
											{
												if ( ( ta.mPage == docRefAndPageNumber.getValue() + 1 ) && ( ta.mDocRefNumber == docRefAndPageNumber.getKey() ) )
												{
													ta.MapOldScreen2Screen( matrix );
												}
											}

											if ( ( mParentPager.mBackupTextAnno != null ) &&
													( mParentPager.mBackupTextAnno.mPage == docRefAndPageNumber.getValue() + 1 ) &&
													( mParentPager.mBackupTextAnno.mDocRefNumber == docRefAndPageNumber.getKey() ) )
											{
												mParentPager.mBackupTextAnno.MapOldScreen2Screen( matrix );
											}

											// same for all pdf form fields, existing and not saved
											for ( PdfFormsGroup pdfFormGroup : mParentPager.mPdfFormsGroups )
											{
												for ( PdfFormField pdfFormField : pdfFormGroup.getFormFields() )
												{
													// Form fields keep a 0-based page index, unlike the
													// 1-based pages of rects.
													if ( ( pdfFormField.getPositionPageIndex() == ( docRefAndPageNumber.getValue() ) ) && ( pdfFormField.getDocRefNumber() == docRefAndPageNumber.getKey() ) )
													{
														pdfFormField.MapOldScreen2Screen( matrix );
													}
												}
											}

											// apply the translation
											matrix.set( savedMatrix );
											// Post-translating savedMatrix keeps the zoom from
											// touch down and adds only the clamped offset.
											matrix.postTranslate( adjustedTranslationPoint.x, adjustedTranslationPoint.y );
											mDragMatrix.set( matrix );
										}
									}
								}
							}

							// remember the last translation
							preXdiff = xDiff;
							preYdiff = yDiff;
						}
						else if ( mTouchState == TouchImageViewState.ZOOM )
						{
							// zooming state of two pointers
							mTouchEventProcessed = true;
							// get the new distance and ensure it's more than a few pixel
							final float newDist = spacing( event );
							if ( newDist > 1f )
							{
								// before zooming, save open text annotation
								if ( mParentPager.mEditTextAnnotation.getVisibility() == View.VISIBLE &&
										mParentPager.isAktTextAnnotationSelected() )
								{
									// An open text annotation is saved before the matrix changes,
									// so its screen position is recomputed from the document
									// position.
									saveTextAnnotation( true, true, true );
								}

								scale = newDist / oldDist;

								zoom( scale );
							}
						}
						break;
					default:
						break;
				}
				// Applied on every event, including ones that only changed state.
				setImageMatrix( matrix );

				// forward the event to the document image touch listener of the pager
				if ( mParentPager != null )
				{
					if ( mParentPager.mDocumentImageTouchListener != null )
					{
						// Events that created a rect are not forwarded, so the pager does not also
						// treat them as taps.
						if ( !mDispatchTouchEvent )
						{
							mParentPager.mDocumentImageTouchListener.onTouch( v, event );
						}
					}
				}

				// Returning false for unhandled events, such as a plain down or unmatched actions,
				// lets the parent see them.
				return mTouchEventProcessed;
			}

			// A non-clickable view or one with no pager swallows all touches.
			return true; // indicate event was handled
		}
	};

	/**
	 * Create a new TouchImageView.
	 *
	 * @param context Context object for your activity.
	 */
	public TouchImageView( Context context )
	{
		super( context );
		// Calls the super version directly, since this view may override setClickable.
		super.setClickable( true );
		SIGNificantLog.d( "DocumentView constructor, bin geboren um zu leben!" );
		initialize();
	}

	/**
	 * Create a new TouchImageView.
	 *
	 * @param context The context object for your activity if you're using this class in
	 *                an Activity XML layout file.
	 * @param attrs   An AttributeSet object created from XML attributes passed to the instantiated class.
	 *                Comes from your ImageView declaration in your Activity's XML layout.
	 */
	public TouchImageView( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		super.setClickable( true );
		SIGNificantLog.d( "DocumentView constructor mit AttributeSet, bin geboren um zu leben!" );
		initialize();
	}

	/**
	 * Create a new TouchImageView.
	 *
	 * @param context      The context object for your activity if you're using this class in
	 *                     an Activity XML layout file.
	 * @param attrs        An AttributeSet object created from XML attributes passed to the instantiated class.
	 *                     Comes from your ImageView declaration in your Activity's XML layout.
	 * @param defStyleAttr An attribute in the current theme that contains a reference to a style resource that supplies
	 *                     default values for the view. Can be 0 to not look for defaults.
	 */
	public TouchImageView( Context context, AttributeSet attrs, int defStyleAttr )
	{
		super( context, attrs, defStyleAttr );
		super.setClickable( true );
		SIGNificantLog.d( "DocumentView constructor mit defStyle, bin geboren um zu leben!" );
		initialize();
	}

	public void setParent( TouchImageViewPager pager )
	{
		mParentPager = pager;
	}

	/**
	 * Gets the screen space matrix of this TouchImageView
	 *
	 * @return Screen space matrix.
	 */
	Matrix getScreenMatrix()
	{
		return matrix;
	}

	/**
	 * Gets the document space matrix of this TouchImageView
	 *
	 * @return document space matrix.
	 */
	Matrix getDocumentMatrix()
	{
		Matrix documentMatrix = new Matrix();
		matrix.invert( documentMatrix );

		if ( mParentPager != null )
		{

			// Needs a workstep document; unlike the touch handler there is no fallback for a null
			// document.
			SIGNificantDataPair< Integer, Integer > docRefAndPageNumber =
					WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(
							mBitmapIndex );

			for ( SignatureRectangle aktRect : mParentPager.mRects )
			{
				if ( aktRect.getPage() == docRefAndPageNumber.getValue() + 1 && aktRect.getDocRefNumber() == docRefAndPageNumber.getKey() )
				{
					// Side effect: every rect on this page has its document rect rewritten from
					// its current screen rect.
					documentMatrix.mapRect( aktRect.getDocRect(), aktRect.getScreenRect() );
				}
			}
			for ( PictureRectangle aktPictureRect : mParentPager.mPictureRects )
			{
				if ( aktPictureRect.getPage() == docRefAndPageNumber.getValue() + 1 && aktPictureRect.getDocRefNumber() == docRefAndPageNumber.getKey() )
				{
					documentMatrix.mapRect( aktPictureRect.getPictureRect(), aktPictureRect.getScreenRect() );
				}
			}

			if ( mParentPager.mReadingRects != null )
			{
				for ( ReadingTaskRectangle aktRect : mParentPager.mReadingRects )
				{
					if ( aktRect.getPage() == docRefAndPageNumber.getValue() + 1 && aktRect.getDocRefNumber() == docRefAndPageNumber.getKey() )
					{
						documentMatrix.mapRect( aktRect.getDocRect(), aktRect.getScreenRect() );
					}
				}
			}
		}

		return documentMatrix;
	}

	public BitmapReference getBitmapReference()
	{
		return mBitmapRef;
	}

	public void setBitmapReference( BitmapReference bitmapRef )
	{
		mBitmapRef = bitmapRef;
		if ( mBitmapRef != null )
		{
			// The bitmap reference supplies the resolution used to convert points to pixels; with
			// none, the default from resources is used.
			mDPI = mBitmapRef.getDPI();
		}
		else
		{
			mDPI = DEF_DPI;
		}
		// Position is adjusted before scale; adjustPageScale may reset to full page, which adjusts
		// position again.
		adjustPagePosition();
		adjustPageScale();
	}

	public int getAktBitmapIndex()
	{
		return mBitmapIndex;
	}

	public void setAktBitmapIndex( int AktBitmapIndex )
	{
		SIGNificantLog.d( "setting bitmap index for TouchImageView #" + Integer.toString( AktBitmapIndex ) );
		mBitmapIndex = AktBitmapIndex;
	}

	public Bitmap getBitmap()
	{
		return mBitmap;
	}

	private void initialize()
	{
		// the matrix that onSizeChanged compares the current matrix with
		INITAL_ZOOM_COMPARABLE_MATRIX.setValues( new float[] { 1f, 0, 1f, 0, 1f, 1f, 0, 0, 1f } );
		// start with a small translation
		matrix.setTranslate( 1f, 1f );
		// set our matrix
		setImageMatrix( matrix );
		// set our ImageView to MATRIX scaling mode
		setScaleType( ScaleType.MATRIX );
		// set our ImageView to be clickable
		setClickable( true );
		// set the touch listener which handles touch operations in this view
		setOnTouchListener( mImageViewOnTouchListener );
		// and create the helper listener to implement free hand annotations on this view
		mFreehandDrawListener = new OnFreehandAnnotationDrawTouchListener();
	}

	/**
	 * this methods figures out, what would be the best translation on a given rect, by giving consideration
	 * to how much the rect would be translated.
	 *
	 * @param r  The rect that should be translated - it's coordinates are from the docs system
	 * @param tx The amount of x we move the x coordinates - it's coordinates are from the screen space
	 * @param ty The amount of y we move the y coordinates - it's coordinates are from the screen space
	 * @return A PointF object with the amount of displacements to apply
	 */
	PointF getAdjustedTranslationPoint( RectF r, float tx, float ty )
	{
		PointF p = new PointF();
		int vw = this.getWidth();
		int vh = this.getHeight();

		// Check if this would be an allowed drag operation. Look at x axis
		if ( r.width() > vw )
		{
			// If our picture is wider than the view, and its left side was above 0 we're moving too far to the right
			if ( r.left > 0 )
			{
				// We will move the view so much to the left that we stick to the border
				p.x = tx - r.left;
			}
			else
			{
				if ( r.right < vw )
				{
					// We will move the view so much to the right that we stick to the border
					p.x = tx + ( vw - r.right );
				}
				else
				{
					p.x = tx;
				}
			}
		}
		else
		{
			// The page fits horizontally, so it is centered: with vw 1080, width 800 and left 50,
			// p.x = tx + (140 - 50) = tx + 90.
			p.x = tx + ( ( ( vw - r.width() ) / 2 ) - r.left );
		}

		// same for the y axis
		if ( r.height() > vh )
		{
			// If our picture is taller than the view, and its top was above 0 we're moving too far down
			if ( r.top > 0 )
			{
				// We will move the view so much up that we stick to the border
				p.y = ty - r.top;
			}
			else
			{
				if ( r.bottom < vh )
				{
					// We will move the view so much down that we stick to the border
					p.y = ty + ( vh - r.bottom );
				}
				else
				{
					p.y = ty;
				}
			}
		}
		else
		{
			// The page fits vertically, so it is centered the same way as on the x axis.
			p.y = ty + ( ( ( vh - r.height() ) / 2 ) - r.top );
		}

		return p;
	}

	/**
	 * this methods figures out, what would be the best translation on the canvas, by giving consideration
	 * to how the canvas would looks then, replying, how much place in the view the bitmap now needs and shifting
	 * it accordingly. It also translates the screen rects of all rects, annotations and form fields of this page.
	 */
	void adjustPagePosition()
	{
		// Get the translation point for our image
		testMatrix.set( matrix );
		testMatrix.mapRect( testrect, mBitmapRect );

		// Zero proposed translation, so the result is just the correction needed to clamp or
		// center the page.
		PointF adjustedPoint = getAdjustedTranslationPoint( testrect, 0f, 0f );

		// check if we should also translate our sign rects
		testMatrix.setTranslate( adjustedPoint.x, adjustedPoint.y );

		SIGNificantDataPair< Integer, Integer > docRefAndPageNumber;
		if ( WorkstepDocumentHandler.mWorkstepDocument != null )
		{
			docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(
					mBitmapIndex );
		}
		else
		{
			// With no workstep document, the bitmap index is used as the page index here, while
			// the touch handler uses 0.
			docRefAndPageNumber = new SIGNificantDataPair<>( 1, mBitmapIndex );
		}

		// apply the translation
		if ( mParentPager != null )
		{
			if ( mParentPager.mRects != null )
			{
				for ( SignatureRectangle aktRect : mParentPager.mRects )
				{
					if ( aktRect.getPage() == docRefAndPageNumber.getValue() + 1 && aktRect.getDocRefNumber() == docRefAndPageNumber.getKey() )
					{
						// Screen rects are shifted in place by the same correction as the page, so
						// they stay attached to it.
						testMatrix.mapRect( aktRect.getScreenRect(), aktRect.getScreenRect() );
					}
				}
			}
			if ( mParentPager.mPictureRects != null )
			{
				for ( PictureRectangle aktPictureRect : mParentPager.mPictureRects )
				{
					if ( aktPictureRect.getPage() == docRefAndPageNumber.getValue() + 1 && aktPictureRect.getDocRefNumber() == docRefAndPageNumber.getKey() )
					{
						testMatrix.mapRect( aktPictureRect.getScreenRect(), aktPictureRect.getScreenRect() );
					}
				}
			}

			if ( mParentPager.mTextAnnotations != null )
			{
				for ( TextAnnotation ta : mParentPager.mTextAnnotations )
				{
					if ( ta.mPage == docRefAndPageNumber.getValue() + 1 && ta.mDocRefNumber == docRefAndPageNumber.getKey() )
					{
						testMatrix.mapRect( ta.mScreenRect );
						testMatrix.mapPoints( ta.mScreenPos );
					}
				}
			}

			if ( mParentPager.mBackupTextAnno != null &&
					mParentPager.mBackupTextAnno.mPage == docRefAndPageNumber.getValue() + 1 &&
					mParentPager.mBackupTextAnno.mDocRefNumber == docRefAndPageNumber.getKey() )
			{
				testMatrix.mapRect( mParentPager.mBackupTextAnno.mScreenRect );
				testMatrix.mapPoints( mParentPager.mBackupTextAnno.mScreenPos );
			}

			// same for all pdf form fields, existing and not saved
			if ( mParentPager.mPdfFormsGroups != null )
			{
				for ( PdfFormsGroup pdfFormGroup : mParentPager.mPdfFormsGroups )
				{
					for ( PdfFormField pdfFormField : pdfFormGroup.getFormFields() )
					{
						if ( ( pdfFormField.getPositionPageIndex() == ( docRefAndPageNumber.getValue() ) )
								&& ( pdfFormField.getDocRefNumber() == docRefAndPageNumber.getKey() ) )
						{
							testMatrix.mapRect( pdfFormField.getScreenRect(), pdfFormField.getScreenRect() );
							testMatrix.mapPoints( pdfFormField.getScreenPos(), pdfFormField.getScreenPos() );
						}
					}
				}
			}

			// same for all reading task rectangles, existing and not saved
			if ( mParentPager.mReadingRects != null )
			{
				for ( ReadingTaskRectangle aktRTRect : mParentPager.mReadingRects )
				{
					if ( aktRTRect.getPage() == docRefAndPageNumber.getValue() + 1 && aktRTRect.getDocRefNumber() == docRefAndPageNumber.getKey() )
					{
						testMatrix.mapRect( aktRTRect.getScreenRect(), aktRTRect.getScreenRect() );
					}
				}
			}
		}

		// postTranslate adds the correction after the existing scale, so it is in screen pixels.
		matrix.postTranslate( adjustedPoint.x, adjustedPoint.y );
		setImageMatrix( matrix );
	}

	/**
	 * this methods figures out, whether the canvas has to be reset to a full view.
	 * The canvas is reset to full view if it would fit into the view or if there is no usable bitmap.
	 */
	void adjustPageScale()
	{
		// test the current scale around the zoom midpoint
		testMatrix.set( matrix );
		float scaleFactor = getScaleFromMatrix( matrix );
		// setScale replaces the copy with a pure scale of the current factor around mid, dropping
		// translation, so only the scaled size is compared with the view.
		testMatrix.setScale( scaleFactor, scaleFactor, mid.x, mid.y );
		testMatrix.mapRect( testrect, mBitmapRect );

		// get the needed scale factor in any dimension
		if ( ( testrect.width() <= getWidth() ) && ( testrect.height() <= getHeight() ) ||
				( ( mBitmap == null ) || mBitmap.isRecycled() ) )
		{
			// ensure full view
			setImage( mBitmap, ZoomMode.FullPage );
		}
	}

	/**
	 * Perform a scale operation, by also concerning to a pointers coordinate system
	 *
	 * @param dscale The factor to zoom our matrix, this factor displays the diff to our current scale
	 */
	public void zoom( float dscale )
	{
		SIGNificantDataPair< Integer, Integer > docRefAndPageNumber;

		if ( mParentPager == null )
		{
			return;
		}

		// set our image matrix to the backup
		matrix.set( savedMatrix );

		boolean readingTaskScaling = ( mParentPager.mReadingRects != null && mParentPager.mReadingRects.size() > 0 );
		if ( ( mParentPager.mRects.size() > 0 ) ||
				( mParentPager.mPictureRects.size() > 0 ) ||
				( mParentPager.mTextAnnotations.size() > 0 ) ||
				( mParentPager.mPdfFormsGroups.size() > 0 ) ||
				readingTaskScaling )
		{
			// a rect was selected and not yet saved, thus we're allowed to scale
			if ( !mParentPager.mAktRect.mSelected || ( mParentPager.mAktRect.mPDF_X != -1f ) )
			{
				if ( mParentPager.mPictureRect.mSelected && mParentPager.mPictureRect.isPictureAdhoc() )
				{
					// set our matrix to the drag matrix
					testMatrix.set( matrix );
					testMatrix.setScale( dscale, dscale, mid.x, mid.y );
					// test whether it would be allowed to scale the picture rect
					testScreenrect.set( mParentPager.mPictureRect.getScreenRect() );
					testOldScreenrect.set( mParentPager.mPictureRect.getOldScreenRect() );
					testMatrix.mapRect( testScreenrect, testOldScreenrect );

					float minPictureRectX = 75f * getScaleFactor();
					float minPictureRectY = minPictureRectX;

					// The resize is applied only if the picture stays inside the page and larger
					// than the minimum on both axes.
					if ( ( testScreenrect.left >= mAktBitmapRect.left ) &&
							( testScreenrect.top >= mAktBitmapRect.top ) &&
							( testScreenrect.bottom <= mAktBitmapRect.bottom ) &&
							( testScreenrect.right <= mAktBitmapRect.right ) &&
							( testScreenrect.width() > minPictureRectX ) &&
							( testScreenrect.height() > minPictureRectY ) )
					{
						// apply the translation
						matrix.setScale( dscale, dscale, mid.x, mid.y );
						matrix.mapRect( mParentPager.mPictureRect.getScreenRect(), mParentPager.mPictureRect.getOldScreenRect() );
						matrix.set( savedMatrix );
						invalidate();
					}
				}
				else
				{
					// set our matrix to the scale matrix
					testMatrix.set( matrix );
					testMatrix.postScale( dscale, dscale, mid.x, mid.y );
					testMatrix.mapRect( testrect, mBitmapRect );
					// check if we're scaling the image beyond the underscale limit
					if ( ( testrect.width() <= getWidth() ) && ( testrect.height() <= getHeight() ) )
					{
						// clear our matrix and ensure full view
						setImage( mBitmap, ZoomMode.FullPage );
						return;
					}
					// Scale the image matrix, and use this scalefactor also for the old screen coordinates of all
					// sign rects.
					matrix.setScale( dscale, dscale, mid.x, mid.y );
					if ( WorkstepDocumentHandler.mWorkstepDocument != null )
					{
						docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex( mBitmapIndex );
					}
					else
					{
						docRefAndPageNumber = new SIGNificantDataPair<>( 1, 0 );
					}

					for ( SignatureRectangle aktRect : mParentPager.mRects )
					{
						if ( ( aktRect.getPage() == docRefAndPageNumber.getValue() + 1 ) && ( aktRect.getDocRefNumber() == docRefAndPageNumber.getKey() ) )
						{
							matrix.mapRect( aktRect.getScreenRect(), aktRect.getOldScreenRect() );
						}
					}

					for ( PictureRectangle aktPictureRect : mParentPager.mPictureRects )
					{
						if ( ( aktPictureRect.getPage() == docRefAndPageNumber.getValue() + 1 ) && ( aktPictureRect.getDocRefNumber() == docRefAndPageNumber.getKey() ) )
						{
							matrix.mapRect( aktPictureRect.getScreenRect(), aktPictureRect.getOldScreenRect() );

							if ( ( mParentPager.mPictureAnnotationSourceView != null ) && ( mParentPager.getActInputMode() == InputMode.PictureAnnotation ) &&
									aktPictureRect.mId.equals( mParentPager.mPictureAnnotationSourceView.getmPictureRectangleID() ) )
							{
								// The source view center is in integer pixels, so the division
								// rounds down.
								int originalXCoord = ( mParentPager.mPictureAnnotationSourceView.getLeft() + ( ( mParentPager.mPictureAnnotationSourceView.getRight() - mParentPager.mPictureAnnotationSourceView.getLeft() ) / 2 ) );
								int originalYCoord = ( mParentPager.mPictureAnnotationSourceView.getTop() + ( ( mParentPager.mPictureAnnotationSourceView.getBottom() - mParentPager.mPictureAnnotationSourceView.getTop() ) / 2 ) );

								float mapRectWidth = ( aktPictureRect.getScreenRect().right - aktPictureRect.getScreenRect().left );
								float mapRectHeight = ( aktPictureRect.getScreenRect().bottom - aktPictureRect.getScreenRect().top );

								float[] matrixValues = new float[ 9 ];
								mParentPager.mPictureAnnotationSourceView.pageMatrix.getValues( matrixValues );

								Matrix newMatrix = new Matrix();

								newMatrix.set( mParentPager.mPictureAnnotationSourceView.pageMatrix );
								float tmpMatrixValue[] = new float[ 9 ];

								float scaledWidth = mParentPager.pictureAnnotSourceSizePercentageWidth * mapRectWidth;
								float scaledHeight = mParentPager.pictureAnnotSourceSizePercentageHeight * mapRectHeight;

								// the same scale (based on the width) is used on both axes
								if ( matrixValues[ 0 ] == 0 && matrixValues[ 1 ] < 0 )
								{
									// counter clockwise rotated
									tmpMatrixValue[ 0 ] = 0f;
									tmpMatrixValue[ 1 ] = -( scaledWidth / mParentPager.mPictureAnnotationSourceView.getBitmapWidth() );
									// When rotated counter-clockwise the picture's origin lies on
									// its right side, so the scaled width is added to the left
									// offset.
									tmpMatrixValue[ 2 ] = ( mapRectWidth * mParentPager.pictureAnnotSourceSizePercentageLeft ) + scaledWidth;
									tmpMatrixValue[ 3 ] = scaledWidth / mParentPager.mPictureAnnotationSourceView.getBitmapWidth();
									tmpMatrixValue[ 4 ] = 0;
									tmpMatrixValue[ 5 ] = mapRectHeight * mParentPager.pictureAnnotSourceSizePercentageTop;
								}
								else if ( matrixValues[ 0 ] < 0 && matrixValues[ 1 ] == 0 )
								{
									// 180 degrees rotated
									tmpMatrixValue[ 0 ] = -( scaledWidth / mParentPager.mPictureAnnotationSourceView.getBitmapWidth() );
									tmpMatrixValue[ 1 ] = 0;
									tmpMatrixValue[ 2 ] = ( mapRectWidth * mParentPager.pictureAnnotSourceSizePercentageLeft ) + scaledWidth;
									tmpMatrixValue[ 3 ] = 0;
									tmpMatrixValue[ 4 ] = -( scaledWidth / mParentPager.mPictureAnnotationSourceView.getBitmapWidth() );
									tmpMatrixValue[ 5 ] = ( mapRectHeight * mParentPager.pictureAnnotSourceSizePercentageTop ) + scaledHeight;
								}
								else if ( matrixValues[ 0 ] == 0 && matrixValues[ 1 ] > 0 )
								{
									// clockwise rotated
									tmpMatrixValue[ 0 ] = 0f;
									tmpMatrixValue[ 1 ] = scaledWidth / mParentPager.mPictureAnnotationSourceView.getBitmapWidth();
									tmpMatrixValue[ 2 ] = mapRectWidth * mParentPager.pictureAnnotSourceSizePercentageLeft;
									tmpMatrixValue[ 3 ] = -( scaledWidth / mParentPager.mPictureAnnotationSourceView.getBitmapWidth() );
									tmpMatrixValue[ 4 ] = 0;
									tmpMatrixValue[ 5 ] = ( mapRectHeight * mParentPager.pictureAnnotSourceSizePercentageTop ) + scaledHeight;
								}
								else
								{
									// no rotation
									tmpMatrixValue[ 0 ] = scaledWidth / mParentPager.mPictureAnnotationSourceView.getBitmapWidth();
									tmpMatrixValue[ 1 ] = 0;
									tmpMatrixValue[ 2 ] = mapRectWidth * mParentPager.pictureAnnotSourceSizePercentageLeft;
									tmpMatrixValue[ 3 ] = 0;
									tmpMatrixValue[ 4 ] = scaledWidth / mParentPager.mPictureAnnotationSourceView.getBitmapWidth();
									tmpMatrixValue[ 5 ] = mapRectHeight * mParentPager.pictureAnnotSourceSizePercentageTop;
								}
								tmpMatrixValue[ 6 ] = 0;
								tmpMatrixValue[ 7 ] = 0;
								tmpMatrixValue[ 8 ] = 1.0f;

								newMatrix.setValues( tmpMatrixValue );
								mParentPager.mPictureAnnotationSourceView.pageMatrix.set( newMatrix );
								mParentPager.mPictureAnnotationSourceView.matrix.set( newMatrix );
								mParentPager.mPictureAnnotationSourceView.setImageMatrix( mParentPager.mPictureAnnotationSourceView.pageMatrix );
								mParentPager.mPictureAnnotationSourceView.invalidate();
							}
						}
					}


					if ( mParentPager.mReadingRects != null )
					{
						for ( ReadingTaskRectangle aktReadingtaskRect : mParentPager.mReadingRects )
						{
							if ( ( aktReadingtaskRect.getPage() == docRefAndPageNumber.getValue() + 1 ) && ( aktReadingtaskRect.getDocRefNumber() == docRefAndPageNumber.getKey() ) )
							{
								matrix.mapRect( aktReadingtaskRect.getScreenRect(), aktReadingtaskRect.getOldScreenRect() );
							}
						}
					}

					for ( TextAnnotation ta : mParentPager.mTextAnnotations )
					{
						if ( ( ta.mPage == docRefAndPageNumber.getValue() + 1 ) && ( ta.mDocRefNumber == docRefAndPageNumber.getKey() ) )
						{
							ta.MapOldScreen2Screen( matrix );
						}
					}
					// do form field scaling
					for ( PdfFormsGroup pdfFormGroup : mParentPager.mPdfFormsGroups )
					{
						for ( PdfFormField pdfFormField : pdfFormGroup.getFormFields() )
						{
							if ( ( pdfFormField.getPositionPageIndex() == ( docRefAndPageNumber.getValue() ) )
									&& ( pdfFormField.getDocRefNumber() == docRefAndPageNumber.getKey() ) )
							{
								pdfFormField.MapOldScreen2Screen( matrix );
							}
						}
					}

					matrix.set( savedMatrix );
					// The page gets the same scale around the same midpoint as the objects above.
					matrix.postScale( dscale, dscale, mid.x, mid.y );
					mZoomMatrix.set( matrix );
				}
			}
			else
			{
				// Scale the selected, not yet saved sign rect
				// set our matrix
				testMatrix.set( matrix );
				testMatrix.setScale( dscale, dscale, mid.x, mid.y );
				// test whether it would be allowed to scale the sign rect
				testScreenrect.set( mParentPager.mAktRect.getScreenRect() );
				testOldScreenrect.set( mParentPager.mAktRect.getOldScreenRect() );
				testMatrix.mapRect( testScreenrect, testOldScreenrect );
				if ( ( testScreenrect.left >= mAktBitmapRect.left ) &&
						( testScreenrect.top >= mAktBitmapRect.top ) &&
						( testScreenrect.bottom <= mAktBitmapRect.bottom ) &&
						( testScreenrect.right <= mAktBitmapRect.right ) )
				{
					// apply the translation
					matrix.setScale( dscale, dscale, mid.x, mid.y );
					matrix.mapRect( mParentPager.mAktRect.getScreenRect(), mParentPager.mAktRect.getOldScreenRect() );
					matrix.set( savedMatrix );
					invalidate();
				}
			}
		}
		else
		{
			// nothing on this page to scale along, so we only scale the image matrix
			testMatrix.set( matrix );
			testMatrix.postScale( dscale, dscale );
			testMatrix.mapRect( testrect, mBitmapRect );
			// check if we're scaling the image beyond the underscale limit
			if ( ( testrect.width() <= getWidth() ) && ( testrect.height() <= getHeight() ) )
			{
				// clear our matrix and ensure full view
				setImage( mBitmap, ZoomMode.FullPage );
				return;
			}
			matrix.postScale( dscale, dscale, mid.x, mid.y );
			mZoomMatrix.set( matrix );
		}
	}

	/***********************************************************************************************
	 * Returns the ratio between width and height of the picture annotation source bitmap
	 **********************************************************************************************/
	public float getZoomFactor()
	{
		float factor = 1.0f;

		if ( mParentPager != null )
		{
			// Integer width and height would make this an integer division, so a portrait bitmap
			// would give 0; this then falls back to height divided by width.
			factor = ( mParentPager.mPictureAnnotationSourceView.getBitmapWidth() / mParentPager.mPictureAnnotationSourceView.getBitmapHeight() );

			if ( factor == 0f )
			{
				factor = ( mParentPager.mPictureAnnotationSourceView.getBitmapHeight() / mParentPager.mPictureAnnotationSourceView.getBitmapWidth() );
			}
		}

		return factor;
	}

	/***********************************************************************************************
	 * Zooms this ImageView matrix in, by an factor of 1.5x, perform some easy checks before.
	 * This methods could be called via button, via code, ...
	 **********************************************************************************************/
	public void zoomIn()
	{
		savedMatrix.set( matrix );
		mDragMatrix.set( matrix );
		mZoomMatrix.set( matrix );

		if ( mParentPager != null )
		{
			mParentPager.FindAktRect( -1f, -1f );
			mParentPager.findPictureRect( -1f, -1f );
			mParentPager.FindAktTextAnnotation( -1f, -1f );
			// Refreshes old screen positions so zoom() maps from current positions.
			mParentPager.SaveScreen2OldScreen4AllPdfFormFields();
			mParentPager.FindAktPdfFormField( -1f, -1f );
			// Button zoom scales around the view center, not a finger position.
			mid.set( ( this.getWidth() ) / 2, ( this.getHeight() ) / 2 );
			mParentPager.FindAktReadingTask( -1f, -1f );
		}

		// 1.5 and 0.666666666 are close to inverses, so zooming in and out returns near the start
		// scale.
		zoom( 1.5f );
		setImageMatrix( matrix );
		adjustPagePosition();
	}

	/***********************************************************************************************
	 * Zooms this ImageView matrix out, by a factor of 0.666x, perform some easy checks before.
	 * This methods could be called via button, via code, ...
	 **********************************************************************************************/
	public void zoomOut()
	{
		savedMatrix.set( matrix );
		mDragMatrix.set( matrix );
		mZoomMatrix.set( matrix );

		if ( mParentPager != null )
		{
			mParentPager.FindAktRect( -1f, -1f );
			mParentPager.findPictureRect( -1f, -1f );
			mParentPager.FindAktTextAnnotation( -1f, -1f );
			mParentPager.SaveScreen2OldScreen4AllPdfFormFields();
			mParentPager.FindAktPdfFormField( -1f, -1f );
			mid.set( ( this.getWidth() ) / 2, ( this.getHeight() ) / 2 );
			mParentPager.FindAktReadingTask( -1f, -1f );
		}

		// zoom out by a factor
		zoom( 0.666666666f );
		setImageMatrix( matrix );
		adjustPagePosition();
	}

	/**
	 * Create a default signature rect in this view (in the middle of the screen), with knowledge
	 * of the active document reference number
	 */
	public void CreateNewDefaultSignRect()
	{
		createNewSigRect( getDocumentMatrix(), getWidth() / 2, getHeight() / 2 );
		setImageMatrix( matrix );
	}

	/**
	 * Create a sign rect this view at a document coordinate
	 *
	 * @param pdfX The x position of the new sign rect, in PDF coordinates (given in postscript points)
	 * @param pdfY The y position of the new sign rect, in PDF coordinates (given in postscript points)
	 */
	public void CreateNewSignRectOnDocument( float pdfX, float pdfY )
	{
		Matrix docMatrix = getDocumentMatrix();
		float x = Calculate.Points2Pixel( pdfX, mDPI );
		float y = Calculate.Points2Pixel( pdfY, mDPI );

		float[] srcPts = { x, y };
		float[] dstPts = { 0f, 0f };
		matrix.mapPoints( dstPts, srcPts );
		createNewSigRect( docMatrix, dstPts[ 0 ], dstPts[ 1 ] );

		setImageMatrix( matrix );
	}

	/***********************************************************************************************
	 * Create a sign rect this view at screen coordinates
	 *
	 * @param x The x position of the new sign rect, in screen coordinates
	 * @param y The y position of the new sign rect, in screen coordinates
	 **********************************************************************************************/
	public void createNewSignRectOnScreen( float x, float y )
	{
		createNewSigRect( getDocumentMatrix(), x, y );
		setImageMatrix( matrix );
	}

	/***********************************************************************************************
	 * Create a sign rect this view, at x and y, both in screen coordinates (or any other coordinate
	 * system in which the parameter matrix is).
	 *
	 * @param docMatrix The matrix which maps the given coords to document coords.
	 * @param x         The x position of the new sign rect, in screen coordinates
	 * @param y         The y position of the new sign rect, in screen coordinates
	 **********************************************************************************************/
	public void createNewSigRect( Matrix docMatrix, float x, float y )
	{
		if ( mParentPager == null )
		{
			return;
		}

		if ( showActionProhibittedToast() )
		{
			if ( mParentPager != null )
			{
				mParentPager.mCreateNewAktRect = false;
			}
			return;
		}

		float[] mappedPts = new float[ 2 ];
		docMatrix.mapPoints( mappedPts, new float[] { x, y } );

		// Default sign rect size of 2.36 by 1.10 times the DPI in document pixels; at 200 DPI that
		// is 472 by 220.
		float standardSigRectDimensionPixelX = ( 236f * mDPI ) / 100f;
		float standardSigRectDimensionPixelY = ( mDPI * 110f ) / 100f;

		float tmp_X = mappedPts[ 0 ] - ( standardSigRectDimensionPixelX / 2f );
		float tmp_Y = mappedPts[ 1 ] - ( standardSigRectDimensionPixelY / 2f );
		float tmp_Right = mappedPts[ 0 ] + ( standardSigRectDimensionPixelX / 2f );
		float tmp_Bottom = mappedPts[ 1 ] + ( standardSigRectDimensionPixelY / 2f );

		mParentPager.mAktRect = new SignatureRectangle();

		// init the parameters bundle
		mParentPager.mAktRect.mParamsBundle = new Bundle();

		// move the rect to the document border if it would start outside, keeping its default size
		if ( tmp_X < 0f )
		{
			tmp_X = 0f;
			tmp_Right = standardSigRectDimensionPixelX;
		}
		if ( tmp_Y < 0f )
		{
			tmp_Y = 0f;
			tmp_Bottom = standardSigRectDimensionPixelY;
		}
		mParentPager.mAktRect.getDocRect().set( tmp_X, tmp_Y, tmp_Right, tmp_Bottom );

		// check whether the new rect would need to be corrected by some better position
		if ( !mBitmapRect.contains( mParentPager.mAktRect.getDocRect() ) )
		{
			float dx = mBitmapRect.right - mParentPager.mAktRect.getDocRect().right;
			float dy = mBitmapRect.bottom - mParentPager.mAktRect.getDocRect().bottom;
			if ( dx < 0 )
			{
				mParentPager.mAktRect.getDocRect().right += dx;
				mParentPager.mAktRect.getDocRect().left += dx;
			}
			if ( dy < 0 )
			{
				mParentPager.mAktRect.getDocRect().bottom += dy;
				mParentPager.mAktRect.getDocRect().top += dy;
			}
		}

		// the new rect is enabled but not yet completed
		mParentPager.mAktRect.mIsCompleted = false;
		mParentPager.mAktRect.mIsEnabled = true;

		// generate the id of this sign rect.
		mParentPager.mAktRect.mId = "adhoc_" + Long.toString( System.currentTimeMillis() );
		// and set its parameters
		mParentPager.mAktRect.mParamsBundle.putString( "positioning", "onPage" );
		mParentPager.mAktRect.mParamsBundle.putString( "sigType", "BiometricSignature" );
		mParentPager.mAktRect.mParamsBundle.putString( "bio", "0" );

		// we need to store this information in the rect
		SIGNificantDataPair< Integer, Integer > docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(
				mBitmapIndex );

		mParentPager.mAktRect.setPage( docRefAndPageNumber.getValue() + 1 );
		mParentPager.mAktRect.setDocRefNumber( docRefAndPageNumber.getKey() );

		// adhoc rects are created unselected
		mParentPager.mAktRect.mSelected = false;

		// and update (screen) coordinates
		matrix.mapRect( mParentPager.mAktRect.getScreenRect(), mParentPager.mAktRect.getDocRect() );
		mParentPager.mRects.add( mParentPager.mAktRect );

		// update view
		invalidate();

		if ( ThumbnailHandler.sharedInstance().mThumbnailListView != null )
		{
			ThumbnailHandler.sharedInstance().mThumbnailListView.update();
		}
		if ( AppContext.isStandaloneApp() )
		{
			// check if we have to perform a tasklist update due to some config settings
			if ( AppContext.mPreferences.getBoolean( AppContext.mResources.getString( R.string.pref_key_standalone_adhoc_sign_asTask ),
					AppContext.mResources.getBoolean( R.bool.pref_default_standalone_adhoc_sign_asTasks ) ) )
			{
				NavigationDrawerHandler.sharedInstance().updateNavigationDrawer( NavigationDrawerModes.TaskList );
			}
		}
	}

	/***********************************************************************************************
	 * Create a picture rect this view at screen coordinates
	 *
	 * @param x The x position of the new picture rect, in screen coordinates
	 * @param y The y position of the new picture rect, in screen coordinates
	 **********************************************************************************************/
	public void createNewPictureRectOnScreen( float x, float y )
	{
		createNewPictureRect( getDocumentMatrix(), x, y );
		setImageMatrix( matrix );
	}


	/***********************************************************************************************
	 * Create a picture rect in this view, at x and y, both in screen coordinates (or any other coordinate
	 * system in which the parameter matrix is).
	 *
	 * @param docMatrix The matrix which maps the given coords to document coords.
	 * @param x         The x position of the new picture rect, in screen coordinates
	 * @param y         The y position of the new picture rect, in screen coordinates
	 **********************************************************************************************/
	public void createNewPictureRect( Matrix docMatrix, float x, float y )
	{
		if ( mParentPager == null )
		{
			return;
		}

		if ( showActionProhibittedToast() )
		{
			if ( mParentPager != null )
			{
				mParentPager.mCreateNewPictureRect = false;
			}
			return;
		}

		float[] mappedPts = new float[ 2 ];
		docMatrix.mapPoints( mappedPts, new float[] { x, y } );

		// Default picture rect is 1.5 times the DPI square; at 200 DPI that is 300 by 300 document
		// pixels.
		float standardSigRectDimensionPixelX = ( mDPI * 150f ) / 100f;
		float standardSigRectDimensionPixelY = ( mDPI * 150f ) / 100f;

		float tmp_X = mappedPts[ 0 ] - ( standardSigRectDimensionPixelX / 2f );
		float tmp_Y = mappedPts[ 1 ] - ( standardSigRectDimensionPixelY / 2f );
		float tmp_Right = mappedPts[ 0 ] + ( standardSigRectDimensionPixelX / 2f );
		float tmp_Bottom = mappedPts[ 1 ] + ( standardSigRectDimensionPixelY / 2f );

		mParentPager.mPictureRect = new PictureRectangle();

		// take over the picture settings of the workstep
		if ( ( ( WorkstepDocumentHandler.mWorkstepDocument != null ) && ( WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null ) ) && ( WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPicturesInfo != null ) )
		{
			mParentPager.mPictureRect.mMinResolution = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPicturesInfo.mMinResolution;
			mParentPager.mPictureRect.mMaxResolution = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPicturesInfo.mMaxResolution;
			mParentPager.mPictureRect.mColorDepth = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPicturesInfo.mColorDepth;
		}

		// move the rect to the document border if it would start outside, keeping its default size
		if ( tmp_X < 0f )
		{
			tmp_X = 0f;
			tmp_Right = standardSigRectDimensionPixelX;
		}
		if ( tmp_Y < 0f )
		{
			tmp_Y = 0f;
			tmp_Bottom = standardSigRectDimensionPixelY;
		}
		mParentPager.mPictureRect.getPictureRect().set( tmp_X, tmp_Y, tmp_Right, tmp_Bottom );

		// check whether the new rect would need to be corrected by some better position
		if ( !mBitmapRect.contains( mParentPager.mPictureRect.getPictureRect() ) )
		{
			float dx = mBitmapRect.right - mParentPager.mPictureRect.getPictureRect().right;
			float dy = mBitmapRect.bottom - mParentPager.mPictureRect.getPictureRect().bottom;
			if ( dx < 0 )
			{
				mParentPager.mPictureRect.getPictureRect().right += dx;
				mParentPager.mPictureRect.getPictureRect().left += dx;
			}
			if ( dy < 0 )
			{
				mParentPager.mPictureRect.getPictureRect().bottom += dy;
				mParentPager.mPictureRect.getPictureRect().top += dy;
			}
		}

		// the index of the rect within the picture rects; it is enabled but not yet completed
		mParentPager.mPictureRect.mIndex = mParentPager.mPictureRects.size();
		mParentPager.mPictureRect.mIsCompleted = false;
		mParentPager.mPictureRect.mIsEnabled = true;

		// generate the id of this picture rect.
		mParentPager.mPictureRect.mId = "adhoc_" + mParentPager.mPictureRect.mIndex + Long.toString( System.currentTimeMillis() );

		// Flag it as adhoc rectangle
		mParentPager.mPictureRect.mIsAdhoc = true;

		// we need to store this information in the rect
		SIGNificantDataPair< Integer, Integer > docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(
				mBitmapIndex );

		mParentPager.mPictureRect.setPage( docRefAndPageNumber.getValue() + 1 );
		mParentPager.mPictureRect.setDocRefNumber( docRefAndPageNumber.getKey() );

		// adhoc rects are created unselected
		mParentPager.mPictureRect.mSelected = false;

		// and update (screen) coordinates
		matrix.mapRect( mParentPager.mPictureRect.getScreenRect(), mParentPager.mPictureRect.getPictureRect() );
		mParentPager.mPictureRects.add( mParentPager.mPictureRect );

		// update view
		invalidate();

		if ( ThumbnailHandler.sharedInstance().mThumbnailListView != null )
		{
			ThumbnailHandler.sharedInstance().mThumbnailListView.update();
		}

		if ( AppContext.isStandaloneApp() )
		{
			// check if we have to perform a tasklist update due to some config settings
			if ( AppContext.mPreferences.getBoolean( AppContext.mResources.getString( R.string.pref_key_standalone_adhoc_sign_asTask ),
					AppContext.mResources.getBoolean( R.bool.pref_default_standalone_adhoc_sign_asTasks ) ) )
			{
				// Update the task list within in NavigationDrawerHandler
				NavigationDrawerHandler.sharedInstance().updateNavigationDrawer( NavigationDrawerModes.TaskList );
			}
		}
	}

	/***********************************************************************************************
	 * Handle the save operation of a text annotation
	 **********************************************************************************************/
	public void saveTextAnnotation( boolean addNewTextAnnoToSave, boolean forceCreation, boolean refreshContainerForm )
	{
		if ( mParentPager == null )
			return;

		if ( !mParentPager.check4TextAnnotationAllowed() )
			return;

		if ( mParentPager.mEditTextAnnotation.getVisibility() != View.VISIBLE )
			return;

		Matrix docMatrix = new Matrix();
		matrix.invert( docMatrix );

		// check for forbidden content, before create a new text annotation for saving this to our text annotations DB
		if ( TextAnnotation.check4AllowedText( mParentPager.mTextinput.getText().toString() ) ||
				( ( mParentPager.mTextinput.getText().toString().equals( AppContext.mResources.getString( R.string.default_textannotation_text ) ) ) &&
						forceCreation ) )
		{
			TextAnnotation ta;
			if ( mParentPager.isAktTextAnnotationSelected() )
			{
				ta = mParentPager.mAktTextAnno;
				mParentPager.updateTextAnnotation( ta );
			}
			else
			{
				// remove forbidden characters from our EditText before creating the text annotation
				mParentPager.mTextinput.setText( CheckString.check4XMLCharacters( mParentPager.mTextinput.getText().toString() ) );

				ta = createNewTextAnnotation( mParentPager.mTextinput.getText().toString() );
				if ( ta == null )
				{
					return;
				}
				mParentPager.mTextAnnotations.add( ta );
			}

			ta.mDocmatrix = docMatrix;

			ta.generateAllTextRects();
		}
		// An emptied annotation is removed unless creation is forced.
		if ( !mParentPager.mAktTextAnno.mValid && !forceCreation )
		{
			// removed TextAnnotation from EditText control but user select another TextAnnotation
			mParentPager.removeAktTextAnnotation( true );
		}
		else
		{
			// we have to store our TextAnnotation or we need to do this after user selected another TextAnnotation
			if ( addNewTextAnnoToSave == false )
			{
				mParentPager.unsetAktTextAnnotation();
			}
		}

		if ( !forceCreation )
		{
			mParentPager.updateTextAnnotations( null, null, getAktBitmapIndex() );
		}

		// Any backup is dropped once the edit is finished.
		mParentPager.mBackupTextAnno = null;

		if ( refreshContainerForm )
		{
			mParentPager.hideEditTextAnnotation();
		}

		invalidate();
	}

	/***********************************************************************************************
	 * Create a text annotation in this view at the start position of the current touch
	 **********************************************************************************************/
	TextAnnotation createNewTextAnnotation( String text )
	{
		return createNewTextAnnotationOnScreen( text, start.x, start.y );
	}

	/***********************************************************************************************
	 * Create a text annotation this view
	 **********************************************************************************************/
	public TextAnnotation createNewTextAnnotationOnScreen( String text, float screenX, float screenY )
	{
		if ( mParentPager == null )
			return null;

		if ( showActionProhibittedToast() )
			return null;

		if ( mBitmap == null )
			return null;

		Matrix docMatrix = new Matrix();
		matrix.invert( docMatrix );

		SIGNificantLog.d( "TouchImageView, createNewTextAnnotation, rufe removeAllInvalidTextAnnotations" );
		// Clears invalid annotations of this page before adding a new one.
		mParentPager.updateTextAnnotations( docMatrix, null, getAktBitmapIndex() );
		TextAnnotation ta;
		if ( TextAnnotation.check4AllowedText( text ) )
			ta = new TextAnnotation( text );
		else
			ta = new TextAnnotation( AppContext.mResources.getString( R.string.default_textannotation_text ) );

		SIGNificantDataPair< Integer, Integer > docRefAndPageNumber =
				WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(
						mBitmapIndex );

		ta.mPage = docRefAndPageNumber.getValue() + 1;
		ta.mDocRefNumber = docRefAndPageNumber.getKey();

		ta.setPointsFactor( Calculate.getPixel2PointsFactor( mDPI ) );
		SIGNificantLog.d( "TouchImageView, createNewTextAnnotation, PointsFactor " + ta.getPointsFactor() + " gespeichert!" );

		ta.mIsEnabled = true;
		ta.mDocHeight = mBitmap.getHeight();

		mParentPager.setAktTextAnnotation( ta );

		int[] colors = getResources().getIntArray( R.array.color_palette_predefined_colors );
		// The color is taken from the palette by spinner position, so the spinner and palette must
		// have the same order.
		ta.mPaint.setColor( colors[ mParentPager.mFontColorSpinner.getSelectedItemPosition() ] );

		// The font size spinner is in points and is converted to document pixels, then to screen
		// by the current scale.
		ta.mDocTextSize = Calculate.Points2Pixel( Integer.valueOf( mParentPager.mFontSizeSpinner.getSelectedItem().toString() ), mDPI );
		ta.mOldScreenTextSize = ( ta.mDocTextSize ) * getScaleFromMatrix( matrix );

		ta.mPaint.setTextSize( ta.mOldScreenTextSize );

		// A position of 0 or less on either axis, such as the -1 start values, places the
		// annotation in the view center.
		if ( ( screenX > 0 ) && ( screenY > 0 ) )
		{
			ta.mScreenPos[ 0 ] = screenX;
			ta.mScreenPos[ 1 ] = screenY;
		}
		else
		{
			ta.mScreenPos[ 0 ] = getWidth() / 2;
			ta.mScreenPos[ 1 ] = getHeight() / 2;
		}


		ta.mDocmatrix = docMatrix;

		// Font settings stored as tags on the text input win over the spinner choices.
		ta.mTypefaceString = (String) mParentPager.mTextinput.getTag( R.id.TypefaceFontName );
		if ( ta.mTypefaceString == null )
		{
			ta.mTypefaceString = getResources().getStringArray( R.array.font_namesValuesArray )[ mParentPager.mFontSpinner.getSelectedItemPosition() ];
		}

		ta.mFontfamilyName = (String) mParentPager.mTextinput.getTag( R.id.FontfamilyName );
		if ( ta.mFontfamilyName == null )
		{
			ta.mFontfamilyName = mParentPager.mResources.getStringArray( R.array.font_familynameValuesArray )[ mParentPager.mFontSpinner.getSelectedItemPosition() ];
		}

		boolean isBold = false;
		boolean isItalic = false;
		if ( mParentPager != null )
		{
			if ( ( mParentPager.mBoldButton != null ) && ( mParentPager.mBoldButton.getTypeface() != null ) )
			{
				if ( mParentPager.mBoldButton.getTypeface().isBold() )
				{
					isBold = true;
				}
			}

			if ( ( mParentPager.mItalicButton != null ) && ( mParentPager.mItalicButton.getTypeface() != null ) )
			{
				if ( mParentPager.mItalicButton.getTypeface().isItalic() )
				{
					isItalic = true;
				}
			}
		}

		Typeface tf = Fonts.getFontFromFontFamilyName( ta.mFontfamilyName, isBold, isItalic );
		ta.mPaint.setTypeface( tf );

		ta.mPaint.setTextAlign( Paint.Align.LEFT );

		return ta;
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		if ( mParentPager == null )
			return;

		super.onDraw( canvas );

		InputMode inputMode = mParentPager.getActInputMode();

		// update the visible bitmap bounds
		matrix.mapRect( mAktBitmapRect, mBitmapRect );

		SIGNificantDataPair< Integer, Integer > docRefAndPageNumber;

		if ( WorkstepDocumentHandler.mWorkstepDocument != null )
		{
			docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(
					mBitmapIndex );
		}
		else
		{
			docRefAndPageNumber = new SIGNificantDataPair<>( 1, mBitmapIndex );
		}

		Draw.prepareBackgroundImage(
				canvas,
				null,
				docRefAndPageNumber.getValue(),
				docRefAndPageNumber.getKey(),
				matrix,
				inputMode,
				mParentPager.mPdfFormsGroups,
				mParentPager.mTextAnnotations,
				mParentPager.mRects,
				mParentPager.mPictureRects,
				mParentPager.mPictureAnnotationSourceView,
				mParentPager.mReadingRects,
				mParentPager.getAktPdfFormField(),
				mParentPager.mFormFillingEditText,
				mParentPager.mTextinput,
				FreehandAnnotationHandler.sharedInstance().getCurrentFreehandAnnotations() );
	}

	@Override
	protected void onSizeChanged( int w, int h, int oldw, int oldh )
	{
		super.onSizeChanged( w, h, oldw, oldh );

		// set our image centered if this is our first call
		if ( ( oldw == 0 ) && ( oldh == 0 ) )
		{
			SIGNificantLog.d( "onSizeChanged ... starting with initialZoom: " + Boolean.toString( !matrix.equals( INITAL_ZOOM_COMPARABLE_MATRIX ) ) );
			setImage( mBitmap, mAktZoomMode );
		}
		else
		{
			if ( FormFillingHandler.sharedInstance().isFormFillingModeActive() )
			{
				// the currently active PDF form field
				PdfFormField aktField = FormFillingHandler.sharedInstance().getActiveFormField();
				if ( ( aktField != null ) && ( WorkstepDocumentHandler.mWorkstepDocument != null ) )
				{
					SIGNificantDataPair< Integer, Integer > docRefAndPageNumber =
							WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(
									mBitmapIndex );

					if ( ( aktField.getDocRefNumber() == docRefAndPageNumber.getKey() ) &&
							( aktField.getPositionPageIndex() == docRefAndPageNumber.getValue() ) )
					{
						// navigate to the active form field after a delay
						Runnable r = new Runnable()
						{
							@Override
							public void run()
							{

								navigateToRect( aktField.getScreenRect() );
								adjustPagePosition();
								adjustPageScale();
							}
						};

						Handler handler = new Handler();
						handler.postDelayed( r, 750 );
						// Returning skips adjustPageScale; the delayed task runs it.
						return;
					}
				}
				else
				{
					// ensure that rects fit
					adjustPagePosition();
				}
			}
			else if ( mParentPager != null )
			{
				if ( mParentPager.isAktTextAnnotationSelected() )
				{
					// ensure the user sees the selected textannotation in any mode
					navigateToRect( mParentPager.mAktTextAnno.mScreenRect, false );
				}
				else
				{
					// ensure that rects fit
					adjustPagePosition();
				}
			}
			else
			{
				// ensure that rects fit
				adjustPagePosition();
			}
			adjustPageScale();
		}
	}

	/**
	 * Reset and update our image.
	 *
	 * @param bm             Bitmap to be loaded into the imageview.
	 * @param aktZoomingMode Pass the mAktZoomMode state here to retain from this
	 */
	public void setImage( Bitmap bm, ZoomMode aktZoomingMode )
	{
		// self-heal if the bitmap is missing or already recycled
		if ( bm == null || bm.isRecycled() )
		{
			Bitmaps.dumpBitmap( bm );
			Canvas canvas = new Canvas();
			bm = Draw.prepareBackgroundCanvas( canvas, mBitmapRef );

			if ( bm == null )
			{
				return;
			}
		}

		// get the current rectified scale factor back from our actual matrix
		float scale = getScaleFromMatrix( matrix );

		if ( mBitmap != bm )
		{
			Bitmaps.dumpBitmap( mBitmap );
			mBitmap = bm;
		}

		// apply the image on this imageview
		setImageBitmap( mBitmap );

		// FullKeep keeps the current matrix; every other mode starts again from identity.
		if ( aktZoomingMode != ZoomMode.FullKeep )
		{
			// clear the matrix as we're refreshing some other view setting
			matrix.reset();
		}
		setImageMatrix( matrix );

		if ( ( mParentPager != null ) && ( mParentPager.mBackgroundImageType == BackgroundImageType.Idle ) )
		{
			// The idle background is centered unscaled on white instead of using the matrix.
			setScaleType( ScaleType.CENTER );
			setBackgroundColor( Color.WHITE );
		}
		else
		{
			// set our ImageView to MATRIX scaling mode
			setScaleType( ScaleType.MATRIX );
			setBackgroundColor( ContextCompat.getColor( AppContext.mContext, R.color.touchimageview_background ) );
		}

		// save the bitmap bounds
		mBitmapRect.left = 0f;
		mBitmapRect.top = 0f;
		mBitmapRect.right = bm.getWidth();
		mBitmapRect.bottom = bm.getHeight();

		mBitmapDimension.x = bm.getWidth();
		mBitmapDimension.y = bm.getHeight();

		// get the current view dimensions
		int vh = getHeight();
		int vw = getWidth();

		if ( ( vw > 0 ) && ( vh > 0 ) )
		{
			// everything is good, no change
		}
		else
		{
			// Before layout the size is 0, so measured size is tried, then the display size.
			vh = getMeasuredHeight();
			vw = getMeasuredWidth();

			if ( vw > 0 )
			{
				if ( vh > 0 )
				{
					// everything is good, no change
				}
				else
				{
					if ( ( mParentPager != null ) && ( mParentPager.mDisplayMetrics != null ) )
					{
						vh = mParentPager.mDisplayMetrics.heightPixels;
						vw = mParentPager.mDisplayMetrics.widthPixels;
					}
				}
			}
			else
			{
				// Assumes the pager and its display metrics exist.
				vh = mParentPager.mDisplayMetrics.heightPixels;
				vw = mParentPager.mDisplayMetrics.widthPixels;
			}
		}

		float scaleX = 1f;
		float scaleY = 1f;
		float dx;
		float dy;

		// calculate amount of needed scaling to fit to view
		scaleX = (float) vw / (float) bm.getWidth();
		scaleY = (float) vh / (float) bm.getHeight();

		if ( aktZoomingMode != ZoomMode.FullKeep )
		{
			// Full page takes the smaller scale to fit both axes: for a 1080x1920 view and a
			// 1000x1400 bitmap, min(1.08, 1.371) = 1.08.
			if ( ( aktZoomingMode == ZoomMode.FullPage ) || ( aktZoomingMode == null ) )
			{
				// pick the smallest factor in fit to view (shows the whole bitmap on any screen dimension)
				if ( scaleY >= scaleX )
				{
					scale = scaleX;
				}
				else
				{
					scale = scaleY;
				}

				// save the scalefactor to ensure we can calculate the correct
				// translate factor to apply
				if ( AppMembers.sDocumentView != null && AppMembers.sDocumentView.mPictureAnnotationSourceView != null )
				{
					AppMembers.sDocumentView.mPictureAnnotationSourceView.mTouchImageViewMatrixScale = scale;
				}
			}
			else if ( ( aktZoomingMode == ZoomMode.Fit2Width ) || ( ( aktZoomingMode != ZoomMode.Fit2Height ) && ( scaleY >= scaleX ) ) )
			{
				scale = scaleX;
			}
			else
			{
				scale = scaleY;
			}
		}

		savedMatrix.set( matrix );
		if ( aktZoomingMode != ZoomMode.FullKeep )
		{
			matrix.postScale( scale, scale );
			setImageMatrix( matrix );
		}

		// free vertical (dx) and horizontal (dy) space, used to center the bitmap
		dx = vh - ( scale * bm.getHeight() );
		dy = vw - ( scale * bm.getWidth() );

		dx /= 2f;
		dy /= 2f;

		savedMatrix.set( matrix );
		if ( aktZoomingMode != ZoomMode.FullKeep )
		{
			// The arguments are swapped on purpose: dy is the x offset and dx is the y offset.
			matrix.postTranslate( dy, dx );
		}

		if ( mBitmapRef != null )
		{
			// calculate mappings from doc to screen and the other way round
			Matrix docMatrix = new Matrix();
			matrix.invert( docMatrix );

			SIGNificantDataPair< Integer, Integer > docRefAndPageNumber;
			if ( WorkstepDocumentHandler.mWorkstepDocument != null )
			{
				docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(
						mBitmapIndex );
			}
			else
			{
				docRefAndPageNumber = new SIGNificantDataPair<>( 1, 0 );
			}

			if ( mParentPager != null )
			{
				if ( mParentPager.mRects != null )
				{
					PositionReferenceCorner aktCorner;
					if ( ( WorkstepDocumentHandler.mWorkstepDocument != null ) && ( WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null ) &&
							( WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mSignaturesInfo != null ) &&
							( WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mPositionReferenceCorner != null ) )
					{
						aktCorner = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mPositionReferenceCorner;
					}
					else
					{
						aktCorner = PositionReferenceCorner.Lower_Left;
					}

					for ( SignatureRectangle aktRect : mParentPager.mRects )
					{
						if ( ( aktRect.getPage() == docRefAndPageNumber.getValue() + 1 ) && ( aktRect.getDocRefNumber() == docRefAndPageNumber.getKey() ) )
						{
							// Only rects with a positive PDF size get a new document rect from
							// their point values; others keep their existing document rect.
							if ( ( aktRect.mPDF_Width > 0 ) && ( aktRect.mPDF_Height > 0 ) )
							{
								// perform the calculation
								float rectX;
								float rectY;

								float rectWidth = Calculate.Points2Pixel( aktRect.mPDF_Width, mDPI );
								float rectHeight = Calculate.Points2Pixel( aktRect.mPDF_Height, mDPI );

								rectX = Calculate.Points2Pixel( aktRect.mPDF_X, mDPI );
								rectY = Calculate.Points2Pixel( aktRect.mPDF_Y, mDPI );

								// PDF positions refer to the configured corner, by default lower
								// left; the document rect is turned into upper-left coordinates.
								PointF firstRectPos = Calculate.getUpdatedPositionForReferenceCorners( rectX, rectY,
										rectWidth, rectHeight, mBitmap.getWidth(), mBitmap.getHeight(), aktCorner,
										// the document rect is always relative to the upper left corner
										PositionReferenceCorner.Upper_Left );
								rectX = firstRectPos.x;
								rectY = firstRectPos.y;

								aktRect.setDocRect(
										new RectF(
												rectX,
												rectY,
												rectX + rectWidth,
												rectY + rectHeight ) );
							}

							if ( ( aktRect.getPage() == docRefAndPageNumber.getValue() + 1 ) && ( aktRect.getDocRefNumber() == docRefAndPageNumber.getKey() ) )
							{
								matrix.mapRect( aktRect.getScreenRect(), aktRect.getDocRect() );
								// Old screen rects start equal to screen rects so the next gesture
								// maps from here.
								aktRect.getOldScreenRect().set( aktRect.getScreenRect() );
							}
						}
					}
				}

				if ( mParentPager.mPictureRects != null )
				{
					for ( PictureRectangle aktRect : mParentPager.mPictureRects )
					{
						// Only empty picture rects are laid out from PDF values, and this check
						// ignores the page number.
						if ( aktRect.getPictureRect().isEmpty() && ( aktRect.getDocRefNumber() == docRefAndPageNumber.getKey() ) )
						{
							if ( ( aktRect.mPDF_Width > 0 ) && ( aktRect.mPDF_Height > 0 ) )
							{
								// perform the calculation
								float rectX;
								float rectY;

								float rectWidth = Calculate.Points2Pixel( aktRect.mPDF_Width, mDPI );
								float rectHeight = Calculate.Points2Pixel( aktRect.mPDF_Height, mDPI );

								rectX = Calculate.Points2Pixel( aktRect.mPDF_X, mDPI );
								// PDF y grows upwards, so the top is bitmap height minus (y +
								// height) in pixels.
								rectY = mBitmap.getHeight() - Calculate.Points2Pixel( aktRect.mPDF_Y + aktRect.mPDF_Height, mDPI );

								aktRect.setPictureRect(
										new RectF(
												rectX,
												rectY,
												rectX + rectWidth,
												rectY + rectHeight ) );
							}
						}

						if ( ( aktRect.getPage() == docRefAndPageNumber.getValue() + 1 ) && ( aktRect.getDocRefNumber() == docRefAndPageNumber.getKey() ) )
						{
							matrix.mapRect( aktRect.getScreenRect(), aktRect.getPictureRect() );
							aktRect.getOldScreenRect().set( aktRect.getScreenRect() );
						}

						if ( !aktRect.getPictureRect().isEmpty() )
						{
							// After a scale change, the picture source view is zoomed by the ratio
							// of new to old scale: from 0.5 to 0.75 gives 1.5.
							if ( ( AppMembers.sDocumentView.mPictureAnnotationSourceView.isBitmapSet() )
									&& ( getScaleFactor() != 1f )
									&& ( AppMembers.sDocumentView.mPictureAnnotationSourceView.mTouchImageViewMatrixScaleOld != 0f )
									&& ( getScaleFactor() != AppMembers.sDocumentView.mPictureAnnotationSourceView.mTouchImageViewMatrixScaleOld ) )
							{
								if ( ( AppMembers.sDocumentView.mPictureAnnotationSourceView.mOldPictureRectangleID != null )
										&& ( AppMembers.sDocumentView.mPictureAnnotationSourceView.mOldPictureRectangleID.equals( aktRect.mId ) ) )
								{
									// zoom factor has changed compared with previous state. Now adjust IPI page view correspondingly
									float zoomFactor = getScaleFactor() / AppMembers.sDocumentView.mPictureAnnotationSourceView.mTouchImageViewMatrixScaleOld;
									AppMembers.sDocumentView.mPictureAnnotationSourceView.zoomAfterOrientationChanged( zoomFactor );
									AppMembers.sDocumentView.mPictureAnnotationSourceView.mTouchImageViewMatrixScaleOld = getScaleFactor();
								}
							}
						}
					}
				}

				mParentPager.updateTextAnnotations( docMatrix, matrix, getAktBitmapIndex() );

				if ( mParentPager.mPdfFormsGroups != null )
				{
					for ( PdfFormsGroup pdfFormGroup : mParentPager.mPdfFormsGroups )
					{
						for ( PdfFormField pdfFormField : pdfFormGroup.getFormFields() )
						{
							if ( ( pdfFormField.getPositionPageIndex() == ( docRefAndPageNumber.getValue() ) ) && ( pdfFormField.getDocRefNumber() == docRefAndPageNumber.getKey() ) )
							{
								pdfFormField.setDocmatrix( docMatrix );
								pdfFormField.MapDoc2Screen( matrix );
								pdfFormField.SaveScreen2OldScreen();
							}
						}
					}
				}

				if ( mParentPager.mReadingRects != null )
				{
					PositionReferenceCorner aktCorner;
					if ( ( WorkstepDocumentHandler.mWorkstepDocument != null ) && ( WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null ) &&
							( WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mReadingTaskInfo != null ) &&
							( WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mReadingTaskInfo.getPositionReferenceCorner() != null ) )
					{
						aktCorner = WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mReadingTaskInfo.getPositionReferenceCorner();
					}
					else
					{
						aktCorner = PositionReferenceCorner.Lower_Left;
					}

					for ( ReadingTaskRectangle aktRect : mParentPager.mReadingRects )
					{
						if ( ( aktRect.getPage() == docRefAndPageNumber.getValue() + 1 ) && ( aktRect.getDocRefNumber() == docRefAndPageNumber.getKey() ) )
						{
							if ( ( aktRect.mPDF_Width > 0 ) && ( aktRect.mPDF_Height > 0 ) )
							{
								// perform the calculation
								float rectX;
								float rectY;

								float rectWidth = Calculate.Points2Pixel( aktRect.mPDF_Width, mDPI );
								float rectHeight = Calculate.Points2Pixel( aktRect.mPDF_Height, mDPI );

								rectX = Calculate.Points2Pixel( aktRect.mPDF_X, mDPI );
								rectY = Calculate.Points2Pixel( aktRect.mPDF_Y, mDPI );

								PointF firstRectPos = Calculate.getUpdatedPositionForReferenceCorners( rectX, rectY,
										rectWidth, rectHeight, mBitmap.getWidth(), mBitmap.getHeight(), aktCorner,
										// the document rect is always relative to the upper left corner
										PositionReferenceCorner.Upper_Left );
								rectX = firstRectPos.x;
								rectY = firstRectPos.y;

								aktRect.setDocRect(
										new RectF(
												rectX,
												rectY,
												rectX + rectWidth,
												rectY + rectHeight ) );
							}

							if ( ( aktRect.getPage() == docRefAndPageNumber.getValue() + 1 ) && ( aktRect.getDocRefNumber() == docRefAndPageNumber.getKey() ) )
							{
								matrix.mapRect( aktRect.getScreenRect(), aktRect.getDocRect() );
								aktRect.getOldScreenRect().set( aktRect.getScreenRect() );
							}
						}
					}
				}
			}
		}
		// store everything loaded to our matrix copies
		savedMatrix.set( matrix );
		setImageMatrix( matrix );
		mDragMatrix.set( matrix );
		mZoomMatrix.set( matrix );

		if ( aktZoomingMode != ZoomMode.FullKeep )
		{
			// remember our last zoom setting if a matching pager is here
			if ( ( mBitmapIndex >= 0 ) && ( mBitmapRef != null ) )
			{
				// if our parent was set and our background image type is not idle, calculate
				// our zoom mode
				if ( ( mParentPager != null ) && ( mParentPager.mBackgroundImageType != BackgroundImageType.Idle ) )
				{
					// When the stored mode is null, full page is kept and the passed mode is not.
					if ( mAktZoomMode == null )
					{
						mAktZoomMode = ZoomMode.FullPage;
					}
					else
					{
						mAktZoomMode = aktZoomingMode;
					}
				}
			}
		}

		// ensure that the image is positioned correctly and doesn't exceed any view area.
		adjustPagePosition();
	}

	/**
	 * Get the current zoom level of this TouchImageView
	 *
	 * @return The current zoom level.
	 */
	public float getScaleFactor()
	{
		float[] values = new float[ 9 ];
		matrix.getValues( values );
		// take the first positive scale or skew value, which covers rotated matrices too
		float scale = values[ Matrix.MSCALE_X ];
		if ( !( scale > 0f ) )
		{
			scale = values[ Matrix.MSKEW_X ];
			if ( !( scale > 0f ) )
			{
				scale = values[ Matrix.MSKEW_Y ];
				if ( !( scale > 0f ) )
				{
					scale = values[ Matrix.MSCALE_Y ];
				}
			}
		}
		// A remaining negative value, such as a mirrored matrix, is returned as its absolute
		// value.
		return scale < 0f ? -scale : scale;
	}

	/**
	 * Return the distance between two pointers touching the screen
	 *
	 * @param event two-pointer motion event
	 * @return The distance between two pointers
	 */
	float spacing( MotionEvent event )
	{
		float x = event.getX( 0 ) - event.getX( 1 );
		float y = event.getY( 0 ) - event.getY( 1 );
		// Euclidean distance between pointers 0 and 1; events with a single pointer must not reach
		// here.
		return (float) Math.sqrt( x * x + y * y );
	}

	/**
	 * Calculates the midpoint between the two fingers of a two-finger action.
	 *
	 * @param point A PointF to set the mid coordinates to
	 * @param event A two-pointer event (motion move or similar)
	 */
	void midPoint( PointF point, MotionEvent event )
	{
		float x = event.getX( 0 ) + event.getX( 1 );
		float y = event.getY( 0 ) + event.getY( 1 );
		point.set( x / 2, y / 2 );
	}

	/**
	 * A helper function which calculates the absolute scale factor from a given matrix object on one axi.
	 * We return the x scale.
	 *
	 * @param m A matrix to calculate the scaling on from
	 * @return The resulting scaling of the matrix
	 */
	public static float getScaleFromMatrix( Matrix m )
	{
		float[] values = new float[ 9 ];
		m.getValues( values );
		float scaleX = values[ Matrix.MSCALE_X ];
		float scaleY = values[ Matrix.MSCALE_Y ];
		if ( scaleX != scaleY )
		{
			SIGNificantLog.d( "TouchImageView, getScaleFromMatrix, WARNING! scaleX und scaleY sind nicht gleich. scaleX: " + Float.toString( scaleX ) + ", scaleY: " + Float.toString( scaleY ) );
		}
		// The x scale only; a different y scale is just logged.
		return scaleX;
	}

	/**
	 * A helper function which returns the translation of a given matrix object.
	 *
	 * @param m A matrix to get the translation from
	 * @return The translation of the matrix
	 */
	public static PointF getTranslationFromMatrix( Matrix m )
	{
		float[] values = new float[ 9 ];
		m.getValues( values );
		float transX = values[ Matrix.MTRANS_X ];
		float transY = values[ Matrix.MTRANS_Y ];
		return new PointF( transX, transY );
	}

	/**
	 * Navigate to a rect on screen.
	 *
	 * @param r The rect we want to navigate to, in screen coordinates
	 */
	public void navigateToRect( RectF r )
	{
		navigateToRect( r, true );
	}

	public void navigateToRect( RectF r, boolean updateMatrix )
	{
		PointF dxy;

		// In the CLICK and DRAG states a move without matrix update only clamps the page, so it
		// does not fight the finger.
		if ( ( !updateMatrix ) && ( ( mTouchState == TouchImageViewState.CLICK ) || ( mTouchState == TouchImageViewState.DRAG ) ) )
		{
			adjustPagePosition();
			invalidate();
			return;
		}

		if ( mParentPager == null )
		{
			return;
		}

		// a selected text field is tucked at its top left corner, anything else is centered
		testMatrix.set( matrix );

		// be our view with
		int vw = getWidth();
		int vh = getHeight();
		// get our view center point
		float centerX = vw / 2;
		float centerY = vh / 2;

		boolean formFieldSelected = ( mParentPager.getAktPdfFormField() != null ) &&
				mParentPager.getAktPdfFormField().isSelected();
		boolean textFieldSelected = formFieldSelected &&
				( mParentPager.getAktPdfFormField().getType() != PdfFormFieldType.checkBox ) &&
				( mParentPager.getAktPdfFormField().getType() != PdfFormFieldType.radioButton );

		// whether we may skip the navigation if the point is already visible
		boolean checkPosition = !updateMatrix || formFieldSelected;
		boolean alignTopLeft = updateMatrix && textFieldSelected;

		float pointX;
		float pointY;

		if ( alignTopLeft )
		{
			pointX = r.left;
			pointY = r.top;
		}
		else
		{
			pointX = r.centerX();
			pointY = r.centerY();
		}

		// the translation which moves the point to the view center
		dxy = new PointF( centerX - pointX, centerY - pointY );

		// |offset| <= half the view on both axes means the center of the rect is already inside
		// the view.
		if ( checkPosition && !alignTopLeft && ( Math.abs( dxy.x ) <= centerX ) && ( Math.abs( dxy.y ) <= centerY ) )
		{
			invalidate();
			return;
		}

		if ( checkPosition && alignTopLeft )
		{
			// A text field is left in place if its top-left lies at least 15 pixels from the
			// sides, 25 from the top and 50 from the bottom.
			if ( new RectF( 15, 25, vw - 15, vh - 50 ).contains( pointX, pointY ) )
			{
				invalidate();
				return;
			}
		}

		// apply the translation
		testMatrix.setTranslate( dxy.x, dxy.y );

		if ( WorkstepDocumentHandler.mWorkstepDocument != null )
		{
			SIGNificantDataPair< Integer, Integer > docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(
					mBitmapIndex );

			// apply the translation
			for ( SignatureRectangle aktRect : mParentPager.mRects )
			{
				if ( ( aktRect.getPage() == docRefAndPageNumber.getValue() + 1 ) && ( aktRect.getDocRefNumber() == docRefAndPageNumber.getKey() ) )
				{
					testMatrix.mapRect( aktRect.getScreenRect(), aktRect.getScreenRect() );
				}
			}
			for ( PictureRectangle aktPictureRect : mParentPager.mPictureRects )
			{
				if ( ( aktPictureRect.getPage() == docRefAndPageNumber.getValue() + 1 ) && ( aktPictureRect.getDocRefNumber() == docRefAndPageNumber.getKey() ) )
				{
					testMatrix.mapRect( aktPictureRect.getScreenRect(), aktPictureRect.getScreenRect() );
				}
			}
			for ( TextAnnotation ta : mParentPager.mTextAnnotations )
			{
				if ( ( ta.mPage == docRefAndPageNumber.getValue() + 1 ) && ( ta.mDocRefNumber == docRefAndPageNumber.getKey() ) )
				{
					testMatrix.mapRect( ta.mScreenRect );
					testMatrix.mapPoints( ta.mScreenPos );
				}
			}

			if ( ( mParentPager.mBackupTextAnno != null ) &&
					( mParentPager.mBackupTextAnno.mPage == docRefAndPageNumber.getValue() + 1 ) &&
					( mParentPager.mBackupTextAnno.mDocRefNumber == docRefAndPageNumber.getKey() ) )
			{
				testMatrix.mapRect( mParentPager.mBackupTextAnno.mScreenRect );
				testMatrix.mapPoints( mParentPager.mBackupTextAnno.mScreenPos );
			}

			for ( PdfFormsGroup pdfFormGroup : mParentPager.mPdfFormsGroups )
			{
				for ( PdfFormField pdfFormField : pdfFormGroup.getFormFields() )
				{
					if ( ( pdfFormField.getPositionPageIndex() == ( docRefAndPageNumber.getValue() ) ) && ( pdfFormField.getDocRefNumber() == docRefAndPageNumber.getKey() ) )
					{
						testMatrix.mapRect( pdfFormField.getScreenRect(), pdfFormField.getScreenRect() );
						testMatrix.mapPoints( pdfFormField.getScreenPos(), pdfFormField.getScreenPos() );
					}
				}
			}

			if ( mParentPager.mReadingRects != null )
			{
				for ( ReadingTaskRectangle aktRTRect : mParentPager.mReadingRects )
				{
					if ( ( aktRTRect.getPage() == docRefAndPageNumber.getValue() + 1 ) && ( aktRTRect.getDocRefNumber() == docRefAndPageNumber.getKey() ) )
					{
						testMatrix.mapRect( aktRTRect.getScreenRect(), aktRTRect.getScreenRect() );
					}
				}
			}
		}

		// Objects were moved by the same offset above; adjustPagePosition may then clamp both
		// together.
		matrix.postTranslate( dxy.x, dxy.y );

		adjustPagePosition();

		invalidate();
	}

	/**
	 * Return the actual blocking operation, we're going to do in this set of operations.
	 *
	 * @return True if we're going to block the manager fragment view change,
	 * false if the fragment can deliver next pager touch events anyway
	 */
	public boolean internallyBlockedToScroll()
	{
		if ( mParentPager == null )
		{
			return true;
		}

		// if we're in zoom mode, block the parent fragments touch operations on the view pager
		if ( mTouchState == TouchImageViewState.ZOOM )
		{
			return true;
		}

		// if the user has selected a rect, we don't want to scroll the view
		if ( ( mParentPager.mAktRect != mParentPager.mEmptyRect && mParentPager.mAktRect.mSelected == true ) ||
				( mParentPager.mPictureRect != mParentPager.mEmptyPictureRect && mParentPager.mPictureRect.mSelected == true ) ||
				( mParentPager.mAktTextAnno != mParentPager.mEmptyTextAnno && mParentPager.mAktTextAnno.mSelected == true ) )
		{
			return true;
		}

		if ( mParentPager.mEditFreehandAnnotation != null )
		{
			if ( mParentPager.mEditFreehandAnnotation.getVisibility() == View.VISIBLE )
			{
				return true;
			}
		}

		if ( mParentPager.getActInputMode() == InputMode.PictureAnnotation )
		{
			return true;
		}

		return false;
	}

	/**
	 * Return a flag on whether we can scroll horizontally on a view.
	 *
	 * @param direction The direction we're testing
	 * @return true, if the view can scroll horizontally to the given direction
	 */
	public boolean canScrollHorizontallyFroyo( int direction )
	{
		return canScrollHorizontally( direction );
	}

	/**
	 * Return a flag on whether we can scroll horizontally on a view.
	 *
	 * @param direction The direction we're testing
	 * @return true, if the view can scroll horizontally to the given direction
	 */
	@Override
	public boolean canScrollHorizontally( int direction )
	{
		final float[] values = new float[ 9 ];
		matrix.getValues( values );

		// Check more than pixel line cases
		if ( mBitmap != null )
		{
			float w = mBitmap.getWidth() * values[ Matrix.MSCALE_X ];
			// A page no wider than the view, or a view not yet measured, cannot scroll.
			if ( w <= getMeasuredWidth() || getMeasuredWidth() == 0 )
			{
				return false;
			}

			float pxLeft = values[ Matrix.MTRANS_X ];
			// A left edge at or right of -1 means scrolling left is not possible; 1 pixel absorbs
			// rounding.
			if ( ( pxLeft >= -1f ) && ( direction < 0 ) )
			{
				return false;
			}

			// Scrolling right needs more width left past the right edge; a direction of 0 or less
			// always returns true here.
			return ( mBitmap == null || ( Math.abs( pxLeft ) + getMeasuredWidth() + 1f < w ) || ( direction <= 0 ) );
		}
		else
		{
			return false;
		}
	}

	/**
	 * Return a flag on whether we can scroll vertically on a view.
	 *
	 * @param direction The direction we're testing
	 * @return true, if the view can scroll vertically to the given direction
	 */
	public boolean canScrollVerticallyFroyo( int direction )
	{
		return canScrollVertically( direction );
	}

	/**
	 * Return a flag on whether we can scroll vertically on a view.
	 *
	 * @param direction The direction we're testing
	 * @return true, if the view can scroll vertically to the given direction
	 */
	@Override
	public boolean canScrollVertically( int direction )
	{
		final float[] values = new float[ 9 ];
		matrix.getValues( values );

		// Check more than pixel line cases
		if ( mBitmap != null )
		{
			float h = mBitmap.getHeight() * values[ Matrix.MSCALE_Y ];
			if ( h <= getMeasuredHeight() || getMeasuredHeight() == 0 )
			{
				return false;
			}

			float pxTop = values[ Matrix.MTRANS_Y ];
			if ( ( pxTop >= -1f ) && ( direction < 0 ) )
			{
				return false;
			}

			return ( mBitmap == null || ( Math.abs( pxTop ) + getMeasuredHeight() + 1f < h ) || ( direction <= 0 ) );
		}
		else
		{
			return false;
		}
	}

	/**
	 * Override the setImageBitmap method. By this we can ensure that no recycled bitmap
	 * is set and that a replaced bitmap is released.
	 *
	 * @param bm The bitmap to be set to the image view to be drawn by
	 */
	@Override
	public void setImageBitmap( Bitmap bm )
	{
		// A recycled bitmap is never handed to the ImageView, but it is still stored in mBitmap
		// below.
		if ( bm == null || !bm.isRecycled() )
		{
			super.setImageBitmap( bm );
		}

		if ( ( mBitmap != null ) && ( !mBitmap.isRecycled() ) )
		{
			if ( mBitmap != bm )
			{
				// The old bitmap is released when replaced.
				Bitmaps.dumpBitmap( mBitmap );
			}
		}

		// finally set this also for internal canvas operations
		mBitmap = bm;
	}

	/**
	 * Set the tool state for this bitmap view.
	 *
	 * @param state A touch image view state
	 */
	public void setState( TouchImageViewState state )
	{
		mTouchState = state;
	}

	/**
	 * Return the current state of the touch image view tool
	 *
	 * @return The touch image view tool state
	 */
	public TouchImageViewState getState()
	{
		return mTouchState;
	}

	@Override
	public void invalidate()
	{
		super.invalidate();
	}

	/**
	 * Returns whether the position in screen coordinates (given by x/y) is within the by the
	 * view selected picture bounds.
	 *
	 * @param x The x screen coordinate in the view to test
	 * @param y The x screen coordinate in the view to test
	 * @return True if the coordinates are within the picture bounds, false otherwise
	 */
	public boolean isInPictureBounds( float x, float y )
	{
		return ( ( mAktBitmapRect != null ) &&
				( mParentPager != null ) &&
				( mParentPager.mBackgroundImageType == BackgroundImageType.Document ) &&
				mAktBitmapRect.contains( x, y ) );
	}

	/**
	 * Returns whether the position in screen coordinates (given by x/y) is within the by the
	 * view selected picture bounds. The tolerance specified by deltaDp will be applied
	 *
	 * @param x       The x screen coordinate in the view to test
	 * @param y       The x screen coordinate in the view to test
	 * @param deltaDp the tolerance inside the selected picture bounds (in pixels)
	 * @return True if the coordinates are within the picture bounds, false otherwise
	 */
	public boolean isInPictureBounds( float x, float y, float deltaDp )
	{
		if ( mAktBitmapRect != null && mParentPager != null && mParentPager.mBackgroundImageType == BackgroundImageType.Document )
		{
			RectF mAdaptedAktBitmapRect = new RectF(
					mAktBitmapRect.left + deltaDp,
					mAktBitmapRect.top + deltaDp,
					mAktBitmapRect.right - deltaDp,
					mAktBitmapRect.bottom - deltaDp );

			return mAdaptedAktBitmapRect.contains( x, y );
		}
		else
		{
			return false;
		}
	}

	/**
	 * Reset the internally stored variables of the OnFreehandAnnotationDrawTouchListener.
	 * Set the parameter to true if you also want to reset the stored mFreehandAnnotation reference.
	 * Use this method as start, if you expect an entirely new document life circle.
	 *
	 * @param resetFreehandAnnotation True if the internally mFreehandAnnotation reference should be reset too
	 */
	public void resetFreehandAnnotationListener( boolean resetFreehandAnnotation )
	{
		if ( mFreehandDrawListener != null )
		{
			mFreehandDrawListener.reset( resetFreehandAnnotation );
		}
		invalidate();
	}

	/**
	 * Shows an Toast, that the actual intended action is prohibitted and returns true.
	 * The prohibition happens, if the mBitmap or the bitmap reference of the view is null.
	 *
	 * @return True if the bitmap was null and the toast showed up
	 */
	boolean showActionProhibittedToast()
	{
		if ( ( mBitmap == null || mBitmapRef == null ) )
		{
			// cancel any visible toast first
			if ( mActionProhibittedToast != null )
			{
				mActionProhibittedToast.cancel();
			}

			mActionProhibittedToast = SIGNificantToast.makeText( AppContext.mContext,
					AppContext.mResources.getString( R.string.error_document_downloading_not_performing_action ),
					Toast.LENGTH_LONG );
			mActionProhibittedToast.show();
			return true;
		}

		return false;
	}

	/**
	 * Get the zoom factor related to a full view
	 *
	 * @return difference between the current scale and the fit to page scale, -1 if there is no usable bitmap
	 */
	float getScaleFactorRelativeToFit2Page()
	{
		float val = -1.0f;

		if ( mBitmap != null && !mBitmap.isRecycled() )
		{
			// The same fit scale as full page mode, taken from the current view size.
			float xscale = (float) getWidth() / (float) mBitmap.getWidth();
			float yscale = (float) getHeight() / (float) mBitmap.getHeight();

			float fullscale = Math.min( xscale, yscale );
			val = getScaleFactor() - fullscale;
		}

		return val;
	}

	/**
	 * Class for handling all freehand annotation draw operations. This class must be a public class,
	 * so it can be referenced outside of this class too.
	 */
	public class OnFreehandAnnotationDrawTouchListener implements OnTouchListener
	{

		/**
		 * Minimum movement in pixels along one axis before a new stroke point is added.
		 */
		private static final float TOUCH_TOLERANCE = 3;

		private FreehandAnnotation mFreehandAnnotation; // the free hand annotation that this listener is based on
		private FreehandAnnotationStroke mFreehandAnnotationStroke;

		private int mPointerId; // the pointer id of the most recent event
		private int mEventPointerIndex; // the pointer index to be used on the current event
		private int mPointerIndex; // the pointer index when the pointer id is changed last time

		float mX, mY; // the last stored touch position

		/**
		 * Our padding in pixel around to the current picture bounds.
		 * We horizontally and vertically add this padding to the left,top and bottom,right of our picture bounds.
		 * If we are outside this picture bounds, a touch move won't be performed
		 */
		private float mPictureBoundsAdaptivePadding;

		/**
		 * Resets the internal states of this class.
		 *
		 * @param resetFreehandAnnotationReference true if the internal stored reference to a SIGNificantFreehandAnnotation must be reseted too
		 */
		public void reset( boolean resetFreehandAnnotationReference )
		{
			mX = 0;
			mY = 0;
			mPointerId = -1;
			mPointerIndex = -1;
			mEventPointerIndex = -1;
			mFreehandAnnotationStroke = null;
			if ( resetFreehandAnnotationReference )
			{
				mFreehandAnnotation = null;
			}
		}

		/**
		 * Returns the given point at the corresponding document coordinate. The parameter point must lay
		 * within the current picture bounds. These bounds will be checked inside this method and adapted
		 * only if necessary.
		 *
		 * @param x x-coordinate in screen space which will be adapted to the current visible bounds
		 * @param y y-coordinate in screen space which will be adapted to the current visible bounds
		 * @return FreehandAnnotationStrokePoint object initialized with the corresponding document coordinate
		 */
		private FreehandAnnotationStrokePoint getPointCoordinateInDocument( float x, float y )
		{
			float x_final = x;
			float y_final = y;

			// clamp the point to the current picture bounds
			if ( ( mAktBitmapRect != null ) && ( mParentPager != null ) && ( mParentPager.mBackgroundImageType == BackgroundImageType.Document ) )
			{
				float minX = mAktBitmapRect.left + mPictureBoundsAdaptivePadding;
				float maxX = mAktBitmapRect.right - mPictureBoundsAdaptivePadding;

				float minY = mAktBitmapRect.top + mPictureBoundsAdaptivePadding;
				float maxY = mAktBitmapRect.bottom - mPictureBoundsAdaptivePadding;

				// check if the x and y coordinate must be adapted to the current visible bounds
				x_final = Math.max( minX, x_final );
				x_final = Math.min( maxX, x_final );

				y_final = Math.max( minY, y_final );
				y_final = Math.min( maxY, y_final );
			}

			// get a inverted copy of the current matrix
			Matrix invertedMatrix = new Matrix( matrix );
			// Inverting into itself works because the copy already holds the page matrix.
			invertedMatrix.invert( invertedMatrix );

			// create and return the point in document space
			FreehandAnnotationStrokePoint pt = new FreehandAnnotationStrokePoint( x_final, y_final, invertedMatrix, mDPI );
			return pt;
		}

		private void touch_start( MotionEvent event )
		{
			SIGNificantLog.d( "TouchImageView touch_start" );

			// get current page
			SIGNificantDataPair< Integer, Integer > docRefAndPageNumber =
					WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex( mBitmapIndex );

			// create a new annotation if there is none yet
			if ( mFreehandAnnotation == null )
			{
				mFreehandAnnotation = new FreehandAnnotation();
			}
			else
			{
				// check for differences of current settings (color, thickness, ...) with current settings of freehand annotations
				int usedColor = FreehandAnnotationHandler.sharedInstance().getUsedColor( true );
				int usedPenWidth = FreehandAnnotationHandler.sharedInstance().getUsedPenWidth();

				boolean createNewFreehandAnnotationObject = false;
				if ( mFreehandAnnotation.getColor() != usedColor )
				{
					createNewFreehandAnnotationObject = true;
				}
				else if ( mFreehandAnnotation.getThicknessPixel() != usedPenWidth )
				{
					createNewFreehandAnnotationObject = true;
				}
				else if ( ( mFreehandAnnotation.getPageIndex() != docRefAndPageNumber.getValue() ) ||
						( mFreehandAnnotation.getDocRefNumber() != docRefAndPageNumber.getKey() ) )
				{
					createNewFreehandAnnotationObject = true;
				}

				if ( createNewFreehandAnnotationObject )
				{
					// create new object
					mFreehandAnnotation = new FreehandAnnotation();
				}
			}
			// update freehand annotation properties
			mFreehandAnnotation.setPageIndex( docRefAndPageNumber.getValue() );
			mFreehandAnnotation.setDocRefNumber( docRefAndPageNumber.getKey() );
			// create just new stroke on (re)start of new annotation
			if ( mFreehandAnnotationStroke == null )
			{
				mFreehandAnnotationStroke = new FreehandAnnotationStroke();
				mFreehandAnnotationStroke.setReferenceDocHeightPixel( mBitmap.getHeight() );
				mFreehandAnnotationStroke.setReferenceDocHeightPoints( Calculate.Pixel2Points( mBitmap.getHeight(), mDPI ) );
			}

			// refresh pen settings of current freehand annotation
			mFreehandAnnotation.setColor( FreehandAnnotationHandler.sharedInstance().getUsedColor( true ) );
			mFreehandAnnotation.setThicknessPixel( FreehandAnnotationHandler.sharedInstance().getUsedPenWidth() );
			mFreehandAnnotation.setThicknessPoints( Math.round( Calculate.Pixel2Points( FreehandAnnotationHandler.sharedInstance().getUsedPenWidth(), mDPI ) ) );

			// add stroke to current freehand annotation
			mFreehandAnnotation.addStroke( mFreehandAnnotationStroke );

			// add current freehand annotation to current list
			FreehandAnnotationHandler.sharedInstance().addFreehandAnnotationToList( mFreehandAnnotation );

			// we only follow one pointer
			if ( mPointerId >= 0 )
			{
				SIGNificantLog.d( "touch_start: Stop here because we already have a pointer ID: " + mPointerId );
				return;
			}

			// the first pointer triggered the action down, so we can
			// continue with the event processing
			mEventPointerIndex = 0;

			// the initial pointer index is the same as the first event pointer index
			if ( mPointerIndex < 0 )
			{
				mPointerIndex = 0;
			}

			// Save the ID of this pointer
			mPointerId = event.getPointerId( mEventPointerIndex );
			SIGNificantLog.d( "Freehand annotation touch_start: We follow now pointer ID: " + mPointerId );

			mX = event.getX( mEventPointerIndex );
			mY = event.getY( mEventPointerIndex );

			// The first point of each stroke is clamped to the page.
			mFreehandAnnotationStroke.add( getPointCoordinateInDocument( mX, mY ) );
		}

		private void touch_move( MotionEvent event )
		{
			// Ignore all move events without a followed pointer
			if ( ( mPointerId < 0 || mEventPointerIndex < 0 ) )
			{
				SIGNificantLog.d( "touch_move: We stop here because no pointer ID " + mPointerId );
				return;
			}

			float dx = (float) 0.0;
			float dy = (float) 0.0;

			if ( mFreehandAnnotationStroke != null )
			{
				// We have historical points on our draw event, pick and paint them first
				for ( int i = 0; i < event.getHistorySize(); i++ )
				{
					float historicalX;
					float historicalY;
					try
					{
						historicalX = event.getHistoricalX( mEventPointerIndex, i );
						historicalY = event.getHistoricalY( mEventPointerIndex, i );
					}
					catch ( IllegalFormatException e )
					{
						continue;
					}

					// distance from last position
					dx = (float) 0.0;
					dy = (float) 0.0;
					try
					{
						dx = Math.abs( historicalX - mX );
						dy = Math.abs( historicalY - mY );
					}
					catch ( Exception e )
					{
						dx = (float) 0.0;
						dy = (float) 0.0;
					}

					// Do we move more than the minimum distance?
					if ( ( dx >= TOUCH_TOLERANCE ) || ( dy >= TOUCH_TOLERANCE ) )
					{
						if ( isInPictureBounds( historicalX, historicalY, mPictureBoundsAdaptivePadding ) )
						{
							// no picture bounds violation, we go on with storing this stroke history point to our path
							mX = historicalX;
							mY = historicalY;

							mFreehandAnnotationStroke.add( getPointCoordinateInDocument( mX, mY ) );
						}
					}
				}
			}

			// update current point from touch event
			try
			{
				dx = Math.abs( event.getX( mEventPointerIndex ) - mX );
				dy = Math.abs( event.getY( mEventPointerIndex ) - mY );
			}
			catch ( Exception e )
			{
				dx = (float) 0.0;
				dy = (float) 0.0;
			}

			if ( ( dx >= TOUCH_TOLERANCE ) || ( dy >= TOUCH_TOLERANCE ) )
			{
				// After leaving the page the stroke is null, and coming back starts a new stroke.
				if ( mFreehandAnnotationStroke == null )
				{
					SIGNificantLog.d( "touch_move: The image bound had been left, we perform a touch_start" );
					touch_start( event );
				}
				mX = event.getX( mEventPointerIndex );
				mY = event.getY( mEventPointerIndex );
				mFreehandAnnotationStroke.add( getPointCoordinateInDocument( mX, mY ) );
			}
		}

		/**
		 * Finishes a current freehand annotation stroke.
		 *
		 * @param event                 MotionEvent which provided the underlying touch event
		 * @param persistPointerIndices Set to true to keep the internal current used pointer properties.
		 */
		private void touch_up( MotionEvent event, boolean persistPointerIndices )
		{
			SIGNificantLog.d( "TouchImageView touch_up with avoidTouchPointerLoss " + Boolean.toString( persistPointerIndices ) );

			if ( mPointerId < 0 || mEventPointerIndex < 0 )
			{
				SIGNificantLog.d( "touch_up: We stop here because no pointer ID " + mPointerId );
				return;
			}

			// a quick hack to handle single click as single point
			if ( ( mFreehandAnnotationStroke != null ) && ( mFreehandAnnotationStroke.size() == 1 ) )
			{
				mFreehandAnnotationStroke.add( getPointCoordinateInDocument( event.getX( mEventPointerIndex ), event.getY( mEventPointerIndex ) ) );
			}

			// Reset some states to ensure we can again perform touch moves and touch up / down
			if ( !persistPointerIndices )
			{
				mPointerId = -1;
				mPointerIndex = -1;
				mEventPointerIndex = -1;
			}

			mFreehandAnnotationStroke = null;
		}

		@Override
		public boolean onTouch( View view, MotionEvent event )
		{
			float x = event.getX();
			float y = event.getY();

			// If we're taking a multitouch path, the pointer Id may change
			// which means we must also adapt our pointer index.
			if ( mPointerId >= 0 )
			{
				// Pointer indices change as fingers come and go, so the index is looked up from
				// the saved pointer id on every event.
				mEventPointerIndex = event.findPointerIndex( mPointerId );

				if ( mPointerIndex < 0 )
				{
					mPointerIndex = mEventPointerIndex;
				}
			}

			if ( showActionProhibittedToast() )
			{
				return true; // indicate event was handled
			}

			float curScale = getScaleFromMatrix( matrix );
			// Padding of half the pen width on screen keeps the stroke inside the page: pen 8 at
			// scale 1.5 gives 6 pixels.
			mPictureBoundsAdaptivePadding = curScale * ( FreehandAnnotationHandler.sharedInstance().getUsedPenWidth() / 2 );

			if ( !isInPictureBounds( x, y, mPictureBoundsAdaptivePadding ) )
			{
				touch_up( event, true );
				return true;
			}

			// getAction is not masked here, so POINTER_DOWN and POINTER_UP only match for pointer
			// index 0.
			switch ( event.getAction() )
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					touch_start( event );
					invalidate();
					break;

				case MotionEvent.ACTION_MOVE:
				{
					touch_move( event );
					invalidate();
				}
				break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					touch_up( event, false ); // we don't preserve the pointer index
					invalidate();
					// The second call does nothing, because the first one has already cleared the
					// pointer id.
					touch_up( event, true );
					invalidate();
					break;

				case MotionEvent.ACTION_CANCEL:
					touch_up( event, true );
					invalidate();
					break;

				default:
					break;
			}

			return true;
		}
	}

	/**
	 * Our ViewHolder pattern class for a TouchImageView in a ViewPager
	 */
	public static class TouchImageViewHolder extends RecyclerView.ViewHolder
	{
		public TouchImageView mTouchImageView;

		public TouchImageViewHolder( View v )
		{
			super( v );
			mTouchImageView = (TouchImageView) v;
		}
	}
}
