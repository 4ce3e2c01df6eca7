package com.evberel.handler;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import com.evberel.enums.AdhocPolicyTypes;
import com.evberel.enums.CheckBoxEvalPolicy;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.GfxFormats;
import com.evberel.enums.SequenceMode;
import com.evberel.enums.SigPositioningType;
import com.evberel.enums.SigType;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.CheckString;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SignatureParams;
import com.evberel.pdf.ParsedSignatureField;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.PdfPageInformation;
import com.evberel.pdf.attachments.PdfAttachmentInformation;
import com.evberel.pdf.exceptions.PdfReadPasswordIsInvalidException;
import com.evberel.pdf.exceptions.PdfReadPasswordIsRequiredException;
import com.evberel.pdf.forms.PdfForm;
import com.evberel.pdf.forms.PdfFormCheckBox;
import com.evberel.pdf.forms.PdfFormComboBox;
import com.evberel.pdf.forms.PdfFormListBox;
import com.evberel.pdf.forms.PdfFormListBoxEntry;
import com.evberel.pdf.forms.PdfFormRadioButton;
import com.evberel.pdf.forms.PdfFormTextField;
import com.evberel.pdf.forms.PdfFormsParserResult;
import com.evberel.pdf.parser.ParsePattern;
import com.evberel.pdf.parser.fields.FieldInformation;
import com.evberel.pdf.parser.fields.FieldInformationCollection;
import com.evberel.sdk.PredefinedSignRect;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.DimensionF;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.CheckBox;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.ListBoxItem;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfForms;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.PictureAnnotationTaskInfo;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.RadioButton;
import com.evberel.workstepcontroller.RadioButtonGroup;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.SignatureTemplate;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.TextBox;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepTasks;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.message.BasicNameValuePair;

public class WorkstepDocumentHandler
{

	public static WorkstepDocument mWorkstepDocument;
	public static ArrayList<WorkstepDocument> mWorkstepDocumentList;
	private static int delete = 1;	private static int deleteAll;
	public static void standaloneCreateWorkstep(PDFDocument pdfDocument, String pathToPdf, String password,
			Bundle additionalParams, boolean showProgress)
	{
		// Create the workstep id
		String workstepId = GeneralUtils.generateRandomUUIDString();

		WorkstepDocument workstepDocument = new WorkstepDocument(workstepId);
		setDpiFromPrefs(workstepDocument);

		WorkStepInformation workstepInfo = new WorkStepInformation();
		workstepDocument.setWorkstepInfo(workstepInfo);

		// URL prefix of the workstep controller
		workstepDocument.mURLpre = AppContext.mResources.getString(R.string.pref_default_server4_url) + "/WorkstepController.";

		if (pdfDocument != null)
		{
			workstepDocument.mPDFDocument = pdfDocument;
		}
		else
		{
			workstepDocument.mPDFDocument = new PDFDocument(pathToPdf);
			workstepDocument.getDocument().mDocumentPassword = password;
			workstepDocument.getDocument().setFilewithAbsolutePath(pathToPdf);
		}
		workstepInfo.mPdfForms = new PdfForms();
		workstepInfo.mPdfForms.setPdfFormsGroups(new ArrayList<PdfFormsGroup>());
		workstepDocument.mRects = new ArrayList<SignatureRectangle>();
		workstepDocument.mPictureRects = new ArrayList<>();

		workstepDocument.mWorkstepName = workstepDocument.getDocument().getFileNameOnly();

		workstepInfo.mPicturesInfo = new PictureAnnotationTaskInfo();

		// --------------------------------------------------------------------------------
		// Workstep information
		// --------------------------------------------------------------------------------
		workstepInfo.mCreationDate = new Date();
		try
		{
			// SimpleDateFormat reads "SSSSSSS" as a millisecond count, so the seven fraction
			// digits add about 2.8 hours instead of a fraction of a second.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'", Locale.US);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			// A far-future expiry. On a parse failure the date stays unset and creation goes on.
			workstepInfo.mExpireDate = df.parse("9999-12-31T23:59:59.9999999Z");
		}
		catch (ParseException e1)
		{
			e1.printStackTrace();
		}

		try
		{
			// The PDF is always opened from pathToPdf with the given password, even when a
			// PDFDocument was passed in.
			PdfDocument pdfDoc = new PdfDocument(pathToPdf, password);

			boolean enableFinishAndReject;
			boolean stAllowAfterSign;
			if (additionalParams != null)
			{
				if (additionalParams.containsKey("enableFinishAndReject"))
					enableFinishAndReject = additionalParams.getBoolean("enableFinishAndReject");
				else
					enableFinishAndReject = AppContext.mResources.
							getBoolean(R.bool.pref_default_enable_finish_and_reject);

				// plugin key enables overwriting of default or user set preference
				if (additionalParams.containsKey("st_allowModificationsAfterSignature"))
					stAllowAfterSign = additionalParams.getBoolean("st_allowModificationsAfterSignature");
				else
					stAllowAfterSign = AppContext.mPreferences.getBoolean(
							AppContext.mResources.getString(R.string.pref_key_ST_allow_modifications_after_signature),
							AppContext.mResources.getBoolean(R.bool.pref_default_ST_allow_modifications_after_signature));
			}
			else
			{
				enableFinishAndReject = AppContext.mResources.
						getBoolean(R.bool.pref_default_enable_finish_and_reject);
				stAllowAfterSign = AppContext.mPreferences.getBoolean(
						AppContext.mResources.getString(R.string.pref_key_ST_allow_modifications_after_signature),
						AppContext.mResources.getBoolean(R.bool.pref_default_ST_allow_modifications_after_signature));
			}

			workstepInfo.mDocumentName = workstepDocument.getDocument().getFileNameOnly();
			workstepInfo.mWorkstepLabel = workstepInfo.mDocumentName;
			workstepInfo.mNumberOfPages = pdfDoc.NumberOfPages();

			// --------------------------------------------------------------------------------
			// Signature information
			// --------------------------------------------------------------------------------
			workstepInfo.mSignaturesInfo = new SignatureTemplate();
			workstepInfo.mSignaturesInfo.mSignatures = new Vector<Sig>();

			// --------------------------------------------------------------------------------
			// Policy information
			// --------------------------------------------------------------------------------
			workstepInfo.mPolicyInfo = new Policy();
			workstepInfo.mPolicyInfo.mGeneralPolicies = new HashMap<GeneralPolicyTypes, Boolean>();
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocFreeHandAnnotations, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocPdfAttachments, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocPdfPageAppending, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocSignatures, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocTypewriterAnnotations, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowEmailDocument, true);
			// Finish and reject are allowed or blocked together by the same setting, here and in
			// the possible actions.
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowFinishWorkstep, enableFinishAndReject);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowPrintDocument, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowRejectWorkstep, enableFinishAndReject);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowSaveAuditTrail, false);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowSaveDocument, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowUndoLastAction, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocPictureAnnotations, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowRotatingPages, true);

			workstepInfo.mPolicyInfo.mCurrentPossibleActions = new HashMap<CurrentPossibleActionTypes, Boolean>();
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddAndSignField, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddAndStampField, false);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddAttachment, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddFreeHandAnnotation, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddTextAnnotations, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AppendDocument, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.FinishDocument, enableFinishAndReject);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.RejectWorkstep, enableFinishAndReject);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, false);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddPictureAnnotation, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.RotatePages, true);

			workstepInfo.mPolicyInfo.mWorkstepTasks = new WorkstepTasks();
			workstepInfo.mPolicyInfo.mWorkstepTasks.setSequenceMode(SequenceMode.SequenceOnlyRequiredTasks);

			workstepInfo.mPolicyInfo.mAdhocPolicies = new HashMap<AdhocPolicyTypes, Boolean>();
			workstepInfo.mPolicyInfo.mAdhocPolicies.put(AdhocPolicyTypes.AllowModificationsAfterSignature, stAllowAfterSign);

			// --------------------------------------------------------------------------------
			// Signature fields
			// --------------------------------------------------------------------------------
			// Loads and adds Signature Fields.
			int unsignedFields = 0;
			// find all signature fields in the PDF document
			ArrayList<ParsedSignatureField> signatureFields = pdfDoc.FindAllSignatureFields();
			int alreadySigned = 0;
			// iterate all signature fields
			for (ParsedSignatureField signatureField : signatureFields)
			{
				// create Sig-element for the signature field
				Sig sig = new Sig();
				sig.mId = signatureField.mName;
				sig.mX = (float) signatureField.mPositionLowerLeft.mX;
				sig.mY = (float) signatureField.mPositionLowerLeft.mY;
				sig.mPage = signatureField.mPositionPage;
				sig.setDocRefNumber(signatureField.mDocRefNumber);
				sig.mWidth = (float) signatureField.size().mWidth;
				sig.mHeight = (float) signatureField.size().mHeight;
				sig.mParamsBundle = new Bundle();
				sig.mParamsBundle.putString("sigType", SigType.biometricsignature.toString());
				sig.mParamsBundle.putString("positioning", SigPositioningType.onpage.toString());
				sig.mIsEnabled = true;
				sig.mIsBioVerificationEnabled = false;
				sig.mIsCompleted = signatureField.mSigned;
				sig.mRequired = signatureField.mIsRequired;
				workstepInfo.mSignaturesInfo.mSignatures.add(sig);

				SignatureRectangle rectangle = new SignatureRectangle();
				rectangle.mId = sig.mId;
				rectangle.mIsCompleted = sig.mIsCompleted;
				if (sig.mIsCompleted)
				{
					alreadySigned++;
				}
				rectangle.mIsEnabled = sig.mIsEnabled;
				rectangle.setPage( sig.mPage);
				rectangle.setDocRefNumber(sig.getDocRefNumber());
				rectangle.mRequired = sig.mRequired;
				// Rectangle within PDF coordinate system (lower left/upper right)
				rectangle.mPDF_X = sig.mX;
				rectangle.mPDF_Y = sig.mY;
				rectangle.mPDF_Height = sig.mHeight;
				rectangle.mPDF_Width = sig.mWidth;
				rectangle.mParamsBundle = sig.mParamsBundle;
				rectangle.mAllowedSigTypes = sig.mAllowedSigTypes;
				workstepDocument.mRects.add(rectangle);
				SIGNificantLog.d ("Found signature field with id " + sig.mId + " on page " + sig.mPage);
			}
			// Without predefined sign rects the PDF document is searched for sig strings, using the default
			// start and end patterns. The characters between the two patterns contain the parameters of the signature field.
			HashMap<String, Integer> sigOrder = new HashMap<String, Integer>();
			ArrayList<PredefinedSignRect> predefinedRects = null;
			if (additionalParams != null)
			{
				// A missing or empty list falls back to searching the PDF for sig strings.
				predefinedRects = additionalParams.getParcelableArrayList("predefinedSignRects");
			}
			if (predefinedRects == null || predefinedRects.isEmpty())
			{
				ParsePattern parsePattern = new ParsePattern();
				parsePattern.mStartPattern = AppContext.mResources.
						getString(R.string.pref_default_standalone_sigstring_pattern_start);
				parsePattern.mEndPattern = AppContext.mResources.
						getString(R.string.pref_default_standalone_sigstring_pattern_end);
				ArrayList<ParsePattern> patterns = new ArrayList<ParsePattern>();
				patterns.add(parsePattern);
				FieldInformationCollection fields = pdfDoc.ParseDocument(patterns);
				// for all sig-strings found in the PDF document
				for (FieldInformation fieldInformation : fields)
				{
					// create a Sig-element for each found sig-string
					Sig sig = new Sig();
					// create a unique id for the field, the original content will be deleted
					sig.mId = GeneralUtils.generateRandomUUIDString();
					sig.mX = (float)fieldInformation.lowerLeft().mX;
					sig.mY = (float)fieldInformation.lowerLeft().mY;
					sig.mPage = fieldInformation.mPageNumber;
					sig.setDocRefNumber(fieldInformation.mDocRefNumber);
					// Default size in PDF points when the sig string has no "sfw" or "sfh".
					sig.mWidth = 170;
					sig.mHeight = 72;
					sig.mParamsBundle = new Bundle();
					sig.mParamsBundle.putString("sigType", SigType.biometricsignature.toString());
					sig.mParamsBundle.putString("positioning", SigPositioningType.onpage.toString());
					sig.mIsEnabled = true;
					sig.mIsBioVerificationEnabled = false;
					sig.mIsCompleted = false;
					sig.mRequired = false;

					// Check, if sigstring specific parameter are provided and set them.
					if (fieldInformation.mParameters != null)
					{
						Iterator<String> paramerterKeys = fieldInformation.mParameters.keySet().iterator();
						while (paramerterKeys.hasNext())
						{
							String fieldParam = paramerterKeys.next();
							String fieldParamValue = fieldInformation.mParameters.get(fieldParam);
							if (fieldParamValue != null)
							{
								switch(fieldParam)
								{
									case "sfw":
										try
										{
											sig.mWidth = Integer.parseInt(fieldParamValue);
										}
										catch (NumberFormatException ex)
										{
											SIGNificantLog.e("Significant",
													"Could not parse sig string param value for key '" + fieldParam +
															"'. Ignoring it.", ex);
										}
										break;
									case "sfh":
										try
										{
											sig.mHeight = Integer.parseInt(fieldParamValue);
										}
										catch (NumberFormatException ex)
										{
											SIGNificantLog.e("Significant",
													"Could not parse sig string param value for key '" + fieldParam +
															"'. Ignoring it.", ex);
										}
										break;
									case "offx":
										try
										{
											// Offsets are added in PDF points to the lower-left
											// corner taken from the sig string.
											sig.mX += Integer.parseInt(fieldParamValue);
										}
										catch (NumberFormatException ex)
										{
											SIGNificantLog.e("Significant",
													"Could not parse sig string param value for key '" + fieldParam +
															"'. Ignoring it.", ex);
										}
										break;
									case "offy":
										try
										{
											sig.mY += Integer.parseInt(fieldParamValue);
										}
										catch (NumberFormatException ex)
										{
											SIGNificantLog.e("Significant",
													"Could not parse sig string param value for key '" + fieldParam +
															"'. Ignoring it.", ex);
										}
										break;
									case "positioning":
										// Convert the "positioning" string to a "SigPositioningType" enum
										SigPositioningType addSignMode = SigPositioningType.UNKNOWN;
										try
										{
											// Locale.Category needs API 24. Older devices fall
											// back to the default locale.
											if(Build.VERSION.SDK_INT >= 24){
												fieldParamValue = fieldParamValue.toLowerCase(Locale.getDefault(Locale.Category.DISPLAY));
											}else{
												fieldParamValue = fieldParamValue.toLowerCase(Locale.getDefault());
											}
											fieldParamValue = fieldParamValue.trim();
											// The value is lower-cased and trimmed before the enum
											// lookup. Anything that does not match, or that
											// matches UNKNOWN, aborts the whole workstep creation
											// instead of being ignored like the numeric keys.
											addSignMode  = SigPositioningType.valueOf(fieldParamValue);
											if (addSignMode  == SigPositioningType.UNKNOWN)
												throw new Exception();
											sig.mParamsBundle.putString("positioning", fieldParamValue);
										}
										catch(Exception e)
										{
											throw new Exception("Failed to create workstep: Found invalid signature positioning: '" +
													fieldParamValue + "'", e);
										}
										break;
									case "req":
										// Only the exact text "1" marks the field as required. Any
										// other value, including "true", clears it.
										sig.mRequired = fieldParamValue.equals("1");
										break;
									case "fd":
									case "fd_dateformat":
									case "fd_timeformat":
										sig.mParamsBundle.putString(fieldParam, fieldParamValue);
										break;
									case "sq":
										try
										{
											// The order index is keyed by the generated UUID, so
											// it only affects sig-string tasks. A failed parse
											// leaves the task unindexed.
											sigOrder.put(sig.mId, Integer.parseInt(fieldParamValue));
										}
										catch (NumberFormatException ex)
										{
											SIGNificantLog.e("Significant",
													"Could not parse sig string param value for key '" + fieldParam +
															"'. Ignoring it.", ex);
										}
										break;
								}
							}
						}
					}

					// Validate all sig-string parameters and check for errors.
					RectF sigRect = new RectF(sig.mX, sig.mY, sig.mX + sig.mWidth, sig.mY + sig.mHeight);
					PdfPageInformation pageInfo = pdfDoc.GetPageSize(sig.mPage);
					RectF pageRect = new RectF(0,
							0,
							(float)pageInfo.mPageSizeInPoints.mWidth,
							(float)pageInfo.mPageSizeInPoints.mHeight);

					// A failed "sfw" or "sfh" parse keeps the 170 x 72 default, so only an
					// explicit 0 reaches this check.
					if (sig.mWidth == 0 || sig.mHeight == 0)
					{
						throw new Exception ("Failed to create workstep: Signature field '" +
								sig.mId + "' has invalid size.");
					}

					// If a sig string is out of the bounds of the page, then try to move the rectangle
					// to the inside of the page. If the rectangle is too big for the page, then crop it.
					if (pageRect.contains(sigRect) == false)
					{
						// Sig string is outside of the page; now shrink/move it
						RectF shrinkedRect = new RectF(sigRect);
						float leftRightOffset = 0;
						float topBottomOffset = 0;
						if (sigRect.width() > pageRect.width() || sigRect.height() > pageRect.height())
						{
							SIGNificantLog.d("sig string based signature is too big for the page, now crop it");
							// Sig string is too big for the page. Shrink it
							shrinkedRect.set(sigRect.left, 							// left
								sigRect.top, 									// top
								sigRect.left + Math.min(sigRect.width(), pageRect.width()), 	// right
								sigRect.top + Math.min(sigRect.height(), pageRect.height())  // bottom
								);
						}

						// Try to position the sig string based signature inside the page
						if (shrinkedRect.right > pageRect.right)
						{
							// Too far to the right
							leftRightOffset = pageRect.right - shrinkedRect.right;
						}
						else if (shrinkedRect.left < pageRect.left)
						{
							// Too much to the left
							leftRightOffset = pageRect.left - shrinkedRect.left;
						}
						if (shrinkedRect.bottom > pageRect.bottom)
						{
							// Too far to the bottom
							topBottomOffset = pageRect.bottom - shrinkedRect.bottom;
						}
						else if (shrinkedRect.top < pageRect.top)
						{
							// Too much to the top
							topBottomOffset = pageRect.top - shrinkedRect.top;
						}
						sigRect.set(shrinkedRect.left + leftRightOffset, shrinkedRect.top + topBottomOffset,
								shrinkedRect.right + leftRightOffset, shrinkedRect.bottom + topBottomOffset);
						if (leftRightOffset != 0 || topBottomOffset != 0)
						{
							SIGNificantLog.d("sig string based signature is offside the page, now move it " +
									"(left/right: " + leftRightOffset + " | top/bottom: " + topBottomOffset + ")");
						}
					}
					// After shifting, this fails only for odd input such as a negative size,
					// because a cropped rectangle always fits.
					if (pageRect.contains(sigRect) == false)
					{
						throw new Exception("Failed to create workstep: Signature field '" +
								sig.mId + "' is not inside page bounds.");
					}
					// Validation ended successfully
					workstepInfo.mSignaturesInfo.mSignatures.add(sig);

					SignatureRectangle signatureRectangle = new SignatureRectangle();
					signatureRectangle.mId = sig.mId;
					signatureRectangle.mIsCompleted = sig.mIsCompleted;
					signatureRectangle.mIsEnabled = sig.mIsEnabled;
					signatureRectangle.setPage(sig.mPage);
					signatureRectangle.setDocRefNumber(sig.getDocRefNumber());
					signatureRectangle.mRequired = sig.mRequired;

					// Rectangle within PDF coordinate system (lower left/upper right)
					signatureRectangle.mPDF_X = sigRect.left;
					// The lower y of the adjusted rectangle is stored, so any move or crop made
					// above is kept here, not the raw sig values.
					signatureRectangle.mPDF_Y = sigRect.top;
					signatureRectangle.mPDF_Height = sigRect.height();
					signatureRectangle.mPDF_Width = sigRect.width();
					signatureRectangle.mParamsBundle = sig.mParamsBundle;
					signatureRectangle.mAllowedSigTypes = sig.mAllowedSigTypes;
					workstepDocument.mRects.add(signatureRectangle);

					SIGNificantLog.d("Found sig string with id " + sig.mId + " on page " + sig.mPage);
				}
				// amount of unsigned fields
				unsignedFields = fields.size() + signatureFields.size() - alreadySigned;
				// Remove sig string fields from PDF
				pdfDoc.RemoveFields(fields);
			}
			else // in case of predefined rects
			{
				// Same count as in the sig-string branch, but using the predefined rectangles
				// instead. This is worked out before validation, so a rejected rectangle throws
				// anyway.
				unsignedFields = predefinedRects.size() + signatureFields.size() - alreadySigned;
				for (PredefinedSignRect signRect : predefinedRects)
				{
					Sig sig = new Sig();
					sig.mId = signRect.getId();
					// Empty ids get a generated one, already used ids are rejected
					if (TextUtils.isEmpty(sig.mId)) sig.mId = GeneralUtils.generateRandomUUIDString();
					else
					{
						// Ids are checked against every Sig added so far, including parsed
						// signature fields. Two predefined rects with the same id are rejected
						// too.
						for (Sig workstepSig : workstepInfo.mSignaturesInfo.mSignatures)
						{
							if (workstepSig.mId.equals(sig.mId))
								throw new Exception("Failed to create workstep: Signature field '" +
										sig.mId + "' has a already used id!");
						}
					}
					sig.mX = signRect.getX();
					sig.mY = signRect.getY();
					sig.mPage = signRect.getPage();
					sig.setDocRefNumber(signRect.getDocRefNumber());
					sig.mWidth = signRect.getWidth();
					sig.mHeight = signRect.getHeight();
					sig.mParamsBundle = signRect.getParamsBundle();

					// Predefined rects always get a biometric signature
					if (sig.mParamsBundle == null) sig.mParamsBundle = new Bundle();
					sig.mParamsBundle.putString("sigType", SigType.biometricsignature.toString());

					// Take the signature positioning from the params, default is on page
					SigPositioningType positioning = SignatureParams.getSigPositioning(sig.mParamsBundle);
					if (positioning != SigPositioningType.UNKNOWN)
						sig.mParamsBundle.putString("positioning", positioning.toString());
					else //set default
						sig.mParamsBundle.putString("positioning", SigPositioningType.onpage.toString());
					sig.mIsEnabled = true;
					sig.mIsBioVerificationEnabled = false;
					sig.mIsCompleted = false;
					sig.mRequired = signRect.isRequired();

					RectF sigRect = new RectF(sig.mX, sig.mY, sig.mX + sig.mWidth, sig.mY + sig.mHeight);
					PdfPageInformation pageInfo = pdfDoc.GetPageSize(sig.mPage);
					RectF pageRect = new RectF(0,
							0,
							(float)pageInfo.mPageSizeInPoints.mWidth,
							(float)pageInfo.mPageSizeInPoints.mHeight);

					// A zero width or height is rejected. Negative sizes are caught by the bounds
					// check below, because an inverted RectF is never contained in the page.
					if (sig.mWidth == 0 || sig.mHeight == 0)
					{
						throw new Exception("Failed to create workstep: Signature field '" +
								sig.mId + "' has invalid size.");
					}
					// Predefined rectangles are never moved or cropped, unlike sig strings. Any
					// part outside the page fails the whole workstep.
					if (pageRect.contains(sigRect) == false)
					{
						throw new Exception("Failed to create workstep: Signature field '" +
								sig.mId + "' is not inside page bounds.");
					}
					workstepInfo.mSignaturesInfo.mSignatures.add(sig);

					SignatureRectangle signatureRectangle = new SignatureRectangle();
					signatureRectangle.mId = sig.mId;
					signatureRectangle.mIsCompleted = sig.mIsCompleted;
					signatureRectangle.mIsEnabled = sig.mIsEnabled;
					signatureRectangle.setPage(sig.mPage);
					signatureRectangle.setDocRefNumber(sig.getDocRefNumber());
					signatureRectangle.mRequired = sig.mRequired;

					// Rectangle within PDF coordinate system (lower left/upper right)
					signatureRectangle.mPDF_X = sig.mX;
					signatureRectangle.mPDF_Y = sig.mY;
					signatureRectangle.mPDF_Height = sig.mHeight;
					signatureRectangle.mPDF_Width = sig.mWidth;
					signatureRectangle.mParamsBundle = sig.mParamsBundle;
					signatureRectangle.mAllowedSigTypes = sig.mAllowedSigTypes;
					workstepDocument.mRects.add(signatureRectangle);

					SIGNificantLog.d("Found predefined sig rect with id " + sig.mId + " on page " + sig.mPage);
				}
			}
			// Add other pdf form fields
			ArrayList<PdfFormsGroup> groups = new ArrayList<PdfFormsGroup>();
			ArrayList<PdfFormField> fields = new ArrayList<PdfFormField>();
			// Find all form fields
			PdfFormsParserResult parserResult = pdfDoc.GetFormFields();
			// When the parser returns no form list, no form groups or form tasks are created.
			if (parserResult.mPdfForms != null)
			for (PdfForm pdfFormField : parserResult.mPdfForms)
			{
				SIGNificantLog.d("Found form field with id " + pdfFormField.mId + " on page " + pdfFormField.mPageNumber);
				PdfFormField outFormField = null;
				if (pdfFormField instanceof PdfFormTextField)
				{
					outFormField = new TextBox();
					((TextBox) outFormField).setMultiLine(((PdfFormTextField) pdfFormField).mIsMultiline);
					((TextBox) outFormField).setIsPassword(((PdfFormTextField) pdfFormField).mIsPassword);
					((TextBox) outFormField).setFileSelect(((PdfFormTextField) pdfFormField).mIsFileSelect);
					((TextBox) outFormField).setMaxLength(((PdfFormTextField) pdfFormField).mMaxLength);
					((TextBox) outFormField).setInitialValue(((PdfFormTextField) pdfFormField).mDefaultValue);
					((TextBox) outFormField).setValue(((PdfFormTextField) pdfFormField).mValue);
				}
				else if (pdfFormField instanceof PdfFormListBox)
				{
					outFormField = new ListBox();
					((ListBox) outFormField).setMultiSelect(((PdfFormListBox) pdfFormField).mIsMultiselect);
					ArrayList<ListBoxItem> items = new ArrayList<ListBoxItem>();
					if (((PdfFormListBox) pdfFormField).mItems != null)
					{
						for (PdfFormListBoxEntry listBoxEntry : ((PdfFormListBox) pdfFormField).mItems)
						{
							ListBoxItem workstepListBoxEntry = new ListBoxItem();
							BasicNameValuePair pdfNameValuePair = listBoxEntry.mListBoxEntry;
							workstepListBoxEntry.setSelected(listBoxEntry.mIsSelected);
							if (pdfNameValuePair != null)
							{
								workstepListBoxEntry.setKey(pdfNameValuePair.getName());
								workstepListBoxEntry.setValue(pdfNameValuePair.getValue());
							}
							items.add(workstepListBoxEntry);
						}
					}
					((ListBox) outFormField).setItems(items);
				}
				else if (pdfFormField instanceof PdfFormComboBox)
				{
					outFormField = new ComboBox();
					((ComboBox) outFormField).setEditable(((PdfFormComboBox) pdfFormField).mIsEditable);
					String pdfSelectedValue = ((PdfFormComboBox) pdfFormField).mValue;
					ArrayList<ListBoxItem> items = new ArrayList<ListBoxItem>();
					if (((PdfFormComboBox) pdfFormField).mItems != null)
					{
						for (PdfFormListBoxEntry listBoxEntry : ((PdfFormComboBox) pdfFormField).mItems)
						{
							ListBoxItem workstepListBoxEntry = new ListBoxItem();
							BasicNameValuePair pdfNameValuePair = listBoxEntry.mListBoxEntry;
							if (pdfNameValuePair != null)
							{
								// This throws when the combo box has no current value but has an
								// entry with a name/value pair.
								workstepListBoxEntry.setSelected(pdfSelectedValue.equals(pdfNameValuePair.getValue()));
								workstepListBoxEntry.setKey(pdfNameValuePair.getName());
								workstepListBoxEntry.setValue(pdfNameValuePair.getValue());
							}
							items.add(workstepListBoxEntry);
						}
					}
					((ComboBox) outFormField).setItems(items);
				}
				else if (pdfFormField instanceof PdfFormCheckBox)
				{
					outFormField = new CheckBox();
					// The required state of check boxes is not evaluated
					((CheckBox) outFormField).setRequiredEvalPolicy(CheckBoxEvalPolicy.None);
					((CheckBox) outFormField).setChecked(((PdfFormCheckBox) pdfFormField).mIsChecked);
				}
				else if (pdfFormField instanceof PdfFormRadioButton)
				{
					outFormField = new RadioButton();
					((RadioButton) outFormField).setGroupName(((PdfFormRadioButton) pdfFormField).mGroupName);
					((RadioButton) outFormField).setChecked(((PdfFormRadioButton) pdfFormField).mIsChecked);
					((RadioButton) outFormField).setSelectUnison(((PdfFormRadioButton) pdfFormField).mIsSelectInUnison);
					((RadioButton) outFormField).setValue( ((PdfFormRadioButton) pdfFormField).mValue);
				}
				else
				{
					// an unsupported form field type ends the conversion
					break;
				}
				outFormField.setId(pdfFormField.mId);
				outFormField.setRequired(pdfFormField.mIsRequired);
				outFormField.setReadonly(pdfFormField.mIsReadonly);
				outFormField.setPositionPage(pdfFormField.mPageNumber);
				if (pdfFormField.mPosition != null)
				{
					outFormField.setPositionX(pdfFormField.mPosition.x);
					outFormField.setPositionY(pdfFormField.mPosition.y);
				}
				if (pdfFormField.mSize != null)
				{
					outFormField.setHeight(pdfFormField.mSize.mHeight);
					outFormField.setWidth(pdfFormField.mSize.mWidth);
				}
				fields.add(outFormField);
			}

			for (int currentPageNumber = 0; currentPageNumber < pdfDoc.NumberOfPages(); currentPageNumber++)
			{
				PdfFormsGroup singleGroup = new PdfFormsGroup();
				singleGroup.setId(GeneralUtils.generateRandomUUIDString());
				ArrayList<PdfFormField> singleGroupFormField = new ArrayList<PdfFormField>();
				ArrayList<RadioButtonGroup> singleGroupRadiobuttonGroups = new ArrayList<RadioButtonGroup>();

				// Collect the form fields of the current page
				for (PdfFormField pdfFormField : fields)
				{
					// Groups are built per page index starting at 0. Fields whose page index is
					// outside 0..pages-1 end up in no group.
					if (pdfFormField.getPositionPageIndex() == currentPageNumber)
					{
						pdfFormField.setFormsGroup(singleGroup);
						singleGroupFormField.add(pdfFormField);
					}
				}
				// pages without form fields get no group
				if (singleGroupFormField.isEmpty())
					continue;

				ArrayList<RadioButton> buttons = new ArrayList<RadioButton>();
				for (PdfFormField pdfFormField : singleGroupFormField)
				{
					if (pdfFormField instanceof RadioButton)
						buttons.add((RadioButton) pdfFormField);
				}

				if (!buttons.isEmpty())
				{
					ArrayList<String> groupNames = new ArrayList<String>();
					for (RadioButton button : buttons)
					{
						if (groupNames.contains(button.getGroupName()) == false)
							groupNames.add(button.getGroupName());
					}
					for (String groupName : groupNames)
					{
						// The index restarts at 0 for each group on each page. A byte wraps after
						// 127 buttons, which repeats ids.
						byte buttonIndex = 0;
						// create new RadioButtonGroup
						RadioButtonGroup singleRadioButtonGroup =
								new RadioButtonGroup(groupName);

						for (RadioButton button : buttons)
						{
							// add all the buttons, which belong to current group
							if (groupName.equals(button.getGroupName()))
							{
								singleRadioButtonGroup.addRadioButton(button);
								// Overwrites the PDF field id with the group name plus a per-group
								// index, which makes buttons sharing a group name distinct.
								button.setId(groupName + "#EvberelIndexSeparator#" + buttonIndex++);
							}

						}

						singleGroupRadiobuttonGroups.add(singleRadioButtonGroup);
					}
				}
				singleGroup.setFormFields(singleGroupFormField);
				singleGroup.setRadioButtonGroups(singleGroupRadiobuttonGroups);
				singleGroup.setEnabled(true);
				groups.add(singleGroup);
			}
			workstepInfo.mPdfForms.setPdfFormsGroups(groups);

			// generate tasks (form groups first, then signatures)
			ArrayList<Task> tasks = new ArrayList<Task>();

			for (PdfFormsGroup group : workstepInfo.mPdfForms.getPdfFormsGroups())
			{
				// Groups without a first form field get no task.
				if (group.getFirstFormField() != null)
				{
					tasks.add(new Task(group));
				}
			}

			for (SignatureRectangle signRect : workstepDocument.mRects)
			{
				// Already signed fields get no task. Ad hoc rectangles are excluded as well.
				if (!signRect.isSignatureAdhoc() && signRect.mIsCompleted == false)
				{
					Task workstepTask = new Task(signRect);
                    
                    Integer taskIndex = sigOrder.get(signRect.mId); // in case of no index (=null), place the task
					// A sig-string task with an "sq" index is inserted before the first task whose
					// index is missing or larger, so equal indices keep their found order. Form
					// group tasks carry no index and sit at the front, so an indexed signature
					// task lands right at the first group task; for example, groups G1 and G2
					// followed by a signature with sq 2 gives [S2, G1, G2].
					if (taskIndex != null)						    // at the end of the list
					{
						int pos = 0;
						while (pos < tasks.size())
						{
                            Integer idx = sigOrder.get(tasks.get(pos).mID);
							if (idx != null && idx <= taskIndex)
							{
								++pos;
							}
							else
							{
								tasks.add(pos, workstepTask);
								break;
							}
						}
					}
					// This catches tasks with no index and tasks whose index is not smaller than
					// any entry, where the while loop ran to the end without inserting.
					if(!tasks.contains(workstepTask))
					{
						tasks.add(workstepTask);
					}
				}
			}

            // all tasks after the first required task are disabled
            boolean foundDependetTask = false;
			// Once a required task is seen, every later task and its matching Sig are disabled, so
			// tasks can only be done in list order up to each required one. The required task
			// itself stays enabled.
			for (Task task : tasks)
            {
                if (foundDependetTask)
				{
                    task.mIsEnabled=false;
					// Only signature tasks have a matching Sig id. For form group tasks this loop
					// finds nothing.
					for (Sig sig : workstepInfo.mSignaturesInfo.mSignatures)
					{
                        if (sig.mId.equals(task.mID))
                        {
                            sig.mIsEnabled = false;
                            break;
                        }
					}
				}
				if (task.mIsRequired) 
				{
					foundDependetTask = true;
				}
			}
            
			workstepInfo.mPolicyInfo.mWorkstepTasks.setTasks(tasks);
			workstepInfo.updateFinishRejectState();

			// --------------------------------------------------------------------------------
			// Bitmaps
			// --------------------------------------------------------------------------------
			workstepDocument.mBitmapRefVector = new Vector<BitmapReference>();
			workstepInfo.mPageSizes = new ArrayList<DimensionF>();
			// Page sizes are indexed from 1, so index 0 holds null. Page bitmaps, by contrast, are
			// indexed from 0.
			workstepInfo.mPageSizes.add(null); // placeholder at index 0, pages are counted from 1

			ArrayList<PdfPageInformation> pdfPageInfos = pdfDoc.GetPageSizes();
			String bitmapAbsoluteFilenameWithoutExtension = AppContext.mCurrentActivity.getFilesDir()
					+ File.separator + CheckString.replaceInvalidFilenameString(workstepInfo.mDocumentName);
            String imageExtension = GfxFormats.png.toString();
			for (int i = 0; i < workstepInfo.mNumberOfPages; ++i)
			{
				PdfPageInformation pageInfo = pdfPageInfos.get(i);
				// DPI is capped by Calculate.getMaxPossibleDPI against 842 x 1191 and the document
				// default. The cached file name carries the 0-based page index, while RenderPage
				// takes the 1-based page number.
				BitmapReference pageBitmapRef = new BitmapReference(workstepId + "_" + i, Calculate.getMaxPossibleDPI(
						(float) pageInfo.mPageSizeInPoints.mWidth,
						(float) pageInfo.mPageSizeInPoints.mHeight,
						842,
						1191,
                            workstepDocument.getDefaultDocumentDPI()));
				pageBitmapRef.setCached2Disk(true);
				String outFilename = bitmapAbsoluteFilenameWithoutExtension + "_" + i + "_WorkstepId_" +
						workstepId + "." + imageExtension;
				pageBitmapRef.setPath2File(outFilename);
				workstepDocument.mBitmapRefVector.add(pageBitmapRef);

				DimensionF pageSize = new DimensionF();
				pageSize.setWidth((float)pageInfo.mPageSizeInPoints.mWidth);
				pageSize.setHeight((float) pageInfo.mPageSizeInPoints.mHeight);
				workstepInfo.mPageSizes.add(pageSize);

				Bitmaps.dumpBitmap(pdfDoc.RenderPage(i + 1, pageBitmapRef.getDPI(), true, outFilename));
			}
			// Must run after the page sizes are filled, since form field screen rectangles are
			// derived from them. The onscreen values are set up only after that.
			workstepDocument.updatePdfFormFieldsDocRect (new Matrix());
			for (PdfFormsGroup group : groups)
				group.initOnScreenValues();
			// --------------------------------------------------------------------------------
			// TextAnnotations
			// --------------------------------------------------------------------------------
			workstepDocument.setTextAnnotations(new ArrayList<>());
			
			// --------------------------------------------------------------------------------
			// PdfAttachments
			// --------------------------------------------------------------------------------
			ArrayList<PdfAttachmentInformation> pdfAttachments = pdfDoc.ExtractAttachments();
			ArrayList<Attachment> workstepAttachments = new ArrayList<Attachment>();
			if (pdfAttachments != null)
			{
				for (PdfAttachmentInformation pdfAttachmentInformation : pdfAttachments)
				{
					Attachment attachment = Attachment.fromPdfAttachmentInfo(pdfAttachmentInformation, workstepDocument);
					if (attachment != null)
					{
						workstepAttachments.add(attachment);
					}
				}
			}
			workstepDocument.mWorkstepInfo.mAttachments = workstepAttachments;
		
			workstepInfo.mWorkstepStatus = new HashMap<WorkstepStatusTypes, Object>();
			// Stores the count of fields that were already signed in the PDF. Signatures applied
			// in this session start at 0.
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.totalNumberOfSignatures, alreadySigned);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedSignatures, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedAttachments, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.unsignedFields, unsignedFields);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.workstepFinished, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.workstepRejected, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedFreeHandAnnotations, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedTextAnnotations, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedPictureAnnotations, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.workstepRejectMessage, "");
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.filledFormGroups, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appendedDocuments, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.WorkstepModifications, new ArrayList<>());

			//saving the workstepDocument to file
			saveWorkstepDocument2FileWithNewName(workstepDocument);

			// saving the pdf in the internal app directory
			File pdfDirInternal = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(workstepDocument.getWorkstepId());
			// mkdir's result is not checked. An existing directory is reused.
			pdfDirInternal.mkdir();
			pdfDirInternal = new File(pdfDirInternal, workstepDocument.getLastOfflineFileName() + ".pdf");
			pdfDoc.SaveToFile(pdfDirInternal);
            
			pdfDoc.Close();
			if (mWorkstepDocumentList == null)
			{
				mWorkstepDocumentList = new ArrayList<WorkstepDocument>();
			}
			mWorkstepDocumentList.add(workstepDocument);
			// The list is re-sorted after every insert so it stays in the order defined by the
			// comparator. The link map is saved after sorting.
			Collections.sort(mWorkstepDocumentList, getDefinedWorkstepComparator());
			saveRecentWorkstepDocumentLinkMap2File();
			// Becomes the current document only after every save has succeeded.
			mWorkstepDocument = workstepDocument;
			
			SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCreated(
					workstepDocument.getWorkstepId());

			if (showProgress)
			{
				// Loading to screen and removing the dialog touch the UI, so they run on the UI
				// thread after creation finishes off it.
				AppContext.mCurrentActivity.runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						// Open the created workstep
						WorkstepDocumentHandler.loadWorkstepDocumentToScreen(false, false, true);
						DialogHelper.removeProgressDialog();
						if (false)
						{
							DialogHandler.getInstance().showGenericDialog(
									GenericSimpleDialog.DialogType.STANDALONE_DPI_CORRECTION);
						}
					}

				});
			}
		}
		catch (PdfReadPasswordIsRequiredException e)
		{
			e.printStackTrace();
			if (showProgress) DialogHelper.removeProgressDialog();
			// Dialog 92 asks for a password. The original pdfDocument and params are passed back
			// so creation can be retried.
			AppContext.mCurrentActivity.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					Bundle b = new Bundle();
					b.putParcelable("pdfDocument", pdfDocument);
					b.putParcelable("additionalParams", additionalParams);
					AppContext.mCurrentActivity.showDialog(92, b);
				}

			});
		}
		catch (PdfReadPasswordIsInvalidException e)
		{
			e.printStackTrace();
			if (showProgress) DialogHelper.removeProgressDialog();
			// Dialog 93 reports the wrong password and passes the rejected one back for display.
			AppContext.mCurrentActivity.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					Bundle b = new Bundle();
					b.putParcelable("pdfDocument", pdfDocument);
					b.putParcelable("additionalParams", additionalParams);
					b.putString("invalidPassword", password);
					AppContext.mCurrentActivity.showDialog(93, b);
				}

			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (showProgress) DialogHelper.removeProgressDialog();
			Bundle errorBundle = new Bundle();
			errorBundle.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
			errorBundle.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_create_standalone_workstep));
			DialogHandler.getInstance().showGenericDialog(
					GenericSimpleDialog.DialogType.TOTALLY_GENERIC, errorBundle);
		}
	} //standaloneCreateWorkstep close

}
