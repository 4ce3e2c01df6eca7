/*
 * Wraps one opened PDF document and exposes page rendering, rotation, flattening, signature-field
 * discovery, form filling, attachments and saving on top of it. Each constructor fixes the wrapped
 * PDFDoc, the path used by the parameterless save, and whether saves are incremental; every later
 * method works on that shared document. Signature and catalog lookups use dictionary keys that
 * decryptString builds at runtime from STRING_KEY and a salt, so those key names appear nowhere as
 * literals. When the file path is empty, the parameterless save throws, so documents built from
 * bytes must be saved to an explicit target.
 */
package com.evberel.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.strings.decoding.DecoderState;
import com.htc.pen.PenEvent;
import com.soldebex.common.Matrix2D;
import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.Element;
import com.soldebex.pdf.ElementBuilder;
import com.soldebex.pdf.ElementWriter;
import com.soldebex.pdf.Field;
import com.soldebex.pdf.FieldIterator;
import com.soldebex.pdf.Image;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.PDFDraw;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.PageIterator;
import com.soldebex.pdf.Rect;
import com.soldebex.sdf.DictIterator;
import com.soldebex.sdf.Obj;
import com.soldebex.sdf.SecurityHandler;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.annotations.AnnotationConfiguration;
import com.evberel.pdf.attachments.AttachmentWriter;
import com.evberel.pdf.attachments.PdfAttachmentInformation;
import com.evberel.pdf.exceptions.ApplicationException;
import com.evberel.pdf.exceptions.ArgumentException;
import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.pdf.exceptions.ArgumentOutOfRangeException;
import com.evberel.pdf.exceptions.PdfPageDoesNotExistException;
import com.evberel.pdf.exceptions.PdfReadPasswordIsInvalidException;
import com.evberel.pdf.exceptions.PdfReadPasswordIsRequiredException;
import com.evberel.pdf.exceptions.PdfRenderPageException;
import com.evberel.pdf.forms.PdfFormFieldValue;
import com.evberel.pdf.forms.PdfFormsFiller;
import com.evberel.pdf.forms.PdfFormsParser;
import com.evberel.pdf.forms.PdfFormsParserResult;
import com.evberel.pdf.parser.FieldParser;
import com.evberel.pdf.parser.ParsePattern;
import com.evberel.pdf.parser.fields.FieldInformationCollection;
import com.evberel.signature.WorkstepDocument;
import com.evberel.utilities.conversion.MetricConversion;
import com.evberel.utilities.types.PointD;
import com.evberel.utilities.types.SizeD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import repackage.okhttp3.OkHttpClient;

@SuppressWarnings ( { "FieldCanBeLocal", "WeakerAccess", "SpellCheckingInspection", "unused" } )
public class PdfDocument
{
	// Base key that decryptString mixes into every runtime-decoded dictionary key name.
	private static final long STRING_KEY = 7419287069597077458L;

	// The wrapped document every method works on; set by each constructor, and set to null only
	// when the read password step fails with a PDFNetException.
	private PDFDoc mPdfDocument;
	// Target of the parameterless SaveToFile; empty for documents built from raw bytes, which
	// makes that save throw.
	private String mFilePath;
	// Chooses incremental (true) or linearized (false) save options in both SaveToFile variants.
	private boolean mUseIncrementalSave;

	// How the string-path constructor picks the save style: forced linearized, forced incremental,
	// or incremental only when IsSignedWithAdobe finds a matching signature field.
	public enum PdfSaveMode
	{
		Linearized,
		Incremental,
		AutoDetect
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Properties
	// -----------------------------------------------------------------------------------------------------------------
	public String getFilePath()
	{
		return mFilePath;
	}


	// -----------------------------------------------------------------------------------------------------------------
	// .ctor()
	// -----------------------------------------------------------------------------------------------------------------
	public PdfDocument(PDFDoc pdfDoc, String newFilePath, boolean pdfIsSignedWithAdobe) throws Exception
	{
		super();

		if (pdfDoc == null)
		{
			throw new ArgumentNullException("pdfDoc");
		}

		mPdfDocument = pdfDoc;
		// An empty or null path falls back to the name the PDFDoc reports, so the parameterless
		// save can still write somewhere.
		mFilePath = (TextUtils.isEmpty(newFilePath)) ? pdfDoc.getFileName(): newFilePath;
		// Here the caller decides the save style directly; no detection is run.
		mUseIncrementalSave = pdfIsSignedWithAdobe;
	}

	public PdfDocument(byte [] pdfDocumentRawBytes, String readPassword) throws Exception
	{
		super();

		if ((pdfDocumentRawBytes == null) || (pdfDocumentRawBytes.length <= 0))
		{
			throw new ArgumentNullException("pdfDocumentRawBytes", "must not be null or empty");
		}

		// No source file, so only SaveToFile with an explicit target can persist this document.
		mFilePath = "";
		mPdfDocument = CreatePdfDoc(pdfDocumentRawBytes, readPassword);
		mUseIncrementalSave = false;
	}

	public PdfDocument(String pdfDocumentFilename, String readPassword) throws ArgumentException, PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException
	{
		this(pdfDocumentFilename, readPassword, PdfSaveMode.AutoDetect);
	}

	public PdfDocument(String pdfDocumentFilename, String readPassword, PdfSaveMode pdfSaveMode) throws ArgumentException, PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException
	{
		super();

		if (TextUtils.isEmpty(pdfDocumentFilename))
		{
			throw new ArgumentException("pdfDocumentFilename");
		}

		this.mFilePath = pdfDocumentFilename;
		// The security handler must be set up before AutoDetect below reads fields, so the
		// password step comes first.
		this.mPdfDocument = new PDFDoc(pdfDocumentFilename);

		try
		{
			ApplyReadPassword(mPdfDocument, readPassword);
		}
		catch (PDFNetException ex)
		{
			// Only PDFNetException clears the field; the two password exceptions propagate with
			// the document still assigned.
			this.mPdfDocument = null;
			throw ex;
		}

		switch (pdfSaveMode)
		{
			case Linearized:
			{
				mUseIncrementalSave = false;
				break;
			}
			case Incremental:
			{
				mUseIncrementalSave = true;
				break;
			}
			case AutoDetect:
			{
				// Needs mPdfDocument already opened and unlocked, which the steps above ensure.
				mUseIncrementalSave = IsSignedWithAdobe();
				break;
			}
			default:
			{
				throw new ArgumentException("pdfSaveMode");
			}
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Private methods
	// -----------------------------------------------------------------------------------------------------------------
	private Page GetPage(int pageNumber) throws ArgumentOutOfRangeException, PDFNetException, PdfPageDoesNotExistException
	{
		Page page = null;

		if (pageNumber > Integer.MAX_VALUE)
		{
			throw new ArgumentOutOfRangeException("pageNumber");
		}

		page = mPdfDocument.getPage(pageNumber);

		if (page == null)
		{
			throw new PdfPageDoesNotExistException(pageNumber);
		}

		return page;
	}

	// Unlocks the standard security handler and turns a false result into a typed exception: no
	// password given yields "required", a non-empty wrong one yields "invalid".
	private static void ApplyReadPassword(PDFDoc pdfDoc, String readPassword) throws PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException
	{
		if (TextUtils.isEmpty(readPassword))
		{
			// Null and empty are both passed to the handler as the empty string, so an unprotected
			// file opens without a password.
			readPassword = "";
		}

		boolean isPasswordValid = pdfDoc.initStdSecurityHandler(readPassword);

		if (!isPasswordValid)
		{
			if (TextUtils.isEmpty(readPassword))
			{
				throw new PdfReadPasswordIsRequiredException();
			}
			else
			{
				throw new PdfReadPasswordIsInvalidException();
			}
		}
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------------------------------------------------------
	public void SaveToFile(File fileToSaveTo) throws ApplicationException, PDFNetException
	{
		SaveToFile(fileToSaveTo.getAbsolutePath());
	}

	// Saves to a caller-chosen path with the option set picked by mUseIncrementalSave; an empty
	// path throws before anything is written.
	public void SaveToFile(String fileToSaveTo) throws ApplicationException, PDFNetException
	{
		if (TextUtils.isEmpty(fileToSaveTo))
		{
			throw new ApplicationException("Was not opened from a file");
		}

		// Runs before every save in both variants, ahead of choosing options.
		WatermarkPagesIfNotLicensed();

		long nSaveOptions = 0;

		if (mUseIncrementalSave)
		{
			// incremental
			nSaveOptions = 1L;
		}
		else
		{
			// linearized, unused objects removed
			nSaveOptions = 18L;
		}

		mPdfDocument.save(fileToSaveTo, nSaveOptions, null);
	}

	// Same as the path overload but writes back to mFilePath, so it throws for documents built
	// from bytes.
	public void SaveToFile() throws ApplicationException, PDFNetException
	{
		if (TextUtils.isEmpty(mFilePath))
		{
			throw new ApplicationException("Was not opened from a file");
		}

		WatermarkPagesIfNotLicensed();

		long nSaveOptions = 0;
		if (mUseIncrementalSave)
		{
			// incremental
			nSaveOptions = 1L;
		}
		else
		{
			// linearized, unused objects removed
			nSaveOptions = 18L;
		}

		mPdfDocument.save(mFilePath, nSaveOptions, null);
	}

	// Close failures are only printed, so callers cannot tell whether native resources were
	// released.
	public void Close()
	{
		try
		{
			mPdfDocument.close();
		}
		catch (PDFNetException e2)
		{
			e2.printStackTrace();
		}
	}

	// Fills in a missing dimension from the page aspect ratio. Example: page 612x792, expected
	// width 0 and height 1000 gives ratio 0.7727 and width 773; expected width 800 and height 0
	// gives ratio 1.294 and height 1035. Values are truncated to int first, so 99.9 becomes 99,
	// and both dimensions at or below zero throw.
	private SizeD SetImageSize(PDFDraw renderer, SizeD expectedSize, SizeD pageSize) throws PdfRenderPageException, PDFNetException
	{
		int width = (int) expectedSize.mWidth;
		int height = (int) expectedSize.mHeight;

		if (width <= 0)
		{
			if (height <= 0)
			{
				throw new PdfRenderPageException("At least one of the size values has to be set.");
			}

			double ratio = pageSize.mWidth / pageSize.mHeight;
			width = (int) Math.round(height * ratio);
		}
		else if (height <= 0)
		{
			double ratio = pageSize.mHeight / pageSize.mWidth;
			height = (int) Math.round(width * ratio);
		}

		// The false argument is passed through unchanged; the returned SizeD is ignored by
		// RenderPage.
		renderer.setImageSize(width, height, false);
		return new SizeD(width, height);
	}

	public Bitmap RenderPage(int pageNumber, double dpiCustom, boolean drawAnnotations, String absoluteFile) throws PdfPageDoesNotExistException, PDFNetException,
			ArgumentOutOfRangeException, PdfRenderPageException
	{
		return RenderPage(pageNumber, dpiCustom, drawAnnotations, null, absoluteFile);
	}

	public Bitmap RenderPage(int pageNumber, SizeD expectedSize, boolean drawAnnotations, String absoluteFile) throws PdfPageDoesNotExistException, PDFNetException,
			ArgumentOutOfRangeException, PdfRenderPageException
	{
		return RenderPage(pageNumber, 0.0, drawAnnotations, expectedSize, absoluteFile);
	}

	// Renders one page to a PNG file at absoluteFile, sized either by expectedSize when given or
	// by dpiCustom otherwise; the image is delivered through that file, and the method returns
	// null.
	private Bitmap RenderPage(int pageNumber, double dpiCustom, boolean drawAnnotations, SizeD expectedSize, String absoluteFile) throws PdfPageDoesNotExistException,
			PDFNetException, ArgumentOutOfRangeException, PdfRenderPageException
	{
		SIGNificantLog.d("RenderPage number: " + String.valueOf(pageNumber));

		// Only the upper bound is checked here; lower values are left to GetPage.
		if (pageNumber <= mPdfDocument.getPageCount())
		{
			Page curPage = GetPage(pageNumber);

			PDFDraw renderer = new PDFDraw();

			if (expectedSize != null)
			{
				SizeD pageSize = new SizeD(curPage.getPageWidth(), curPage.getPageHeight());

				SetImageSize(renderer, expectedSize, pageSize);
			}
			else
			{
				renderer.setDPI(dpiCustom);
			}
			renderer.setDrawAnnotations(drawAnnotations);

			// The renderer is destroyed only after a successful export; an exception skips
			// destroy.
			renderer.export(curPage, absoluteFile, "PNG");

			renderer.destroy();

			return null;
		}
		throw new PdfPageDoesNotExistException(pageNumber);
	}

	// Collects every signature field placed on a page, reading its widget dictionary into a
	// ParsedSignatureField: a container entry under one decoded key marks it signed and supplies
	// bio data and template properties, an array entry under another decoded key supplies the
	// rectangle, and other string entries become extra properties. Fields whose widget has no page
	// are skipped.
	public ArrayList<ParsedSignatureField> FindAllSignatureFields() throws PDFNetException, ArgumentOutOfRangeException, UnsupportedEncodingException
	{
		ArrayList<ParsedSignatureField> fields = new ArrayList<>();
		FieldIterator fi = mPdfDocument.getFieldIterator();

		while (fi.hasNext())
		{
			Field f = fi.next();

			// 5: signature field
			if (f.getType() == 5)
			{
				Obj widCosObj = f.getSDFObj();

				Annot annot = new Annot(widCosObj);
				Page page = annot.getPage();
				if (page != null)
				{
					ParsedSignatureField parsedField = new ParsedSignatureField();
					String name = f.getName();
					if (name == null)
					{
						name = "";
					}
					parsedField.mName = name;
					parsedField.mSigned = false;

					// Field flag 1 is stored as the required marker.
					boolean isRequired = f.getFlag(1);
					parsedField.mIsRequired = isRequired;
					parsedField.mPositionLowerLeft = new PointD();
					parsedField.mPositionUpperRight = new PointD();
					parsedField.mPositionPage = page.getIndex();
					// Every parsed field gets document reference 1.
					parsedField.mDocRefNumber = 1;

					DictIterator dictItr = widCosObj.getDictIterator();
					while (dictItr.hasNext())
					{
						Obj key = dictItr.key();
						if (key.isName())
						{
							String nameKey = key.getName();
							Obj cosObj = dictItr.value();
							Object[] decoded = new Object[1];
							// Ensures each dictionary entry is consumed by at most one of the
							// three branches below.
							boolean handled = false;

							if (cosObj.isContainer())
							{
								// The key is decoded fresh before each comparison; interning lets
								// it be compared with the name read from the dictionary.
								decryptString("", Color.blue(0), decoded);
								if (nameKey.equals(((String) decoded[0]).intern()))
								{
									handled = true;
									parsedField.mSigned = true;

									decryptString("", TextUtils.indexOf("", "", 0, 0), decoded);
									DictIterator valDict = cosObj.find(((String) decoded[0]).intern());
									if (valDict.hasNext() && valDict.value().isDict())
									{
										decryptString("", Color.green(0), decoded);
										DictIterator bdcDict = valDict.value().find(((String) decoded[0]).intern());
										// Up to three alternative decoded keys are tried in turn
										// for the bio data entry; the first one present wins.
										if (bdcDict == null || !bdcDict.hasNext())
										{
											decryptString("", View.MeasureSpec.getSize(0), decoded);
											bdcDict = valDict.value().find(((String) decoded[0]).intern());
											if (bdcDict == null || !bdcDict.hasNext())
											{
												decryptString("", ViewConfiguration.getWindowTouchSlop() >> 8, decoded);
												bdcDict = valDict.value().find(((String) decoded[0]).intern());
											}
										}

										if (bdcDict != null && bdcDict.hasNext())
										{
											// Certificate info is looked up only when bio data was
											// found as a string.
											if (bdcDict.value().isString())
											{
												parsedField.mBioData = bdcDict.value().getAsPDFText();
												decryptString("", -1 - TextUtils.indexOf("", '0', 0, 0), decoded);
												bdcDict = valDict.value().find(((String) decoded[0]).intern());
												if (bdcDict != null && bdcDict.hasNext())
												{
													parsedField.mBioDataCertificateInfo = bdcDict.value().getAsPDFText();
												}
											}
										}

										decryptString("", ViewConfiguration.getScrollDefaultDelay() >> 16, decoded);
										DictIterator bioTemplDict = valDict.value().find(((String) decoded[0]).intern());
										if (bioTemplDict.hasNext())
										{
											if (bioTemplDict.value().isContainer())
											{
												// Each string entry of this nested dictionary
												// becomes a property, decoded as UTF-8 by
												// GetAsUtf8String; non-string entries are skipped.
												DictIterator busbt = bioTemplDict.value().getDictIterator();
												while (busbt.hasNext())
												{
													if (busbt.value().isString())
													{
														String key2 = busbt.key().getName();
														String val = GetAsUtf8String(busbt.value());
														parsedField.setProperty(key2, val);
													}
													busbt.next();
												}
											}
										}
									}
								}
							}

							if (!handled && cosObj.isArray())
							{
								decryptString("", ExpandableListView.getPackedPositionType(0L), decoded);
								if (nameKey.equals(((String) decoded[0]).intern()))
								{
									handled = true;
									// Min and max of the four numbers normalize corners given in
									// either order, e.g. [200 700 100 650] becomes lower-left
									// (100,650), upper-right (200,700), before PdfNetUtils removes
									// page rotation.
									Rect rect = PdfNetUtils.GetUnrotatedRect(page, new Rect(Math.min(cosObj.getAt(0).getNumber(), cosObj.getAt(2).getNumber()),
											Math.min(cosObj.getAt(1).getNumber(), cosObj.getAt(3).getNumber()),
											Math.max(cosObj.getAt(0).getNumber(), cosObj.getAt(2).getNumber()),
											Math.max(cosObj.getAt(1).getNumber(), cosObj.getAt(3).getNumber())));
									parsedField.mPositionLowerLeft = new PointD(rect.getX1(), rect.getY1());
									parsedField.mPositionUpperRight = new PointD(rect.getX2(), rect.getY2());
								}
							}

							// Generic string entries never overwrite a property already set or one
							// SignatureField treats as default.
							if (!handled && cosObj.isString() &&
									!SignatureField.isDefaultProperty(nameKey) &&
									!parsedField.hasProperty(nameKey))
							{
								parsedField.setProperty(nameKey, GetAsUtf8String(cosObj));
							}
						}
						// Advanced for every key, including non-name keys, so the loop always
						// moves forward.
						dictItr.next();
					}

					fields.add(parsedField);
				}
			}
		}

		return fields;
	}


	// Returns the raw string bytes decoded as UTF-8 rather than the library's text conversion;
	// that conversion is used only to test for emptiness, which yields "".
	private String GetAsUtf8String(Obj cosObj) throws UnsupportedEncodingException, PDFNetException
	{
		String utf8str;
		if (!TextUtils.isEmpty(cosObj.getAsPDFText()))
		{
			utf8str = new String(cosObj.getBuffer(), "UTF-8");
		}
		else
		{
			utf8str = "";
		}

		return utf8str;
	}

	// Returns true at the first signature field whose widget dictionary contains the decoded key,
	// stopping the scan early; false if no field matches or none exist.
	private boolean IsSignedWithAdobe() throws PDFNetException
	{
		boolean containsAdobeSigField = false;

		FieldIterator fi = mPdfDocument.getFieldIterator();

		while (fi.hasNext())
		{
			Field f = fi.next();
			// 5: signature field
			if (f.getType() == 5)
			{
				Obj widCosObj = f.getSDFObj();

				Object[] decoded = new Object[1];
				decryptString("", ViewConfiguration.getScrollBarFadeDuration() >> 16, decoded);
				DictIterator dictItr = widCosObj.find(((String) decoded[0]).intern());
				if (dictItr != null)
				{
					if (dictItr.hasNext())
					{
						containsAdobeSigField = true;
						break;
					}
				}
			}
		}

		return containsAdobeSigField;
	}

	// Flattens annotations and optionally removes interactive form support by erasing a decoded
	// key from the catalog root.
	public void Flatten(boolean flattenInteractiveForms, boolean flattenAnnotations) throws PDFNetException
	{
		Page page;
		Annot annot;
		int numAnnotations;

		// Runs on every call, before and independent of both flags.
		mPdfDocument.flattenAnnotations(false);

		//Iterate through the annotations of each page
		if (flattenAnnotations == true)
		{
			for (int pageNumber = 1; pageNumber <= mPdfDocument.getPageCount(); pageNumber++)
			{
				page = mPdfDocument.getPage(pageNumber);
				// Indices go from highest to lowest so that, if flattening removes an entry, the
				// indices still to visit stay valid.
				numAnnotations = page.getNumAnnots() - 1;
				while (numAnnotations >= 0)
				{
					annot = page.getAnnot(numAnnotations);
					if (annot.getType() == 2)
					{
						annot.flatten(page);
					}
					else if (annot.getType() == 14)
					{
						// Type 14 annotations get their appearance regenerated before flattening;
						// type 2 ones are flattened as they are; all other types are left in
						// place.
						annot.refreshAppearance();
						annot.flatten(page);
					}

					numAnnotations--;
				}
			}
		}

		// Erasing is skipped when the document has no AcroForm.
		if (flattenInteractiveForms == true && mPdfDocument.getAcroForm() != null)
		{
			Obj root = mPdfDocument.getRoot();
			long threadTime = SystemClock.currentThreadTimeMillis();
			Object[] decoded = new Object[1];
			decryptString("", 1 - (threadTime < -1L ? -1 : threadTime == -1L ? 0 : 1), decoded);
			root.erase(((String) decoded[0]).intern());
		}
	}

	// Adds each non-null configuration to the document in list order; the first exception stops
	// the remaining ones and is only logged, not rethrown, so a partial result is possible.
	@SuppressWarnings("TryWithIdenticalCatches")
	public void AddAnnotations(ArrayList<AnnotationConfiguration> annotations,
							   WorkstepDocument wsDocument)
	{
		try
		{
			for (AnnotationConfiguration annotation : annotations)
			{
				if (annotation != null)
				{
					annotation.AddAnnotationToPdf(mPdfDocument, wsDocument);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			SIGNificantLog.e("PdfDocument.AddAnnotations Exception: --------------> ", ex);
		}
	}

	public void RotatePage(int pageNumber, int degrees) throws PDFNetException, PdfPageDoesNotExistException
	{
		// Pages are numbered from 1; anything outside 1 to the page count throws.
		if (pageNumber > 0 && pageNumber <= mPdfDocument.getPageCount())
		{
			RotateSinglePage(mPdfDocument, pageNumber, degrees);
		}
		else
		{
			throw new PdfPageDoesNotExistException(pageNumber);
		}
	}

	public void RotateAllPages(int degrees) throws PDFNetException
	{
		int pageCount = mPdfDocument.getPageCount();
		for (int pageIdx = 1; pageIdx <= pageCount; pageIdx++)
		{
			RotateSinglePage(mPdfDocument, pageIdx, degrees);
		}
	}

	// Applies a relative turn: the new rotation is the current one plus degrees, mapped back by
	// GetRotation.
	private void RotateSinglePage(PDFDoc pdfDoc, int pageIdx, int degrees) throws PDFNetException
	{
		Page page = pdfDoc.getPage(pageIdx);
		int turn = GetRotation(page.getRotation(), degrees);
		page.setRotation(turn);
	}

	public PDFDoc GetDocument()
	{
		return mPdfDocument;
	}

	// Converts the page rotation constant to degrees, adds the turn and maps the sum back.
	// Example: e_270 plus 90 gives 360 and e_0; e_270 plus 180 gives 450 and e_90; e_90 plus -90
	// gives 0 and e_0. Sums outside the listed cases return e_0.
	private int GetRotation(int currentRotation, int degrees)
	{
		int currentDegrees = 0;
		switch (currentRotation)
		{
			case Page.e_0:
				currentDegrees = 0;
				break;
			case Page.e_90:
				currentDegrees = 90;
				break;
			case Page.e_180:
				currentDegrees = 180;
				break;
			case Page.e_270:
				currentDegrees = 270;
				break;
			default:
				currentDegrees = 0;
				break;
		}

		currentDegrees = currentDegrees + degrees;
		switch (currentDegrees)
		{
			case 0:
			case 360:
				return Page.e_0;
			case 90:
			case 450:
				return Page.e_90;
			case 180:
			case 540:
				return Page.e_180;
			case 270:
				return Page.e_270;
			default:
				return Page.e_0;
		}
	}

	// Appends a new page sized, cropped and rotated like the last page, with the bitmap drawn at
	// its top-left corner and shrunk to fit. The bitmap is passed to Bitmaps.dumpBitmap in every
	// outcome, so callers should not use it afterwards.
	public void AppendBitmap(Bitmap imageToAppend) throws ArgumentNullException, PDFNetException
	{
		if (imageToAppend == null)
		{
			throw new ArgumentNullException("image");
		}

		Page lastPage = null;
		Page page = null;
		ElementBuilder eb = null;
		ElementWriter writer = null;

		try
		{
			lastPage = mPdfDocument.getPage(NumberOfPages());
			page = mPdfDocument.pageCreate(lastPage.getCropBox());
			page.setRotation(lastPage.getRotation());

			float bmpWidth = imageToAppend.getWidth();
			float bmpHeight = imageToAppend.getHeight();

			// Pixel sizes are converted to points assuming 96 DPI.
			float bmpWidthPt = MetricConversion.PixelsToPoints(bmpWidth, 96.0f);
			float bmpHeightPt = MetricConversion.PixelsToPoints(bmpHeight, 96.0f);

			float pageWidth = (float) page.getPageWidth();
			float pageHeight = (float) page.getPageHeight();

			boolean resizeBmp = true;
			resizeBmp = (pageWidth < bmpWidthPt) ? true : false;

			// Shrinks proportionally when either side overflows. Example: 612x792 pt page with a
			// 816x1056 pt image gives scaleX 0.75 and scaleY 0.75, so the image becomes 612x792.
			// Images that already fit are never enlarged.
			if (resizeBmp || pageHeight < bmpHeightPt)
			{
				float scaleX = pageWidth / bmpWidthPt;
				float scaleY = pageHeight / bmpHeightPt;
				float scale = Math.min(scaleX, scaleY);

				bmpWidthPt *= scale;
				bmpHeightPt *= scale;
			}

			// calculate the correct matrix
			Matrix2D mtx = new Matrix2D(bmpWidthPt, 0.0, 0.0, bmpHeightPt, 0.0, pageHeight - bmpHeightPt);

			eb = new ElementBuilder();
			writer = new ElementWriter();
			writer.begin(page);

			// The bitmap is round-tripped through a temporary JPEG at quality 90 because
			// Image.create here reads from a path; the file is deleted right after the image is
			// created.
			File pngFile = AbsoluteFile.getAbsoluteInternalAppDirPath2TempFile("append_pic.jpg");

			FileOutputStream pngFileStream = null;
			try
			{
				pngFileStream = new FileOutputStream(pngFile);
				imageToAppend.compress(Bitmap.CompressFormat.JPEG, 90, pngFileStream);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				GeneralUtils.closeQuietly(pngFileStream);
			}

			Image pdfImage = Image.create(mPdfDocument, pngFile.getAbsolutePath());
			if(pngFile.exists())
			{
				pngFile.delete();
			}

			Element elementImage = eb.createImage(pdfImage, mtx);

			writer.writePlacedElement(elementImage);
			writer.end();

			// The page is added only after the content writer has finished, so a failure earlier
			// leaves the document without the new page.
			mPdfDocument.pagePushBack(page);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
		finally
		{
			Bitmaps.dumpBitmap(imageToAppend);

			// Native builder and writer are released even on failure; errors while releasing are
			// ignored.
			try
			{
				if (eb != null)
				{
					eb.destroy();
				}

				if (writer != null)
				{
					writer.destroy();
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	public void AddAttachment(String attachmentName,
							  String attachmentDescription,
							  byte[] attachmentfileInBytes) throws ArgumentNullException, PDFNetException
	{
		try
		{
			AttachmentWriter.addAttachment(mPdfDocument, attachmentName,
											attachmentfileInBytes,
											attachmentDescription);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw ex;
		}
	}

	// Returns null when reading attachments fails.
	public ArrayList<PdfAttachmentInformation> ExtractAttachments()
	{
		ArrayList<PdfAttachmentInformation> attachmentInformationList = null;

		try
		{
			attachmentInformationList = AttachmentWriter.getAttachmentInformation(mPdfDocument);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return attachmentInformationList;
	}

	// Returns 0 when the page count cannot be read.
	public int NumberOfPages()
	{
		int numberPages = 0;

		try
		{
			numberPages = mPdfDocument.getPageCount();
		}
		catch (PDFNetException ex)
		{
			ex.printStackTrace();
		}

		return numberPages;
	}

	public ArrayList<PdfPageInformation> GetPageSizes() throws PDFNetException
	{
		ArrayList<PdfPageInformation> pagesInfo = new ArrayList<>();

		Page currentPage = null;
		PageIterator pi = mPdfDocument.getPageIterator();
		while (pi.hasNext())
		{
			currentPage = pi.next();
			pagesInfo.add(GetPageSize(currentPage));
		}

		return pagesInfo;
	}

	// Reports rotation in degrees, treating unknown constants as 0, and measures the crop box, or
	// the media box when there is none, as absolute widths. Example: crop box (0,0)-(612,792)
	// gives 612x792.
	private PdfPageInformation GetPageSize(Page currentPage) throws PDFNetException
	{
		int rotationDegrees = 0;

		switch (currentPage.getRotation())
		{
			default:
			case Page.e_0:
				rotationDegrees = 0;
				break;
			case Page.e_90:
				rotationDegrees = 90;
				break;
			case Page.e_180:
				rotationDegrees = 180;
				break;
			case Page.e_270:
				rotationDegrees = 270;
				break;
		}

		Rect unrotatedBox = (currentPage.getCropBox() != null ? currentPage.getCropBox() : currentPage.getMediaBox());

		PdfPageInformation pageInfo = new PdfPageInformation();
		pageInfo.mPageRotationInDegrees = rotationDegrees;
		pageInfo.mPageSizeInPoints = new SizeD(currentPage.getPageWidth(), currentPage.getPageHeight());
		pageInfo.mCropBoxSizeInPoints = new SizeD(Math.abs(unrotatedBox.getX2() - unrotatedBox.getX1()), Math.abs(unrotatedBox.getY2() - unrotatedBox.getY1()));

		return pageInfo;
	}

	// GetPage throws for missing pages, so the null result is reached only if it returned a null
	// page.
	public PdfPageInformation GetPageSize(int pageNumber) throws ArgumentOutOfRangeException, PDFNetException, PdfPageDoesNotExistException
	{
		Page currentPage = GetPage(pageNumber);
		PdfPageInformation pageInfo = null;

		if (currentPage != null)
		{
			pageInfo = GetPageSize(currentPage);
		}

		return pageInfo;
	}

	@SuppressWarnings({ "ConstantConditions", "UnusedReturnValue" })
	public FieldInformationCollection ParseDocument(ArrayList<ParsePattern> parsePatterns, ArrayList<Exception> exceptions)
	{
		// A new FieldParser is built on the wrapped document for each call.
		FieldParser fieldParser = new FieldParser(mPdfDocument);
		return fieldParser.ParseDocument(parsePatterns);
	}

	@SuppressWarnings({ "ConstantConditions", "UnusedReturnValue" })
	public FieldInformationCollection ParseDocument(ArrayList<ParsePattern> parsePatterns)
	{
		return ParseDocument(parsePatterns, null);
	}

	@SuppressWarnings("WeakerAccess")
	public void RemoveFields(FieldInformationCollection fields)
	{
		FieldParser fieldParser = new FieldParser(mPdfDocument);
		fieldParser.RemoveFields(fields);
	}

	private boolean IsPdfFormFillingPermitted()
	{
		SecurityHandler secHandler = mPdfDocument.getSecurityHandler();
		// 8: fill forms permission
		int permission = 8;
		// Asks the document's security handler directly; the permission constant is explained
		// above.
		return secHandler.getPermission(permission);
	}

	// Always returns a result object; on parse failure mPdfForms keeps its default value and the
	// error is only printed.
	public PdfFormsParserResult GetFormFields()
	{
		PdfFormsParserResult result = new PdfFormsParserResult();

		try
		{
			result.mPdfForms = PdfFormsParser.ParsePdfDocument(mPdfDocument);
		}
		catch (ApplicationException | PDFNetException ex)
		{
			ex.printStackTrace();
		}

		return result;
	}

	public void SetFormFields(ArrayList<PdfFormFieldValue> fieldValues, boolean throwOnError) throws Exception
	{
		SetFormFields(fieldValues, throwOnError, false);
	}

	// Fills each value in order, then refreshes all field appearances once. With throwOnError the
	// first failure aborts immediately, skipping the refresh; otherwise failures are logged per
	// field key and filling continues. throwOnRefreshAppearancesError decides the same for the
	// final refresh.
	public void SetFormFields(ArrayList<PdfFormFieldValue> fieldValues, boolean throwOnError, boolean throwOnRefreshAppearancesError) throws Exception
	{
		for (PdfFormFieldValue field: fieldValues)
		{
			try
			{
				PdfFormsFiller.FillPdfDocumentForm(mPdfDocument, field);
			}
			catch (Exception ex)
			{
				if (throwOnError)
				{
					throw ex;
				}
				else
				{
					SIGNificantLog.w("The following exception was thrown while trying to fill form field " + field.mKey + ": ", ex);
				}
			}
		}

		try
		{
			mPdfDocument.refreshFieldAppearances();
		}
		catch (Exception ex)
		{
			if (throwOnRefreshAppearancesError)
			{
				throw ex;
			}
			else
			{
				SIGNificantLog.w("The following exception was thrown while trying to refresh the appearance of form fields: ", ex);
			}
		}
	}

	// Opens a document from memory and unlocks it; password errors are printed and rethrown
	// unchanged.
	private static PDFDoc CreatePdfDoc(byte[] pdfDocumentRawBytes, String readPassword) throws Exception
	{
		PDFDoc pdfDoc;

		if (pdfDocumentRawBytes != null && pdfDocumentRawBytes.length > 0)
		{
			pdfDoc = new PDFDoc(pdfDocumentRawBytes);
			try
			{
				ApplyReadPassword(pdfDoc, readPassword);
			}
			catch (Exception e2)
			{
				e2.printStackTrace();
				throw e2;
			}
		}
		else
		{
			throw new ArgumentNullException("pdfDocumentRawBytes", "must not be null or empty");
		}
		return pdfDoc;
	}


	// Returns null when no document is held or the iterator cannot be created.
	public PageIterator getPageIterator()
	{
		if ( !(mPdfDocument != null))
		{
			return null;
		}

		try
		{
			return mPdfDocument.getPageIterator();
		}
		catch (PDFNetException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	// Called before every save; its body is empty, so saving makes no page changes here.
	private void WatermarkPagesIfNotLicensed()
	{
	}

	// Decodes a key name into result[0], used as an out parameter. DecoderState.initBuffer builds
	// a buffer from the adjusted key, the input and the salt; its first four chars are seeds, and
	// each later char is XORed with seed position modulo 4 and then transformed with its offset
	// past the seeds and STRING_KEY.
	private static void decryptString(String input, int salt, Object [] result)
	{
		char[] data = (input != null) ? input.toCharArray() : null;

		DecoderState state = new DecoderState();
		char[] buffer = DecoderState.initBuffer(STRING_KEY ^ 0xd2ac55c0f29ff960L, data, salt);

		// the first four chars seed the decoding of the rest
		state.position = 4;
		while (state.position < buffer.length)
		{
			state.offset = state.position - 4;
			buffer[state.position] = PenEvent.a(buffer[state.position] ^ buffer[state.position % 4], state.offset, STRING_KEY);
			// The loop ends only when this call moves state.position to the end of the buffer.
			OkHttpClient.Builder.b(state, state);
		}

		// The four seed chars are dropped from the returned string.
		String str = new String(buffer, 4, buffer.length - 4);

		result[0] = str;
	}
}
