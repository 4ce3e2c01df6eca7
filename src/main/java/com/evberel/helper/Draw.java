/*
 * Draws the overlays of one document page (form fields, reading tasks, text annotations, signature
 * and picture fields, freehand ink) and renders signature strokes into preview bitmaps.
 * prepareBackgroundImage runs in one of two modes. With a matrix, it draws in screen coordinates
 * onto the caller's canvas and maps each item's document rect to the screen only while the screen
 * rect is still empty. Without one, it decodes the page background into a new bitmap through
 * prepareBackgroundCanvas and draws only form fields and text annotations in document coordinates.
 * The paints and rects are static scratch objects shared by every call, so each call overwrites
 * their state. generatePreviewBitmapFromSignature shifts and halves the packets, then hands them
 * to rePaintSignature, which turns pressure changes and pen lifts into separately stroked path
 * segments.
 */
package com.evberel.helper;

import static com.evberel.ui.TouchImageViewPager.mAdhocRectBitmap;
import static com.evberel.ui.TouchImageViewPager.mAdhocSelectedRectBitmap;
import static com.evberel.ui.TouchImageViewPager.mCheckBoxBitmap;
import static com.evberel.ui.TouchImageViewPager.mCheckBoxDisabledBitmap;
import static com.evberel.ui.TouchImageViewPager.mComboBoxDrawable;
import static com.evberel.ui.TouchImageViewPager.mInactiveRect9Patch;
import static com.evberel.ui.TouchImageViewPager.mInactiveRectBitmap;
import static com.evberel.ui.TouchImageViewPager.mPictureRectBitmapDisabled;
import static com.evberel.ui.TouchImageViewPager.mPictureRectBitmapFix;
import static com.evberel.ui.TouchImageViewPager.mPictureRectBitmapRequired;
import static com.evberel.ui.TouchImageViewPager.mPictureRectBitmapZoomable;
import static com.evberel.ui.TouchImageViewPager.mRadioButtonBitmap;
import static com.evberel.ui.TouchImageViewPager.mRadioButtonDisabledBitmap;
import static com.evberel.ui.TouchImageViewPager.mRect9Patch;
import static com.evberel.ui.TouchImageViewPager.mRectBitmap;
import static com.evberel.ui.TouchImageViewPager.mRectRequired9Patch;
import static com.evberel.ui.TouchImageViewPager.mRectRequiredBitmap;
import static com.evberel.ui.TouchImageViewPager.mRectSelected9Patch;
import static com.evberel.ui.TouchImageViewPager.mRectSelectedBitmap;
import static com.evberel.ui.TouchImageViewPager.mTransactionCodeRect9Patch;
import static com.evberel.ui.TouchImageViewPager.mTransactionCodeRectBitmap;
import static com.evberel.ui.TouchImageViewPager.mTransactionCodeRectRequired9Patch;
import static com.evberel.ui.TouchImageViewPager.mTransactionCodeRectRequiredBitmap;
import static com.evberel.ui.TouchImageViewPager.mTransactionCodeRectSelected9Patch;
import static com.evberel.ui.TouchImageViewPager.mTransactionCodeRectSelectedBitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.evberel.enums.InputMode;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.enums.SigType;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.pdf.parser.internal.StringUtils;
import com.evberel.picture.PictureRectangle;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.FreehandAnnotation;
import com.evberel.signature.Packet;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureDataContainer;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature_sdk.R;
import com.evberel.ui.PictureAnnotationTouchImageView;
import com.evberel.ui.TouchImageView;
import com.evberel.ui.TouchImageViewPager;
import com.evberel.workstepcontroller.CheckBox;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.ListBoxItem;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.RadioButton;
import com.evberel.workstepcontroller.TextBox;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds only static members. Every colour below is read from resources when the class is first
 * loaded, so AppContext.mContext must already be set by then.
 */
public final class Draw
{
	/**
	 * Scratch paint for document mode. It is refilled from each field's or annotation's paint and
	 * then given the document-space text size.
	 */
	private static Paint mDocPaint = new Paint();
	/**
	 * Measuring paint for TextUtils.ellipsize. It is copied from whichever paint will draw the
	 * text, so the truncation width matches the drawn glyphs.
	 */
	private static TextPaint mTextPaint = new TextPaint();
	/**
	 * Reused rect for the edit-text overlay bounds and for the highlight row of a selected list
	 * box item.
	 */
	private static RectF mTextScreenRect = new RectF();
	/**
	 * Source rect covering a whole bitmap, so drawBitmap scales the full image into the target
	 * field rect.
	 */
	private static Rect mSizeRect = new Rect();
	/**
	 * Reused per reading task and sized from its PDF width and height, rounded up: a width of 10.2
	 * becomes 11.
	 */
	private static Rect mConfirmRect = new Rect();
	/**
	 * Decode options for the page background. inMutable is set because the decoded bitmap is
	 * attached to a Canvas and drawn on.
	 */
	private static BitmapFactory.Options mBitmapOpts = new BitmapFactory.Options();
	static
	{
		mBitmapOpts.inPreferredConfig = Bitmaps.getBestBitmapConfig();
		mBitmapOpts.inMutable = true;
	}

	/**
	 * Base paint: opaque black with smoothing and bitmap filtering. The border paints inherit
	 * these flags through the copy constructor.
	 */
	private static final Paint mBitmapPaint = new Paint();
	static
	{
		mBitmapPaint.setARGB(0xFF, 0x00, 0x00, 0x00);
		mBitmapPaint.setDither(true);
		mBitmapPaint.setAntiAlias(true);
		mBitmapPaint.setFilterBitmap(true);
	};

	/**
	 * The colours are resolved once at class load, so a later resource or theme change does not
	 * reach these paints.
	 */
	private static int mRequiredBorderColor = ContextCompat.getColor(AppContext.mContext,
	                                                                 R.color.formfield_required_border_color);
	private static int mNonRequiredBorderColor = ContextCompat.getColor(AppContext.mContext,
	                                                                    R.color.formfield_non_required_border_color);
	private static int mPdfFormDisabledBackgroundColor = ContextCompat.getColor(AppContext.mContext,
	                                                                            R.color.formfield_disabled_bg_color);
	private static int mPdfFormBackgroundColorSelected = ContextCompat.getColor(AppContext.mContext,
	                                                                            R.color.formfield_selected_bg_color);
	private static int mPdfFormBackgroundColorUnselected = ContextCompat.getColor(AppContext.mContext,
	                                                                              R.color.formfield_unselected_bg_color);
	private static int mPdfFormListBoxHighlightColor = ContextCompat.getColor(AppContext.mContext,
	                                                                          R.color.formfield_listbox_highlight_color);
	private static int mPdfFormListBoxDisabledHighlightColor = ContextCompat.getColor(AppContext.mContext,
	                                                                                 R.color.formfield_listbox_disabled_highlight_color);
	private static int mPictureAnnotationbackgroundColor = ContextCompat.getColor(AppContext.mContext,
	                                                                              R.color.pictureAnnot_bg_color);
	private static int mBorderColorSelectText = ContextCompat.getColor(AppContext.mContext,
	                                                                   R.color.text_annotation_edit_text_selected);
	private static int mBorderColorDisabledText = ContextCompat.getColor(AppContext.mContext,
	                                                                     R.color.text_annotation_edit_text_disabled);

	/**
	 * Border paint: a 2-unit stroke in the non-required colour. The other border paints copy it
	 * and change only the colour, and the background paints copy it and switch to FILL.
	 */
	private static final Paint mRectpaint = new Paint(mBitmapPaint);
	static
	{
		mRectpaint.setARGB(Color.alpha(mNonRequiredBorderColor),
		                   Color.red(mNonRequiredBorderColor),
		                   Color.green(mNonRequiredBorderColor),
		                   Color.blue(mNonRequiredBorderColor));
		mRectpaint.setStrokeWidth(2.0f);
		mRectpaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Border for required fields. It is also kept for required fields shown in disabled styling.
	 */
	private static final Paint mRequiredRectPaint = new Paint(mRectpaint);
	static
	{
		mRequiredRectPaint.setARGB(Color.alpha(mRequiredBorderColor),
		                           Color.red(mRequiredBorderColor),
		                           Color.green(mRequiredBorderColor),
		                           Color.blue(mRequiredBorderColor));
	}

	/**
	 * Border for a selected text annotation. It also serves as the paint for every signature frame
	 * bitmap.
	 */
	private static final Paint mRectSelPaint = new Paint(mRectpaint);
	static
	{
		mRectSelPaint.setARGB(Color.alpha(mBorderColorSelectText),
		                      Color.red(mBorderColorSelectText),
		                      Color.green(mBorderColorSelectText),
		                      Color.blue(mBorderColorSelectText));
	}

	/**
	 * Border for non-required fields in disabled styling, and for text annotations while in
	 * FormField input mode.
	 */
	private static final Paint mRectDisabledPaint = new Paint(mRectpaint);
	static
	{
		mRectDisabledPaint.setARGB(Color.alpha(mBorderColorDisabledText),
		                           Color.red(mBorderColorDisabledText),
		                           Color.green(mBorderColorDisabledText),
		                           Color.blue(mBorderColorDisabledText));
	}

	// Background
	private static final Paint mPdfFormDisabledBackgroundPaint = new Paint(mRectpaint);
	/**
	 * FILL must replace the STROKE style inherited from mRectpaint, otherwise only an outline
	 * would be painted.
	 */
	static
	{
		mPdfFormDisabledBackgroundPaint.setStyle(Paint.Style.FILL);
		mPdfFormDisabledBackgroundPaint.setARGB(Color.alpha(mPdfFormDisabledBackgroundColor),
		                                        Color.red(mPdfFormDisabledBackgroundColor),
		                                        Color.green(mPdfFormDisabledBackgroundColor),
		                                        Color.blue(mPdfFormDisabledBackgroundColor));
	}

	/**
	 * Fill for interactive fields that are neither selected nor required. The colour is set before
	 * the style, and the result does not depend on the order.
	 */
	private static final Paint mPdfFormBackgroundPaint = new Paint(mRectpaint);
	static
	{
		mPdfFormBackgroundPaint.setARGB(Color.alpha(mPdfFormBackgroundColorUnselected),
		                             Color.red(mPdfFormBackgroundColorUnselected),
		                             Color.green(mPdfFormBackgroundColorUnselected),
		                             Color.blue(mPdfFormBackgroundColorUnselected));
		mPdfFormBackgroundPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Copies mPdfFormBackgroundPaint, so it inherits FILL and needs only the selected colour.
	 */
	private static final Paint mPdfFormBackgroundSelectedPaint = new Paint(mPdfFormBackgroundPaint);
	static
	{
		mPdfFormBackgroundSelectedPaint.setARGB(Color.alpha(mPdfFormBackgroundColorSelected),
		                              Color.red(mPdfFormBackgroundColorSelected),
		                              Color.green(mPdfFormBackgroundColorSelected),
		                              Color.blue(mPdfFormBackgroundColorSelected));
	}

	/**
	 * Highlight behind selected list box rows when the field is drawn with interactive styling.
	 */
	private static final Paint mPdfFormListBoxHighlightPaint = new Paint(mPdfFormBackgroundPaint);
	static
	{
		mPdfFormListBoxHighlightPaint.setARGB(Color.alpha(mPdfFormListBoxHighlightColor),
		                                                  Color.red(mPdfFormListBoxHighlightColor),
		                                                  Color.green(mPdfFormListBoxHighlightColor),
		                                                  Color.blue(mPdfFormListBoxHighlightColor));
	}

	/**
	 * Copies the disabled background paint, so it keeps FILL. Used for selected list box rows in
	 * disabled styling.
	 */
	private static final Paint mPdfFormDisabledListBoxHighlightPaint = new Paint(mPdfFormDisabledBackgroundPaint);
	static
	{
		mPdfFormDisabledListBoxHighlightPaint.setARGB(Color.alpha(mPdfFormListBoxDisabledHighlightColor),
		                                              Color.red(mPdfFormListBoxDisabledHighlightColor),
		                                              Color.green(mPdfFormListBoxDisabledHighlightColor),
		                                              Color.blue(mPdfFormListBoxDisabledHighlightColor));
	}


	/**
	 * Required fields get the same fill colour as unselected ones, so on screen they differ from
	 * plain fields only by the required border colour.
	 */
	private static final Paint mPdfFormRequiredBackgroundPaint = new Paint(mPdfFormBackgroundPaint);
	static
	{
		mPdfFormRequiredBackgroundPaint.setARGB(Color.alpha(mPdfFormBackgroundColorUnselected),
		                                                  Color.red(mPdfFormBackgroundColorUnselected),
		                                                  Color.green(mPdfFormBackgroundColorUnselected),
		                                                  Color.blue(mPdfFormBackgroundColorUnselected));
	}

	/**
	 * FILL paint in the selected background colour.
	 */
	private static final Paint mListBoxBackgroundPaint = new Paint(mPdfFormBackgroundPaint);
	static
	{
		mListBoxBackgroundPaint.setARGB(Color.alpha(mPdfFormBackgroundColorSelected),
		                                Color.red(mPdfFormBackgroundColorSelected),
		                                Color.green(mPdfFormBackgroundColorSelected),
		                                Color.blue(mPdfFormBackgroundColorSelected));
	}

	/**
	 * Round joins and caps make freehand strokes look continuous. The colour and width are set per
	 * annotation at draw time.
	 */
	private static final Paint mFreehandAnnotationPaint = new Paint();
	static
	{
		mFreehandAnnotationPaint.setAntiAlias(true);
		mFreehandAnnotationPaint.setDither(true);
		mFreehandAnnotationPaint.setStyle(Paint.Style.STROKE);
		mFreehandAnnotationPaint.setStrokeJoin(Paint.Join.ROUND);
		mFreehandAnnotationPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * Solid fill painted under the picture currently being edited, behind its overlay view.
	 */
	private static final Paint mPictureAnnotationPaint = new Paint();
	static
	{
		mPictureAnnotationPaint.setStyle(Paint.Style.FILL);
		mPictureAnnotationPaint.setARGB(Color.alpha(mPictureAnnotationbackgroundColor),
		                             Color.red(mPictureAnnotationbackgroundColor),
		                             Color.green(mPictureAnnotationbackgroundColor),
		                             Color.blue(mPictureAnnotationbackgroundColor));
	}

	/**
	 * Fill for a completed reading task, used in every input mode.
	 */
	private static final Paint mConfirmReadingDonePaint = new Paint();
	static
	{
		mConfirmReadingDonePaint.setColor(ContextCompat.getColor(AppContext.mContext, R.color.reading_task_done_filling));
	}

	/**
	 * Fill for a selected but unfinished reading task. Used only when the task is enabled and no
	 * input mode is active.
	 */
	private static final Paint mConfirmReadingProgressPaint = new Paint();
	static
	{
		mConfirmReadingProgressPaint.setColor(ContextCompat.getColor(AppContext.mContext, R.color.reading_task_inprogress_filling));
	}

	/**
	 * Fill for an enabled reading task that is neither completed nor selected, with no input mode
	 * active.
	 */
	private static final Paint mConfirmReadingUndonePaint = new Paint();
	static
	{
		mConfirmReadingUndonePaint.setColor(ContextCompat.getColor(AppContext.mContext, R.color.reading_task_undone_filling));
	}

	/**
	 * Fill for an unfinished reading task that is disabled or shown while another input mode is
	 * active.
	 */
	private static final Paint mConfirmReadingDisabledPaint = new Paint();
	static
	{
		mConfirmReadingDisabledPaint.setColor(ContextCompat.getColor(AppContext.mContext, R.color.reading_task_disabled_filling));
	}

	public static final int STDPRESSURE = 100;
	/**
	 * Full-scale pressure value. rePaintSignature divides by it, so a pressure of 512 with
	 * thickness 4 gives a stroke width of 2.
	 */
	public static final int STDMAXPRESSURE = 1024;

	/**
	 * In screen mode (matrix non-null) it draws every overlay type onto bitCanvas and returns
	 * null. In document mode (matrix null) it decodes the background on first need, draws only
	 * form fields and text annotations in document coordinates, and returns that bitmap. It
	 * returns null if no item on the page triggered the decode. Form fields and freehand
	 * annotations compare against the zero-based page; the other item types compare against page +
	 * 1.
	 */
	public static Bitmap prepareBackgroundImage(Canvas bitCanvas, BitmapReference background,
	                                            int page, int docRefNumber, Matrix matrix, InputMode inputMode,
	                                            ArrayList<PdfFormsGroup> formsGroups,
	                                            ArrayList<TextAnnotation> textAnnotations,
	                                            ArrayList<SignatureRectangle> sigRectangles,
	                                            ArrayList<PictureRectangle> pictureRectangles,
	                                            PictureAnnotationTouchImageView pictureAnnotationTouchImageView,
	                                            ArrayList<ReadingTaskRectangle> readingTaskRectangles,
	                                            PdfFormField currentFormField, EditText mFormFillingEditText, EditText mTextAnnotationEditText,
	                                            ArrayList<FreehandAnnotation> mFreehandAnnotations)
	{
		// Without a matrix there is no screen to draw on, and without a background there is no
		// document bitmap to create.
		if ((matrix == null) && (background == null))
		{
			return null;
		}

		Bitmap bitmap = null;
		// Turns on smoothing for both scratch paints, though the set() copies below overwrite
		// these flags with each source paint's own.
		mDocPaint.setDither(true);
		mDocPaint.setAntiAlias(true);
		mDocPaint.setFilterBitmap(true);

		mTextPaint.setDither(true);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setFilterBitmap(true);

		// Two-element point buffers. matrix.mapPoints converts docSize in place from document to
		// screen coordinates, so it is refilled before each mapping.
		float[] docSize = new float[2];
		float[] formFieldPosition = new float[2];
		// Resource switch that decides whether read-only fields are drawn at all.
		boolean renderReadOnly = AppContext.mResources.getBoolean(R.bool.pref_default_render_readOnly_formFields);
		for (PdfFormsGroup fieldGroup : formsGroups)
		{
			for (PdfFormField formField : fieldGroup.getFormFields())
			{
				// Form fields use the zero-based page index, unlike the other item types below.
				if (formField.getPositionPageIndex() != page
				        || formField.getDocRefNumber() != docRefNumber)
				{
					continue;
				}

				if (matrix != null)
				{
					// Only fields with an empty screen rect are mapped. A field mapped on an
					// earlier call keeps its old screen rect, even if the matrix has changed,
					// until that rect is emptied again.
					if (!formField.getDocRect().isEmpty()
					        && formField.getScreenRect().isEmpty())
					{
						formField.MapDoc2Screen(matrix);
					}
				}
				else if (bitmap == null)
				{
					// The background is decoded lazily on the first field of this page, so a page
					// with no matching items never decodes. A decode failure aborts the whole
					// render with null.
					bitmap = prepareBackgroundCanvas(bitCanvas, background);
					if (bitmap == null)
					{
						return null;
					}
				}
				RectF rect;
				Paint currentPaintToUse;
				float currentTextSize;
				if (matrix != null)
				{
					// Screen mode draws with the field's own paint, whose text size is already in
					// screen units.
					rect = formField.getScreenRect();
					formFieldPosition[0] = formField.getScreenPos()[0];
					formFieldPosition[1] = formField.getScreenPos()[1];
					mTextPaint.set(formField.getPaint());
					currentPaintToUse = formField.getPaint();
					currentTextSize = formField.getPaint().getTextSize();
				}
				else
				{
					// Document mode uses the document rect and position, and overrides the text
					// size with the document-space size.
					rect = formField.getDocRect();
					formFieldPosition[0] = formField.getDocPos()[0];
					formFieldPosition[1] = formField.getDocPos()[1];
					mDocPaint.set(formField.getPaint());
					mDocPaint.setTextSize(formField.getDocTextSize());
					mTextPaint.set(mDocPaint);
					currentPaintToUse = mDocPaint;
					currentTextSize = formField.getDocTextSize();
				}

				// Half the width and height as corner radii makes drawRoundRect draw an ellipse. A
				// 20 by 20 radio button gets radius 10, which is a full circle.
				float xRadius = rect.width() / 2.0f;
				float yRadius = rect.height() / 2.0f;

				// drawFormField decides whether the field appears at all. drawBorderWithFill then
				// picks interactive or disabled styling for a visible field.
				boolean drawFormField = true;
				boolean drawBorderWithFill = true;
				// is ReadOnly form field renderReadOnly is not set do not draw it
				if (formField.isReadonly() && !renderReadOnly &&
				        (
				             (WorkstepDocumentHandler.mWorkstepDocument == null) || (WorkstepDocumentHandler.mWorkstepDocument != null && !WorkstepDocumentHandler.mWorkstepDocument.isTemplateCreatedDocument())
				        )
				   )
				{
					// A read-only field is hidden only when there is no workstep document or the
					// document was not created from a template.
					drawFormField = false;
				}

				// Disabled styling applies when any of these holds: the group is disabled, the
				// field is read-only, another group's field is being filled, an annotation, lock
				// or picture mode is active, or the document is missing, finished or rejected.
				if (!fieldGroup.isEnabled()
				        || formField.isReadonly()
				        || (currentFormField != null && currentFormField.getFormsGroup() != fieldGroup)
				        || inputMode == InputMode.TextAnnotation
				        || inputMode == InputMode.DocumentLock
				        || inputMode == InputMode.FreehandAnnotation
				        || WorkstepDocumentHandler.mWorkstepDocument == null
				        || WorkstepDocumentHandler.mWorkstepDocument.isFinishedOrRejected()
				        || inputMode == InputMode.PictureAnnotation)
				{
					drawBorderWithFill = false;
				}

				if (drawBorderWithFill)
				{
					if (formField.isSelected()) // in Case it is under
												// current filling for example
					{
						if (formField.getType() == PdfFormFieldType.radioButton)
						{
							bitCanvas.drawRoundRect(rect, xRadius, yRadius, mPdfFormBackgroundSelectedPaint);
						}
						else
						{

							bitCanvas.drawRect(rect, mPdfFormBackgroundSelectedPaint);
						}
					}
					else if (formField.isRequired())
					{
						if (formField.getType() == PdfFormFieldType.radioButton)
						{
							bitCanvas.drawRoundRect(rect, xRadius, yRadius, mPdfFormRequiredBackgroundPaint);
						}
						else
						{
							bitCanvas.drawRect(rect, mPdfFormRequiredBackgroundPaint);
						}
					}
					else
					{
						if (formField.getType() == PdfFormFieldType.radioButton)
						{
							bitCanvas.drawRoundRect(rect, xRadius, yRadius, mPdfFormBackgroundPaint);
						}
						else
						{
							bitCanvas.drawRect(rect, mPdfFormBackgroundPaint);
						}
					}
				}
				else if (drawFormField)
				{
					// A visible field in disabled styling gets the disabled fill, with the same
					// round shape for radio buttons.
					if (formField.getType() == PdfFormFieldType.radioButton)
					{
						bitCanvas.drawRoundRect(rect, xRadius, yRadius, mPdfFormDisabledBackgroundPaint);
					}
					else
					{
						bitCanvas.drawRect(rect, mPdfFormDisabledBackgroundPaint);
					}
				}

				// Text boxes draw their value in one of two ways. Either the live EditText is
				// placed over the field, or the text is drawn as a single ellipsized line or as
				// wrapped lines.
				if (formField.getType() == PdfFormFieldType.textBox && drawFormField)
				{
					boolean doitNormally = true;
					// While the form-filling EditText is visible, the selected field is covered by
					// it. Drawing the canvas text as well would show the value twice.
					if (matrix != null && mFormFillingEditText != null && mFormFillingEditText.getVisibility() == View.VISIBLE)
					{
						if (formField.isSelected())
						{
							doitNormally = false;
							// Current filling Editbox
							mTextScreenRect.set(formField.getDocRect().left + 2, formField.getDocRect().top + 2, formField.getDocRect().right - 1, formField.getDocRect().bottom - 1);
							// The document rect is inset by 2 units on the left and top and by 1
							// on the right and bottom, then mapped to the screen for the EditText
							// bounds.
							matrix.mapRect(mTextScreenRect);
							updateFormFillingEditText(mFormFillingEditText, mTextScreenRect, formField.getPaint().getTextSize());
						}
					}
					if (doitNormally)
					{
						TextBox tb = (TextBox) formField;
						String value;
						// Screen mode shows the value as edited on screen, and document mode the
						// stored value. The baseline sits 1 unit right of the position and 4 units
						// above the bottom: position y 100 with height 20 gives baseline 116.
						if (matrix != null)
						{
							value = tb.getValueOnScreen();
							docSize[0] = tb.getDocPos()[0] + 1;
							docSize[1] = tb.getDocPos()[1] + tb.getDocRect().height() - 4;
							matrix.mapPoints(docSize);
						}
						else
						{
							value = tb.getValue();
							docSize[0] = tb.getDocPos()[0] + 1;
							docSize[1] = tb.getDocPos()[1] + tb.getDocRect().height() - 4;
						}

						if (value != null)
						{
							// Three units of the rect width are reserved as margin, so a 100-wide
							// box wraps text at 97.
							float limitedWrapWidth = rect.width() - 1 - 2;

							if (!tb.isMultiLine())
							{
								// A non-empty password is drawn as exactly five bullets, whatever
								// its length. An empty password stays empty.
								if(tb.isPassword() && !TextUtils.isEmpty(value))
								{
									value = StringUtils.repeat('\u2022', 5);
								}

								CharSequence cutOffString = TextUtils.ellipsize(value,
								                                                mTextPaint,
								                                                limitedWrapWidth,
								                                                TextUtils.TruncateAt.END);
								bitCanvas.drawText((String) cutOffString, docSize[0], docSize[1], currentPaintToUse);
							}
							else
							{
								// loc is the index in value where the text not yet drawn begins.
								int loc = 0;
								CharSequence cutOffString = value;
								// 1. line before because of position from underside of text we need to start
								// from 1 not from 0
								int maxLines = (int) (rect.height() / currentTextSize);
								int k = 1;
								// One line per iteration. The loop stops when the rows run out or
								// when the whole value has been consumed.
								while (k <= maxLines && cutOffString.length() > 0)
								{
									if (loc >= value.length())
									{
										break;
									}
									if (k == maxLines)
									{
										// The last available row gets all remaining text, cut with
										// an ellipsis at the wrap width.
										cutOffString = TextUtils.ellipsize(cutOffString, mTextPaint, limitedWrapWidth, TextUtils.TruncateAt.END);
										docSize[0] = tb.getDocPos()[0] + 1;
										// Each baseline is k text heights below the position,
										// minus 3. With text size 12, row 2 lands 21 units down
										// before mapping.
										docSize[1] = tb.getDocPos()[1] + (tb.getDocTextSize() * k) - 3;
										if (matrix != null)
										{
											matrix.mapPoints(docSize);
										}

										bitCanvas.drawText((String) cutOffString, docSize[0], docSize[1], currentPaintToUse);
									}
									else
									{
										char[] chars = cutOffString.toString().toCharArray();
										// Measurement is limited to the text before the next
										// newline, so an explicit line break always ends the
										// current row.
										int lineBreakPosition = cutOffString.toString().indexOf("\n");
										int length = lineBreakPosition >= 0 ? lineBreakPosition : chars.length;

										// breakText returns how many characters fit in the wrap
										// width. The substring is taken from value at loc because
										// cutOffString always holds value from loc onward.
										int count = currentPaintToUse.breakText(chars, 0, length, limitedWrapWidth, null);
										cutOffString = value.substring(loc, loc + count);

										docSize[0] = tb.getDocPos()[0] + 1;
										docSize[1] = tb.getDocPos()[1] + (tb.getDocTextSize() * k) - 3;
										if (matrix != null)
										{
											matrix.mapPoints(docSize);
										}
										bitCanvas.drawText((String) cutOffString, docSize[0], docSize[1], currentPaintToUse);
										// skip the line break itself
										if ((count == length) && (length < chars.length))
										{
											++loc;
										}
										loc += count;
										cutOffString = value.substring(loc, value.length());
									}
									k++;
								}
							}
						}
					}
				}
				else if (formField.getType() == PdfFormFieldType.listBox && drawFormField)
				{
					// Shows a window of rows around the first selected item. lineHeight is the
					// number of rows that fit, and up to half of them go before the selection.
					ListBox lb = (ListBox) formField;
					float limitedWrapWidth = rect.width() - 1 - 2;
					int lineHeight = (int) (rect.height() / currentPaintToUse.getTextSize());
					int itemsTotal = lb.getItems().size();
					int itemsBeforeSelection = lineHeight / 2;
					ListBoxItem li;
					int firstSelectedItemIndex = lb.getFirstSelectedItemIndex();
					// With no selection, the window starts at the first item.
					if (firstSelectedItemIndex < 0)
					{
						firstSelectedItemIndex = 0;
					}
					// Near the top, the window cannot start before index 0. Selected index 1 with
					// 5 rows gives firstItemIndex 0.
					if (firstSelectedItemIndex < itemsBeforeSelection)
					{
						itemsBeforeSelection = firstSelectedItemIndex;
					}
					int firstItemIndex = firstSelectedItemIndex - itemsBeforeSelection;
					int maxItemIndex = firstItemIndex + lineHeight;
					// The end is clamped to the item count, but the start is not moved back. With
					// 20 items, 5 rows and selection 19, the window is 17 to 19, so only three
					// rows are drawn.
					if (maxItemIndex > itemsTotal)
					{
						maxItemIndex = itemsTotal;
					}

					int k = 1;
					for (int i = firstItemIndex; i < maxItemIndex; i++)
					{
						li = lb.getItem(i);
						if (li.isSelectedOnScreen())
						{
							// The highlight spans row k, from k-1 to k text heights below the
							// field's top, in the coordinate space chosen above.
							mTextScreenRect.set(formFieldPosition[0], formFieldPosition[1] + currentTextSize *(k - 1), formFieldPosition[0] + rect.width(), formFieldPosition[1] + currentTextSize * k);
							bitCanvas.drawRect(mTextScreenRect,
							                   (drawBorderWithFill)? mPdfFormListBoxHighlightPaint : mPdfFormDisabledListBoxHighlightPaint);
						}

						String value;
						docSize[0] = lb.getDocPos()[0] + 1;
						// The list baseline is only 1 unit above the row bottom, which is tighter
						// than the 3 used by multi-line text boxes.
						docSize[1] = lb.getDocPos()[1] + (lb.getDocTextSize() * k) - 1;
						if (matrix != null)
						{
							matrix.mapPoints(docSize);
							// The screen value reflects uncommitted on-screen edits, and getValue
							// the stored value.
							value = li.getScreenValue();
						}
						else
						{
							value = li.getValue();
						}
						CharSequence cutOffString = TextUtils.ellipsize(value,
						                                                mTextPaint,
						                                                limitedWrapWidth,
						                                                TextUtils.TruncateAt.END);
						bitCanvas.drawText((String) cutOffString, docSize[0], docSize[1], currentPaintToUse);
						k++;
					}
				}
				else if (formField.getType() == PdfFormFieldType.checkBox && drawFormField)
				{
					CheckBox cb = (CheckBox) formField;
					boolean isChecked;
					// The screen state is shown while editing and the stored state in document
					// mode. An unchecked box draws nothing beyond its fill and border.
					if (matrix != null)
					{
						isChecked = cb.isCheckedOnScreen();
					}
					else
					{
						isChecked = cb.isChecked();
					}
					if (isChecked)
					{
						if (drawBorderWithFill)
						{
							mSizeRect.set(0, 0, mCheckBoxBitmap.getWidth(), mCheckBoxBitmap.getHeight());
							// The whole check bitmap is scaled into the field rect, whatever the
							// rect's aspect ratio.
							bitCanvas.drawBitmap(mCheckBoxBitmap, mSizeRect, rect, mRectpaint);
						}
						else
						{
							mSizeRect.set(0, 0, mCheckBoxDisabledBitmap.getWidth(), mCheckBoxDisabledBitmap.getHeight());
							bitCanvas.drawBitmap(mCheckBoxDisabledBitmap, mSizeRect, rect, mRectDisabledPaint);
						}
					}
				}
				else if (formField.getType() == PdfFormFieldType.radioButton && drawFormField)
				{
					RadioButton cb = (RadioButton) formField;
					boolean isChecked;
					// Radio buttons follow the same rule as check boxes: only a checked button
					// gets its mark bitmap.
					if (matrix != null)
					{
						isChecked = cb.isCheckedOnScreen();
					}
					else
					{
						isChecked = cb.isChecked();
					}
					if (isChecked)
					{
						if (drawBorderWithFill)
						{
							mSizeRect.set(0, 0, mRadioButtonBitmap.getWidth(), mRadioButtonBitmap.getHeight());
							bitCanvas.drawBitmap(mRadioButtonBitmap, mSizeRect, rect, mRectpaint);
						}
						else
						{
							mSizeRect.set(0, 0, mRadioButtonDisabledBitmap.getWidth(), mRadioButtonDisabledBitmap.getHeight());
							bitCanvas.drawBitmap(mRadioButtonDisabledBitmap, mSizeRect, rect, mRectDisabledPaint);
						}
					}
				}
				else if (formField.getType() == PdfFormFieldType.comboBox && drawFormField)
				{
					ComboBox cb = (ComboBox) formField;
					// The combo box drawable is stretched over the field rect, truncated to whole
					// pixels.
					mComboBoxDrawable.setBounds((int) rect.left,
					                            (int) rect.top,
					                            (int) rect.right,
					                            (int) rect.bottom);
					mComboBoxDrawable.draw(bitCanvas);
					// Beyond the usual 3-unit margin, another 20 units of the width are kept free
					// of the title text.
					float limitedWrapWidth = rect.width() - 1 - 2 - 20;
					CharSequence cutOffString = TextUtils.ellipsize(cb.getSpinnerTitle(),
					                                                mTextPaint,
					                                                limitedWrapWidth,
					                                                TextUtils.TruncateAt.END);
					docSize[0] = cb.getDocPos()[0] + 1;
					// Same baseline rule as single-line text boxes: 1 unit in and 4 units above
					// the bottom.
					docSize[1] = cb.getDocPos()[1] + (cb.getDocRect().height()) - 4;
					if (matrix != null)
					{
						matrix.mapPoints(docSize);
					}
					bitCanvas.drawText((String) cutOffString, docSize[0], docSize[1], currentPaintToUse);
				}

				// Borders are drawn last so they sit on top of the field content. Required fields
				// keep the required colour even in disabled styling.
				if (drawFormField)
				{
					if (drawBorderWithFill)
					{
						if (formField.getType() == PdfFormFieldType.radioButton)
						{
							bitCanvas.drawRoundRect(rect, xRadius, yRadius, (formField.isRequired()) ? mRequiredRectPaint : mRectpaint);
						}
						else
						{
							bitCanvas.drawRect(rect, (formField.isRequired()) ? mRequiredRectPaint : mRectpaint);
						}
					}
					else
					{
						if (formField.getType() == PdfFormFieldType.radioButton)
						{
							bitCanvas.drawRoundRect(rect, xRadius, yRadius, (formField.isRequired()) ? mRequiredRectPaint : mRectDisabledPaint);
						}
						else
						{
							bitCanvas.drawRect(rect, (formField.isRequired()) ? mRequiredRectPaint : mRectDisabledPaint);
						}
					}
				}
			}
		}

		// Reading tasks use the one-based page number. Their screen rect is mapped from the
		// document rect only while it is empty.
		if (readingTaskRectangles != null)
		{
			for (ReadingTaskRectangle readingTaskRectangle : readingTaskRectangles)
			{
				if (readingTaskRectangle.getPage() != page + 1
				        || readingTaskRectangle.getDocRefNumber() != docRefNumber)
				{
					continue;
				}

				if (!readingTaskRectangle.getDocRect().isEmpty()
				&& readingTaskRectangle.getScreenRect().isEmpty())
				{
					matrix.mapRect(readingTaskRectangle.getScreenRect(), readingTaskRectangle.getDocRect());
				}

				mConfirmRect.set(0,
						0,
						(int) Math.ceil(readingTaskRectangle.mPDF_Width),
						(int) Math.ceil(readingTaskRectangle.mPDF_Height));
				// Progress colours are used only when the task is enabled and no input mode is
				// active. A completed task always gets the done fill.
				if (readingTaskRectangle.mIsEnabled && inputMode == InputMode.None)
				{
					if (readingTaskRectangle.isCompleted())
					{
						bitCanvas.drawRect(readingTaskRectangle.getScreenRect(), mConfirmReadingDonePaint);
					}
					else if (readingTaskRectangle.isSelected())
					{
						bitCanvas.drawRect(readingTaskRectangle.getScreenRect(), mConfirmReadingProgressPaint);
					}
					else
					{
						bitCanvas.drawRect(readingTaskRectangle.getScreenRect(), mConfirmReadingUndonePaint);
					}
				}
				else
				{
					if (readingTaskRectangle.isCompleted())
					{
						bitCanvas.drawRect(readingTaskRectangle.getScreenRect(), mConfirmReadingDonePaint);
					}
					else
					{
						bitCanvas.drawRect(readingTaskRectangle.getScreenRect(), mConfirmReadingDisabledPaint);
					}
				}

				Rect screenRect = new Rect();
				// Drawables need integer bounds, so the screen rect is rounded to the nearest
				// pixels.
				readingTaskRectangle.getScreenRect().round(screenRect);
				// The required border is shown only until the task is completed. After that it
				// gets the normal border.
				if (readingTaskRectangle.mRequired && !readingTaskRectangle.isCompleted())
				{
					TouchImageViewPager.mConfirmReadingBorderRequired.setBounds(screenRect);
					TouchImageViewPager.mConfirmReadingBorderRequired.draw(bitCanvas);
				}
				else
				{
					TouchImageViewPager.mConfirmReadingBorder.setBounds(screenRect);
					TouchImageViewPager.mConfirmReadingBorder.draw(bitCanvas);

				}
			}
		}

		// Text annotations use the one-based page number, and any annotation without text is
		// skipped.
		for (TextAnnotation ta : textAnnotations)
		{
			if (ta.mPage != page + 1 || ta.mText == null
			        || ta.mDocRefNumber != docRefNumber)
			{
				continue;
			}

			Paint textAnnotationPaint;
			RectF textAnnotationRect;
			if (matrix != null)
			{
				if (!ta.mDocRect.isEmpty()
				        && ta.mScreenRect.isEmpty())
				{
					ta.MapDoc2Screen(matrix);
				}
				textAnnotationPaint = ta.mPaint;
				docSize[0] = ta.mScreenPos[0];
				docSize[1] = ta.mScreenPos[1];
				textAnnotationRect = ta.mScreenRect;
			}
			else
			{
				// In document mode the background may still be undecoded here when the page has
				// annotations but no form fields.
				if (bitmap == null)
				{
					bitmap = prepareBackgroundCanvas(bitCanvas, background);
					if (bitmap == null)
					{
						return null;
					}
				}
				// The annotation paint is copied into the scratch paint so that setting the
				// document text size does not change the annotation's own paint.
				mDocPaint.set(ta.mPaint);
				mDocPaint.setTextSize(ta.mDocTextSize);

				textAnnotationPaint = mDocPaint;
				docSize[0] = ta.mDocPos[0];
				docSize[1] = ta.mDocPos[1];
				textAnnotationRect = ta.mDocRect;
			}
			if (matrix != null)
			{
				// While this annotation is being edited, the EditText covers it. The canvas text
				// is drawn underneath only when mValid is false.
				if (inputMode == InputMode.TextAnnotation && ta.mSelected)
				{
					updateTextAnnotationEditText(mTextAnnotationEditText, textAnnotationRect, textAnnotationPaint.getTextSize());
					if (!ta.mValid)
					{
						bitCanvas.drawText(ta.mText, docSize[0], docSize[1], textAnnotationPaint);
					}
				}
				else
				{
					bitCanvas.drawText(ta.mText, docSize[0], docSize[1], textAnnotationPaint);
				}
				// Border priority: selected, then FormField mode (disabled colour), then the plain
				// border. Document mode draws the text with no border.
				if (ta.mSelected)
				{
					bitCanvas.drawRect(textAnnotationRect, mRectSelPaint);
				}
				else if (inputMode == InputMode.FormField)
				{
					bitCanvas.drawRect(textAnnotationRect, mRectDisabledPaint);
				}
				else
				{
					bitCanvas.drawRect(textAnnotationRect, mRectpaint);
				}
			}
			else
			{
				bitCanvas.drawText(ta.mText, docSize[0], docSize[1], textAnnotationPaint);
			}
		}
		// Document mode ends here, so signature frames, picture frames and freehand ink never
		// reach the document bitmap.
		if (matrix == null)
		{
			return bitmap;
		}

		for (SignatureRectangle sigRec : sigRectangles)
		{
			// Signature rectangles use the one-based page number.
			if (sigRec.getPage() != page + 1
			        || sigRec.getDocRefNumber() != docRefNumber)
			{
				continue;
			}

			boolean drawTransactionCodeLayer = false;
			// The frame style depends on the signature type SignatureParams resolves from the
			// field's parameters and allowed types.
			if (SignatureParams.getSigType(sigRec.mParamsBundle, sigRec.mAllowedSigTypes) == SigType.transactioncode)
			{
				drawTransactionCodeLayer = true;
			}

			if (!sigRec.getDocRect().isEmpty()
			        && sigRec.getScreenRect().isEmpty())
			{
				matrix.mapRect(sigRec.getScreenRect(), sigRec.getDocRect());
			}
			// Completed signatures get no frame from this method.
			if (!sigRec.mIsCompleted)
			{
				Rect screenRect = new Rect();
				sigRec.getScreenRect().round(screenRect);
				// Branches are tried in order: inactive, selected, required, plain. Each is gated
				// on its 9-patch being loaded but draws the matching bitmap. Any active input mode
				// selects the inactive frame when that asset exists.
				if (mInactiveRect9Patch != null
				&& (!sigRec.mIsEnabled || inputMode != InputMode.None || inputMode == InputMode.DocumentLock))
				{
					mSizeRect.set(0, 0, mInactiveRectBitmap.getWidth(), mInactiveRectBitmap.getHeight());
					bitCanvas.drawBitmap(mInactiveRectBitmap, mSizeRect, sigRec.getScreenRect(), mRectSelPaint);
				}
				else if (mRectSelected9Patch != null
				&& (sigRec.mIsEnabled && sigRec.mSelected || inputMode != InputMode.None))
				{
					// Transaction-code fields use their own frame when that asset exists. Ad-hoc
					// signatures have a separate selected frame, and all others get the standard
					// one.
					if (drawTransactionCodeLayer && mTransactionCodeRectSelected9Patch != null) {
						mSizeRect.set(0, 0, mTransactionCodeRectSelectedBitmap.getWidth(), mTransactionCodeRectSelectedBitmap.getHeight());
						bitCanvas.drawBitmap(mTransactionCodeRectSelectedBitmap, mSizeRect, sigRec.getScreenRect(), mRectSelPaint);
					}
					else if (sigRec.isSignatureAdhoc()) {
						mSizeRect.set(0, 0, mAdhocSelectedRectBitmap.getWidth(), mAdhocSelectedRectBitmap.getHeight());
						bitCanvas.drawBitmap(mAdhocSelectedRectBitmap, mSizeRect, sigRec.getScreenRect(), mRectSelPaint);
					}
					else
					{
						mSizeRect.set(0, 0, mRectSelectedBitmap.getWidth(), mRectSelectedBitmap.getHeight());
						bitCanvas.drawBitmap(mRectSelectedBitmap, mSizeRect, sigRec.getScreenRect(), mRectSelPaint);
					}
				}
				else if (mRectRequired9Patch != null
				&& sigRec.mIsEnabled && sigRec.mRequired && inputMode == InputMode.None)
				{
					if (drawTransactionCodeLayer && mTransactionCodeRectRequired9Patch != null){
						mSizeRect.set(0, 0, mTransactionCodeRectRequiredBitmap.getWidth(), mTransactionCodeRectRequiredBitmap.getHeight());
						bitCanvas.drawBitmap(mTransactionCodeRectRequiredBitmap, mSizeRect, sigRec.getScreenRect(), mRectSelPaint);
					} else {
						mSizeRect.set(0, 0, mRectRequiredBitmap.getWidth(), mRectRequiredBitmap.getHeight());
						bitCanvas.drawBitmap(mRectRequiredBitmap, mSizeRect, sigRec.getScreenRect(), mRectSelPaint);
					}
				}
				else if (mRect9Patch != null)
				{
					if (drawTransactionCodeLayer && mTransactionCodeRect9Patch != null){
						mSizeRect.set(0, 0, mTransactionCodeRectBitmap.getWidth(), mTransactionCodeRectBitmap.getHeight());
						bitCanvas.drawBitmap(mTransactionCodeRectBitmap, mSizeRect, sigRec.getScreenRect(), mRectSelPaint);
					}
					else if (sigRec.isSignatureAdhoc()) {
						mSizeRect.set(0, 0, mAdhocRectBitmap.getWidth(), mAdhocRectBitmap.getHeight());
						bitCanvas.drawBitmap(mAdhocRectBitmap, mSizeRect, sigRec.getScreenRect(), mRectSelPaint);
					}
					else
					{
						mSizeRect.set(0, 0, mRectBitmap.getWidth(), mRectBitmap.getHeight());
						bitCanvas.drawBitmap(mRectBitmap, mSizeRect, sigRec.getScreenRect(), mRectSelPaint);
					}
				}
			}
		}

		for (PictureRectangle pictureRectangle : pictureRectangles)
		{
			if (pictureRectangle.getPage() != page + 1
			        || pictureRectangle.getDocRefNumber() != docRefNumber)
			{
				continue;
			}

			// Picture fields map their picture rect, not a document rect, into the screen rect,
			// and only while the screen rect is empty.
			if (matrix != null && !pictureRectangle.getPictureRect().isEmpty()
			        && pictureRectangle.getScreenRect().isEmpty())
			{
				matrix.mapRect(pictureRectangle.getScreenRect(), pictureRectangle.getPictureRect());
			}

			// ohne Sonderbehandlung funktioniert das Bild wird nicht upgedated
			if (matrix != null && inputMode == InputMode.PictureAnnotation
			        && pictureRectangle.mId.equals(pictureAnnotationTouchImageView.getmPictureRectangleID()))
			{
				bitCanvas.drawRect(pictureRectangle.getScreenRect(), mPictureAnnotationPaint);
				updatePictureAnnotationImageView(pictureAnnotationTouchImageView, pictureRectangle.getScreenRect());
				continue;
			}

			// Completed pictures draw nothing here.
			if (pictureRectangle.mIsCompleted)
			{
				continue;
			}

			Rect screenRect = new Rect();
			pictureRectangle.getScreenRect().round(screenRect);
			// Frame priority: disabled (field disabled or any input mode), required, fixed for
			// non-ad-hoc pictures, zoomable for ad-hoc ones. Each branch runs only when its
			// drawable is loaded.
			if (mPictureRectBitmapDisabled != null
			        && (!pictureRectangle.mIsEnabled || inputMode != InputMode.None))
			{
				mPictureRectBitmapDisabled.setBounds(screenRect);
				mPictureRectBitmapDisabled.draw(bitCanvas);
			}
			else if (mPictureRectBitmapRequired != null
			        && pictureRectangle.mIsEnabled && pictureRectangle.mIsRequired
			        && inputMode == InputMode.None)
			{
				mPictureRectBitmapRequired.setBounds(screenRect);
				mPictureRectBitmapRequired.draw(bitCanvas);
			}
			else if (mPictureRectBitmapFix != null && inputMode == InputMode.None
			        && !pictureRectangle.isPictureAdhoc())
			{
				mPictureRectBitmapFix.setBounds(screenRect);
				mPictureRectBitmapFix.draw(bitCanvas);
			}
			else if (mPictureRectBitmapZoomable != null &&
					inputMode == InputMode.None && pictureRectangle.isPictureAdhoc())
			{
				mPictureRectBitmapZoomable.setBounds(screenRect);
				mPictureRectBitmapZoomable.draw(bitCanvas);
			}
		}

		// Every annotation shares one paint. Its colour and width are set before the page check,
		// so non-matching annotations still change the paint.
		if (mFreehandAnnotations != null)
		{
			Paint freehandAnnotationPath;
			for (int i = 0; i < mFreehandAnnotations.size(); i++)
			{
				FreehandAnnotation fa = mFreehandAnnotations.get(i);
				freehandAnnotationPath = mFreehandAnnotationPaint;
				freehandAnnotationPath.setColor(fa.getColor());
				// The width is scaled by the matrix scale. A thickness of 3 pixels at scale 2 is
				// drawn 6 pixels wide.
				freehandAnnotationPath.setStrokeWidth(fa.getThicknessPixel() * TouchImageView.getScaleFromMatrix(matrix));
				if (fa.getPageIndex() == page && fa.getDocRefNumber() == docRefNumber)
				{
					// The path is built in screen pixels from the matrix, then reset after
					// drawing.
					Path dp = fa.toScreenPathsPixel(matrix);
					{
						bitCanvas.drawPath(dp, freehandAnnotationPath);
						dp.reset();
					}
				}
			}
		}

		// In screen mode the result is already on the caller's canvas, so there is no bitmap to
		// return.
		return null;
	}

	/**
	 * Places the picture overlay view exactly over the rect, truncating to whole pixels. The view
	 * must sit in a RelativeLayout for the cast to hold, and nothing happens if either argument is
	 * null.
	 */
	public static void updatePictureAnnotationImageView(PictureAnnotationTouchImageView pictureAnnotationTouchImageView, RectF rectangle)
	{
		if (pictureAnnotationTouchImageView != null
		        && rectangle != null)
		{
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pictureAnnotationTouchImageView.getLayoutParams();
			lp.leftMargin = (int) rectangle.left;
			lp.topMargin = (int) rectangle.top;
			lp.width = (int) rectangle.width();
			lp.height = (int) rectangle.height();
			pictureAnnotationTouchImageView.setLayoutParams(lp);
		}
	}

	/**
	 * Decodes the background file with the shared options and attaches the result to bitCanvas. It
	 * returns null when there is no background or file path, when decoding fails, or when memory
	 * runs out.
	 */
	public static Bitmap prepareBackgroundCanvas(Canvas bitCanvas,
	                                              BitmapReference background)
	{
		if (background == null)
		{
			return null;
		}
		Bitmap bitmap;
		if (background.getPath2File() != null)
		{
			try
			{
				bitmap = BitmapFactory.decodeFile(background.getPath2File(), mBitmapOpts);
			}
			catch (OutOfMemoryError ooe)
			{
				ooe.printStackTrace();
				return null;
			}
		}
		else
		{
			return null;
		}

		if (bitmap == null)
		{
			return null;
		}

		// Canvas.setBitmap needs a mutable bitmap, so the decoded image goes through
		// Bitmaps.convertToMutable in the preferred config before being attached.
		bitmap = Bitmaps.convertToMutable(bitmap, mBitmapOpts.inPreferredConfig);
		bitCanvas.setBitmap(bitmap);
		return bitmap;
	}

	/**
	 * When isDemoVersion is set, draws a red watermark across the bitmap's centre, rotated 25
	 * degrees counter-clockwise. The caller's paint is left red, FILL and at the final text size.
	 */
	public static void generateDemoUsageForSignature(boolean isDemoVersion, Bitmap resultBitmap, Paint paint, Canvas bitCanvas)
	{
		if (!isDemoVersion)
		{
			return;
		}
		int resultHeight = resultBitmap.getHeight();
		int resultWidth = resultBitmap.getWidth();
		Rect textBounds = new Rect();
		String demoMsg = "For demonstration only!";
		// determine MAX size
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.FILL);
		// The starting size is a sixth of the shorter side: 600 by 300 gives 50. It then shrinks
		// one unit at a time until the text width fits the bitmap width.
		int textSize = (Math.min(resultHeight, resultWidth)) / 6;

		paint.setTextSize(textSize);
		paint.getTextBounds(demoMsg, 0, demoMsg.length(), textBounds);
		int textHeight = textBounds.height();
		int textWidth = textBounds.width();

		while (textWidth > resultWidth)
		{
			paint.setTextSize(--textSize);
			paint.getTextBounds(demoMsg, 0, demoMsg.length(), textBounds);
			textHeight = textBounds.height();
			textWidth = textBounds.width();
		}

		// now rotate to angle
		bitCanvas.save();
		int xPos = resultWidth / 2;
		int yPos = resultHeight / 2;
		bitCanvas.rotate(-25, xPos, yPos);

		// The text is centred on the rotation point. An x outside the bitmap falls back to 0, and
		// a y outside it falls back to the bottom edge.
		xPos -= textWidth / 2;
		if (xPos < 0 || xPos > resultWidth)
		{
			xPos = 0;
		}
		yPos -= textHeight / 2;
		if (yPos < 0 || yPos > resultHeight)
		{
			yPos = resultHeight;
		}
		bitCanvas.drawText(demoMsg, xPos, yPos, paint);
		// finally turn it back
		bitCanvas.restore();
	}

	/**
	 * Puts the form-filling EditText over the rect in pixels. The text size is given in pixels so
	 * it matches the screen-scaled paint size used for canvas text.
	 */
	public static void updateFormFillingEditText(EditText formFillingEditText, RectF rectangle, float textSize)
	{
		if (formFillingEditText == null)
		{
			return;
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) formFillingEditText.getLayoutParams();
		lp.leftMargin = (int) rectangle.left;
		lp.topMargin = (int) rectangle.top;
		lp.width = (int) rectangle.width();
		lp.height = (int) rectangle.height();
		formFillingEditText.setLayoutParams(lp);
		formFillingEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	/**
	 * Positions the annotation EditText at the rect's top-left but lets it wrap its content
	 * instead of taking the rect's size. The text size is in pixels.
	 */
	public static void updateTextAnnotationEditText(EditText annotationEt, RectF rectangle, float textSize)
	{
		if (annotationEt == null)
		{
			return;
		}
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) annotationEt.getLayoutParams();
		lp.leftMargin = (int) rectangle.left;
		lp.topMargin = (int) rectangle.top;
		lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		annotationEt.setLayoutParams(lp);
		annotationEt.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

	}

	/**
	 * Strokes the packets as path segments. A run of equal pressure becomes one smoothed path, a
	 * pressure change flushes the run at a width scaled by the previous pressure, and zero
	 * pressure lifts the pen. packets must be non-empty, and colorPerPacket at least as long. Only
	 * the paint colour is restored at the end.
	 */
	public static void rePaintSignature(Canvas canvas,
	                                    Paint paintBrush,
	                                    Path signaturePath,
	                                    ArrayList<Packet> packets,
	                                    int[] colorPerPacket,
	                                    float selectedThickness,
	                                    float xTranslation,
	                                    float yTranslation)
	{
		float selectedThicknessDivided = selectedThickness;
		Paint curPaint = paintBrush;
		curPaint.setStrokeWidth(selectedThicknessDivided);

		// The caller's path is reused, so it is cleared before the first packet is added.
		signaturePath.reset();

		boolean cleanPathEachIteration = false;

		int colorBeforeDraw = paintBrush.getColor();
		signaturePath.moveTo(packets.get(0).getXF() + xTranslation, packets.get(0).getYF() + yTranslation);
		float oldPacketX = packets.get(0).getXF() + xTranslation;
		float oldPacketY = packets.get(0).getYF() + yTranslation;
		float oldPressure = packets.get(0).getPressureF();
		float packetX;
		float packetY;
		float pressure;
		Packet tempPacket;
		for (int i = 0; i < packets.size(); i++)
		{
			tempPacket = packets.get(i);
			// The colour is set per packet but applied only when a path is drawn, so each flushed
			// segment takes the colour of the packet that ended it.
			curPaint.setColor(colorPerPacket[i]);
			pressure = tempPacket.getPressureF();
			packetX = tempPacket.getXF() + xTranslation;
			packetY = tempPacket.getYF() + yTranslation;

			// After a flush or pen lift the path is empty, and the next packet starts a new stroke
			// at its own position with its pressure as the reference.
			if (signaturePath.isEmpty())
			{
				signaturePath.moveTo(oldPacketX = packetX, oldPacketY = packetY);
				oldPressure = pressure;
			}

			if (pressure > 0)
			{

				if (pressure == oldPressure)
				{
					// Quadratic segments use the previous packet as control point and end at the
					// midpoint. From (0,0) to (10,4) the curve ends at (5,2), which smooths the
					// corners.
					signaturePath.quadTo(oldPacketX, oldPacketY, (packetX + oldPacketX) / 2, (packetY + oldPacketY) / 2);
					oldPacketX = packetX;
					oldPacketY = packetY;

					cleanPathEachIteration = false;
				}
				else
				{
					// stroke width follows the pressure of the previous packet
					curPaint.setStrokeWidth(oldPressure / (float) Draw.STDMAXPRESSURE * selectedThicknessDivided);

					signaturePath.quadTo(oldPacketX, oldPacketY, (packetX + oldPacketX) / 2, (packetY + oldPacketY) / 2);
					// Moves the curve's end from the midpoint onto the real packet, so the flushed
					// segment meets the start of the next one.
					signaturePath.setLastPoint(packetX, packetY);

					canvas.drawPath(signaturePath, curPaint);
					cleanPathEachIteration = true;

					signaturePath.reset();
					// moveTo followed by lineTo to the same point leaves the path non-empty, so
					// the next packet continues the run here instead of restarting.
					signaturePath.moveTo(packetX, packetY);
					signaturePath.lineTo(packetX, packetY);

					oldPacketX = packetX;
					oldPacketY = packetY;
					oldPressure = pressure;
				}
			}
			else
			// pressure <= 0
			{
				// Pen lift: the stroke is extended to this packet, drawn and cleared. The
				// following packet then starts a new stroke.
				signaturePath.setLastPoint(packetX, packetY);
				canvas.drawPath(signaturePath, curPaint);
				cleanPathEachIteration = true;
				signaturePath.reset();
			}
		}
		// Draws the run still pending when the last packet neither changed pressure nor lifted the
		// pen.
		if (cleanPathEachIteration == false)
		{
			canvas.drawPath(signaturePath, curPaint);
		}

		paintBrush.setColor(colorBeforeDraw);
	}

	/**
	 * Renders the signature at half the size of signatureRect. A 400 by 200 rect gives a 200 by
	 * 100 bitmap. It returns null for missing data, a size that rounds to zero, or out-of-memory.
	 */
	public static Bitmap generatePreviewBitmapFromSignature(SignatureDataContainer signatureData , RectF signatureRect, int[] colorPerPacket, boolean mirrored)
	{
		// CreatePreview
		if (signatureData == null || signatureData.getSignatureData() == null)
		{
			return null;
		}
		Paint paint = new Paint();
		Canvas canvas = new Canvas();

		Path mPath = new Path();
		mPath.incReserve(200);

		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// The stroke thickness is the preference value halved, to match the half-size output.
		float mLineThicknessScreen = Float.valueOf(AppContext.mPreferences
		                                                     .getString(AppContext.mResources.getString(R.string.pref_key_sigthickness),
		                                                                AppContext.mResources.getString(R.string.pref_default_sigthickness)))
		                                                 .floatValue() * 0.5f;
		paint.setStrokeWidth(mLineThicknessScreen);

		Bitmap resultBitmap = null;
		int x0 = (int) Math.rint(signatureRect.width() * 0.5f);
		int y0 = (int) Math.rint(signatureRect.height() * 0.5f);
		if (x0 > 0 && y0 > 0)
		{
			try
			{
				Bitmaps.dumpBitmap(null);
				resultBitmap = Bitmap.createBitmap(x0, y0, Bitmaps.sBitmapOpts.inPreferredConfig);
				resultBitmap.eraseColor(0x00000000);
				canvas.setBitmap(resultBitmap);
			}
			catch (OutOfMemoryError e)
			{
				// On allocation failure it shows a dialog through the current activity and returns
				// no bitmap.
				AppContext.mCurrentActivity.showDialog(2);
				return null;
			}
			RectF sigRect = new RectF();
			sigRect.set(signatureRect);

			Packet[] packets = signatureData.getSignatureData();
			Packet[] result = new Packet[packets.length];

			// New Packet objects are built from the originals so the shifting and scaling below
			// leave the signature data itself unchanged.
			for (int i = 0; i < result.length; i++)
			{
				result[i] = new Packet(packets[i]);
			}
			int height = signatureData.getDeviceInfo().SignatureArea.getHeight();
			if (mirrored)
			{
				// Mirroring flips y around the capture area's height before shifting. Every point
				// is then moved by the rect origin and halved: (250,150) with origin (50,50)
				// becomes (100,50).
				for (int i = 0; i < result.length; i++)
				{
					result[i].setYF(height - result[i].getYF());
					result[i].setXF((result[i].getXF() - signatureRect.left) * 0.5f);
					result[i].setYF((result[i].getYF() - signatureRect.top) * 0.5f);
				}
			}
			else
			{
				for (int i = 0; i < result.length; i++)
				{
					result[i].setXF((result[i].getXF() - signatureRect.left) * 0.5f);
					result[i].setYF((result[i].getYF() - signatureRect.top) * 0.5f);
				}
			}

			int[] color;
			ArrayList<Packet> processedPackets = new ArrayList<>(Arrays.asList(result));
			// A missing colour array, or one whose length differs from the packet count, is
			// replaced by the preferred signature colour for every packet.
			if (colorPerPacket == null || colorPerPacket.length != processedPackets.size())
			{
				color = new int[processedPackets.size()];
				int colorInternal = Color.parseColor(AppContext.mPreferences
				                                               .getString(AppContext.mResources.getString(R.string.pref_key_sigcolor),
				                                                          AppContext.mResources.getString(R.string.pref_default_sigcolor)));
				for (int i = 0; i < processedPackets.size(); i++)
				{
					color[i] = colorInternal;
				}
			}
			else
			{
				color = colorPerPacket;
			}

			// No translation is needed because the packets are already relative to the rect
			// origin.
			rePaintSignature(canvas,
			                 paint,
			                 mPath,
			                 processedPackets,
			                 color,
			                 mLineThicknessScreen,
			                 0.0f,
			                 0.0f);

			canvas.save();

			paint.setStyle(Paint.Style.FILL);
			canvas.restore();
		}
		else
		{
			resultBitmap = null;
		}
		return resultBitmap;
	}


}
