/*
 * Hosts a ViewPager2 of page views for a document and keeps the interactive overlay state for
 * those pages: signature rectangles, picture rectangles, text annotations, reading-task rectangles
 * and PDF form fields. Construction loads the shared nine-patch drawables, draws the localized
 * tap-to-sign label into static field bitmaps, then builds the inner pager and sets its scroll
 * direction from preferences. The Find methods turn a touch on the current page into a selection.
 * Each keeps one "akt" reference per kind, which falls back to a shared empty sentinel object, or
 * to null for form fields. getActInputMode decides which kinds may be hit, based on which editor
 * panel is visible, so the text, picture and freehand panels must be looked up through the
 * initialize...GuiElements methods before any touch handling runs. invalidate also asks the
 * adapter to rebind the pages around the current one, so overlay changes reach the page views.
 */
package com.evberel.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import com.evberel.enums.BackgroundImageType;
import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.InputMode;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.enums.ZoomMode;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.FreehandAnnotationHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.PictureAnnotationHandler;
import com.evberel.handler.TextAnnotateHandler;
import com.evberel.handler.ThumbnailHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.CheckString;
import com.evberel.helper.Draw;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.ConfirmReadingTaskFocusListener;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature_sdk.R;
import com.evberel.ui.adapters.TouchImageViewPagerAdapter;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkstepTasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Wraps a single ViewPager2 child and forwards layout, measuring and paging to it, while holding
 * the selection state shared by all page views.
 */
public class TouchImageViewPager extends ViewGroup {

	/**
	 * Page bitmap references; their count is shown in the navigation bar and must be non-zero
	 * before a text annotation may be opened.
	 */
	public Vector<BitmapReference> mBitmapRefVector;
	AppCompatActivity mActivity;

	// images shared over all pages
	public static NinePatchDrawable mRectRequired9Patch;
	/**
	 * Assigned in initialize, so each newly built pager replaces these statics for every other
	 * instance as well.
	 */
	public static NinePatchDrawable mRect9Patch;
	public static NinePatchDrawable mInactiveRect9Patch;
	public static NinePatchDrawable mRectSelected9Patch;
	public static NinePatchDrawable mPictureRectBitmapFix;
	public static NinePatchDrawable mPictureRectBitmapDisabled;
	public static NinePatchDrawable mPictureRectBitmapZoomable;
	public static NinePatchDrawable mPictureRectBitmapRequired;


	public static NinePatchDrawable mTransactionCodeRectSelected9Patch;
	public static NinePatchDrawable mTransactionCodeRect9Patch;
	public static NinePatchDrawable mTransactionCodeRectRequired9Patch;
	/**
	 * Signature field bitmaps with the tap-to-sign label already drawn in by initialize; the
	 * inactive bitmap is the only field bitmap left without the label.
	 */
	public static Bitmap mRectSelectedBitmap;
	public static Bitmap mRectBitmap;
	public static Bitmap mTransactionCodeRectSelectedBitmap;
	public static Bitmap mTransactionCodeRectBitmap;
	public static Bitmap mTransactionCodeRectRequiredBitmap;
	
	public static Bitmap mAdhocSelectedRectBitmap;
	public static Bitmap mAdhocRectBitmap;
	public static Bitmap mInactiveRectBitmap;
	public static Bitmap mRectRequiredBitmap;
	public static Bitmap mCheckBoxBitmap;
	public static Bitmap mCheckBoxDisabledBitmap;
	public static Bitmap mRadioButtonBitmap;
	public static Bitmap mRadioButtonDisabledBitmap;
	public static NinePatchDrawable mComboBoxDrawable;
	public static NinePatchDrawable mConfirmReadingBorder;
	public static NinePatchDrawable mConfirmReadingBorderRequired;

	/**
	 * Switched to Document by setBitmapRefVector once it receives a non-empty vector; nothing in
	 * this class sets it back to Idle.
	 */
	public BackgroundImageType mBackgroundImageType = BackgroundImageType.Idle;

	FragmentManager mFragmentManager;
	public SignatureRectangle mEmptyRect;
	/**
	 * mAktRect starts as the same object as mEmptyRect; comparing against this sentinel means "no
	 * rectangle selected" and lets code clear mSelected without a null check.
	 */
	public SignatureRectangle mAktRect = mEmptyRect = new SignatureRectangle();
	public PictureRectangle mEmptyPictureRect;
	/**
	 * Same sentinel scheme as for signature rectangles: mPictureRect equals mEmptyPictureRect when
	 * no picture field is selected.
	 */
	public PictureRectangle mPictureRect = mEmptyPictureRect = new PictureRectangle();

	public ArrayList<SignatureRectangle> mRects = new ArrayList<>();
	public ArrayList<PictureRectangle> mPictureRects = new ArrayList<>();

	TextAnnotation mEmptyTextAnno;
	/**
	 * The empty annotation sentinel stands for "no annotation selected" and is what mAktTextAnno
	 * is reset to by every unset, remove and set-list method.
	 */
	public TextAnnotation mAktTextAnno = mEmptyTextAnno = new TextAnnotation();
	/**
	 * Copy of the selected annotation taken when the editor opens on a valid annotation; cleared
	 * whenever the selection or the annotation list changes.
	 */
	public TextAnnotation mBackupTextAnno = null;
	public ArrayList<TextAnnotation> mTextAnnotations = new ArrayList<>();

	// rectangles for confirm reading
	public ReadingTaskRectangle mEmptyReadingRect;
	/**
	 * Reading-task selection uses the same sentinel scheme; unsetAktReadingTask compares against
	 * mEmptyReadingRect before firing the lost-focus event.
	 */
	public ReadingTaskRectangle mAktReadingRect = mEmptyReadingRect = new ReadingTaskRectangle();
	public ArrayList<ReadingTaskRectangle> mReadingRects = new ArrayList<>();
	/**
	 * Receives got-focus and lost-focus events whenever the selected reading task actually
	 * changes.
	 */
	private ConfirmReadingTaskFocusListener mConfirmReadingFocusListener;

	// pdf form fields
	public ArrayList<PdfFormsGroup> mPdfFormsGroups = new ArrayList<>();
	/**
	 * Unlike the other kinds, no sentinel is used here: null means no field, and any non-null
	 * value makes getActInputMode report FormField.
	 */
	private PdfFormField mAktPdfFormField = null;
	/**
	 * Reset at the start of each FindAktPdfFormField and set when a field was hit directly or
	 * chosen as the nearest small field.
	 */
	public boolean mPdfFormFieldClicked = false;

	public PictureAnnotationTouchImageView mPictureAnnotationSourceView;
	Resources mResources = getResources();
	DisplayMetrics mDisplayMetrics;

	// text input formfield
	EditText mFormFillingEditText = null;

	/**
	 * Minimum touch height in screen pixels; shorter form fields and text annotations are scaled
	 * about their centre to this height for hit tests, e.g. a 100x20 rect becomes 200x40.
	 */
	float mMinimumTextHeight4Finger = 40.0f;
	float mDefaultTextSize4EditText = 20f;

	/**
	 * Each Find method sets its own flag to true on every call; nothing in this class clears them.
	 */
	boolean mAktRectSearched, mAktPdfFormFieldSearched,
			mPictureRectSearched, mAktTextAnnotationSearched,
			mAktConfirmReadingSearched;

	/**
	 * Plain flags with getters and setters; this class only stores them.
	 */
	public boolean mCreateNewAktRect = false;
	public boolean mCreateNewPictureRect = false;

	/**
	 * Created in initialize and added as the only child; paging, orientation and current item all
	 * go through it.
	 */
	private ViewPager2 mViewPager;
	/**
	 * Set only through setAdapter, and only while the inner pager exists; invalidate skips the
	 * rebind request while it is null.
	 */
	private TouchImageViewPagerAdapter mAdapter;

	/* updates the selected text annotation while the user types into the text input */
	public TextWatcher mTextWatcher = new TextWatcher() {
		// Runs only while the text editor is visible and a page view exists, when the text differs
		// from the selected annotation's text (or nothing is selected), and when the text is
		// allowed or the annotation is already valid.
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (mEditTextAnnotation.getVisibility() == View.VISIBLE
					&& getCurView() != null
					&& (!isAktTextAnnotationSelected() || !s.toString().equals(mAktTextAnno.mText))
					&& (TextAnnotation.check4AllowedText(s.toString()) || mAktTextAnno.mValid)) {
				// Starts as the inverse of the page matrix; when the annotation must be shifted,
				// setTranslate replaces its contents with a pure horizontal move.
				Matrix moveMatrix = new Matrix();
				mCurView.matrix.invert(moveMatrix);
				// Width of the last typed character plus 5%; an empty text gives 0. Example: a 12
				// px character gives 12.6.
				float lastCharWidth = (s.length() > 0
						? mAktTextAnno.mPaint.measureText(String.valueOf(s.charAt(s.length() - 1)))
						: 0.0f) * 1.05f;
				// Right-to-left documents flip the sign of every horizontal step below.
				boolean leftToRight = !DocumentImage.isRTL();
				if (mAktTextAnno != null && mAktTextAnno != mEmptyTextAnno && mAktTextAnno.mSelected) {
					// How far the next character reaches past the input edge. Example, left to
					// right: 10 + 12.6 gives a step of 22.6.
					float step = (10.0f + lastCharWidth) * (leftToRight ? 1 : -1);
					// Trailing edge of the input pushed outward by 5% of its width. Example: right
					// 500 and width 200 give edgeX 510, so the test point is x 532.6.
					float edgeX = (leftToRight ? mTextinput.getRight() : mTextinput.getLeft())
							+ mTextinput.getWidth() * 0.05f * (leftToRight ? 1 : -1);
					// text would leave the page: shift the annotation back if there is room on the other side
					if (!mCurView.isInPictureBounds(edgeX + step, mTextinput.getBottom())) {
						// The annotation is moved back by one character width only if the leading
						// side still has room; otherwise it stays and the text may run past the
						// page.
						float oppositeX = leftToRight ? mTextinput.getLeft() : mTextinput.getRight();
						if (mCurView.isInPictureBounds(oppositeX - step, mTextinput.getBottom())) {
							moveMatrix.setTranslate(lastCharWidth * (leftToRight ? -1 : 1), 0.0f);
							mAktTextAnno.MapOldScreen2Screen(moveMatrix);
							invalidate();
						}
					}
					// The typed text is copied into the annotation even when no shift was
					// possible.
					TextAnnotation annotation = mAktTextAnno;
					annotation.mText = s.toString();
					// Only an allowed text makes the annotation valid and refreshes its timestamp.
					if (TextAnnotation.check4AllowedText(annotation.mText)) {
						annotation.mValid = true;
						annotation.mLocalTimeInUtc = new Date();
					} else {
						annotation.mValid = false;
					}
					// The text rects are rebuilt after each change, and the accept button follows
					// the new validity.
					annotation.generateAllTextRects();
					TextAnnotateHandler.allowAcceptTextAnnotation(annotation.mValid);
					invalidate();
				}
			}
		}

		@Override
		public void afterTextChanged(Editable editable) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
	};

	/**
	 * Maps the current pager index to a document reference and a zero-based page; annotations
	 * store one-based pages. Example without a workstep document: item 2 gives (1, 2), so the
	 * annotation needs mPage 3, doc ref 1 and mSelected.
	 */
	public boolean isAktTextAnnotationSelected() {
		SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = new SIGNificantDataPair<>(1, getCurrentItem());
		if (WorkstepDocumentHandler.mWorkstepDocument != null) {
			docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
		}

		if (mTextAnnotations.size() <= 0 || mAktTextAnno == null
				|| mAktTextAnno == mEmptyTextAnno)
			return false;

		return (mAktTextAnno.mPage == docRefAndPageNumber.getValue() + 1 &&
				mAktTextAnno.mDocRefNumber == docRefAndPageNumber.getKey() && mAktTextAnno.mSelected);
	}

	public boolean isCreateNewAktRect() {
		return mCreateNewAktRect;
	}

	public void setCreateNewAktRect(boolean createNewAktRect) {
		this.mCreateNewAktRect = createNewAktRect;
	}

	/**
	 * Text annotations are allowed only once at least one page bitmap reference is present.
	 */
	boolean check4TextAnnotationAllowed() {
		boolean annotationIsAllowedReturnValue = false;
		annotationIsAllowedReturnValue = mBitmapRefVector.size() > 0;
		return annotationIsAllowedReturnValue;
	}

	/**
	 * Opens the text editor: a selected annotation on this page is backed up if valid and loaded
	 * into the input; otherwise the input is cleared and only the bar is shown. The argument is a
	 * visibility value; anything but VISIBLE forces the keyboard open.
	 */
	public void openTextAnnotation(int showKeyboardVisibility) {

		try {
			// An exception from the lock query is swallowed, and the editor then opens as if the
			// document were unlocked.
			if (SdkManager.sharedInstance().isDocumentLocked()) {
				return; // no action to user if document is locked (when
				// using SDK)
			}
		} catch (Exception ex) {

		}

		if (!check4TextAnnotationAllowed()) {
			return;
		}
		if (isAktTextAnnotationSelected()) {
			// Only a valid annotation is backed up; an invalid one leaves mBackupTextAnno null.
			if (mAktTextAnno.mValid){
				mBackupTextAnno = mAktTextAnno.backup();
			} 
			else
			{
				mBackupTextAnno = null;
			}
			showTextAnnotationInEditTextAnnotation(mAktTextAnno);
			//markiere vorhandene, selektierte TextAnnotation in Edittextannotation
			showTextAnnotationEditor(true, mAktTextAnno, showKeyboardVisibility);
		} else {
			// no selected text annotation: start with an empty editor
			clearTextAnnotationEditText();
			showTextAnnotationEditor(false, null, showKeyboardVisibility);

		}

		// The document image activity hides its own bars when present; otherwise the activity's
		// action bar is hidden.
		if (AppContext.mCurrentDocumentImage != null) {
		 	AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(false);

		} else {
			mActivity.getSupportActionBar().hide();
		}

		invalidate();
	}

	/**
	 * The text is first stripped of XML-sensitive characters, and validity is then judged on the
	 * cleaned text.
	 */
	void updateTextAnnotation(TextAnnotation annotation) {
		annotation.mText = CheckString.check4XMLCharacters(annotation.mText);
		annotation.mValid = TextAnnotation.check4AllowedText(annotation.mText);
	}

	/**
	 * Loads an annotation into the editor: its text only if valid, its colour and typeface, the
	 * bold and italic button states, the font name, and its size converted from document pixels to
	 * points.
	 */
	void showTextAnnotationInEditTextAnnotation(TextAnnotation annotation) {
		if (annotation.mValid == true) {
			mTextinput.setText(annotation.mText);
		} else {
			mTextinput.setText((CharSequence) null);
		}
		mTextinput.setTextColor(annotation.mPaint.getColor());

		mTextinput.setTypeface(annotation.mPaint.getTypeface());
		// Places the cursor after the last character.
		mTextinput.setSelection(mTextinput.getText().length());
		if ((mTextinput.getTypeface() != null)
				&& mTextinput.getTypeface().isBold()) {
			Typeface tf = Typeface.defaultFromStyle(Typeface.BOLD);
			mBoldButton.setTypeface(tf, Typeface.BOLD);
			mBoldButton
					.setBackgroundColor(ContextCompat.getColor(AppContext.mContext,
							R.color.text_annotation_style_button_pressed_background));

		} else {
			Typeface tf = Typeface.defaultFromStyle(Typeface.NORMAL);
			mBoldButton.setTypeface(tf, Typeface.NORMAL);
			mBoldButton
					.setBackgroundColor(ContextCompat.getColor(AppContext.mContext,
							R.color.text_annotation_style_button_background));
		}
		if ((mTextinput.getTypeface() != null)
				&& mTextinput.getTypeface().isItalic()) {
			Typeface tf = Typeface.defaultFromStyle(Typeface.ITALIC);
			mItalicButton.setTypeface(tf, Typeface.ITALIC);
			mItalicButton
					.setBackgroundColor(ContextCompat.getColor(AppContext.mContext,
							R.color.text_annotation_style_button_pressed_background));
		} else {
			Typeface tf = Typeface.defaultFromStyle(Typeface.NORMAL);
			mItalicButton.setTypeface(tf, Typeface.NORMAL);
			mItalicButton
					.setBackgroundColor(ContextCompat.getColor(AppContext.mContext,
							R.color.text_annotation_style_button_background));
		}
		String[] fonts = mResources
				.getStringArray(R.array.font_namesValuesArray);
		// indexOf gives -1 when the annotation's typeface name is not in the font array, and that
		// value is passed on to the spinner unchanged.
		int fontIndex = Arrays.asList(fonts).indexOf(annotation.mTypefaceString);
		mFontSpinner.setSelection(fontIndex);
		// The DPI defaults to the resource value and is replaced by the current page view's DPI
		// when a page view exists.
		float dpi = Float.parseFloat(mResources
				.getString(R.string.pref_default_gfx_resolution));
		if (getCurView() != null)
			dpi = mCurView.mDPI;
		// The document text size is rounded to whole pixels before conversion, and the point
		// result is rounded again.
		int fontSize = Math.round(Calculate.Pixel2Points(
				Math.round(annotation.mDocTextSize), dpi));
		TextAnnotateHandler.setTextAnnotationFontSizeInSpinner(this.mFontSizeSpinner, fontSize);
		int fontColor = annotation.mPaint.getColor();
		TextAnnotateHandler.setTextAnnotationFontColorInSpinner(this.mFontColorSpinner, fontColor);
	}

	void editTextAnnotation(TextAnnotation annotation) {
		showTextAnnotationInEditTextAnnotation(annotation);
	}

	/**
	 * Acts only while the bar is visible. The bar is hidden before the text is cleared, so the
	 * text watcher's visibility test fails and the clearing does not reach the annotation.
	 */
	public void hideEditTextAnnotation() {
		if (mEditTextAnnotation != null && mEditTextAnnotation.getVisibility() == View.VISIBLE) {
			mEditTextAnnotation.setVisibility(View.GONE);
			mTextinput.setVisibility(View.GONE);
			mImm.hideSoftInputFromWindow(mTextinput.getWindowToken(), 0);
			mTextinput.setText(null);

			if (AppContext.mCurrentDocumentImage != null) {
				AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(true);

			} else {
				mActivity.getSupportActionBar().show();
			}
		}
	}

	/**
	 * Shows the input for direct typing; its padding and background are removed so only the text
	 * shows. When asked, the keyboard is both force-toggled and requested for the input.
	 */
	void showTextAnnotationEditText(TextAnnotation annotation, boolean showKeyboard) {
		mTextinput.setVisibility(View.VISIBLE);
		mTextinput.requestFocus();
		mTextinput.setSelection(mTextinput.getText().length());
		mTextinput.setPadding(0, 0, 0, 0);
		mTextinput.setBackgroundDrawable(null);
		mTextinput.requestFocus();
		if (showKeyboard) {
			mImm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			mImm.showSoftInput(mTextinput, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Freezes the page zoom mode as FullKeep, shows the bar and raises it above the pages.
	 * Example: openTextAnnotation(View.GONE) with a selected annotation shows the input and forces
	 * the keyboard.
	 */
	void showTextAnnotationEditor(boolean showEditText, TextAnnotation annotation, int showKeyboardVisibility) {
		if (getCurView() != null)
			mCurView.mAktZoomMode = ZoomMode.FullKeep;
		mEditTextAnnotation.setVisibility(View.VISIBLE);
		if (showEditText) {
			showTextAnnotationEditText(annotation, showKeyboardVisibility != View.VISIBLE);
		}
		mEditTextAnnotation.bringToFront();
	}

	/**
	 * Empties the input and resets its cursor and selection state without hiding it.
	 */
	void clearTextAnnotationEditText() {
		mTextinput.setText(null);
		mTextinput.setSelection(0);
		mTextinput.setSelected(false);
	}

	/* removes invalid text annotations and maps the annotations of the given page between document and screen */
	public void updateTextAnnotations(Matrix docMatrix, Matrix screenMatrix, int documentIndex) {
		// Without a workstep document this defaults to document 1 and uses documentIndex as the
		// page.
		SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = new SIGNificantDataPair<>(1, documentIndex);
		if (WorkstepDocumentHandler.mWorkstepDocument != null) {
			docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(documentIndex);
		}

		// An explicit iterator lets invalid annotations be removed during the walk; an annotation
		// is removed only if invalid, unselected and the editor is closed, on any page.
		Iterator<TextAnnotation> iterator = mTextAnnotations.iterator();
		while (iterator.hasNext()) {
			TextAnnotation textAnno = iterator.next();
			if (!textAnno.mValid && mEditTextAnnotation.getVisibility() != View.VISIBLE && !textAnno.mSelected) {
				SIGNificantLog.d("TouchImageView, removeAllInvalidTextAnnotations, l\u00f6sche leere textannotation wieder weg!");
				iterator.remove();
				continue;
			}
			// Annotations on the given page are mapped doc to screen when a screen matrix is given
			// (and the screen position saved as the old one), otherwise mapped screen to doc; a
			// null docMatrix skips all mapping.
			if (textAnno.mPage == docRefAndPageNumber.getValue() + 1
					&& textAnno.mDocRefNumber == docRefAndPageNumber.getKey()
					&& docMatrix != null) {
				if (screenMatrix != null) {
					textAnno.mDocmatrix = docMatrix;
					textAnno.MapDoc2Screen(screenMatrix);
					textAnno.SaveScreen2OldScreen();
					continue;
				}
				textAnno.MapScreen2Doc(docMatrix);
			}
		}
	}

	/* shows the form filling edit text only for a selected text box on the current page */
	public void updateFormFillingEditTextVisibility() {
		// Without a form-filling input there is nothing to show or hide.
		if (mFormFillingEditText == null) {
			return;
		}
		if (mAktPdfFormField == null) {
			mFormFillingEditText.setVisibility(View.GONE);
			return;
		}
		// The field's page is turned into a one-based document index and compared with the
		// zero-based current item plus one. Example without a workstep document: item 0 and field
		// page 1 show the input.
		int documentIndex = mAktPdfFormField.getPositionPage();
		if (WorkstepDocumentHandler.mWorkstepDocument != null) {
			documentIndex = WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(
					mAktPdfFormField.getPositionPage(), mAktPdfFormField.getDocRefNumber());
		}
		if (mAktPdfFormField.getType() == PdfFormFieldType.textBox && documentIndex == getCurrentItem() + 1) {
			mFormFillingEditText.setVisibility(View.VISIBLE);
			mFormFillingEditText.requestFocus();
			return;
		}
		mFormFillingEditText.setVisibility(View.GONE);
	}

	/**
	 * Looked up in initializeEditTextAnnotationGuiElements or set through
	 * setEditTextAnnotationView; getActInputMode reads it unchecked, so it must be set first.
	 */
	View mEditTextAnnotation;


	public EditText mTextinput;
	InputMethodManager mImm;
	Spinner mFontSpinner;
	Spinner mFontSizeSpinner;
	Spinner mFontColorSpinner;
	Button mItalicButton;
	Button mBoldButton;

	/**
	 * Container of the picture annotation panel; its visibility drives the PictureAnnotation input
	 * mode.
	 */
	View mEditPictureAnnotation;


	/**
	 * Container of the freehand panel; its visibility drives the FreehandAnnotation input mode and
	 * must be set before getActInputMode runs.
	 */
	View mEditFreehandAnnotation;

	/**
	 * Cleared to zero by hideEditPictureAnnotation; nothing else in this class writes them.
	 */
	float pictureAnnotSourceSizePercentageTop;
	float pictureAnnotSourceSizePercentageLeft;
	float pictureAnnotSourceSizePercentageHeight;
	float pictureAnnotSourceSizePercentageWidth;

	/**
	 * Looks up the text annotation bar and its controls in AppContext.mCurrentDocumentImage, which
	 * must be set. The default size 12 and black are used when the preference resources are
	 * missing, and the editor is opened only for VISIBLE.
	 */
	public void initializeEditTextAnnotationGuiElements(int visibility) {
		mEditTextAnnotation = AppContext.mCurrentDocumentImage
				.findViewById(R.id.TextAnnotationBar);

		mTextinput = (EditText) AppContext.mCurrentDocumentImage
				.findViewById(R.id.textinput);
		mImm = (InputMethodManager) AppContext.mCurrentDocumentImage
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mFontSpinner = (Spinner) AppContext.mCurrentDocumentImage
				.findViewById(R.id.spinnerFont);
		mFontSizeSpinner = (Spinner) AppContext.mCurrentDocumentImage
				.findViewById(R.id.spinnerFontSize);
		int defaultTextAnnotationFontsize = 12;
		try {
			defaultTextAnnotationFontsize = AppContext.mResources
					.getInteger(R.integer.pref_default_text_annotation_fontsize);
		} catch (Exception e) {
		}
		TextAnnotateHandler.setTextAnnotationFontSizeInSpinner(this.mFontSizeSpinner, defaultTextAnnotationFontsize);

		mFontColorSpinner = (Spinner) AppContext.mCurrentDocumentImage
				.findViewById(R.id.spinnerFontColor);
		int defaultTextAnnotationFontColor = Color.BLACK;
		try {
			defaultTextAnnotationFontColor = AppContext.mResources
					.getInteger(R.integer.pref_default_text_annotation_color);
		} catch (Exception e) {
		}

		TextAnnotateHandler.setTextAnnotationFontColorInSpinner(this.mFontColorSpinner,	defaultTextAnnotationFontColor);

		mItalicButton = (Button) AppContext.mCurrentDocumentImage
				.findViewById(R.id.italicButton);
		mBoldButton = (Button) AppContext.mCurrentDocumentImage
				.findViewById(R.id.boldButton);

		mEditTextAnnotation.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			openTextAnnotation(visibility);
		}

	}

	/**
	 * The container lookup is null-checked, while the source view is looked up regardless and may
	 * stay null.
	 */
	public void initializeEditPictureAnnotationGuiElements(int visibility) {
		mEditPictureAnnotation = AppContext.mCurrentDocumentImage.findViewById(R.id.picture_annotation_container);

		if (mEditPictureAnnotation != null) {
			mEditPictureAnnotation.setVisibility(visibility);
		}
		mPictureAnnotationSourceView = (PictureAnnotationTouchImageView) AppContext.mCurrentDocumentImage.findViewById(R.id.picture_annotation_sourceView);

	}

	/**
	 * The pen width spinners are stored in the shared freehand handler; the editor opens only when
	 * the container exists and VISIBLE is requested.
	 */
	public void initializeEditFreehandAnnotationGuiElements(int visibility) {
		mEditFreehandAnnotation = AppContext.mCurrentDocumentImage
				.findViewById(R.id.freehand_annotation_container);

		FreehandAnnotationHandler.sharedInstance().mFreehandPenWidthSpinner = ((FreehandAnnotationWidthSpinner) AppContext.mCurrentDocumentImage
				.findViewById(R.id.freehand_annotation_thickness_spinner));
		FreehandAnnotationHandler.sharedInstance().mFreehandHighlightPenWidthSpinner = ((FreehandAnnotationWidthSpinner) AppContext.mCurrentDocumentImage
				.findViewById(R.id.freehand_annotation_highlight_thickness_spinner));

		if (mEditFreehandAnnotation != null) {
			mEditFreehandAnnotation.setVisibility(visibility);
			if (visibility == View.VISIBLE) {
				openFreehandAnnotation();
			}
		}

	}

	public void setFragmentManager(FragmentManager fragmentManager) {

		mFragmentManager = fragmentManager;
	}

	/**
	 * Every constructor ends in initialize, which casts the context to AppCompatActivity, so the
	 * view must be created from such an activity.
	 */
	public TouchImageViewPager(Context context) {
		super(context);
		initialize();
	}

	public TouchImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);	
		initialize();
	}

	public TouchImageViewPager(Context context, AttributeSet attrs, int defStyle)
	{ 
		super(context, attrs, defStyle);		
		initialize();
	}

	public TouchImageViewPager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize();
	}

	public Vector<BitmapReference> getBitmapRefVector()
	{
		return mBitmapRefVector;
	}

	/**
	 * A different vector object (by identity) or a missing adapter gets a fresh adapter; the same
	 * object only refreshes the existing adapter. A null vector is stored without further effect,
	 * and an empty one neither changes the adapter nor the background type.
	 */
	public void setBitmapRefVector(Vector<BitmapReference> bitmapRefVector)
	{
		boolean newBitmapRefVector = false;
		if (mBitmapRefVector != bitmapRefVector)
			newBitmapRefVector = true;
		mBitmapRefVector = bitmapRefVector;
		

		if (bitmapRefVector != null)
		{
			
			if (bitmapRefVector.size() > 0) {	
				mBackgroundImageType = BackgroundImageType.Document;
			}

			SIGNificantLog.d("setBitmapRefVector ... newBitmapRefVector=="
					+ newBitmapRefVector);
			if (mBitmapRefVector.isEmpty() == false)
			{	
				if ((newBitmapRefVector == true) || (mAdapter == null))
				{	
					
					TouchImageViewPagerAdapter adapter = new TouchImageViewPagerAdapter(
							mBitmapRefVector);
					setAdapter(adapter);
				}
				else
				{
					mAdapter.updateViewsFromBitmapRefVector(mBitmapRefVector);
				}
			}
		}
	}


	/**
	 * The adapter is kept only while the inner pager exists; the following invalidate then asks
	 * this adapter to rebind the current pages.
	 */
	public void setAdapter(TouchImageViewPagerAdapter adapter) {
		if (mViewPager != null) {
			mAdapter = adapter;
			mViewPager.setAdapter(adapter);
		}
		invalidate();
	}

	/**
	 * 
	 * @return Rectangle image
	 */
	public NinePatchDrawable getSignRectBitmap() {
		return mRectRequired9Patch;
	}

	/**
	 * Writes the static field, so every pager instance draws the new required-field image.
	 */
	public void setSignRectBitmap(NinePatchDrawable bitmap) {
		TouchImageViewPager.mRectRequired9Patch = bitmap;
	}

	/**
	 * 
	 * @return Rectangle image
	 */
	public NinePatchDrawable getRectBitmap() {
		return mRect9Patch;
	}

	public void setRectBitmap(NinePatchDrawable bitmap) {
		TouchImageViewPager.mRect9Patch = bitmap;
	}

	/**
	 * Last touch position used by dispatchTouchEvent to tell the drag direction; both are set to
	 * -1 on ACTION_UP.
	 */
	private float _lastTouchX;
	private float _lastTouchY;

	/**
	 * Loads the drawables, builds the labelled field bitmaps, then creates the inner pager with
	 * its page callback, offscreen limit and scroll orientation.
	 */
	private void initialize() {
		Bitmap.Config temp = Bitmaps.getBestBitmapConfig();
		mActivity = (AppCompatActivity) getContext();

		mDisplayMetrics = mResources.getDisplayMetrics();

		// Each cast expects the resource to be a nine-patch drawable.
		mRectRequired9Patch = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.sigfield_unsigned_required);
		mTransactionCodeRectRequired9Patch = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.transaction_code_sigfield_unsigned_required);
		mRect9Patch = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.sigfield_unsigned_unselected);
		mTransactionCodeRect9Patch = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.transaction_code_sigfield_unsigned_unselected);
		mInactiveRect9Patch = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.sigfield_unsigned_unselected_inactive);
		mRectSelected9Patch = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.sigfield_unsigned_selected);
		mTransactionCodeRectSelected9Patch = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.transaction_code_sigfield_unsigned_selected);

		mPictureRectBitmapFix = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.pafield_active);
		mPictureRectBitmapDisabled = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.pafield_disabled);
		mPictureRectBitmapZoomable = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.pafield_adhoc_active);
		mPictureRectBitmapRequired = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.pafield_required);

		// The same resource is decoded again as a plain bitmap so the label can be drawn onto it.
		Bitmap fixSignatureRectRequiredBitmapUnscaled = BitmapFactory.decodeResource(mResources,R.drawable.sigfield_unsigned_required);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		Rect tapToSignTextSize = new Rect();
		Rect tapToSignTextSizeSecondRow = new Rect();

		String tapToSignText = mResources.getString(R.string.drawable_language_tap_to_sign);
		Locale locale;
		if (Build.VERSION.SDK_INT >= 24) {
			locale = Locale.getDefault(Locale.Category.DISPLAY);
		} else {
			//noinspection deprecation
			locale = Locale.getDefault();
		}
		// The label starts at 10% of the bitmap width. Example: a 300 px wide bitmap starts at
		// text size 30.
		float textSize = (float) fixSignatureRectRequiredBitmapUnscaled
				.getWidth() * 0.1f;
		p.setTextSize(textSize); 
		p.getTextBounds(tapToSignText, 0, tapToSignText.length(),tapToSignTextSize);

		// A second line is used only when the display language is German ("de") or has the code
		// "in".
		String tapToSignTextSecondRow = null; // some languages has its text in multiple rows.
		if (locale.getLanguage().equals(Locale.GERMAN.toString()) || locale.getLanguage().equals("in")) {
			tapToSignTextSecondRow = mResources.getString(R.string.drawable_language_tap_to_sign_second_line);
			p.getTextBounds(tapToSignTextSecondRow, 0,tapToSignTextSecondRow.length(), tapToSignTextSizeSecondRow);
		}

		
		
		// The second-line bounds stay empty, with width 0, when there is no second line, so the
		// maximum is then the first line's width.
		int maximumTextLineSize = Math.max(tapToSignTextSize.width(), tapToSignTextSizeSecondRow.width());

		/* Adjust the font size down so that taptosign fits inside image */
		while (maximumTextLineSize > 0.6f * (float) fixSignatureRectRequiredBitmapUnscaled.getWidth()) {
			// Shrinks the size one unit at a time until the widest line fits 60% of the bitmap
			// width. Example: at width 300 the limit is 180, so a 200 px line at size 30 is
			// reduced until it measures 180 or less.
			textSize = textSize - 1;
			p.setTextSize(textSize);
			p.getTextBounds(tapToSignText, 0, tapToSignText.length(),tapToSignTextSize);
			if (tapToSignTextSecondRow != null) {
				p.getTextBounds(tapToSignTextSecondRow, 0, tapToSignTextSecondRow.length(), tapToSignTextSizeSecondRow);
			}
			maximumTextLineSize = Math.max(tapToSignTextSize.width(), tapToSignTextSizeSecondRow.width());
		}

		// x centres the first line horizontally. With one line, y = (H + h) / 2 puts the baseline
		// so the text sits mid-height, e.g. H 100 and h 20 give y 60.
		final int x = (fixSignatureRectRequiredBitmapUnscaled.getWidth() - tapToSignTextSize.width()) / 2;
		final int y;
		final int xSecondRow;
		final int ySecondRow;
		if (tapToSignTextSecondRow == null) {
			y = (fixSignatureRectRequiredBitmapUnscaled.getHeight() + tapToSignTextSize.height()) / 2;
			xSecondRow = 0;
			ySecondRow = 0;
		}
		else {
			// With two lines, the baselines sit half a first-line height plus 2 px above and below
			// that centre line. Example: H 100 and h 20 give y 48 and 72.
			xSecondRow = (fixSignatureRectRequiredBitmapUnscaled.getWidth() - tapToSignTextSizeSecondRow.width()) / 2;
			y = (fixSignatureRectRequiredBitmapUnscaled.getHeight() + tapToSignTextSize.height()) / 2 - tapToSignTextSize.height() / 2 - 2;
			ySecondRow = (fixSignatureRectRequiredBitmapUnscaled.getHeight() + tapToSignTextSize.height()) / 2 + tapToSignTextSize.height() / 2 + 2;
		}

		// Canvas needs a mutable bitmap, so the decoded image is converted first; the labelled
		// result is copied and the intermediate bitmaps are passed to Bitmaps.dumpBitmap.
		Bitmap canvasBitmap5;
		canvasBitmap5 = Bitmaps.convertToMutable(
				fixSignatureRectRequiredBitmapUnscaled, temp);
		Canvas pictureRectRequiredCanvas = new Canvas(canvasBitmap5);
		pictureRectRequiredCanvas.drawText(tapToSignText, x, y, p);
		if (tapToSignTextSecondRow != null) {
			pictureRectRequiredCanvas.drawText(tapToSignTextSecondRow, xSecondRow, ySecondRow, p);
		}
		mRectRequiredBitmap = Bitmaps.copyBitmapWithCheck(canvasBitmap5, 0, 0, canvasBitmap5.getWidth(), canvasBitmap5.getHeight(), temp);
		
		Bitmaps.dumpBitmap(canvasBitmap5);
		Bitmaps.dumpBitmap(fixSignatureRectRequiredBitmapUnscaled);

		// The label positions computed from the required-field bitmap are reused unchanged for
		// every other field image below, so the label is centred only where those images share its
		// size.
		Bitmap transactionCodeRectRequiredBitmapUnscaled = BitmapFactory.decodeResource(mResources, R.drawable.transaction_code_sigfield_unsigned_required);
		Bitmap transactionCodeRequiredCanvasBitmap = Bitmaps.convertToMutable(transactionCodeRectRequiredBitmapUnscaled, temp);
		Canvas transactionCodePictureRectRequiredCanvas = new Canvas(transactionCodeRequiredCanvasBitmap);
		transactionCodePictureRectRequiredCanvas.drawText(tapToSignText, x, y, p);
		if (tapToSignTextSecondRow != null) {
			transactionCodePictureRectRequiredCanvas.drawText(tapToSignTextSecondRow, xSecondRow, ySecondRow, p);
		}
		mTransactionCodeRectRequiredBitmap = Bitmaps.copyBitmapWithCheck(transactionCodeRequiredCanvasBitmap, 0, 0, transactionCodeRequiredCanvasBitmap.getWidth(), transactionCodeRequiredCanvasBitmap.getHeight(), temp);
		Bitmaps.dumpBitmap(transactionCodeRequiredCanvasBitmap);
		Bitmaps.dumpBitmap(transactionCodeRectRequiredBitmapUnscaled);

		Bitmap rectBitmapUnscaled = BitmapFactory.decodeResource(mResources, R.drawable.sigfield_unsigned_unselected);
		Bitmap canvasBitmap1 = Bitmaps.convertToMutable(rectBitmapUnscaled,	temp);
		Canvas pictureRectCanvas = new Canvas(canvasBitmap1);
		pictureRectCanvas.drawText(tapToSignText, x, y, p);
		if (tapToSignTextSecondRow != null) {
			pictureRectCanvas.drawText(tapToSignTextSecondRow, xSecondRow, ySecondRow, p);
		}
		mRectBitmap = Bitmaps.copyBitmapWithCheck(canvasBitmap1, 0, 0, canvasBitmap1.getWidth(), canvasBitmap1.getHeight(), temp);
		Bitmaps.dumpBitmap(canvasBitmap1);
		Bitmaps.dumpBitmap(rectBitmapUnscaled);

		Bitmap adhocRectBitmapUnscaled = BitmapFactory.decodeResource(mResources, R.drawable.sigfield_adhoc_unsigned_unselected);
		Bitmap canvasBitmap6 = Bitmaps.convertToMutable(adhocRectBitmapUnscaled, temp);
		Canvas pictureAdhocRectCanvas = new Canvas(canvasBitmap6);
		pictureAdhocRectCanvas.drawText(tapToSignText, x, y, p);
		if (tapToSignTextSecondRow != null) {
			pictureAdhocRectCanvas.drawText(tapToSignTextSecondRow, xSecondRow, ySecondRow, p);
		}
		mAdhocRectBitmap = Bitmaps.copyBitmapWithCheck(canvasBitmap6, 0, 0, canvasBitmap6.getWidth(), canvasBitmap6.getHeight(), temp);
		Bitmaps.dumpBitmap(canvasBitmap6);
		Bitmaps.dumpBitmap(adhocRectBitmapUnscaled);

		Bitmap transactionCodePictureRectBitmapUnscaled = BitmapFactory.decodeResource(mResources, R.drawable.transaction_code_sigfield_unsigned_unselected);
		Bitmap transactionCodeCanvasBitmap = Bitmaps.convertToMutable(transactionCodePictureRectBitmapUnscaled, temp);
		Canvas transactionCodePictureRectCanvas = new Canvas(transactionCodeCanvasBitmap);
		transactionCodePictureRectCanvas.drawText(tapToSignText, x, y, p);
		if (tapToSignTextSecondRow != null) {
			transactionCodePictureRectCanvas.drawText(tapToSignTextSecondRow, xSecondRow, ySecondRow, p);
		}
		mTransactionCodeRectBitmap = Bitmaps.copyBitmapWithCheck(transactionCodeCanvasBitmap, 0, 0, transactionCodeCanvasBitmap.getWidth(), transactionCodeCanvasBitmap.getHeight(), temp);
		Bitmaps.dumpBitmap(transactionCodeCanvasBitmap);
		Bitmaps.dumpBitmap(transactionCodePictureRectBitmapUnscaled);

		Bitmap rectSelectedBitmapUnscaled = BitmapFactory.decodeResource(mResources, R.drawable.sigfield_unsigned_selected);
		Bitmap canvasBitmap2 = Bitmaps.convertToMutable(rectSelectedBitmapUnscaled, temp);
		Canvas pictureRectSelectedCanvas = new Canvas(canvasBitmap2);
		pictureRectSelectedCanvas.drawText(tapToSignText, x, y, p);
		if (tapToSignTextSecondRow != null) {
			pictureRectSelectedCanvas.drawText(tapToSignTextSecondRow, xSecondRow, ySecondRow, p);
		}
		mRectSelectedBitmap = Bitmaps.copyBitmapWithCheck(canvasBitmap2, 0, 0, canvasBitmap2.getWidth(), canvasBitmap2.getHeight(), temp);
		Bitmaps.dumpBitmap(canvasBitmap2);
		Bitmaps.dumpBitmap(rectSelectedBitmapUnscaled);

		Bitmap adhocRectSelectedBitmapUnscaled = BitmapFactory.decodeResource(mResources, R.drawable.sigfield_adhoc_unsigned_selected);
		Bitmap canvasBitmap7 = Bitmaps.convertToMutable(adhocRectSelectedBitmapUnscaled, temp);
		Canvas pictureAdhocRectSelectedCanvas = new Canvas(canvasBitmap7);
		pictureAdhocRectSelectedCanvas.drawText(tapToSignText, x, y, p);
		if (tapToSignTextSecondRow != null) {
			pictureAdhocRectSelectedCanvas.drawText(tapToSignTextSecondRow, xSecondRow, ySecondRow, p);
		}
		mAdhocSelectedRectBitmap = Bitmaps.copyBitmapWithCheck(canvasBitmap7, 0, 0, canvasBitmap7.getWidth(), canvasBitmap7.getHeight(), temp);
		Bitmaps.dumpBitmap(canvasBitmap7);
		Bitmaps.dumpBitmap(adhocRectSelectedBitmapUnscaled);

		Bitmap TransactionCodeRectSelectedUnscaledBitmap = BitmapFactory.decodeResource(mResources, R.drawable.transaction_code_sigfield_unsigned_selected);
		Bitmap TransactionCodeRectCanvasBitmap = Bitmaps.convertToMutable(TransactionCodeRectSelectedUnscaledBitmap, temp);
		Canvas transactionCodePictureRectSelectedCanvas = new Canvas(TransactionCodeRectCanvasBitmap);
		transactionCodePictureRectSelectedCanvas.drawText(tapToSignText, x, y, p);
		if (tapToSignTextSecondRow != null) {
			transactionCodePictureRectSelectedCanvas.drawText(tapToSignTextSecondRow, xSecondRow, ySecondRow, p);
		}
		mTransactionCodeRectSelectedBitmap = Bitmaps.copyBitmapWithCheck(TransactionCodeRectCanvasBitmap, 0, 0, TransactionCodeRectCanvasBitmap.getWidth(), TransactionCodeRectCanvasBitmap.getHeight(), temp);
		Bitmaps.dumpBitmap(TransactionCodeRectCanvasBitmap);
		Bitmaps.dumpBitmap(TransactionCodeRectSelectedUnscaledBitmap);

		// The inactive field keeps its plain image; no label is drawn onto it.
		Bitmap inactiveRectBitmapUnscaled = BitmapFactory.decodeResource(mResources, R.drawable.sigfield_unsigned_unselected_inactive);
		Bitmap canvasBitmap3 = Bitmaps.convertToMutable(inactiveRectBitmapUnscaled, temp);
		new Canvas(canvasBitmap3);
		mInactiveRectBitmap = Bitmaps.copyBitmapWithCheck(canvasBitmap3, 0, 0, canvasBitmap3.getWidth(), canvasBitmap3.getHeight(), temp);
		Bitmaps.dumpBitmap(canvasBitmap3);
		Bitmaps.dumpBitmap(inactiveRectBitmapUnscaled);

		// Check box, radio button and combo box images are used as decoded, without a label.
		mCheckBoxBitmap = BitmapFactory.decodeResource(mResources,R.drawable.btn_check_on);
		mCheckBoxDisabledBitmap = BitmapFactory.decodeResource(mResources, R.drawable.btn_check_on_disabled);
		mRadioButtonBitmap = BitmapFactory.decodeResource(mResources, R.drawable.btn_radio_on);
		mRadioButtonDisabledBitmap = BitmapFactory.decodeResource(mResources, R.drawable.btn_radio_on_disabled);
		mComboBoxDrawable = (NinePatchDrawable) ContextCompat.getDrawable(AppContext.mContext, R.drawable.btn_dropdown_normal);

		BitmapFactory.decodeResource(mResources, R.drawable.confirm_reading_bounds);
		mConfirmReadingBorder = (NinePatchDrawable)ContextCompat.getDrawable(AppContext.mContext, R.drawable.confirm_reading_bounds);
		mConfirmReadingBorderRequired = (NinePatchDrawable)ContextCompat.getDrawable(AppContext.mContext, R.drawable.confirm_reading_bounds_required);


		// Defaults to the activity's fragment manager; setFragmentManager can replace it later.
		mFragmentManager = mActivity.getSupportFragmentManager();


		// The inner pager fills this view, and its page callback keeps the cached page view,
		// thumbnails and navigation bar in step.
		mViewPager = new ViewPager2(getContext());
		mViewPager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mViewPager.registerOnPageChangeCallback(new TouchImageViewPagerOnPageChangeCallback());

		setOffscreenPageLimit(1);

		addView(mViewPager);

		// Use scrolling direction, that was defined in settings
		boolean useVerticalScrolling = AppContext.mPreferences.getBoolean(mResources.getString(R.string.pref_key_document_viewer_use_vertical_scrolling), mResources.getBoolean(R.bool.pref_default_document_viewer_use_vertical_scrolling));

		setScrollingDirection(useVerticalScrolling);
	}

	/**
	 * Reacts to pager movement: it drops reading focus when settling on another page, moves the
	 * form input along during a scroll, and refreshes page-dependent views on selection.
	 */
	class TouchImageViewPagerOnPageChangeCallback extends ViewPager2.OnPageChangeCallback {

		private int prevItemIndex = 0;

		@Override
		public void onPageScrollStateChanged(int state) {

			// Only a settle on a page other than the last selected one drops reading focus; a
			// running or paused autostep is cancelled, otherwise nothing follows.
			if (state == ViewPager2.SCROLL_STATE_SETTLING && prevItemIndex != getCurrentItem()) {
				/* When settling on another page, the reading task loses its focus;
				   a running or paused autostepping gets cancelled. */

				if (AutoSteppingHandler.sAutostepping
						|| AutoSteppingHandler.sAutosteppingPaused) {
					unsetAktReadingTask(ConfirmReadingNextAction.AutoStepCancel);
				}
				else {
					unsetAktReadingTask(ConfirmReadingNextAction.Nothing);
				}
			}
		}  // onPageScrollStateChanged

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Moves the form-filling input together with its text box while pages slide, using the
			// field's screen rect and the scroll offset.
			PdfFormField field = getAktPdfFormField();

			if (field != null && field.getType() == PdfFormFieldType.textBox) {

				RectF oldRect = new RectF(field.getScreenRect());

				// When the current page lies to the right of position, the field sits one page
				// width plus margin to the right, minus the offset. Example: width 1000, margin
				// 20, offset 300 shift it by +720.
				if (position < TouchImageViewPager.this.getCurrentItem()) {

					float pageMargin = mResources.getDimension(R.dimen.touchimageview_pager_page_margin);
					oldRect.left = oldRect.left + (getWidth() + pageMargin - positionOffsetPixels);
					oldRect.right = oldRect.right + getWidth() + pageMargin - positionOffsetPixels;
				}
				else {
					// Otherwise the field slides left by the scroll offset in pixels.
					oldRect.left = oldRect.left - positionOffsetPixels;
					oldRect.right = oldRect.right - positionOffsetPixels;
				}

				Draw.updateFormFillingEditText(mFormFillingEditText, oldRect, field.getPaint().getTextSize());
			}

		} // onPageScrolled

		@Override
		public void onPageSelected(int position) {
			// Also updates the thumbnail list and passes a one-based page number and page count to
			// the navigation bar, or -1/-1 when no pages are set; prevItemIndex records the page
			// for the next settle check.
			SIGNificantLog.d("onPageSelected(" + position + ") setting curView.");
			// when selecting a new page, the active displayed mCurView is set to the corresponding touchImageView
			setCurView(position);
			// update the formfillingEditText if necessary (because the underlying formfield could have been scrolled away)
			updateFormFillingEditTextVisibility();

			if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
				ThumbnailHandler.sharedInstance().mThumbnailListView.setPageNumber(position);
			}

			if (mBitmapRefVector != null) {
				DocumentImage.updateNavigationBar(position + 1,
						mBitmapRefVector.size());
			} else {
				DocumentImage.updateNavigationBar(-1, -1);
			}
			prevItemIndex = position;
		} // onPageSelected
	}

	public ArrayList<SignatureRectangle> getSignatureRectangles() {
		return mRects;
	}

	public ArrayList<PictureRectangle> getPictureRectangles() {
		return mPictureRects;
	}

	/* sets the received sigRects and looks for a selected sigRect */
	public void setSignatureRectangles(ArrayList<SignatureRectangle> mSigRects) {
		// The list object itself is kept. Rects with an empty doc rect are deselected, and of
		// several selected rects the last one wins: A and B both selected leave A deselected and B
		// current.
		mRects = mSigRects;
		mAktRect = mEmptyRect;
		
		for (SignatureRectangle rect : mSigRects) {
			if (rect.getDocRect().isEmpty() == true) {
				rect.mSelected = false;
			}
			else if (rect.mSelected == true) {
				mAktRect.mSelected = false;
				mAktRect = rect;

			}
		}
		invalidate();
	}

	/* sets the received pictureRects and looks for a selected pictureRect */
	public void setPictureRectangles(
			ArrayList<PictureRectangle> pictureRectangleArrayList) {
		// A null list is accepted and leaves no picture rect selected.
		mPictureRects = pictureRectangleArrayList;
		mPictureRect = mEmptyPictureRect;
		if (mPictureRects != null) {
			for (PictureRectangle pictureRect : mPictureRects) {

				if (pictureRect.getPictureRect().isEmpty() == true) {
					pictureRect.mSelected = false;
				} else if (pictureRect.mSelected == true) {
					mPictureRect.mSelected = false;
					mPictureRect = pictureRect;

				}
			}
		}
		invalidate();
	}

	/**
	 * Returns mEmptyRect when nothing is selected, never null.
	 */
	public SignatureRectangle getAktRect() {
		return mAktRect;
	}

	public PictureRectangle getPictureRect() {
		return mPictureRect;
	}

	public SignatureRectangle getEmptyRect() {
		return mEmptyRect;
	}

	public PictureRectangle getEmptyPictureRect() {
		return mEmptyPictureRect;
	}

	/**
	 * Selecting the already current rect does nothing; otherwise the previous one, possibly the
	 * sentinel, is deselected first.
	 */
	public void setAktRect(SignatureRectangle rect) {
		if (rect == mAktRect) {
			//already selected, nothing to do;
			return;
		}

		mAktRect.mSelected = false;
		rect.mSelected = true;
		mAktRect = rect;
	}

	/**
	 * Same rule as setAktRect, for picture rectangles.
	 */
	public void setPictureRect(PictureRectangle rect) {

		if (rect == mPictureRect) {
			// already selected, nothing to do;
			return;
		}

		mPictureRect.mSelected = false;
		rect.mSelected = true;
		mPictureRect = rect;

	}

	/* unselects the current rectangle */
	public void unsetAktRect() {
		mAktRect.mSelected = false;
		mAktRect = mEmptyRect;
		invalidate();
	}

	/* unselects the current pictureRectangle */
	public void unsetPictureRect() {
		mPictureRect.mSelected = false;
		mPictureRect = mEmptyPictureRect;
		invalidate();
	}

	/* unselects all received rectangles and pictureRectangles */
	public void unsetAllRects() {
		// Clears both signature and picture selections; text annotations and reading tasks keep
		// their state.
		for (SignatureRectangle rect : mRects) {
			rect.mSelected = false;
		}
		mAktRect = mEmptyRect;
		for (PictureRectangle rect : mPictureRects) {
			rect.mSelected = false;
		}
		mPictureRect = mEmptyPictureRect;
		invalidate();
	}

	/* removes the current rectangle */
	public void removeAktRect() {
		// Only a listed, non-sentinel rect is removed; the standalone app then refreshes its task
		// list drawer.
		if (mRects.contains(mAktRect) == true
				&& mAktRect != mEmptyRect) {
			mRects.remove(mAktRect);
			mAktRect = mEmptyRect;
			invalidate();
			if (AppContext.isStandaloneApp()) {
				NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(NavigationDrawerModes.TaskList);
			}
		}
	}

	/* removes the current pictureRectangle */
	public void removePictureRect() {
		// After removal the thumbnail list is refreshed when shown, and the standalone app
		// refreshes its task list drawer.
		if ((mPictureRects.contains(mPictureRect))
				&& (mPictureRect != mEmptyPictureRect)) {
			mPictureRects.remove(mPictureRect);
			mPictureRect = mEmptyPictureRect;
			invalidate();
			if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
				ThumbnailHandler.sharedInstance().mThumbnailListView.update();
			}
			if (AppContext.isStandaloneApp()) {
				NavigationDrawerHandler.sharedInstance().updateNavigationDrawer(
						NavigationDrawerModes.TaskList);
			}
		}
	}

	/**
	 * Padding and background are cleared so the input shows only its text over the field.
	 */
	public void setFormFillingEditText(EditText formFillingEditText) {
		mFormFillingEditText = formFillingEditText;

		mFormFillingEditText.setPadding(0,0,0,0);	
		mFormFillingEditText.setBackgroundDrawable(null);

	}

	/* performs a search for the clicked rectangle received by the id */
	public void switchToRectWithId(String id) {
		// Disabled or already completed rectangles are ignored, leaving the current selection as
		// it was.
		SignatureRectangle rect = findRectById(id);
		if ((rect != null) && (rect.mIsEnabled == true) && (rect.mIsCompleted == false)) {
			setAktRect(rect);
		}
	}

	public void switchToPictureRectWithId(String id) {
		PictureRectangle rect = findPictureRectById(id);
		if ((rect != null) && (rect.mIsEnabled == true)) {
			setPictureRect(rect);
		}
	}

	/* finds the rectangle that belongs to the received id */
	private SignatureRectangle findRectById(String id) {
		for (SignatureRectangle rect : mRects) {
			if (rect.mId.equals(id) == true) {
				return rect;
			}
		}
		return null;
	}

	/* finds the pictureRectangle that belongs to the received id */
	public PictureRectangle findPictureRectById(String id) {
		for (PictureRectangle rect : mPictureRects) {
			if (rect.mId.equals(id) == true) {
				return rect;
			}
		}
		return null;
	}

	/* enables or disables all received signature rectangles */
	public void setAllRectsIsEnableState(boolean bIsEnable) {
		for (SignatureRectangle rect : mRects) {
			rect.mIsEnabled = bIsEnable;
		}
	}

	/* enables or disables all received pictureRectangles */
	public void setAllPictureRectsInEnableState(boolean bIsEnable) {
		for (PictureRectangle rect : mPictureRects) {
			rect.mIsEnabled = bIsEnable;
		}
	}

	/* activates the rectangle if clicked by the user and if input modus is allowed */
	public boolean FindAktRect(float x, float y) {
		InputMode oldInputMode = getActInputMode();

		mAktRectSearched = true;
		boolean redraw = false;

		SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = new SIGNificantDataPair<>(1, getCurrentItem());
		if (WorkstepDocumentHandler.mWorkstepDocument != null) {
			docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
		}

		for (SignatureRectangle rect : mRects) {

			if (!rect.getScreenRect().isEmpty() && rect.getPage() == docRefAndPageNumber.getValue() + 1 && rect.getDocRefNumber() == docRefAndPageNumber.getKey()) {

				rect.getOldScreenRect().set(rect.getScreenRect());

				if (x < 0 || y < 0) {
					continue;
				}
				if (oldInputMode == InputMode.None
						&& rect.getScreenRect().contains(x, y)
						&& rect.mIsEnabled == true && rect.mIsCompleted == false) {
					unsetAllRects();
					setAktRect(rect);
					redraw = true;
				}
			}
		}

		// A miss, including the negative-coordinate refresh, drops the current signature
		// selection.
		if (redraw == false) {
			unsetAktRect();
		}
		// Reports whether mAktRect ends the search in the selected state.
		return ( (mAktRect != null) && (mAktRect.mSelected == true) );
	}

	/* activates the pictureRectangle if clicked by the user and if input modus is allowed */
	public boolean findPictureRect(float x, float y) {
		InputMode oldInputMode = getActInputMode();

		mPictureRectSearched = true;
		boolean redraw = false;

		SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = new SIGNificantDataPair<>(1, getCurrentItem());
		if (WorkstepDocumentHandler.mWorkstepDocument != null) {
			docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
		}

		for (PictureRectangle rect : mPictureRects) {

			if (!rect.getScreenRect().isEmpty() && rect.getPage() == docRefAndPageNumber.getValue() + 1
					&& rect.getDocRefNumber() == docRefAndPageNumber.getKey()) {

				rect.getOldScreenRect().set(rect.getScreenRect());

				if (x < 0 || y < 0) {
					continue;
				}

				if (oldInputMode == InputMode.None && rect.getScreenRect().contains(x, y) && rect.mIsEnabled == true) {

					unsetAllRects();
					setPictureRect(rect);
					redraw = true;
				}
			}
		}

		if (redraw == false) {
			unsetPictureRect();
		}
		return !(mPictureRect == null || mPictureRect.mSelected != true);
	}

	/* if the size of the selected rect is large enough a small area on the right bottom corner is defined */
	/*  if the user clicks onto that thumb a zoom is triggered */
	public boolean FindAktRectZoomThumb(float x, float y) {
		if ((mAktRect != null) && (mAktRect.mSelected == true)) {
			if ((mAktRect.getScreenRect().isEmpty() == false)) {
				if (mAktRect.getScreenRect().contains(x, y)) {
					// Zoom Thumb

					RectF thumbRect = new RectF();
					int thumbWidth = (int) (mAktRect.getScreenRect().width() * 0.2);
					int thumbHeight = (int) (mAktRect.getScreenRect().height() * 0.3);
					if (thumbWidth < 50) {
						thumbWidth = 50;
					}

					if (thumbHeight < 50) {
						thumbHeight = 50;
					}
					if (thumbWidth > 150)
						thumbWidth = 150;
					if (thumbHeight > 150)
						thumbHeight = 150;
					thumbRect
							.set(mAktRect.getScreenRect().left
									+ mAktRect.getScreenRect().width()
									- thumbWidth, mAktRect.getScreenRect().top
									+ mAktRect.getScreenRect().height()
									- thumbHeight, mAktRect.getScreenRect().left
									+ mAktRect.getScreenRect().width(),
									mAktRect.getScreenRect().top
											+ mAktRect.getScreenRect().height());
					if (thumbRect.contains(x, y)) {
						return true;

					}
				}
			}
		}
		return false;
	}

	/* if the size of the selected pictureRect is large enough a small area on the right bottom corner is defined */
	/*  if the user clicks onto that thumb a zoom is triggered */
	public boolean findPictureRectZoomThumb(float x, float y) {
		if (mPictureRect != null && (mPictureRect.mSelected == true)) {
			if (!mPictureRect.getScreenRect().isEmpty()) {
				if (mPictureRect.getScreenRect().contains(x, y)) {
					// Zoom Thumb

					RectF thumbRect = new RectF();
					int thumbWidth = (int) (mPictureRect.getScreenRect()
							.width() * 0.2);
					int thumbHeight = (int) (mPictureRect.getScreenRect()
							.height() * 0.3);
					if (thumbWidth < 50) {
						thumbWidth = 50;
					}

					if (thumbHeight < 50) {
						thumbHeight = 50;
					}
					if (thumbWidth > 150)
						thumbWidth = 150;
					if (thumbHeight > 150)
						thumbHeight = 150;
					thumbRect.set(mPictureRect.getScreenRect().left
							+ mPictureRect.getScreenRect().width() - thumbWidth,
							mPictureRect.getScreenRect().top
									+ mPictureRect.getScreenRect().height()
									- thumbHeight, mPictureRect.getScreenRect().left
									+ mPictureRect.getScreenRect().width(),
									mPictureRect.getScreenRect().top
											+ mPictureRect.getScreenRect().height());
					if (thumbRect.contains(x, y)) {
						return true;

					}
				}
			}
		}
		return false;
	}

	/**
	 * Only ad-hoc picture fields have the delete thumb: the top-right corner, 10% of each side
	 * clamped to 20..100 px, e.g. 600x300 gives 60x30. A hit removes the field through
	 * AppMembers.sDocumentView and shows the workstep icons again.
	 */
	public boolean findPictureRectDeleteThumb(float x, float y) {
		if (mPictureRect != null && mPictureRect != getEmptyPictureRect() && (mPictureRect.mSelected == true)) {
			if (!mPictureRect.getScreenRect().isEmpty()) {
				if (mPictureRect.getScreenRect().contains(x, y) && mPictureRect.isPictureAdhoc()) {
					// Delete Thumb in the top right corner

					RectF thumbRect = new RectF();
					int thumbWidth = (int) (mPictureRect.getScreenRect().width() * 0.1);
					int thumbHeight = (int) (mPictureRect.getScreenRect().height() * 0.1);
					if (thumbWidth > 100) {
						thumbWidth = 100;
					}
					if (thumbWidth < 20) {
						thumbWidth = 20;
					}
					if (thumbHeight > 100) {
						thumbHeight = 100;
					}
					if (thumbHeight < 20) {
						thumbHeight = 20;
					}

					thumbRect.set(mPictureRect.getScreenRect().left
									+ mPictureRect.getScreenRect().width() - thumbWidth,
							mPictureRect.getScreenRect().top,
									mPictureRect.getScreenRect().right,
									mPictureRect.getScreenRect().top
											+  thumbHeight);
					if (thumbRect.contains(x, y)) {
						AppMembers.sDocumentView.removePictureRect();
						AppContext.getDocumentImage().setWorkstepIconsVisibility(true);
						return true;

					}
				}
			}
		}
		return false;
	}

	/**
	 * Saves screen positions of fields on the current page; form fields compare their zero-based
	 * page index directly, without the +1 the rectangles use.
	 */
	public void SaveScreen2OldScreen4AllPdfFormFields() {

		SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = new SIGNificantDataPair<>(1, getCurrentItem());
		if (WorkstepDocumentHandler.mWorkstepDocument != null) {
			docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
		}

		for (PdfFormsGroup group : mPdfFormsGroups) {

			ArrayList<PdfFormField> fields = group.getFormFields();
			for (PdfFormField pdfFormField : fields) {
				if (pdfFormField.getScreenRect().isEmpty() == false
						&& pdfFormField.getPositionPageIndex() == docRefAndPageNumber.getValue()
						&& pdfFormField.getDocRefNumber() == docRefAndPageNumber.getKey()) {
					pdfFormField.SaveScreen2OldScreen();
				}
			}
		}
	}

	/* selects the pdf form field at x,y or, for small fields, the nearest one */
	public void FindAktPdfFormField(float x, float y) {

		// Selects a form field on the current page. Finished groups are skipped, and while a field
		// is active only its own group is searched. Text and freehand modes block selection.
		mAktPdfFormFieldSearched = true;
		mPdfFormFieldClicked = false;
		RectF tmpRect = new RectF();
		Matrix checkMatrix = new Matrix();
		PointF checkPoint = new PointF(x, y);

		float distances[] = new float[4];
		InputMode oldInputMode = getActInputMode();

		SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = new SIGNificantDataPair<>(1, getCurrentItem());
		if (WorkstepDocumentHandler.mWorkstepDocument != null) {
			docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
		}

		// Nearest-candidate state: the smallest edge distance seen so far and its field; checked
		// marks a direct hit, which then wins over any candidate.
		float setdistance = 1E09f;
		PdfFormField setPdfFormFieldHelper = null;
		boolean checked = false;
		for (PdfFormsGroup group : mPdfFormsGroups) {

			// Groups are scanned in order, and finished groups are skipped.
			if (group.isFinished()) {
				continue;
			}
			// Negative coordinates skip every group, so no field is selected.
			if (x < 0 || y < 0) {
				continue;
			}

			if (mAktPdfFormField != null
					&& mAktPdfFormField.getFormsGroup() != group) {
				continue; // only check formfields in the selected formsgroup
			}

			ArrayList<PdfFormField> fields = group.getFormFields();
			for (PdfFormField pdfFormField : fields) {
				// check only for pdffields which are on the central displayed
				// page (the pdf could include pdfFormFelds for previous /
				// subsequent pages, too)
				if (pdfFormField.getScreenRect().isEmpty() == false
						&& ((pdfFormField.getPositionPageIndex() == docRefAndPageNumber.getValue())
						&& (pdfFormField.getDocRefNumber() == docRefAndPageNumber.getKey()))) {
					tmpRect.set(pdfFormField.getScreenRect());
					// if in input mode text or free hand annotation, then the
					// corresponding pdffield could not be selected by clicking
					// inside that formfield
					if ((oldInputMode != InputMode.TextAnnotation)
							&& (oldInputMode != InputMode.FreehandAnnotation)) {
						// pdfFormField is clicked directly
						if (tmpRect.contains(x, y) == true
								&& group.isEnabled() == true && !pdfFormField.isReadonly()) {
							// A direct hit on an enabled group's writable field selects it at
							// once; later fields can still be hit directly and replace it.
							setAktPdfFormField(pdfFormField);
							mPdfFormFieldClicked = true;
							checked = true;
						} else /* now check the formfield with the largest proximity */
						if (tmpRect.height() <= mMinimumTextHeight4Finger && checked == false && !pdfFormField.isReadonly()) {
							float scaleFactor = mMinimumTextHeight4Finger / tmpRect.height();
							checkMatrix.setScale(scaleFactor, scaleFactor, tmpRect.centerX(), tmpRect.centerY());
							checkMatrix.mapRect(tmpRect);
							checkMatrix.reset();
							// check whether mouse pointer clicked inside enlarged form field
							if (tmpRect.contains(x, y) == true
									&& group.isEnabled() == true) {
								RectF tmpRect2 = pdfFormField.getScreenRect();
								PointF xy2 = new PointF(tmpRect2.left,
										tmpRect2.top);
								PointF xy1 = new PointF(tmpRect2.right,
										tmpRect2.top);
								PointF xmy2 = new PointF(tmpRect2.left,
										tmpRect2.bottom);
								PointF xmy1 = new PointF(tmpRect2.right,
										tmpRect2.bottom);
								// Distances from the tap to the four edges of the real rect are
								// sorted, and the smallest decides; the field with the lowest such
								// distance becomes the candidate.
								distances[0] = Calculate.LineToPointDistance2D(
										xy2, xy1, checkPoint, true);
								distances[1] = Calculate.LineToPointDistance2D(
										xy2, xmy2, checkPoint, true);
								distances[2] = Calculate.LineToPointDistance2D(
										xmy2, xmy1, checkPoint, true);
								distances[3] = Calculate.LineToPointDistance2D(
										xmy1, xy1, checkPoint, true);
								Arrays.sort(distances);
								if (distances[0] < setdistance) {
									setdistance = distances[0];
									setPdfFormFieldHelper = pdfFormField;
								}
							}
						}
					}

				}
			} // for each pdfformfield in group
		}
		// The nearest small field is used only when nothing was hit directly; a miss with no
		// candidate leaves the current field selected.
		if (checked == false && setPdfFormFieldHelper != null) {
			setAktPdfFormField(setPdfFormFieldHelper);
			mPdfFormFieldClicked = true;

		}

		invalidate();
	}

	/* sets formsFieldGroups */
	public void setPdfFormsGroups(ArrayList<PdfFormsGroup> formsGroups) {
		// The list object is kept. Fields with an empty doc rect are deselected, and among several
		// selected fields the last one becomes current.
		mPdfFormsGroups = formsGroups;

		mAktPdfFormField = null;

		for (PdfFormsGroup group : formsGroups) {
			for (PdfFormField field : group.getFormFields()) {
				if (field.getDocRect().isEmpty() == true) {
					field.setSelected(false);
				} else if (field.isSelected() == true) {
					if (mAktPdfFormField != null) {
						mAktPdfFormField.setSelected(false);
					}
					mAktPdfFormField = field;
				}
			}
		}
		invalidate();
	}

	/* sets and activates the received current pdf form field of pressed by the user */
	public void setAktPdfFormField(PdfFormField field) {
		// Changing the field hides the form input; updateFormFillingEditTextVisibility decides
		// whether it shows again for the new field.
		if (field != mAktPdfFormField) {
			if (mAktPdfFormField != null) {
				mAktPdfFormField.setSelected(false);
			}
			field.setSelected(true);
			mAktPdfFormField = field;
			if (mFormFillingEditText != null) {
				mFormFillingEditText.setVisibility(View.GONE);
			}
		}
	}

	/* deactivates the current selected pdf form field */
	public void unsetAktPdfFormField() {
		// Clearing the field also returns the input mode from FormField to the next panel-based
		// mode.
		if (mAktPdfFormField != null) {
			mAktPdfFormField.setSelected(false);
			mAktPdfFormField = null;
		}
		if (mFormFillingEditText != null) {
			mFormFillingEditText.setVisibility(View.GONE);
		}
	}

	/* activates the descibed text annotation received by x, y if input normal mode (no other annotations are active) */
	public void FindAktTextAnnotation(float x, float y) {

		// Hit-tests text annotations on the current page, saving their screen positions first.
		// Form field, freehand and picture modes block selection, while text mode allows switching
		// to another annotation.
		InputMode oldInputMode = getActInputMode();

		mAktTextAnnotationSearched = true;

		boolean redraw = false;

		RectF tmpRect = new RectF();
		Matrix checkMatrix = new Matrix();

		SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = new SIGNificantDataPair<>(1, getCurrentItem());
		if (WorkstepDocumentHandler.mWorkstepDocument != null) {
			docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
		}

		for (TextAnnotation textAnno : mTextAnnotations) {

			if (textAnno.mScreenRect.isEmpty() == false
					&& ((textAnno.mPage == docRefAndPageNumber.getValue() + 1)
					&& (textAnno.mDocRefNumber == docRefAndPageNumber.getKey()))) {

				textAnno.SaveScreen2OldScreen();
				if (x < 0 || y < 0) {

					continue;
				}

				if (oldInputMode != InputMode.FormField
						&& oldInputMode != InputMode.FreehandAnnotation
						&& oldInputMode != InputMode.PictureAnnotation) {
					tmpRect.set(textAnno.mScreenRect);
					// Short annotations are enlarged to the finger height about their centre
					// before the hit test, as for small form fields.
					if (tmpRect.height() <= mMinimumTextHeight4Finger) {

						float scaleFactor = mMinimumTextHeight4Finger
								/ tmpRect.height();
						checkMatrix.setScale(scaleFactor, scaleFactor,
								tmpRect.centerX(), tmpRect.centerY());
						checkMatrix.mapRect(tmpRect);
						checkMatrix.reset();

					}

					if (tmpRect.contains(x, y) == true
							&& textAnno.mIsEnabled == true) {

						// The previous annotation is deselected, then the hit one is selected and
						// loaded into the input.
						unsetAktTextAnnotation();
						setAktTextAnnotation(textAnno);
						redraw = true;
					}
				}
			}
		}
		// On a miss, a closed editor drops the selection, while an open editor saves a valid
		// current annotation through the page view instead.
		if ((x > -1) && (y > -1)) {
			if (redraw == false) {
				if (mEditTextAnnotation.getVisibility() != View.VISIBLE) {
					unsetAktTextAnnotation();
				} else {
					// editor is open: save the current text annotation
					if ((mAktTextAnno != null)
							&& (mAktTextAnno != mEmptyTextAnno)
							&& (mAktTextAnno.mValid == true)) {
						if (getCurView() != null)
							mCurView.saveTextAnnotation(false, true, true);
					}
				}
			}

		}
		invalidate();

	}

	/* sets current text annotation (and unselects any other) */
	public void setTextAnnotations(ArrayList<TextAnnotation> textAnnotations) {
		// The list object is kept; the backup is discarded, and among several selected annotations
		// the last one becomes current.
		mTextAnnotations = textAnnotations;
		mAktTextAnno = mEmptyTextAnno;
		mBackupTextAnno = null;

		for (TextAnnotation annotation : mTextAnnotations) {
			if (annotation.mDocRect.isEmpty() == true) {
				annotation.mSelected = false;
			} else if (annotation.mSelected == true) {
				mAktTextAnno.mSelected = false;
				mAktTextAnno = annotation;
			}
		}
		invalidate();
	}

	/* sets the descibed aktuellTextAnnotation and selects it */
	public void setAktTextAnnotation(TextAnnotation annotation) {
		// Switching annotations clears the input, then loads text, colour and typeface for a valid
		// non-sentinel annotation and enables the accept button by its validity.
		if (annotation != mAktTextAnno) {
			mAktTextAnno.mSelected = false;
			clearTextAnnotationEditText();
			annotation.mSelected = true;
			if ((annotation != mEmptyTextAnno) && (annotation.mValid == true)) {
				// Achtung hier soll der Text auch mit in die
				// Textannotationseingabezeile übernommen werden.
				mTextinput.setText(annotation.mText);
				mTextinput.setTextColor(annotation.mPaint.getColor());
				mTextinput.setTypeface(annotation.mPaint.getTypeface());
				mTextinput.setSelection(mTextinput.getText().length());
			}
			mAktTextAnno = annotation;
			mBackupTextAnno = null;
			// enable textannotation save button
			TextAnnotateHandler.allowAcceptTextAnnotation(annotation.mValid);
		}
	}

	/**
	 * The input is hidden even when no annotation was selected.
	 */
	public void unsetAktTextAnnotation() {
		if ((mAktTextAnno != null) && (mAktTextAnno != mEmptyTextAnno)) {
			mAktTextAnno.mSelected = false;
			mAktTextAnno = mEmptyTextAnno;
			mBackupTextAnno = null;
		}
		if (mTextinput != null) {
			mTextinput.setVisibility(View.GONE);
		}
	}

	/* if a current text annotation is selected this function removes it */
	public void removeAktTextAnnotation(boolean askuser) {
		// The backup survives the removal unless askuser is true.
		if (mTextAnnotations.contains(mAktTextAnno) == true
				&& mAktTextAnno != mEmptyTextAnno) {
			mTextAnnotations.remove(mAktTextAnno);
			mAktTextAnno = mEmptyTextAnno;
			if (askuser == true) {
				mBackupTextAnno = null;
			}
			clearTextAnnotationEditText();
			invalidate();
		}
	}

	/**
	 * True only while the text annotation bar is visible; false before the bar has been looked up.
	 */
	public boolean isTextAnotationEditorShown() {
		return (mEditTextAnnotation != null && mEditTextAnnotation.getVisibility() == View.VISIBLE);
	}

	/* performs an id search and switches to the correspondig reading task rect if it is enabled */
	public void switchToReadingRectWithId(String id) {
		// Disabled or unknown reading rects leave the current reading task unchanged.
		ReadingTaskRectangle rect = findReadingRectById(id);
		if ((rect != null) && (rect.mIsEnabled == true)) {
			setAktReadingTask(rect);
		}
	}

	/* enables or disables all readingrect for confirm reading */
	public void setAllReadingRectsRectsIsEnableState(boolean bIsEnable) {
		// A null reading list is skipped here, unlike findReadingRectById.
		if (mReadingRects == null) {
			return;
		}
		for (ReadingTaskRectangle rect : mReadingRects) {
			rect.mIsEnabled = bIsEnable;
		}
	}

	/* enables or disables all corresponding reading rect of the received list */
	public void setAllReadingRectsTaskCorrespondingState(
			WorkstepTasks aktWorkflow, boolean bIsEnable) {
		// A rect whose id matches a task takes that task's enabled flag; rects without a task take
		// bIsEnable. A null workflow or list changes nothing.
		if (aktWorkflow != null && mReadingRects != null) {
			for (ReadingTaskRectangle rect : mReadingRects) {
				Task tmp = aktWorkflow.getTaskById(rect.mId);
				if (tmp != null) {
					rect.mIsEnabled = tmp.mIsEnabled;
				} else {
					rect.mIsEnabled = bIsEnable;
				}
			}
		}
	}

	/* finds the reading rect that belongs to the received id */
	private ReadingTaskRectangle findReadingRectById(String id) {
		// First reading rect with an equal id, or null; the list must not be null here.
		for (ReadingTaskRectangle rect : mReadingRects) {
			if (rect.mId.equals(id) == true) {
				return rect;
			}
		}
		return null;
	}

	/* activates the descibed readingrect readingtask received by x, y if input normal mode (no other annotations are active) */
	public void FindAktReadingTask(float x, float y) {
		// A null reading list returns before any rect is updated. On-page rects save their screen
		// position; a hit needs input mode None and an enabled rect.
		InputMode oldInputMode = getActInputMode();

		mAktConfirmReadingSearched = true;
		boolean redraw = false;
		if (mReadingRects == null) {
			return;
		}
		SIGNificantDataPair<Integer, Integer> docRefAndPageNumber = new SIGNificantDataPair<>(1, getCurrentItem());
		if (WorkstepDocumentHandler.mWorkstepDocument != null) {
			docRefAndPageNumber = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(getCurrentItem());
		}

		for (ReadingTaskRectangle rect : mReadingRects) {
			if ((rect.getScreenRect().isEmpty() == false)
					&& ((rect.getPage() == docRefAndPageNumber.getValue() + 1) &&
					(rect.getDocRefNumber() == docRefAndPageNumber.getKey()))) {
				rect.getOldScreenRect().set(rect.getScreenRect());
				if (x < 0 || y < 0) {
					continue;
				}
				if (oldInputMode == InputMode.None
						&& rect.getScreenRect().contains(x, y)
						&& rect.mIsEnabled == true) {
					unsetAktReadingTask(ConfirmReadingNextAction.Nothing);
					setAktReadingTask(rect);
					redraw = true;
				}
			}
		}
		// A miss unsets the task with Nothing, which fires the lost-focus event if a task was
		// selected.
		if (redraw == false) {
			unsetAktReadingTask(ConfirmReadingNextAction.Nothing);
		}
	}

	/* sets current reading task (and unselects any other) */
	public void setReadingTaskRectangles(
			ArrayList<ReadingTaskRectangle> readingTaskRectangles) {
		// The list object is kept; a null list leaves no task selected and skips the redraw. Among
		// several selected rects the last one becomes current.
		mReadingRects = readingTaskRectangles;
		mAktReadingRect = mEmptyReadingRect;
		if (mReadingRects == null) {
			return;
		}
		for (ReadingTaskRectangle readingRect : mReadingRects) {

			if (readingRect.getDocRect().isEmpty() == true) {
				readingRect.setSelected(false);
			} else if (readingRect.isSelected() == true) {
				mAktReadingRect.setSelected(false);
				mAktReadingRect = readingRect;
			}
		}
		invalidate();
	}

	/* sets the current reading task, unselcts the last reading task and fires the event listener */
	public void setAktReadingTask(ReadingTaskRectangle readingTaskRect) {
		// The focus listener fires only when the selection actually changes.
		if (readingTaskRect != mAktReadingRect) {
			mAktReadingRect.setSelected(false);
			readingTaskRect.setSelected(true);
			mAktReadingRect = readingTaskRect;
			if (mConfirmReadingFocusListener != null) {
				mConfirmReadingFocusListener
						.onConfirmReadingTaskGotFocus(readingTaskRect);
			}
			invalidate();
		}
	}

	/* unselects current reading task and fires the event listener */
	public void unsetAktReadingTask(ConfirmReadingNextAction nextAction) {
		// KeepSelected makes this a no-op; otherwise the listener receives the previously focused
		// rect together with the next action.
		if ((mAktReadingRect != null) && (mAktReadingRect != mEmptyReadingRect) && (nextAction != ConfirmReadingNextAction.KeepSelected)) {
			mAktReadingRect.setSelected(false);
			ReadingTaskRectangle oldFocusedRect = mAktReadingRect;
			mAktReadingRect =  mEmptyReadingRect;
			if (mConfirmReadingFocusListener != null) {
				mConfirmReadingFocusListener.onConfirmReadingTaskLostFocus(oldFocusedRect, nextAction);
			}
			invalidate();
		}
	}

	public ReadingTaskRectangle getAktReadingTask() {
		return mAktReadingRect;
	}

	public void setOnConfirmReadingFocusListener(
			ConfirmReadingTaskFocusListener listener) {
		mConfirmReadingFocusListener = listener;
	}

	public void setAktBitmapIndex(int pageNumber, int docRefNumber) {
		// mAdapter must already be set, as its item count bounds the request; docRefNumber matters
		// only when a workstep document exists.
		int documentIndex = pageNumber;
		if (WorkstepDocumentHandler.mWorkstepDocument != null) {
			documentIndex =  WorkstepDocumentHandler.mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(pageNumber, docRefNumber);
		}
		// The range check uses pageNumber, but the pager moves to the mapped documentIndex.
		// Without a workstep document that index is pageNumber.
		if ((pageNumber >= 0)
				&& (pageNumber < mAdapter.getItemCount())) {

			setCurrentItem(documentIndex, false);
		}
	}

	/**
	 * Both navigate methods do nothing but redraw when no page view is available; the second
	 * passes false as the page view's extra flag.
	 */
	public void navigateToRect(RectF rectInView) {
		if (getCurView() != null)
			mCurView.navigateToRect(rectInView);
		invalidate();
	}
	
	public void navigateToAnyRect(RectF rectPageRelative)
	{
		if (getCurView() != null)
			mCurView.navigateToRect(rectPageRelative, false);
		invalidate();
	}

	public boolean isVerticalScrolling() {
		return (mViewPager != null) && (mViewPager.getOrientation() == ViewPager2.ORIENTATION_VERTICAL);
	}

	/**
	 * Returns the current page's own matrix object, so changes to it act on that page; without a
	 * page view a new identity matrix is returned.
	 */
	public Matrix getCurMatrix() {
		if (getCurView() != null)
		return mCurView.matrix;
		return new Matrix();
	}

	public void setMatrix (Matrix matrix) {

		// All five page matrices receive the same values, so drag and zoom continue from the given
		// state.
		if (getCurView() != null) {
			mCurView.matrix.set(matrix);

			mCurView.testMatrix.set(matrix);
			mCurView.mDragMatrix.set(matrix);
			mCurView.mZoomMatrix.set(matrix);
			mCurView.savedMatrix.set(matrix);
		}
	}
	
	TouchImageView mCurView;
	/**
	 * The cached page view is refreshed when it is missing or shows another page; it may still be
	 * null if the pager has not laid out that page yet.
	 */
	public TouchImageView getCurView() {

		if (mViewPager != null) {
			if (mCurView == null || mCurView.getAktBitmapIndex() != mViewPager.getCurrentItem()) {
				// when mCurView is empty or belongs to another page,
				// then mCurView must be obtained from the current view holder
				setCurView(mViewPager.getCurrentItem());
			}
		}

		return mCurView;
	}

	/**
	 * ViewPager2's first child is its internal RecyclerView; the holder at the layout position
	 * gives the page view, or null if that page is not laid out. Any exception is logged and
	 * leaves null.
	 */
	void setCurView(int position) {
		try {
			mCurView = null;
			if(mViewPager != null && mViewPager.getChildCount() > 0) {
				View v = mViewPager.getChildAt(0);
				if (v instanceof RecyclerView) {
					TouchImageView.TouchImageViewHolder holder = (TouchImageView.TouchImageViewHolder) ((RecyclerView) v).findViewHolderForLayoutPosition(position);
					if (holder != null) {
						mCurView = holder.mTouchImageView;
					}
				}
			}
		} catch (Exception ex) {
			SIGNificantLog.w("TouchImageViewPager - setCurView failed", ex);
			mCurView = null;
		}
	}

	/**
	 * Priority order: text editor, active form field, freehand panel, picture panel, SDK lock,
	 * then None. The text, freehand and picture views must be initialized, as they are read
	 * unchecked.
	 */
	public InputMode getActInputMode() {
		if ((mEditTextAnnotation.getVisibility() == View.VISIBLE)) {
			return InputMode.TextAnnotation;
		}
		else if (mAktPdfFormField != null) {
			return InputMode.FormField;
		}
		else if (mEditFreehandAnnotation.getVisibility() == View.VISIBLE) {
			return InputMode.FreehandAnnotation;
		}
		else if (mEditPictureAnnotation.getVisibility() == View.VISIBLE) {
			return InputMode.PictureAnnotation;
		}
		else {
			try {
				// An exception from the lock query is ignored and the mode falls through to None.
				if (SdkManager.sharedInstance().isDocumentLocked()) {
					return InputMode.DocumentLock; // no action to user if
					// document is locked (when
					// using SDK)
				}
			} catch (Exception ex) {

			}
			return InputMode.None;
		}
	}

	public PdfFormField getAktPdfFormField() {
		return mAktPdfFormField;
	}


	public View getEditTextAnnotationView() {
		return mEditTextAnnotation;
	}

	public void setEditTextAnnotationView(View editTextAnnotation) {
		mEditTextAnnotation = editTextAnnotation;
	}

	/**
	 * Keeps the listener reachable after it has been set on this view.
	 */
	public View.OnTouchListener mDocumentImageTouchListener;
	@Override
	public void setOnTouchListener(OnTouchListener onTouchListener) {
		super.setOnTouchListener(onTouchListener);
		mDocumentImageTouchListener = onTouchListener;
	}

	/**
	 * sets the clickable state, also on the current page view
	 */
	@Override
	public void setClickable(boolean clickable) {
		// The flag is also passed to the current page view when one exists.
		super.setClickable(clickable);
		if (getCurView() != null) {
			SIGNificantLog.d("TouchImageViewPager, setClickable, setze clickable auf "
					+ clickable);
			mCurView.setClickable(clickable);
		}
	}

	/**
	 * always uses 1 as limit to avoid OutOfMemoryExceptions.
	 */
	public void setOffscreenPageLimit(int offscreenPageLimit) {
		if (mViewPager != null) {
			mViewPager.setOffscreenPageLimit(1);

			SIGNificantLog.d("setOffscreenPageLimit(" + offscreenPageLimit + ") for TouchImageViewPager will be set to 1 in order to avoid OutOfMemoryExceptions.");
		}
	}

	/**
	 * -1 means there is no inner pager.
	 */
	public int getCurrentItem() {
		if (mViewPager != null) {
			return mViewPager.getCurrentItem();
		}
		return -1;
	}

	public void setCurrentItem(int item) {
		setCurrentItem(item, true);
	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		if (mViewPager != null) {
			mViewPager.setCurrentItem(item, smoothScroll);
		}
	}

	/**
	 * Installs a margin transformer, replacing any page transformer set before.
	 */
	public void setPageMargin(int marginPixels) {
		if (mViewPager != null) {
			mViewPager.setPageTransformer(new MarginPageTransformer(marginPixels));
		}
	}

	public void setScrollingDirection(boolean useVerticalScrolling) {
		if (mViewPager != null) {
			// The orientation is changed only when it differs from the requested one.
			if (mViewPager.getOrientation() != (useVerticalScrolling ? ViewPager2.ORIENTATION_VERTICAL : ViewPager2.ORIENTATION_HORIZONTAL)) {
				mViewPager.setOrientation(useVerticalScrolling ? ViewPager2.ORIENTATION_VERTICAL : ViewPager2.ORIENTATION_HORIZONTAL);
			}
		}
	}

	/**
	 * Each call asks the adapter to rebind three pages around the current one, so a burst of
	 * overlay changes also rebinds those page views. Example: current item 5 rebinds 4, 5 and 6.
	 */
	@Override
	public void invalidate() {
		if (mViewPager != null && mAdapter != null) {
			// notify the previous, current and next item
			mAdapter.notifyItemRangeChanged(getCurrentItem() - 1, 3);
		}
		super.invalidate();
	}

// 					PICTURE RECTANGLES


	public boolean isCreateNewPictRect() {

		// Flag only stored here, with a getter and a setter.
		return mCreateNewPictureRect;
	}

	public void setCreateNewPictRect(boolean createNewPictureRect) {
		this.mCreateNewPictureRect = createNewPictureRect;
	}

	/**
	 * Shows the picture panel with a new source image for the selected picture field. A null image
	 * or no selected field only redraws, and the panel is shown only when both panel views were
	 * found.
	 */
	public void setPictureRectSourceImage(Bitmap newSourceImage) {
		try {
			if (SdkManager.sharedInstance().isDocumentLocked()) {
				return; // no action to user if document is locked (when using
				// SDK)
			}
		} catch (Exception ex) {

		}

		if ((newSourceImage == null) || (mPictureRect == null)
				|| (mPictureRect == mEmptyPictureRect)) {
			invalidate();
			return;
		}

		if ((mEditPictureAnnotation != null)
				&& (mPictureAnnotationSourceView != null)) {
			mEditPictureAnnotation.setVisibility(View.VISIBLE);
			PictureAnnotationHandler.sharedInstance().setSkipButtonVisibility(mPictureRect.mId);


			if (AppContext.mCurrentDocumentImage != null) {
				AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(false);

			} else {
				mActivity.getSupportActionBar().hide();
			}

			// The source view is cleared and tagged with the field id before it gets the new
			// image.
			mPictureAnnotationSourceView.clear();
			mPictureAnnotationSourceView.setmPictureRectangleID(mPictureRect.mId);

			mPictureAnnotationSourceView.setImageBitmap(newSourceImage);
			mPictureAnnotationSourceView.setVisibility(View.VISIBLE);

		}

		invalidate();
	}

	/**
	 * Clears the source view and applies the given visibility; nothing happens without a source
	 * view.
	 */
	public void clearPictureAnnotationSource(int visibility) {
		if (mPictureAnnotationSourceView != null) {
			mPictureAnnotationSourceView.clear();
			mPictureAnnotationSourceView.setVisibility(visibility);
		}
	}

	public void hideEditPictureAnnotation() {
		// Acts only while the panel is visible; closing it also resets the stored source
		// percentages and shows the bars again.
		if (mEditPictureAnnotation != null && mEditPictureAnnotation.getVisibility() == View.VISIBLE) {
			mEditPictureAnnotation.setVisibility(View.GONE);
			clearPictureAnnotationSource(View.GONE);
			pictureAnnotSourceSizePercentageLeft = 0.0f;
			pictureAnnotSourceSizePercentageTop = 0.0f;
			pictureAnnotSourceSizePercentageWidth = 0.0f;
			pictureAnnotSourceSizePercentageHeight = 0.0f;

			if (AppContext.mCurrentDocumentImage != null) {
				AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(true);

			} else {
				mActivity.getSupportActionBar().show();
			}
		}
	}

	/**
	 * Opens the freehand panel unless the SDK reports a locked document; an exception from that
	 * check is ignored.
	 */
	public void openFreehandAnnotation() {
		try {
			if (SdkManager.sharedInstance().isDocumentLocked()) {
				return; // no action to user if document is locked (when using
				// SDK)
			}
		} catch (Exception ex) {

		}

		showFreehandAnnotationEditor();

		if (AppContext.mCurrentDocumentImage != null) {
			AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(false);

		} else {
			mActivity.getSupportActionBar().hide();
		}
		invalidate();
	}

	/**
	 * Freezes the page zoom mode as FullKeep and raises the freehand panel above the pages.
	 */
	void showFreehandAnnotationEditor() {
		if (getCurView() != null)
			mCurView.mAktZoomMode = ZoomMode.FullKeep;
		mEditFreehandAnnotation.setVisibility(View.VISIBLE);

		mEditFreehandAnnotation.bringToFront();
	}



	/**
	 * Returns true only when the panel was visible and has now been hidden with the bars shown
	 * again.
	 */
	public boolean hideEditFreehandAnnotation() {

		if (mEditFreehandAnnotation != null
				&& mEditFreehandAnnotation.getVisibility() == View.VISIBLE) {

			mEditFreehandAnnotation.setVisibility(View.GONE);

			if (AppContext.mCurrentDocumentImage != null) {
				AppContext.mCurrentDocumentImage.setActionAndNavigationBarVisibility(true);

			} else {
				mActivity.getSupportActionBar().show();
			}

			return true;

		}

		return false;
	}


	/**
	 * Decides per event whether the page view or the pager gets the drag; the cached page view is
	 * used without refreshing it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mViewPager != null && mCurView != null && mCurView.isAttachedToWindow()) {
			RecyclerView childView = (RecyclerView) mViewPager.getChildAt(0);
			if (childView != null) {
				// While the page view blocks scrolling itself, the pager's RecyclerView is kept
				// from intercepting.
				if (mCurView.internallyBlockedToScroll()) {
					childView.requestDisallowInterceptTouchEvent(true);
				}
				else {
					switch (ev.getAction()) {
						// A down or up event keeps the pager out; only a move event can hand the
						// gesture to the pager.
						case MotionEvent.ACTION_DOWN: {
							_lastTouchX = ev.getX();
							_lastTouchY = ev.getY();
							childView.requestDisallowInterceptTouchEvent(true);
						}
						break;
						case MotionEvent.ACTION_UP: {
							_lastTouchX = -1;
							_lastTouchY = -1;
							childView.requestDisallowInterceptTouchEvent(true);
						}
						break;
						// The drag direction comes from the last position: a finger moving left or
						// up gives +1. Example: horizontal, last x 300 and now 280 give +1. If the
						// page can still scroll that way, the pager is kept out; otherwise it may
						// take over and change page.
						case MotionEvent.ACTION_MOVE: {
							float currTouchX = ev.getX();
							float currTouchY = ev.getY();
							// check, if the page view can still scroll itself
							// or if the pager may take over the gesture

							boolean canScroll = isVerticalScrolling() ? mCurView.canScrollVerticallyFroyo(_lastTouchY - currTouchY >= 0 ? 1 : -1) : mCurView.canScrollHorizontallyFroyo(_lastTouchX - currTouchX >= 0 ? 1 : -1);
							childView.requestDisallowInterceptTouchEvent(canScroll);

							_lastTouchX = currTouchX;
							_lastTouchY = currTouchY;
						}
						break;
					}
				}
			}
		}

		return super.dispatchTouchEvent(ev);
	}



	@Override
	public void onLayout(boolean changed, int l, int t, int r, int b) {
		if (mViewPager != null) {
			// onLayout only positions the inner pager to fill this view. This view draws no
			// children of its own.
			mViewPager.layout(0, 0, r - l, b - t); // be sure to call layout on the internal ViewPager, as it is a container and ViewGroup
		}

	}

	/**
	 * The inner pager is measured with the same specs, while this view's own size comes from
	 * View's default measurement.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		if (mViewPager != null) {
			mViewPager.measure(widthMeasureSpec, heightMeasureSpec); // be sure to call measure on the internal ViewPager, as it is a ViewGroup
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}
}
