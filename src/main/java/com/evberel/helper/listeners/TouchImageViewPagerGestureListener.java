/*
 * Turns gestures on the document pager into actions on the shared document view held in AppMembers
 * and AppContext. Single taps, double taps and some flings go through handleTouchEvents. That
 * method branches on whether the SDK reports the document locked and on what is selected
 * (signature rectangle, picture rectangle or PDF form field), then opens the matching editor or
 * capture or restores the action and navigation bars. Its boolean result gates zooming in
 * onDoubleTap, and most callbacks also make the document view clickable again.
 */
package com.evberel.helper.listeners;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evberel.enums.EditMode;
import com.evberel.enums.InputMode;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.FormFillingHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.SignHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkManager;

public class TouchImageViewPagerGestureListener extends
		GestureDetector.SimpleOnGestureListener {

	/**
	 * Consumes every down event, unlike the default SimpleOnGestureListener, which returns false
	 * here.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		super.onDown(e);
		SIGNificantLog.d("onDown called!!!");
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		SIGNificantLog.d("onSingleTapConfirmed called!!!");
		// A confirmed single tap is one GestureDetector has ruled out as the start of a double
		// tap, so its result is exactly that of handleTouchEvents.
		return handleTouchEvents();
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		SIGNificantLog.d("onDoubleTap called!!!");
		// handleTouchEvents always runs for its side effects. The zoom mode toggles at the tap
		// point only when it returns true, for example for a locked document in DocumentLock input
		// mode, or for an unlocked one with no form field selected in InputMode.None.
		if (handleTouchEvents()) {
			if (AppContext.mCurrentDocumentImage != null) {
				AppContext.mCurrentDocumentImage.switchAktZoomMode(e.getX(),
						e.getY());
			}
		}
		// The view is made clickable again whatever the zoom outcome.
		if (AppMembers.sDocumentView != null) {
			AppMembers.sDocumentView.setClickable(true);
		}
		return true;
	}

	/**
	 * Applies a tap to the current document state and reports whether it counts as a plain page
	 * tap. The result is true only in DocumentLock input mode for a locked document, or in
	 * InputMode.None otherwise. It is false whenever AppMembers.sDocumentView is null and whenever
	 * the signature, picture or form field branch is taken.
	 */
	private boolean handleTouchEvents() {
		if (SdkManager.sharedInstance().isDocumentLocked()) {
			if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
				// hide the thumbnails if the user clicked on the document
				ThumbnailHandler.sharedInstance().mThumbnailListView
						.setVisibility(View.GONE);
			}
			if (AppContext.mCurrentDocumentImage != null) {
				AppContext.mCurrentDocumentImage
						.setActionAndNavigationBarVisibility(true);
			}
			// if something is selected, reset the form field click flag
			if (AppMembers.sDocumentView != null
					&& (AppMembers.sDocumentView.mAktRect != null && AppMembers.sDocumentView.mAktRect.mSelected
							|| AppMembers.sDocumentView.mPictureRect != null && AppMembers.sDocumentView.mPictureRect.mSelected
							|| AppMembers.sDocumentView.mPdfFormFieldClicked
							|| AppMembers.sDocumentView.mAktTextAnno != null && AppMembers.sDocumentView.mAktTextAnno.mSelected)) {
				// Only the click flag is cleared; a selected rectangle, picture or text annotation
				// stays selected.
				AppMembers.sDocumentView.mPdfFormFieldClicked = false;
			}
			// sDocumentView is checked for null here as well, as in the condition above.
			return AppMembers.sDocumentView != null
					&& AppMembers.sDocumentView.getActInputMode() == InputMode.DocumentLock;
		} else {
			// Unlocked branches are tried in priority order: signature rectangle, picture
			// rectangle, selected form field, no form field, then everything else. The first match
			// decides the action.
			if (AppMembers.sDocumentView != null) {
				// switch the NavigationDrawer to the task mode if necessary
				if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer
							.switchToTaskModeIfNecessary();
				}
				// Signature path: editors close, the page opens at full-page zoom using the
				// rectangle's page minus one (page 3 opens index 2), and capture starts. The
				// method then ends with false.
				if (AppMembers.sDocumentView.mAktRect != null
						&& AppMembers.sDocumentView.mAktRect.mSelected) {
					// if a rectangle is clicked, close all opened editors and
					// capture the signature
					WorkstepDocumentHandler.closeAllEditors(
							EditMode.CreateNewSignRect, true);
					// show the affected page in full page zoom
					AppContext.getDocumentImage().setPageBitmap(
							AppMembers.sDocumentView.mAktRect.getPage() - 1,
							AppMembers.sDocumentView.mAktRect.getDocRefNumber(),
							ZoomMode.FullPage);
					// Only with this flag set is the view switched to the rectangle with this id
					// before capture.
					if (AppMembers.sOnlySupportedSigTypes) {
						AppMembers.sDocumentView
								.switchToRectWithId(AppMembers.sDocumentView.mAktRect.mId);
					}
					SignHandler.captureSignature();

				} else if (AppMembers.sDocumentView.mPictureRect != null
						&& AppMembers.sDocumentView.mPictureRect.mSelected) {
					// if a picture rectangle is clicked, close all opened
					// editors and ask for the picture source
					WorkstepDocumentHandler.closeAllEditors(
							EditMode.PictureAnnotation, true);
					// show the affected page in full page zoom
					AppContext.getDocumentImage().setPageBitmap(
							AppMembers.sDocumentView.mPictureRect.getPage() - 1,
							AppMembers.sDocumentView.mPictureRect
									.getDocRefNumber(), ZoomMode.FullPage);
					// Unlike the signature path, the switch to the picture rectangle is
					// unconditional, and the method ends with false afterwards.
					AppMembers.sDocumentView
							.switchToPictureRectWithId(AppMembers.sDocumentView.mPictureRect.mId);
					PictureAnnotationHandler.getPictureAnnotationSource(null);

				} else if (AppMembers.sDocumentView.getAktPdfFormField() != null
						&& AppMembers.sDocumentView.getAktPdfFormField()
								.isSelected()
						&& AppMembers.sDocumentView.getActInputMode() != InputMode.PictureAnnotation) {
					// if the PdfFormField was clicked, open the form filling
					// mode
					if (AppMembers.sDocumentView.mPdfFormFieldClicked) {
						// Form filling opens only when the field was actually clicked; a field
						// that is merely selected just makes the view clickable.
						FormFillingHandler.activateFormFillingMode(
								AppMembers.sDocumentView.getAktPdfFormField(),
								true, true, true);
					}
					if (AppMembers.sDocumentView != null) {
						AppMembers.sDocumentView.setClickable(true);
					}
				} else if (AppMembers.sDocumentView.getAktPdfFormField() == null
						&& AppMembers.sDocumentView.getActInputMode() != InputMode.PictureAnnotation
						&& AppMembers.sDocumentView.getActInputMode() != InputMode.FreehandAnnotation) {
					// if no Pdf FormField is selected, close the form filling
					// and thumbnail editors
					WorkstepDocumentHandler
							.closeSomeEditors(EditMode.Formfilling.getNumber()
									| EditMode.ThumbnailShow.getNumber(), true);

					AppMembers.sDocumentView.setClickable(true);

					if ((AppMembers.sDocumentView.mAktRect != null && AppMembers.sDocumentView.mAktRect.mSelected)
							|| AppMembers.sDocumentView.mPdfFormFieldClicked
							|| (AppMembers.sDocumentView.mAktTextAnno != null && AppMembers.sDocumentView.mAktTextAnno.mSelected)) {
						// keep the bars hidden while something is selected
					}
					// display the action and navigation bars
					else if (AppContext.mCurrentDocumentImage != null) {
						AppContext.mCurrentDocumentImage
								.setActionAndNavigationBarVisibility(true);
					}
					// True only in InputMode.None, so a double tap zooms here only when no input
					// mode is active.
					return AppMembers.sDocumentView.getActInputMode() == InputMode.None;
				} else {
					// Freehand and text annotation modes return false without touching
					// clickability or the bars, so taps in them never trigger a zoom.
					if (AppMembers.sDocumentView.getActInputMode() == InputMode.FreehandAnnotation
							|| AppMembers.sDocumentView.getActInputMode() == InputMode.TextAnnotation) {
						return false;
					} else {
						AppMembers.sDocumentView.setClickable(true);

						// Besides the selections checked in the previous branch, picture
						// annotation mode also leaves the bars unchanged here.
						if ((AppMembers.sDocumentView.mAktRect != null && AppMembers.sDocumentView.mAktRect.mSelected)
								|| AppMembers.sDocumentView.mPdfFormFieldClicked
								|| (AppMembers.sDocumentView.mAktTextAnno != null && AppMembers.sDocumentView.mAktTextAnno.mSelected)
								|| AppMembers.sDocumentView.getActInputMode() == InputMode.PictureAnnotation) {
							// keep the bars hidden while something is selected
						}
						// display the action and navigation bars
						else if (AppContext.mCurrentDocumentImage != null) {
							AppContext.mCurrentDocumentImage
									.setActionAndNavigationBarVisibility(true);
						}

						if (AppMembers.sDocumentView.getActInputMode() == InputMode.None) {
							return true;
						} else {
							return false;
						}
					}
				}
			}
		}
		// Reached after the signature, picture and form field branches, and when the document view
		// is null.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		SIGNificantLog.d("onLongPress called!!!");
		// The press position is stored in AppMembers even when the document is locked and no
		// context menu opens.
		AppMembers.sLongPressX = e.getX();
		AppMembers.sLongPressY = e.getY();
		if (AppMembers.sDocumentView != null) {
			AppMembers.sDocumentView.setClickable(true);
		}
		if (!SdkManager.sharedInstance().isDocumentLocked()) {
			if (AppContext.mCurrentActivity != null
					&& AppMembers.sDocumentView != null) {
				AppContext.mCurrentActivity
						.openContextMenu(AppMembers.sDocumentView);
			}
		}
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		SIGNificantLog.d("onDoubleTapEvent called!!!");
		if (AppMembers.sDocumentView != null) {
			AppMembers.sDocumentView.setClickable(true);
		}
		return super.onDoubleTapEvent(e);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		SIGNificantLog.d("onFling called!!!");
		boolean retValue = super.onFling(e1, e2, velocityX, velocityY);
		if (AppMembers.sDocumentView != null) {
			AppMembers.sDocumentView.setClickable(true);
			// A fling is handled like a tap only when a selected, non-adhoc signature or picture
			// rectangle exists that is not the same object as mEmptyRect or mEmptyPictureRect.
			// Otherwise the default fling result is kept.
			if ((AppMembers.sDocumentView.mAktRect != null
					&& AppMembers.sDocumentView.mAktRect != AppMembers.sDocumentView.mEmptyRect
					&& AppMembers.sDocumentView.mAktRect.isSelected() && !AppMembers.sDocumentView.mAktRect
						.isSignatureAdhoc())
					|| (AppMembers.sDocumentView.mPictureRect != null
							&& AppMembers.sDocumentView.mPictureRect != AppMembers.sDocumentView.mEmptyPictureRect
							&& AppMembers.sDocumentView.mPictureRect
									.isSelected() && !AppMembers.sDocumentView.mPictureRect
							.isPictureAdhoc())) {
				retValue = handleTouchEvents();
			}
		}
		return retValue;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		SIGNificantLog.d("onScroll called!!!");
		if (AppMembers.sDocumentView != null) {
			AppMembers.sDocumentView.setClickable(true);
		}
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		SIGNificantLog.d("onSingleTapUp called!!!");
		return super.onSingleTapUp(e);
	}

	@Override
	public void onShowPress(MotionEvent e) {
		SIGNificantLog.d("onShowPress called!!!");
		if (AppMembers.sDocumentView != null) {
			AppMembers.sDocumentView.setClickable(true);
		}
		super.onShowPress(e);
	}

}
