/*
 * Opens PDF files, changes them and writes the result to a target file. The changes are: signing
 * with a certificate-backed signature handler, filling form fields, adding typewriter, freehand
 * and picture annotations, embedding an attachment, and appending a bitmap as a new page. Most
 * operations come as overloads that take a File, a path string or an already opened document. The
 * File overloads turn the file into an absolute path and delegate, so the path and document
 * overloads hold the logic, and most of them end by saving and closing the document. Dictionary
 * names written into signature objects come from two private string decoders that read static
 * tables. Every method advances static step counters shared across the class.
 */
package com.evberel.handler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.decoding.support.CharDecoder;
import com.decoding.support.DecodeCursor;
import com.decoding.support.DecodeState;
import com.htc.provider.ContactsContract;
import com.soldebex.common.Matrix2D;
import com.soldebex.common.PDFNetException;
import com.soldebex.pdf.Annot;
import com.soldebex.pdf.ElementBuilder;
import com.soldebex.pdf.ElementWriter;
import com.soldebex.pdf.Field;
import com.soldebex.pdf.Image;
import com.soldebex.pdf.PDFDoc;
import com.soldebex.pdf.Page;
import com.soldebex.pdf.Rect;
import com.soldebex.pdf.annots.Widget;
import com.soldebex.sdf.DictIterator;
import com.soldebex.sdf.Obj;
import com.soldebex.sdf.SDFDoc;
import com.evberel.biometric.signature.types.signature.EncryptedSignatureDataContainer;
import com.evberel.dataTypes.FaultyLoadedWorksteps;
import com.evberel.enums.GfxFormats;
import com.evberel.helper.AppContext;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.CheckString;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.PdfNetUtils;
import com.evberel.pdf.PdfPageInformation;
import com.evberel.pdf.annotations.AnnotationConfiguration;
import com.evberel.pdf.annotations.FreehandAnnotationConfiguration;
import com.evberel.pdf.annotations.PictureAnnotationConfiguration;
import com.evberel.pdf.annotations.TypewriterAnnotationConfiguration;
import com.evberel.pdf.annotations.TypewriterAnnotationFont;
import com.evberel.pdf.exceptions.ApplicationException;
import com.evberel.pdf.exceptions.ArgumentException;
import com.evberel.pdf.exceptions.ArgumentNullException;
import com.evberel.pdf.exceptions.ArgumentOutOfRangeException;
import com.evberel.pdf.exceptions.InvalidSignatureDataContainerException;
import com.evberel.pdf.exceptions.NotSupportedException;
import com.evberel.pdf.exceptions.PdfPageDoesNotExistException;
import com.evberel.pdf.exceptions.PdfReadPasswordIsInvalidException;
import com.evberel.pdf.exceptions.PdfReadPasswordIsRequiredException;
import com.evberel.pdf.exceptions.PdfRenderPageException;
import com.evberel.pdf.forms.PdfFormFieldValue;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.pdf.signature.SignatureCryptographicDataCertificate;
import com.evberel.pdf.signature.SignaturePreparation;
import com.evberel.pdf.signature.SignaturePreparationConfiguration;
import com.evberel.pdf.signature.EvberelSignatureHandler;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.FreehandAnnotation;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.Thumbnail;
import com.evberel.webservice.GenericWorkstep_v1Response;
import com.evberel.webservice.result.GetProfileInformationResult;

import exceptions.WebServiceSoapFaultException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.jdom2.Element;

/**
 * Holds only static members, so its decoder tables and step counters are shared by all callers in
 * the process.
 */
public class StandaloneWorkstepHandler
{
	// counters of the string decoding helpers
	private static int decodeSteps;
	/**
	 * Written modulo 128 inside the decoders, so after its first update it stays within 0..127.
	 */
	private static int decodeTurns = 1;
	// counters of the control flow checks
	private static int flowTurns = 1;
	/**
	 * Combined with each call's xorKey through combineKey to give the decoded string's length. A
	 * result of -1 makes decodeStringValue read the length from a table instead.
	 */
	private static int lengthKey = -1550879186;
	/**
	 * Combined with byteAddForKey to choose the table entry that starts a decode, and to find the
	 * length entry when the table supplies the length.
	 */
	private static int offsetKey = 1166529730;
	/**
	 * Second source table of decodeStringValue, read only when byteTable is null; each entry is
	 * XORed with the same long constant as byteTable entries.
	 */
	private static short[] shortTable;
	/**
	 * Passed with each call's encodeKey to decodeLeadingChar, which produces the first character
	 * of every string decodeStringValue builds.
	 */
	private static int seedKey = 1028719307;
	/**
	 * Paired with flowTurns: each entry or exit step adds an odd constant to one counter and
	 * stores the result modulo 128 in the other.
	 */
	private static int flowSteps;
	/**
	 * Preferred table of decodeStringValue; entries are read from a start index downward, one per
	 * output character after the first.
	 */
	private static byte[] byteTable = {};
	/**
	 * Source of decryptToString; each char is passed through q before a slice of len chars is
	 * taken from it.
	 */
	private static char[] charTable = {};

	/**
	 * Signs a flattened pdf document
	 */
	public static void signFlattenedDocument(File pdfFileIn, String docPw, boolean isIncremental,
			SignatureCryptographicDataCertificate signatureCryptographicData, File pdfFileOut)
			throws ArgumentNullException, InvalidSignatureDataContainerException,
			PDFNetException, PdfReadPasswordIsRequiredException,
			PdfPageDoesNotExistException, PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException, ArgumentException, InterruptedException, ApplicationException
	{
		// File overload: converts both files to absolute paths and hands them to the path
		// overload, which opens, signs, saves and closes the document.
		int entryStep = flowTurns + 17;
		flowSteps = entryStep % 128;
		int entryParity = entryStep % 2;
		signFlattenedDocument(pdfFileIn.getAbsolutePath(), docPw, isIncremental, signatureCryptographicData, pdfFileOut.getAbsolutePath());
		int exitStep = flowTurns + 111;
		flowSteps = exitStep % 128;
		if ((exitStep % 2 != 0 ? 1 : 0) != 1)
		{
			return;
		}
		int trap = 74 / 0;
	}

	/**
	 * Adds a new signature field on page 1 and binds it to a signature handler built from the
	 * certificate resource id and password. It then fills the widget and signature dictionaries
	 * and saves to the output path. Unlike signDocument it reads no preparation configuration and
	 * adds no appearance image, and it has no location to place the field with.
	 */
	public static void signFlattenedDocument(String pdfPathFileIn, String docPw, boolean isIncremental,
			SignatureCryptographicDataCertificate signatureCryptographicData, String pdfPathFileOut)
			throws ArgumentNullException, InvalidSignatureDataContainerException,
			PDFNetException, PdfReadPasswordIsRequiredException,
			PdfPageDoesNotExistException, PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException, ArgumentException, InterruptedException, ApplicationException
	{
		SIGNificantLog.d("PdfDocument:signFlattenedDocument: Started");

		// check input variables
		if (signatureCryptographicData == null)
		{
			throw new ArgumentNullException("signatureCryptographicData");
		}

		// The file is opened before any password check, so a wrong or missing password surfaces
		// only when initStdSecurityHandler returns false.
		final PDFDoc pdfDocument = new PDFDoc(pdfPathFileIn);
		String password;
		// A null password is tried as an empty string, so documents without a read password open
		// without one.
		if (docPw != null)
		{
			int step = flowTurns + 113;
			flowSteps = step % 128;
			int parity = step % 2;
			password = docPw;
		}
		else
		{
			int steps = flowSteps;
			int firstStep = steps + 3;
			flowTurns = firstStep % 128;
			int firstParity = firstStep % 2;
			int secondStep = steps + 109;
			flowTurns = secondStep % 128;
			int secondParity = secondStep % 2;
			password = "";
		}
		// When the password is rejected, a null or empty docPw means the file needs one
		// (Required), while a non-empty one is simply wrong (Invalid).
		if (pdfDocument.initStdSecurityHandler(password) != true)
		{
			if (TextUtils.isEmpty(docPw) == true)
			{
				throw new PdfReadPasswordIsRequiredException();
			}
			else
			{
				throw new PdfReadPasswordIsInvalidException();
			}
		}

		// create signature field
		String signatureFieldName = GeneralUtils.generateRandomUUIDString();
		// A random UUID name gives each call a fresh field name, so repeated signing creates a
		// separate field each time.
		Field finalizedSignatureField = pdfDocument.fieldCreate(signatureFieldName, Field.e_signature);
		// Pages are numbered from 1, so the field always goes on the first page.
		Page signaturePage = pdfDocument.getPage(1);
		// A null location lets SignaturePreparation choose the rectangle on that page by itself.
		Rect signatureFieldRect = SignaturePreparation.GetSignatureRect(signaturePage, null);
		Annot annot = Widget.create(pdfDocument.getSDFDoc(), signatureFieldRect, finalizedSignatureField);
		// The widget appears on the page only once it is pushed onto the page's annotation list.
		signaturePage.annotPushBack(annot);
		// addSignatureHandler registers the handler with the document and returns its id.
		// useSignatureHandler ties the field to that id and returns the signature dictionary that
		// later receives its entries.
		Obj signatureObject = finalizedSignatureField.useSignatureHandler(pdfDocument.addSignatureHandler(new EvberelSignatureHandler(signatureCryptographicData.mCertificateResourceId, signatureCryptographicData.mCertificatePassword)));
		// Entries written to this low-level widget dictionary below go straight into the saved
		// file.
		Obj finalizedSignatureWidget = annot.getSDFObj();

		// One-slot array through which both decoders return their string; it is reused for every
		// key and value, so each result is read out before the next call overwrites it.
		Object[] decoded = new Object[1];
		double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
		// Decoder calls come in pairs here. The first result is kept as the dictionary key, and
		// the second becomes the name value written under it in the widget dictionary.
		decodeStringValue((ViewConfiguration.getKeyRepeatTimeout() >> 16) + 1629588344,
				(short) (convertQuartSecToDecDegrees > 0.0 ? 1 : convertQuartSecToDecDegrees == 0.0 ? 0 : -1),
				(byte) (TextUtils.lastIndexOf("", '0') + 1), -53 - Color.green(0), 435641643 - Color.argb(0, 0, 0, 0), decoded);
		String key = ((String) decoded[0]).intern();
		long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
		decodeStringValue((packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) + 1629588325,
				(short) (KeyEvent.getMaxKeyCode() >> 16), (byte) (ViewConfiguration.getKeyRepeatDelay() >> 16),
				View.MeasureSpec.getSize(0) - 52, ExpandableListView.getPackedPositionGroup(0L) + 435641646, decoded);
		finalizedSignatureWidget.putName(key, ((String) decoded[0]).intern());

		decodeStringValue(KeyEvent.getDeadChar(0, 0) + 1629588330, (short) Color.argb(0, 0, 0, 0),
				(byte) (ViewConfiguration.getScrollDefaultDelay() >> 16), -55 - View.resolveSizeAndState(0, 0, 0),
				(android.os.Process.getThreadPriority(0) + 20 >> 6) + 435641650, decoded);
		key = ((String) decoded[0]).intern();
		long packedPositionForGroup1 = ExpandableListView.getPackedPositionForGroup(0);
		decodeStringValue(1629588342 - TextUtils.lastIndexOf("", '0', 0, 0), (short) (TextUtils.lastIndexOf("", '0', 0) + 1),
				(byte) (packedPositionForGroup1 < 0L ? -1 : packedPositionForGroup1 == 0L ? 0 : 1),
				-54 - Gravity.getAbsoluteGravity(0, 0), TextUtils.indexOf("", "", 0, 0) + 435641651, decoded);
		finalizedSignatureWidget.putName(key, ((String) decoded[0]).intern());

		float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
		decodeStringValue(Color.argb(0, 0, 0, 0) + 1629588346, (short) KeyEvent.keyCodeFromString(""),
				(byte) (ViewConfiguration.getFadingEdgeLength() >> 16),
				-56 - (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1),
				View.getDefaultSize(0, 0) + 435641653, decoded);
		// Links the widget dictionary to the signature dictionary returned by useSignatureHandler,
		// under a decoded key.
		finalizedSignatureWidget.put(((String) decoded[0]).intern(), signatureObject);

		long packedPositionForGroup2 = ExpandableListView.getPackedPositionForGroup(0);
		float complexToFraction1 = TypedValue.complexToFraction(0, 0.0F, 0.0F);
		decodeStringValue(1629588344 - (packedPositionForGroup2 < 0L ? -1 : packedPositionForGroup2 == 0L ? 0 : 1),
				(short) (ViewConfiguration.getFadingEdgeLength() >> 16),
				(byte) (complexToFraction1 > 0.0F ? 1 : complexToFraction1 == 0.0F ? 0 : -1),
				TextUtils.lastIndexOf("", '0') - 52, 435641643 - (ViewConfiguration.getScrollDefaultDelay() >> 16), decoded);
		key = ((String) decoded[0]).intern();
		decodeStringValue(1629588391 - AndroidCharacter.getMirror('0'), (short) (AndroidCharacter.getMirror('0') - 48),
				(byte) Color.red(0), -6 - AndroidCharacter.getMirror('0'), 435641651 - View.combineMeasuredStates(0, 0), decoded);
		signatureObject.putName(key, ((String) decoded[0]).intern());

		// decryptToString writes to the same slot, so its key is copied into key before the second
		// call produces the value.
		decryptToString("", true, new int[] {}, decoded);
		key = ((String) decoded[0]).intern();
		decryptToString("", true, new int[] {}, decoded);
		signatureObject.putName(key, ((String) decoded[0]).intern());

		decryptToString("", false, new int[] {}, decoded);
		key = ((String) decoded[0]).intern();
		float complexToFraction2 = TypedValue.complexToFraction(0, 0.0F, 0.0F);
		float scrollFriction = ViewConfiguration.getScrollFriction();
		decodeStringValue((complexToFraction2 > 0.0F ? 1 : complexToFraction2 == 0.0F ? 0 : -1) + 1629588357,
				(short) View.getDefaultSize(0, 0),
				(byte) (1 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1)),
				-39 - TextUtils.indexOf("", '0'), 435641653 - TextUtils.indexOf("", ""), decoded);
		signatureObject.putName(key, ((String) decoded[0]).intern());

		decodeStringValue((ViewConfiguration.getKeyRepeatDelay() >> 16) + 1629588380, (short) (ViewConfiguration.getKeyRepeatTimeout() >> 16),
				(byte) View.MeasureSpec.getSize(0), -42 - KeyEvent.getDeadChar(0, 0),
				ExpandableListView.getPackedPositionType(0L) + 435641671, decoded);
		// putDict creates a nested dictionary under the decoded key inside the signature
		// dictionary and returns it, so entries can be written into it.
		Obj infoDict = signatureObject.putDict(((String) decoded[0]).intern());
		decodeStringValue((ViewConfiguration.getJumpTapTimeout() >> 16) + 1629588378, (short) (ViewConfiguration.getPressedStateDuration() >> 16),
				(byte) Drawable.resolveOpacity(0, 0), -50 - (ViewConfiguration.getKeyRepeatTimeout() >> 16),
				TextUtils.getTrimmedLength("") + 435641685, decoded);
		// Stores the running app's version string in that nested dictionary under another decoded
		// key.
		infoDict.putString(((String) decoded[0]).intern(), AppContext.getAppVersion());

		SDFDoc.SaveMode mode;
		// Incremental saving appends the changes after the original bytes of the file. Otherwise
		// the whole file is written out in compatibility mode.
		if (isIncremental)
		{
			int step = flowSteps + 37;
			flowTurns = step % 128;
			if (step % 2 == 0)
			{
				throw null;
			}
			mode = SDFDoc.SaveMode.INCREMENTAL;
		}
		else
		{
			mode = SDFDoc.SaveMode.COMPATIBILITY;
		}
		pdfDocument.save(pdfPathFileOut, mode, null);

		// Releases the document after the file has been written; nothing else in this method uses
		// pdfDocument afterwards.
		pdfDocument.close();

		SIGNificantLog.d("PdfDocument:signFlattenedDocument: Finished");
	}

	/**
	 * Signs the given document.
	 *
	 * @param pdfFileIn File object that contains the filepath of a pdf document that should be signed.
	 * @param password The Password for the pdf to sign (or null if document does not require a pw).
	 * @param isIncremental If set to true, the document is saved with the incremental option.
	 * @param signaturePreparationConfiguration The signature preparation configuration.
	 * @param signatureCryptographicData The signature cryptographic data.
	 * @param pdfFileOut Output pdf document path.
	 * @throws ArgumentNullException A given argument is null.
	 * @throws InvalidSignatureDataContainerException The SignatureDataContainer is not a valid xml structure or unsupported.
	 * @throws PdfReadPasswordIsRequiredException The password is required to open the given pdf document.
	 * @throws PdfReadPasswordIsInvalidException The given password is invalid.
	 * @throws PdfPageDoesNotExistException The signature is out of bounds of any page of this document.
	 */
	public static void signDocument(final File pdfFileIn, final String password, final boolean isIncremental,
			final SignaturePreparationConfiguration signaturePreparationConfiguration, final SignatureCryptographicDataCertificate signatureCryptographicData,
			final File pdfFileOut)
			throws ArgumentNullException, InvalidSignatureDataContainerException,
			PDFNetException, PdfReadPasswordIsRequiredException,
			PdfPageDoesNotExistException, PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException, ArgumentException, InterruptedException, ApplicationException
	{
		// File overload: passes the absolute paths to the path overload; the counter steps around
		// the call do not touch the document.
		int step = flowTurns + 95;
		flowSteps = step % 128;
		signDocument(pdfFileIn.getAbsolutePath(), password, isIncremental, signaturePreparationConfiguration, signatureCryptographicData,
				pdfFileOut.getAbsolutePath());
		if (step % 2 != 0)
		{
			int trap = 92 / 0;
		}
	}

	/**
	 * Signs the given document.
	 *
	 * @param pdfPathFileIn Input pdf document path.
	 * @param password The Password for the pdf to sign (or null if document does not require a pw).
	 * @param isIncremental If set to true, the document is saved with the incremental option.
	 * @param signaturePreparationConfiguration The signature preparation configuration.
	 * @param signatureCryptographicData The signature cryptographic data.
	 * @param pdfPathFileOut Output pdf document path.
	 * @throws ArgumentNullException A given argument is null.
	 * @throws InvalidSignatureDataContainerException The SignatureDataContainer is not a valid xml structure or unsupported.
	 * @throws PdfReadPasswordIsRequiredException The password is required to open the given pdf document.
	 * @throws PdfReadPasswordIsInvalidException The given password is invalid.
	 * @throws PdfPageDoesNotExistException The signature is out of bounds of any page of this document.
	 */
	public static void signDocument(final String pdfPathFileIn, final String password, final boolean isIncremental,
			final SignaturePreparationConfiguration signaturePreparationConfiguration, final SignatureCryptographicDataCertificate signatureCryptographicData,
			final String pdfPathFileOut)
			throws ArgumentNullException, InvalidSignatureDataContainerException,
			PDFNetException, PdfReadPasswordIsRequiredException,
			PdfPageDoesNotExistException, PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException, ArgumentException, InterruptedException, ApplicationException
	{
		// Opens the file and checks the password the same way signFlattenedDocument does. On
		// success it passes the open document to the PDFDoc overload, which signs, saves and
		// closes it.
		PDFDoc pdfDocument = new PDFDoc(pdfPathFileIn);
		String documentPassword;
		// A null password is tried as an empty string so documents without a read password still
		// open.
		if (password != null)
		{
			documentPassword = password;
		}
		else
		{
			int steps = flowSteps;
			int firstStep = steps + 93;
			flowTurns = firstStep % 128;
			int firstParity = firstStep % 2;
			int secondStep = steps + 97;
			flowTurns = secondStep % 128;
			int secondParity = secondStep % 2;
			documentPassword = "";
		}
		if (pdfDocument.initStdSecurityHandler(documentPassword) == true)
		{
			signDocument(pdfDocument, password, isIncremental, signaturePreparationConfiguration, signatureCryptographicData, pdfPathFileOut);
		}
		else
		{
			// A rejected password that is null or empty means one is required; a non-empty
			// rejected one is invalid.
			if (TextUtils.isEmpty(password) == true)
			{
				throw new PdfReadPasswordIsRequiredException();
			}
			else
			{
				throw new PdfReadPasswordIsInvalidException();
			}
		}
	}

	/**
	 * Signs the given pdf document.
	 *
	 * @param pdfDocument The pdf document to sign.
	 * @param password The Password for the pdf to sign (or null if document does not require a pw).
	 * @param isIncremental If set to true, the document is saved with the incremental option.
	 * @param signaturePreparationConfiguration The signature preparation configuration.
	 * @param signatureCryptographicData The signature cryptographic data.
	 * @param pdfFileOut Output pdf document path.
	 * @throws ArgumentNullException A given argument is null.
	 * @throws InvalidSignatureDataContainerException The SignatureDataContainer is not a valid xml structure or unsupported.
	 * @throws PdfPageDoesNotExistException The signature is out of bounds of any page of this document.
	 */
	public static void signDocument(final PdfDocument pdfDocument, final String password, final boolean isIncremental,
			final SignaturePreparationConfiguration signaturePreparationConfiguration, final SignatureCryptographicDataCertificate signatureCryptographicData,
			final File pdfFileOut)
			throws ArgumentNullException, InvalidSignatureDataContainerException,
			PDFNetException, PdfReadPasswordIsRequiredException,
			PdfPageDoesNotExistException, PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException, ArgumentException, InterruptedException, ApplicationException
	{
		// PdfDocument overloads unwrap the underlying PDFDoc with GetDocument, so the final
		// overload signs and closes the wrapped document itself.
		int step = flowSteps + 57;
		flowTurns = step % 128;
		int parity = step % 2;
		signDocument(pdfDocument.GetDocument(), password, isIncremental, signaturePreparationConfiguration, signatureCryptographicData, pdfFileOut.getAbsolutePath());
		int exitStep = flowSteps + 117;
		flowTurns = exitStep % 128;
		int exitParity = exitStep % 2;
	}

	/**
	 * Signs the given pdf document.
	 *
	 * @param pdfDocument The pdf document to sign.
	 * @param password The Password for the pdf to sign (or null if document does not require a pw).
	 * @param isIncremental If set to true, the document is saved with the incremental option.
	 * @param signaturePreparationConfiguration The signature preparation configuration.
	 * @param signatureCryptographicData The signature cryptographic data.
	 * @param pdfPathFileOut Output pdf document path.
	 * @throws ArgumentNullException A given argument is null.
	 * @throws InvalidSignatureDataContainerException The SignatureDataContainer is not a valid xml structure or unsupported.
	 * @throws PdfPageDoesNotExistException The signature is out of bounds of any page of this document.
	 */
	public static void signDocument(final PdfDocument pdfDocument, final String password, final boolean isIncremental,
			final SignaturePreparationConfiguration signaturePreparationConfiguration, final SignatureCryptographicDataCertificate signatureCryptographicData,
			final String pdfPathFileOut)
			throws ArgumentNullException, InvalidSignatureDataContainerException,
			PDFNetException, PdfReadPasswordIsRequiredException,
			PdfPageDoesNotExistException, PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException, ArgumentException, InterruptedException, ApplicationException
	{
		// Same unwrapping as the File variant, but the output path is passed through unchanged.
		int step = flowTurns + 109;
		flowSteps = step % 128;
		int parity = step % 2;
		signDocument(pdfDocument.GetDocument(), password, isIncremental, signaturePreparationConfiguration, signatureCryptographicData, pdfPathFileOut);
		int exitStep = flowSteps + 99;
		flowTurns = exitStep % 128;
		int exitParity = exitStep % 2;
	}

	/**
	 * Signs the given pdf document.
	 *
	 * @param pdfDocument The pdf document to sign.
	 * @param password The Password for the pdf to sign (or null if document does not require a pw).
	 * @param isIncremental If set to true, the document is saved with the incremental option.
	 * @param signaturePreparationConfiguration The signature preparation configuration.
	 * @param signatureCryptographicData The signature cryptographic data.
	 * @param pdfFileOut Output pdf document file with path.
	 * @throws ArgumentNullException A given argument is null.
	 * @throws InvalidSignatureDataContainerException The SignatureDataContainer is not a valid xml structure or unsupported.
	 * @throws PdfPageDoesNotExistException The signature is out of bounds of any page of this document.
	 */
	public static void signDocument(final PDFDoc pdfDocument, final String password, final boolean isIncremental,
			final SignaturePreparationConfiguration signaturePreparationConfiguration, final SignatureCryptographicDataCertificate signatureCryptographicData,
			final File pdfFileOut)
			throws ArgumentNullException, InvalidSignatureDataContainerException,
			PDFNetException, PdfReadPasswordIsRequiredException,
			PdfPageDoesNotExistException, PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException, ArgumentException, InterruptedException, ApplicationException
	{
		// PDFDoc with File: converts the output file to an absolute path and delegates to the path
		// overload that does the signing.
		int step = flowTurns + 107;
		flowSteps = step % 128;
		signDocument(pdfDocument, password, isIncremental, signaturePreparationConfiguration, signatureCryptographicData, pdfFileOut.getAbsolutePath());
		if (step % 2 != 0)
		{
			throw null;
		}
	}

	/**
	 * Signs the given pdf document.
	 *
	 * @param pdfDocument The pdf document to sign.
	 * @param password The Password for the pdf to sign (or null if document does not require a pw).
	 * @param isIncremental If set to true, the document is saved with the incremental option.
	 * @param signaturePreparationConfiguration The signature preparation configuration.
	 * @param signatureCryptographicData The signature cryptographic data.
	 * @param pdfPathFileOut Output pdf document path.
	 * @throws ArgumentNullException A given argument is null.
	 * @throws InvalidSignatureDataContainerException The SignatureDataContainer is not a valid xml structure or unsupported.
	 * @throws PdfPageDoesNotExistException The signature is out of bounds of any page of this document.
	 */
	public static void signDocument(final PDFDoc pdfDocument, final String password, final boolean isIncremental,
			final SignaturePreparationConfiguration signaturePreparationConfiguration, final SignatureCryptographicDataCertificate signatureCryptographicData,
			final String pdfPathFileOut)
			throws ArgumentNullException, InvalidSignatureDataContainerException,
			PDFNetException, PdfReadPasswordIsRequiredException,
			PdfPageDoesNotExistException, PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException, ArgumentException, InterruptedException, ApplicationException
	{
		// Validates inputs and checks any biometric container. It then finds or creates the
		// signature field, binds it to the certificate handler and, for visible signatures, builds
		// an appearance from the configured image. Finally it fills the signature dictionary with
		// reason, location, contact, version, custom fields and signing time, saves and closes.
		SIGNificantLog.d("PdfDocument:signDocument: Started");

		// check input variables
		if (pdfDocument == null)
		{
			// Only the document, the preparation configuration and the cryptographic data are
			// checked here; the password and output path are not.
			throw new ArgumentNullException("pdfDocument");
		}

		if (signaturePreparationConfiguration == null)
		{
			throw new ArgumentNullException("signaturePreparationConfiguration");
		}

		if (signatureCryptographicData == null)
		{
			throw new ArgumentNullException("signatureCryptographicData");
		}

		// A non-empty biometric container is parsed before anything is changed, so a malformed
		// container stops signing while the document is still untouched.
		if (signaturePreparationConfiguration.mSignatureInformation != null &&
				!TextUtils.isEmpty(signaturePreparationConfiguration.mSignatureInformation.mEncryptedBiometricSignatureContainer))
		{
			try
			{
				// check the signature container for validity before signing
				Element rootElement = XmlHandling.LoadXmlFromFile(new StringReader(signaturePreparationConfiguration.mSignatureInformation.mEncryptedBiometricSignatureContainer));
				// A parse without a root element becomes an ApplicationException, which the catch
				// below wraps like any other failure.
				if (rootElement == null)
				{
					throw new ApplicationException("Signature data do not contain a root element");
				}
				else if (rootElement.getName().equals("EncryptedSignatureDataContainer"))
				{
					int step = flowSteps + 53;
					flowTurns = step % 128;
					// The parsed container is discarded; the call matters only because any
					// exception it throws turns into InvalidSignatureDataContainerException.
					EncryptedSignatureDataContainer.FromXmlDocument(rootElement);
					if (step % 2 == 0)
					{
						throw null;
					}
				}
				else
				{
					throw new ApplicationException("Unsupported xml root element '" + rootElement.getName() + "' (must be EncryptedSignatureDataContainer)");
				}
			}
			catch (Exception ex)
			{
				// Every failure inside the try, including the ApplicationExceptions thrown above,
				// is wrapped together with the raw container text.
				throw new InvalidSignatureDataContainerException("The given signature data container is invalid (must be EncryptedSignatureDataContainer)",
						signaturePreparationConfiguration.mSignatureInformation.mEncryptedBiometricSignatureContainer, ex);
			}
		}

		Object[] decoded = new Object[1];

		Annot finalizedSignatureWidget;

		// find existing signature field if applicable
		Field finalizedSignatureField = pdfDocument.getField(signaturePreparationConfiguration.mExistingSignatureFieldName);

		// A field found under the configured name is reused with its existing widget, and no new
		// field is created.
		final boolean useExistingSignatureField = finalizedSignatureField != null;
		// A new field with no configured location counts as invisible: it goes on page 1, gets a
		// rectangle chosen without a location and skips the appearance image.
		final boolean isInvisibleSignature = useExistingSignatureField == false && signaturePreparationConfiguration.mSignatureLocation == null;
		if (useExistingSignatureField == false)
		{
			String signatureFieldName;
			// Without a configured name a fresh UUID becomes the field name; otherwise the
			// configured name is used for the new field, since no field by that name exists yet.
			if (TextUtils.isEmpty(signaturePreparationConfiguration.mExistingSignatureFieldName))
			{
				signatureFieldName = GeneralUtils.generateRandomUUIDString();
				int step = flowTurns + 105;
				flowSteps = step % 128;
				int parity = step % 2;
			}
			else
			{
				signatureFieldName = signaturePreparationConfiguration.mExistingSignatureFieldName;
			}

			// create signature field; an invisible one, which has no location, goes on the first page
			Page signaturePage = pdfDocument.getPage(isInvisibleSignature ? 1 : signaturePreparationConfiguration.mSignatureLocation.mPage);
			// Looks up a decoded key in the document catalog. When an entry exists there and lacks
			// a Fields array, an empty one is added before the new field is created.
			Obj db = pdfDocument.getRoot();
			if (db != null)
			{
				decryptToString("", true, new int[] {}, decoded);
				DictIterator itr = db.find(((String) decoded[0]).intern());
				// find returns an iterator positioned on the key; hasNext tells whether the key
				// was present at all.
				if (itr.hasNext() == true)
				{
					Obj rootEntry = itr.value();

					if (rootEntry != null && rootEntry.findObj("Fields") == null)
					{
						rootEntry.putArray("Fields");
					}
				}
			}

			finalizedSignatureField = pdfDocument.fieldCreate(signatureFieldName, Field.e_signature);
			// For an invisible signature the location is null, so SignaturePreparation decides the
			// rectangle on page 1.
			Rect signatureFieldRect = SignaturePreparation.GetSignatureRect(signaturePage, signaturePreparationConfiguration.mSignatureLocation);
			finalizedSignatureWidget = Widget.create(pdfDocument.getSDFDoc(), signatureFieldRect, finalizedSignatureField);

			// Sets flag 2 on the new widget; the same flag is set again further down for every
			// signature, whether the field is new or reused.
			finalizedSignatureWidget.setFlag(2, true);
			signaturePage.annotPushBack(finalizedSignatureWidget);
		}
		else
		{
			// Wraps the field's own dictionary as an annotation, so the field and its widget are
			// handled as one object from here on.
			finalizedSignatureWidget = new Annot(finalizedSignatureField.getSDFObj());
			// A configured location moves the existing widget; its rectangle is computed on the
			// page the widget already lies on.
			if (signaturePreparationConfiguration.mSignatureLocation != null)
			{
				finalizedSignatureWidget.setRect(SignaturePreparation.GetSignatureRect(finalizedSignatureWidget.getPage(),
						signaturePreparationConfiguration.mSignatureLocation));
			}
		}

		// Registers a handler for the certificate resource and password, and receives the
		// signature dictionary bound to the field.
		Obj signatureObject = finalizedSignatureField.useSignatureHandler(pdfDocument.addSignatureHandler(new EvberelSignatureHandler(signatureCryptographicData.mCertificateResourceId,
				signatureCryptographicData.mCertificatePassword)));

		if (isInvisibleSignature == false)
		{
			// Visible signatures need an appearance image. This check comes after the field was
			// created, so when it throws, the in-memory document already holds the new field.
			if (signaturePreparationConfiguration.mSignatureInformation == null ||
					signaturePreparationConfiguration.mSignatureInformation.mSignatureAppearanceImage == null)
			{
				throw new ArgumentException("In case of a visible signature, the SignatureAppearanceImage has to be set.");
			}

			// write image to disk to get a path where it is accessible
			String tempPngFNAppearance = pdfPathFileOut + ".tmpimg";
			// The image is written next to the output file with an added suffix, because
			// Image.create reads the picture from a path.
			File tempPngFAppearance = new File(tempPngFNAppearance);
			FileOutputStream out = null;
			try
			{
				out = new FileOutputStream(tempPngFAppearance);
				// Quality 0 is passed, which PNG compression ignores because the format is
				// lossless.
				signaturePreparationConfiguration.mSignatureInformation.mSignatureAppearanceImage.compress(Bitmap.CompressFormat.PNG, 0, out);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();

				// A write failure is printed and rethrown as ApplicationException; the finally
				// block below still closes the stream.
				throw new ApplicationException("Could not write temporary file to disk.");
			}
			finally
			{
				GeneralUtils.closeQuietly(out);
			}

			// create wrapping xobject of the image - we use this to rescale the image to our area
			ElementWriter writer = new ElementWriter();
			ElementBuilder builder = new ElementBuilder();

			// begin on the SDF document opens a standalone content stream; end returns it as a
			// dictionary object that later steps label and size.
			writer.begin(pdfDocument.getSDFDoc(), true);

			// reading the image from the temporary file
			Image signatureImage = Image.create(pdfDocument.getSDFDoc(), tempPngFNAppearance);

			// an existing field without a location keeps its rectangle, so the size is that of it as shown
			Rect shownFieldRect = signaturePreparationConfiguration.mSignatureLocation != null ? null
					: PdfNetUtils.GetUnrotatedRect(finalizedSignatureWidget.getPage(), finalizedSignatureWidget.getRect());
			// Size in points: an existing field used without a location keeps its shown rectangle,
			// otherwise the configured signature size is used.
			double widthPoints = shownFieldRect != null ? shownFieldRect.getWidth() : signaturePreparationConfiguration.mSignatureLocation.mSignatureSize.mWidth;
			double heightPoints = shownFieldRect != null ? shownFieldRect.getHeight() : signaturePreparationConfiguration.mSignatureLocation.mSignatureSize.mHeight;

			// Scales the image's unit square to the target box; widthPoints 200 and heightPoints
			// 80 stretch the image to 200 by 80 points.
			Matrix2D mtx = new Matrix2D(widthPoints, 0.0, 0.0, heightPoints, 0.0, 0.0);

			// Rotated pages combine the scaling with a rotation by minus pi/2, pi or 3pi/2 and a
			// shift by the width, both sides or the height. Pages without rotation keep the plain
			// scaling.
			switch (finalizedSignatureWidget.getPage().getRotation())
			{
				case Page.e_90:
					mtx = mtx.translate(widthPoints, 0.0).multiply(Matrix2D.rotationMatrix(-1.5707963267948966));
					break;
				case Page.e_180:
					mtx = mtx.translate(widthPoints, heightPoints).multiply(Matrix2D.rotationMatrix(-3.141592653589793));
					break;
				case Page.e_270:
					mtx = mtx.translate(0.0, heightPoints).multiply(Matrix2D.rotationMatrix(-4.71238898038469));
					break;
			}

			writer.writePlacedElement(builder.createImage(signatureImage, mtx));
			Obj imageXObject = writer.end();
			// The BBox spans 0..width by 0..height, matching the scaled image, so the stream's
			// extent equals the signature box.
			imageXObject.putRect("BBox", 0, 0, widthPoints, heightPoints);
			decodeStringValue(1629588343 - ExpandableListView.getPackedPositionType(0L), (short) (ViewConfiguration.getScrollBarFadeDuration() >> 16),
					(byte) (ViewConfiguration.getTouchSlop() >> 8), TextUtils.lastIndexOf("", '0', 0) - 49,
					435641691 - TextUtils.indexOf("", ""), decoded);
			// Writes the names Form and XObject under two decoded keys, labelling the image stream
			// as a form XObject.
			imageXObject.putName(((String) decoded[0]).intern(), "Form");
			long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
			long zoomControlsTimeout1 = ViewConfiguration.getZoomControlsTimeout();
			float minVolume = AudioTrack.getMinVolume();
			decodeStringValue((zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 1629588343,
					(short) TextUtils.getOffsetAfter("", 0), (byte) (ViewConfiguration.getScrollBarFadeDuration() >> 16),
					-52 - (zoomControlsTimeout1 < 0L ? -1 : zoomControlsTimeout1 == 0L ? 0 : 1),
					(minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 435641643, decoded);
			imageXObject.putName(((String) decoded[0]).intern(), "XObject");

			// A second stream places the image form inside a wrapper of the same box; this wrapper
			// becomes the widget's appearance.
			writer.begin(pdfDocument.getSDFDoc(), true);
			writer.writePlacedElement(builder.createForm(imageXObject));
			Obj appearanceObject = writer.end();
			appearanceObject.putRect("BBox", 0, 0, widthPoints, heightPoints);
			long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
			decodeStringValue(Color.blue(0) + 1629588343,
					(short) (1 - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1)),
					(byte) (android.os.Process.getGidForName("") + 1), View.combineMeasuredStates(0, 0) - 50,
					(android.os.Process.myPid() >> 22) + 435641691, decoded);
			appearanceObject.putName(((String) decoded[0]).intern(), "Form");
			decodeStringValue(Color.rgb(0, 0, 0) + 1646365560, (short) TextUtils.getTrimmedLength(""),
					(byte) (ViewConfiguration.getScrollBarSize() >> 8), View.combineMeasuredStates(0, 0) - 53,
					TextUtils.getOffsetBefore("", 0) + 435641643, decoded);
			appearanceObject.putName(((String) decoded[0]).intern(), "XObject");
			// Installs the wrapper as the normal appearance with no appearance state, then
			// refreshes the widget.
			finalizedSignatureWidget.setAppearance(appearanceObject, Annot.e_normal, null);
			finalizedSignatureWidget.refreshAppearance();

			// clean up resources
			Bitmaps.dumpBitmap(signaturePreparationConfiguration.mSignatureInformation.mSignatureAppearanceImage);
			// The bitmap is released and the reference cleared. Signing visibly again with the
			// same configuration therefore throws the ArgumentException above until a new image is
			// set.
			signaturePreparationConfiguration.mSignatureInformation.mSignatureAppearanceImage = null;

			// delete temporary image
			boolean wasAbleToDelete = tempPngFAppearance.delete();
			// A temporary file that cannot be deleted is only logged; signing goes on.
			if (wasAbleToDelete == false)
			{
				SIGNificantLog.e("Significant", "PdfDocument.signDocument: Could not delete temporary file!", null);
			}
		}

		// Applied to every signature, visible, invisible, new or reused, before the widget
		// dictionary is filled.
		finalizedSignatureWidget.setFlag(2, true);

		// For a new field this is the new widget's dictionary; for a reused field it is the field
		// dictionary itself.
		Obj sigObjectDic = finalizedSignatureWidget.getSDFObj();

		float minVolume = AudioTrack.getMinVolume();
		// Same decoded name pairs and signature link as in signFlattenedDocument, written to the
		// widget dictionary of both new and reused fields.
		decodeStringValue((ViewConfiguration.getPressedStateDuration() >> 16) + 1629588344,
				(short) (-1 - TextUtils.lastIndexOf("", '0', 0)), (byte) (ViewConfiguration.getKeyRepeatTimeout() >> 16),
				-53 - (ViewConfiguration.getTapTimeout() >> 16),
				435641643 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1), decoded);
		String key = ((String) decoded[0]).intern();
		decodeStringValue(1629588325 - ExpandableListView.getPackedPositionType(0L), (short) View.resolveSizeAndState(0, 0, 0),
				(byte) TextUtils.indexOf("", "", 0), (ViewConfiguration.getKeyRepeatDelay() >> 16) - 52,
				435641646 - (android.os.Process.myTid() >> 22), decoded);
		sigObjectDic.putName(key, ((String) decoded[0]).intern());

		decodeStringValue(View.resolveSizeAndState(0, 0, 0) + 1629588330, (short) (ViewConfiguration.getLongPressTimeout() >> 16),
				(byte) (ViewConfiguration.getLongPressTimeout() >> 16), TextUtils.indexOf("", '0') - 54,
				435641650 - Color.green(0), decoded);
		key = ((String) decoded[0]).intern();
		float complexToFloat = TypedValue.complexToFloat(0);
		long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
		decodeStringValue((ViewConfiguration.getTouchSlop() >> 8) + 1629588343, (short) (android.os.Process.myTid() >> 22),
				(byte) (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1),
				-53 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1),
				(ViewConfiguration.getLongPressTimeout() >> 16) + 435641651, decoded);
		sigObjectDic.putName(key, ((String) decoded[0]).intern());

		decodeStringValue(1629588346 - TextUtils.getTrimmedLength(""), (short) (ViewConfiguration.getFadingEdgeLength() >> 16),
				(byte) (ViewConfiguration.getKeyRepeatDelay() >> 16), -16777272 - Color.rgb(0, 0, 0),
				435641653 - (KeyEvent.getMaxKeyCode() >> 16), decoded);
		// Links the widget dictionary to the signature dictionary under a decoded key.
		sigObjectDic.put(((String) decoded[0]).intern(), signatureObject);

		double convertQuartSecToDecDegrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
		float complexToFloat1 = TypedValue.complexToFloat(0);
		decodeStringValue((convertQuartSecToDecDegrees > 0.0 ? 1 : convertQuartSecToDecDegrees == 0.0 ? 0 : -1) + 1629588344,
				(short) (complexToFloat1 > 0.0F ? 1 : complexToFloat1 == 0.0F ? 0 : -1),
				(byte) (ViewConfiguration.getScrollBarSize() >> 8), Color.blue(0) - 53,
				Color.argb(0, 0, 0, 0) + 435641643, decoded);
		key = ((String) decoded[0]).intern();
		float minVolume1 = AudioTrack.getMinVolume();
		decodeStringValue(TextUtils.lastIndexOf("", '0') + 1629588344, (short) ExpandableListView.getPackedPositionGroup(0L),
				(byte) ExpandableListView.getPackedPositionType(0L), -54 - ExpandableListView.getPackedPositionGroup(0L),
				435641651 - (minVolume1 > 0.0F ? 1 : minVolume1 == 0.0F ? 0 : -1), decoded);
		signatureObject.putName(key, ((String) decoded[0]).intern());

		decryptToString("", true, new int[] {}, decoded);
		key = ((String) decoded[0]).intern();
		decryptToString("", true, new int[] {}, decoded);
		signatureObject.putName(key, ((String) decoded[0]).intern());

		decryptToString("", false, new int[] {}, decoded);
		key = ((String) decoded[0]).intern();
		float minVolume2 = AudioTrack.getMinVolume();
		long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
		decodeStringValue(1629588357 - (minVolume2 > 0.0F ? 1 : minVolume2 == 0.0F ? 0 : -1),
				(short) (KeyEvent.getMaxKeyCode() >> 16), (byte) View.resolveSize(0, 0),
				-38 - (ViewConfiguration.getTapTimeout() >> 16),
				(elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 435641652, decoded);
		signatureObject.putName(key, ((String) decoded[0]).intern());

		// Reason, location and contact information are each stored only when non-empty, as the
		// text's bytes in the platform default charset, under decoded keys.
		if (TextUtils.isEmpty(signaturePreparationConfiguration.mSignatureInformation.mReason) == false)
		{
			int step = flowSteps + 63;
			flowTurns = step % 128;
			int parity = step % 2;
			decryptToString("", true, new int[] {}, decoded);
			signatureObject.putString(((String) decoded[0]).intern(), signaturePreparationConfiguration.mSignatureInformation.mReason.getBytes());
			int exitStep = flowSteps + 55;
			flowTurns = exitStep % 128;
			int exitParity = exitStep % 2;
		}

		if (TextUtils.isEmpty(signaturePreparationConfiguration.mSignatureInformation.mLocation) == false)
		{
			decryptToString("", true, new int[] {}, decoded);
			signatureObject.putString(((String) decoded[0]).intern(), signaturePreparationConfiguration.mSignatureInformation.mLocation.getBytes());
			int step = flowTurns + 89;
			flowSteps = step % 128;
			int parity = step % 2;
		}

		if (TextUtils.isEmpty(signaturePreparationConfiguration.mSignatureInformation.mContactInformation) == false)
		{
			decryptToString("", true, new int[] {}, decoded);
			signatureObject.putString(((String) decoded[0]).intern(), signaturePreparationConfiguration.mSignatureInformation.mContactInformation.getBytes());
		}

		double convertQuartSecToDecDegrees1 = CdmaCellLocation.convertQuartSecToDecDegrees(0);
		decodeStringValue((convertQuartSecToDecDegrees1 > 0.0 ? 1 : convertQuartSecToDecDegrees1 == 0.0 ? 0 : -1) + 1629588380,
				(short) ExpandableListView.getPackedPositionGroup(0L), (byte) TextUtils.indexOf("", "", 0),
				-42 - (ViewConfiguration.getTapTimeout() >> 16), View.resolveSizeAndState(0, 0, 0) + 435641671, decoded);
		// Nested dictionary inside the signature dictionary; it receives the app version, the
		// biometric container and any custom fields.
		Obj infoDict = signatureObject.putDict(((String) decoded[0]).intern());
		decodeStringValue(1629588378 - View.getDefaultSize(0, 0), (short) (android.os.Process.getThreadPriority(0) + 20 >> 6),
				(byte) (ExpandableListView.getPackedPositionChild(0L) + 1), -50 - (ViewConfiguration.getLongPressTimeout() >> 16),
				(ViewConfiguration.getTapTimeout() >> 16) + 435641685, decoded);
		infoDict.putString(((String) decoded[0]).intern(), AppContext.getAppVersion());

		// The container validated at the start is stored as a string in the nested dictionary.
		if (TextUtils.isEmpty(signaturePreparationConfiguration.mSignatureInformation.mEncryptedBiometricSignatureContainer) == false)
		{
			decryptToString("", true, new int[] {}, decoded);
			infoDict.putString(((String) decoded[0]).intern(), signaturePreparationConfiguration.mSignatureInformation.mEncryptedBiometricSignatureContainer);
		}

		// Custom name/value pairs get their own nested dictionary under a decoded key, one string
		// entry per pair, using each pair's name as the key.
		if (signaturePreparationConfiguration.mSignatureInformation.mCustomFields != null &&
				signaturePreparationConfiguration.mSignatureInformation.mCustomFields.size() > 0)
		{
			long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
			float maxVolume = AudioTrack.getMaxVolume();
			float minVolume3 = AudioTrack.getMinVolume();
			decodeStringValue(1629588327 - KeyEvent.getDeadChar(0, 0),
					(short) (-1 - (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1)),
					(byte) (1 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1)),
					-45 - (ViewConfiguration.getDoubleTapTimeout() >> 16),
					(minVolume3 > 0.0F ? 1 : minVolume3 == 0.0F ? 0 : -1) + 435641697, decoded);
			Obj customFieldsDict = infoDict.putDict(((String) decoded[0]).intern());
			for (BasicNameValuePair field : signaturePreparationConfiguration.mSignatureInformation.mCustomFields)
			{
				customFieldsDict.putString(field.getName(), field.getValue());
			}
		}

		// Uses the configured signing time when present, otherwise the moment this line runs.
		Date dt = signaturePreparationConfiguration.mSignatureInformation.mLocalTimeInUtc != null ? signaturePreparationConfiguration.mSignatureInformation.mLocalTimeInUtc : new Date();
		SimpleDateFormat sdfUtc = new SimpleDateFormat("", Locale.US);
		// On Android, five Z letters format the zone offset with a colon, such as +02:00.
		SimpleDateFormat sdfZone = new SimpleDateFormat("ZZZZZ", Locale.US);
		String strSignTime = null;
		// Replacing the colon with a quote and appending one more turns +02:00 into +02'00', the
		// offset form used in PDF date strings.
		strSignTime = sdfUtc.format(dt) + sdfZone.format(dt).replace(":", "'") + "'";
		decryptToString("", false, new int[] {}, decoded);
		signatureObject.putString(((String) decoded[0]).intern(), strSignTime);

		SDFDoc.SaveMode mode;
		// Incremental saving appends the signature after the original bytes; otherwise the file is
		// written out whole in compatibility mode.
		if (isIncremental)
		{
			int step = flowSteps + 125;
			flowTurns = step % 128;
			int parity = step % 2;
			mode = SDFDoc.SaveMode.INCREMENTAL;
		}
		else
		{
			mode = SDFDoc.SaveMode.COMPATIBILITY;
		}
		// The file is written to pdfPathFileOut and the document is then closed, ending the
		// caller's use of it.
		pdfDocument.save(pdfPathFileOut, mode, null);
		pdfDocument.close();

		SIGNificantLog.d("PdfDocument:signDocument: Finished");
	}

	public static void setFormFields(File sourcePdf, String pdfPw, boolean isIncremental, ArrayList<PdfFormFieldValue> pdfFormFieldNameValues,
	                                 boolean setFieldBehavior, File targetPdf)
			throws Exception {

		// File overload: passes absolute paths to the path overload, which opens the document only
		// when a value list is given.
		int step = flowSteps + 99;
		flowTurns = step % 128;
		int parity = step % 2;
		setFormFields(sourcePdf.getAbsolutePath(), pdfPw, isIncremental, pdfFormFieldNameValues,
				setFieldBehavior, targetPdf.getAbsolutePath());
		int exitStep = flowTurns + 65;
		flowSteps = exitStep % 128;
		if (exitStep % 2 != 0) {
			throw null;
		}

	}

	public static void setFormFields(String sourcePdfPath, String pdfPw, boolean isIncremental, ArrayList<PdfFormFieldValue> pdfFormFieldNameValues,
	                                 boolean setFieldBehavior, String targetPdfPath)
			throws Exception {

		// Only a null list skips the work; in that case nothing is opened and nothing is written
		// to targetPdfPath.
		if (pdfFormFieldNameValues != null && pdfFormFieldNameValues.size() >= 0) {

			// The wrapper's save mode follows isIncremental: Incremental when true, Linearized
			// otherwise.
			PdfDocument pdfDocument = new PdfDocument(sourcePdfPath, pdfPw, isIncremental
					? PdfDocument.PdfSaveMode.Incremental : PdfDocument.PdfSaveMode.Linearized);

			setFormFields(pdfDocument, pdfPw, isIncremental, pdfFormFieldNameValues,
					setFieldBehavior, targetPdfPath);

		}
	}

	public static void setFormFields(PdfDocument pdfDocument, String pdfPw, boolean isIncremental, ArrayList<PdfFormFieldValue> pdfFormFieldNameValues,
	                                 boolean setFieldBehavior, File targetPdf)
			throws Exception {

		// File overload for an open document: delegates with the target's absolute path.
		int step = flowTurns + 15;
		flowSteps = step % 128;
		int parity = step % 2;
		setFormFields(pdfDocument, pdfPw, isIncremental, pdfFormFieldNameValues,
				setFieldBehavior, targetPdf.getAbsolutePath());
		int exitStep = flowSteps + 71;
		flowTurns = exitStep % 128;
		int exitParity = exitStep % 2;

	}

	public static void setFormFields(PdfDocument pdfDocument, String pdfPw, boolean isIncremental, ArrayList<PdfFormFieldValue> pdfFormFieldNameValues,
	                                 boolean setFieldBehavior, String targetPdfPath)
			throws Exception
    {
		// Applies the values, saves and closes. pdfPw and isIncremental are not used here, since
		// the save mode was fixed when the PdfDocument was built.
		int step = flowTurns + 37;
		flowSteps = step % 128;
		int parity = step % 2;
		if (pdfDocument == null) {
			throw new ArgumentNullException("pdfDoc");
		}

		// setFieldBehavior is passed to SetFormFields unchanged, together with the full value
		// list.
		pdfDocument.SetFormFields(pdfFormFieldNameValues, setFieldBehavior);
		pdfDocument.SaveToFile(targetPdfPath);
		pdfDocument.Close();
		int exitStep = flowTurns + 63;
		flowSteps = exitStep % 128;
		int exitParity = exitStep % 2;

	}

	public static void textAnnotateDocument(File sourcePdf, String pdfPw, boolean isIncremental,
	                                        ArrayList<TextAnnotation> textAnnotationList, File targetPdf)
			throws PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException, ApplicationException, ArgumentException {

		// File overload: passes absolute paths to the path overload, which annotates, saves and
		// closes.
		int step = flowSteps + 69;
		flowTurns = step % 128;
		boolean isEven = step % 2 == 0;
		textAnnotateDocument(sourcePdf.getAbsolutePath(), pdfPw,
				isIncremental, textAnnotationList, targetPdf.getAbsolutePath());
		if (isEven) {
			int trap = 67 / 0;
		}

	}

	public static void textAnnotateDocument(String sourcePdfPath, String pdfPw, boolean isIncremental,
	                                        ArrayList<TextAnnotation> textAnnotationList, String targetPdfPath)
			throws PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException, ApplicationException, ArgumentException {

		// Builds the annotated document with getTextAnnotatedDocument, then saves it to the target
		// path and closes it.
		int step = flowSteps + 111;
		flowTurns = step % 128;
		PdfDocument pdfDoc;
		if (step % 2 == 0) {
			pdfDoc = getTextAnnotatedDocument(sourcePdfPath, pdfPw, isIncremental, textAnnotationList);
			int trap = 85 / 0;
			if (pdfDoc == null) {
				return;
			}
		} else {
			pdfDoc = getTextAnnotatedDocument(sourcePdfPath, pdfPw, isIncremental, textAnnotationList);
			// A null document ends the call without writing the target file.
			if (pdfDoc == null) {
				return;
			}
		}

		int exitStep = flowSteps + 73;
		flowTurns = exitStep % 128;
		pdfDoc.SaveToFile(targetPdfPath);
		pdfDoc.Close();
		if (exitStep % 2 == 0) {
			throw null;
		}

	}

	public static PdfDocument getTextAnnotatedDocument(File sourcePdf, String pdfPw, boolean isIncremental,
	                                                   ArrayList<TextAnnotation> textAnnotationList)
			throws ArgumentException, PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException {
		// File overload: resolves the source to an absolute path and returns the document built by
		// the path overload.
		int step = flowTurns + 29;
		flowSteps = step % 128;
		String sourcePdfPath = sourcePdf.getAbsolutePath();
		PdfDocument pdfDoc = getTextAnnotatedDocument(sourcePdfPath, pdfPw,
				isIncremental, textAnnotationList);
		if (step % 2 != 0) {
			throw null;
		}
		int exitStep = flowSteps + 109;
		flowTurns = exitStep % 128;
		int exitParity = exitStep % 2;
		return pdfDoc;
	}

	public static PdfDocument getTextAnnotatedDocument(String sourcePdfPath, String pdfPw, boolean isIncremental,
	                                                   ArrayList<TextAnnotation> textAnnotationList)
			throws ArgumentException, PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException {
		// Returns the opened document, annotated when the list has entries; the caller owns it and
		// must save and close it.
		PdfDocument pdfDoc = new PdfDocument(sourcePdfPath, pdfPw, isIncremental
				? PdfDocument.PdfSaveMode.Incremental : PdfDocument.PdfSaveMode.Linearized);
		// A null or empty list leaves the document as opened, without annotations.
		if (textAnnotationList != null && !textAnnotationList.isEmpty()) {
			ArrayList<AnnotationConfiguration> annotationConfigurations = new ArrayList<>();
			for (TextAnnotation textAnnotation : textAnnotationList) {
				boolean isBold = false;
				boolean isItalic = false;
				// Bold and italic come from the paint's typeface; without a typeface both stay
				// false.
				Typeface typeface = textAnnotation.mPaint.getTypeface();
				if (typeface != null) {
					isBold = typeface.isBold();
					isItalic = typeface.isItalic();
				}

				// Converts the text box from a top-left origin to PDF points with a bottom-left
				// origin, scaling each value by getPointsFactor. For docHeight 1000, top 100,
				// bottom 150 and factor 0.5, y becomes 450 and 425. The right edge is also
				// multiplied by 1.05, so right 400 gives 210 instead of 200.
				Rect rect = new Rect(textAnnotation.mDocRect.left * textAnnotation.getPointsFactor(),
						(textAnnotation.mDocHeight - textAnnotation.mDocRect.top) * textAnnotation.getPointsFactor(),
						textAnnotation.mDocRect.right * textAnnotation.getPointsFactor() * 1.05,
						(textAnnotation.mDocHeight - textAnnotation.mDocRect.bottom) * textAnnotation.getPointsFactor());
				// Text size uses the same points factor; size 24 with factor 0.5 becomes 12
				// points.
				float docTextSize = textAnnotation.mDocTextSize * textAnnotation.getPointsFactor();
				TypewriterAnnotationFont typewriterAnnotationFont = new TypewriterAnnotationFont(textAnnotation.mPaint.getColor(),
						textAnnotation.mFontfamilyName, docTextSize, isBold, isItalic);
				AnnotationConfiguration annotationConfiguration = new TypewriterAnnotationConfiguration(rect, textAnnotation.getText(), textAnnotation.getTextAlign(),
						typewriterAnnotationFont, textAnnotation.mId, textAnnotation.mLocalTimeInUtc);
				// Each configuration carries the page number from its text annotation.
				annotationConfiguration.setPageNumber(textAnnotation.mPage);
				annotationConfigurations.add(annotationConfiguration);
			}

			// All typewriter annotations are added in one call; null means no workstep document is
			// passed.
			pdfDoc.AddAnnotations(annotationConfigurations, null);
		}
		return pdfDoc;
	}

	public static void addAttachment(File sourcePdf, String pdfPw, boolean isIncremental,
	                                 String embeddedFilename, String embeddedFileDescription, byte[] embeddedData, File targetPdf)
			throws ArgumentNullException, InvalidSignatureDataContainerException,
			PDFNetException, PdfReadPasswordIsRequiredException,
			PdfPageDoesNotExistException, PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException, ArgumentException, InterruptedException, ApplicationException {

		// File overload: passes absolute paths to the path overload, which opens, attaches, saves
		// and closes.
		int step = flowTurns + 25;
		flowSteps = step % 128;
		addAttachment(sourcePdf.getAbsolutePath(), pdfPw, isIncremental,
				embeddedFilename, embeddedFileDescription, embeddedData, targetPdf.getAbsolutePath());
		if (step % 2 != 0) {
			throw null;
		}

	}

	public static void addAttachment(String sourcePdfPath, String pdfPw, boolean isIncremental,
	                                 String embeddedFilename, String embeddedFileDescription, byte[] embeddedData, String targetPdfPath)
			throws ArgumentNullException, InvalidSignatureDataContainerException,
			PDFNetException, PdfReadPasswordIsRequiredException,
			PdfPageDoesNotExistException, PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException, ArgumentException, InterruptedException, ApplicationException {
		// Opens the source with the save mode chosen by isIncremental, then hands it to the
		// document overload.
		PdfDocument pdfDoc = new PdfDocument(sourcePdfPath, pdfPw, isIncremental
				? PdfDocument.PdfSaveMode.Incremental : PdfDocument.PdfSaveMode.Linearized);

		addAttachment(pdfDoc, pdfPw, isIncremental, embeddedFilename,
				embeddedFileDescription, embeddedData, targetPdfPath);

	}

	public static void addAttachment(PdfDocument pdfDocument, String pdfPw, boolean isIncremental,
	                                 String embeddedFilename, String embeddedFileDescription, byte[] embeddedData, File targetPdf)
			throws ArgumentNullException, InvalidSignatureDataContainerException,
			PDFNetException, PdfReadPasswordIsRequiredException,
			PdfPageDoesNotExistException, PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException, ArgumentException, InterruptedException, ApplicationException {

		// File overload for an open document: delegates with the target's absolute path.
		int step = flowSteps + 87;
		flowTurns = step % 128;
		int parity = step % 2;
		addAttachment(pdfDocument, pdfPw, isIncremental, embeddedFilename,
				embeddedFileDescription, embeddedData, targetPdf.getAbsolutePath());
		int exitStep = flowSteps + 33;
		flowTurns = exitStep % 128;
		if (exitStep % 2 == 0) {
			throw null;
		}

	}

	public static void addAttachment(PdfDocument pdfDocument, String pdfPw, boolean isIncremental,
	                                 String embeddedFilename, String embeddedFileDescription, byte[] embeddedData, String targetPdfPath)
			throws ArgumentNullException, InvalidSignatureDataContainerException,
			PDFNetException, PdfReadPasswordIsRequiredException,
			PdfPageDoesNotExistException, PdfReadPasswordIsInvalidException, NotSupportedException, ArgumentOutOfRangeException, ArgumentException, InterruptedException, ApplicationException {

		// Embeds the data under the given file name and description, then saves to the target and
		// closes the document.
		int step = flowTurns + 69;
		flowSteps = step % 128;
		int parity = step % 2;
		if(pdfDocument == null) {
			throw new ArgumentNullException("pdfDocument");
		}

		pdfDocument.AddAttachment(embeddedFilename, embeddedFileDescription, embeddedData);

		pdfDocument.SaveToFile(targetPdfPath);
		pdfDocument.Close();
		int exitStep = flowSteps + 45;
		flowTurns = exitStep % 128;
		if (exitStep % 2 == 0) {
			throw null;
		}

	}

	public static void appendDocument(PdfDocument pdfDocument, byte[] imageByteArray, File targetPdf, String password) throws ArgumentException, PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException, ArgumentNullException, ApplicationException, ArgumentOutOfRangeException, PdfPageDoesNotExistException, PdfRenderPageException {

		// Decodes the image bytes into a bitmap, appends it through the path overload and releases
		// the bitmap once that call returns.
		int step = flowTurns + 19;
		flowSteps = step % 128;
		int parity = step % 2;
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
		appendDocument(pdfDocument, bitmap, targetPdf.getAbsolutePath(), password);
		Bitmaps.dumpBitmap(bitmap);

	}

	public static void appendDocument(PdfDocument pdfDocument, Bitmap imageBitmap, String targetPdfPath,
	                                  String pdfPw)
			throws ArgumentException, PDFNetException, PdfReadPasswordIsRequiredException,
			PdfReadPasswordIsInvalidException, ArgumentNullException, ApplicationException,
			ArgumentOutOfRangeException, PdfPageDoesNotExistException, PdfRenderPageException {

		// Appends the bitmap as a new last page and registers that page in the shared workstep
		// document. It then renders the page to a cached image with a thumbnail, saves the
		// workstep document, and finally saves and closes the PDF.
		int step = flowSteps + 3;
		flowTurns = step % 128;
		int parity = step % 2;
		if (pdfDocument == null) {
			throw new ArgumentNullException("pdfDoc");
		}

		pdfDocument.AppendBitmap(imageBitmap);

		// clean up resources
		Bitmaps.dumpBitmap(imageBitmap);

		// Base of the cache file path: the app files directory plus the workstep document name
		// with invalid filename characters replaced.
		String physicalPath = AppContext.mCurrentActivity.getFilesDir() + File.separator + CheckString.replaceInvalidFilenameString(WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mDocumentName);
		String documentIdentifier = WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId();
		// Pixel limits handed to getMaxPossibleDPI together with the page size and the workstep's
		// default DPI to choose the render DPI.
		int maxPixelWidth = 842;
		int maxPixelHeight = 1191;

		// the appended page is the last page of the document
		int appendedBitmapIndex = pdfDocument.NumberOfPages();

		// get page information of the newly added page
		PdfPageInformation pageInformation = pdfDocument.GetPageSize(appendedBitmapIndex);

		// Reference id of the form documentIdentifier_pageNumber; identifier abc and page 3 give
		// abc_3.
		String bitmapReferenceIdentifier = documentIdentifier + "_" + appendedBitmapIndex;

		float newDpi = Calculate.getMaxPossibleDPI((float)pageInformation.mPageSizeInPoints.mWidth,
				(float)pageInformation.mPageSizeInPoints.mHeight, maxPixelWidth, maxPixelHeight, WorkstepDocumentHandler.mWorkstepDocument.getDefaultDocumentDPI());

		BitmapReference bitmap2RenderRef = new BitmapReference(bitmapReferenceIdentifier, newDpi);
		// Marks the reference as cached to disk; the path it refers to is set next.
		bitmap2RenderRef.setCached2Disk(true);

		// The file name uses the zero-based page index, one less than the page number. Page 3 of
		// workstep abc ends in _2_WorkstepId_abc.png.
		String tempFileName = physicalPath + "_" + (appendedBitmapIndex - 1) + "_" + "WorkstepId_" + documentIdentifier + "." + GfxFormats.png.toString();
		bitmap2RenderRef.setPath2File(tempFileName);

		// The reference must be in mBitmapRefVector before the lookup below, since its index in
		// that vector is what getDocRefAndPageNumberForDocumentIndex maps.
		WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector.add(bitmap2RenderRef);

		SIGNificantDataPair<Integer, Integer> docRefDataPair = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(WorkstepDocumentHandler.mWorkstepDocument.mBitmapRefVector.indexOf(bitmap2RenderRef));

		// set the new doc ref identifier and page index to the workstep document so we
		// know which document or index is currently being displayed.
		WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber = docRefDataPair.getKey();
		// The workstep document's current document reference and page index now point at the
		// appended page.
		WorkstepDocumentHandler.mWorkstepDocument.mPageIndex = docRefDataPair.getValue();

		// render the new page to the temporary file
		pdfDocument.RenderPage(appendedBitmapIndex, bitmap2RenderRef.getDPI(), true, tempFileName);

		// The thumbnail is made from the reference after the page has been rendered to its file.
		Thumbnail.createAndSaveThumbnail(bitmap2RenderRef);

		// Records the appended page's size in points in the workstep info, with the label adhoc.
		WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.offlineCompleteAppendDocument("adhoc", (float)pageInformation.mPageSizeInPoints.mWidth,
				(float) pageInformation.mPageSizeInPoints.mHeight);

		// update the temporary file
		WorkstepDocumentHandler.saveWorkstepDocument2File(WorkstepDocumentHandler.mWorkstepDocument, pdfPw);

		// The PDF is saved only after the workstep document has been written to its file.
		pdfDocument.SaveToFile(targetPdfPath);
		pdfDocument.Close();
		int exitStep = flowTurns + 97;
		flowSteps = exitStep % 128;
		if (exitStep % 2 != 0) {
			throw null;
		}

	}

	public static void freehandAnnotateDocument(File sourcePdf, String pdfPw, boolean isIncremental, ArrayList<FreehandAnnotation> freehandAnnotationList, File targetPdf)
	throws PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException, ApplicationException, ArgumentException, ArgumentNullException
	{
		// File overload: passes absolute paths to the path overload, which annotates, saves and
		// closes.
		int step = flowSteps + 31;
		flowTurns = step % 128;
		boolean isEven = step % 2 == 0;
		freehandAnnotateDocument(sourcePdf.getAbsolutePath(), pdfPw, isIncremental, freehandAnnotationList, targetPdf.getAbsolutePath());
		if (isEven)
		{
			int trap = 55 / 0;
		}
	}

	public static void freehandAnnotateDocument(String sourcePdfPath, String pdfPw, boolean isIncremental, ArrayList<FreehandAnnotation> freehandAnnotationList, String targetPdfPath)
	throws PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException, ApplicationException, ArgumentException, ArgumentNullException
	{
		// Opens the source with Incremental or Linearized mode as isIncremental says, then hands
		// it to the document overload.
		PdfDocument pdfDoc = new PdfDocument(sourcePdfPath, pdfPw, isIncremental ?
				PdfDocument.PdfSaveMode.Incremental : PdfDocument.PdfSaveMode.Linearized);

		freehandAnnotateDocument(pdfDoc, pdfPw, isIncremental, freehandAnnotationList, targetPdfPath);
	}

	public static void freehandAnnotateDocument(PdfDocument pdfDocument, String pdfPw, boolean isIncremental, ArrayList<FreehandAnnotation> freehandAnnotationList, File targetPdf)
			throws PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException, ApplicationException, ArgumentException, ArgumentNullException
	{
		// File overload for an open document: delegates with the target's absolute path.
		int step = flowTurns + 45;
		flowSteps = step % 128;
		int parity = step % 2;
		freehandAnnotateDocument(pdfDocument, pdfPw, isIncremental, freehandAnnotationList, targetPdf.getAbsolutePath());
		int exitStep = flowSteps + 87;
		flowTurns = exitStep % 128;
		int exitParity = exitStep % 2;
	}

	public static void freehandAnnotateDocument(PdfDocument pdfDocument, String pdfPw, boolean isIncremental, ArrayList<FreehandAnnotation> freehandAnnotationList, String targetPdfPath)
			throws ArgumentNullException, ApplicationException, PDFNetException
	{
		// The list must not be null, as it is iterated without a check. All configurations are
		// added in one call before saving and closing.
		int step = flowSteps + 21;
		flowTurns = step % 128;
		int parity = step % 2;
		if(pdfDocument == null) {
			throw new ArgumentNullException("pdfDoc");
		}
		ArrayList<AnnotationConfiguration> annotationConfigurations = new ArrayList<>();
		for(FreehandAnnotation freehandAnnotation : freehandAnnotationList) {
			// Copies each annotation's bounds, color, strokes, thickness in points and page number
			// into a freehand configuration.
			AnnotationConfiguration annotationConfiguration = new FreehandAnnotationConfiguration(
					freehandAnnotation.getDocBoundsPoints(),
					freehandAnnotation.getColor(),
					freehandAnnotation.getStrokes(),
					freehandAnnotation.getThicknessPoints(),
					freehandAnnotation.getPageNumber());
			annotationConfigurations.add(annotationConfiguration);
		}

		pdfDocument.AddAnnotations(annotationConfigurations, null);

		pdfDocument.SaveToFile(targetPdfPath);
		pdfDocument.Close();
		int exitStep = flowTurns + 27;
		flowSteps = exitStep % 128;
		if (exitStep % 2 != 0) {
			throw null;
		}
	}

	public static void pictureAnnotateDocument(String sourcePdfPath, String pdfPw, boolean isIncremental,
	                                           PictureAnnotationConfiguration pictureAnnotationConfiguration, String targetPdfPath,
	                                           WorkstepDocument workstepDocument)
			throws PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException, ApplicationException, ArgumentException, ArgumentNullException {

		// Opens the source with the save mode chosen by isIncremental, then annotates, saves and
		// closes through the document overload.
		PdfDocument pdfDoc = new PdfDocument(sourcePdfPath, pdfPw, isIncremental ?
				PdfDocument.PdfSaveMode.Incremental : PdfDocument.PdfSaveMode.Linearized);

		pictureAnnotateDocument(pdfDoc, pictureAnnotationConfiguration, targetPdfPath, workstepDocument);

	}

	public static void pictureAnnotateDocument(PdfDocument pdfDocument,
	                                           PictureAnnotationConfiguration pictureAnnotationConfiguration, File targetPdf,
	                                           WorkstepDocument workstepDocument)
			throws PDFNetException, PdfReadPasswordIsRequiredException, PdfReadPasswordIsInvalidException, ApplicationException, ArgumentException, ArgumentNullException {

		// File overload: delegates with the target's absolute path.
		int step = flowTurns + 23;
		flowSteps = step % 128;
		boolean isOdd = step % 2 != 0;
		pictureAnnotateDocument(pdfDocument, pictureAnnotationConfiguration, targetPdf.getAbsolutePath(),
				workstepDocument);
		if (isOdd) {
			throw null;
		}
		int exitStep = flowSteps + 85;
		flowTurns = exitStep % 128;
		if (exitStep % 2 == 0) {
			throw null;
		}

	}

	public static void pictureAnnotateDocument(PdfDocument pdfDocument,
	                                           PictureAnnotationConfiguration pictureAnnotationConfiguration, String targetPdfPath,
	                                           WorkstepDocument workstepDocument)
			throws ArgumentNullException, ApplicationException, PDFNetException {

		// Adds the picture annotation, saves to the target and closes. Unlike the text and
		// freehand paths, the workstep document is passed to AddAnnotations.
		int step = flowTurns + 87;
		flowSteps = step % 128;
		int parity = step % 2;
		if (pdfDocument == null) {
			throw new ArgumentNullException("pdfDoc");
		}

		ArrayList<AnnotationConfiguration> annotationConfigurations = new ArrayList<>();
		// AddAnnotations takes a list, so the single configuration is wrapped in one.
		annotationConfigurations.add(pictureAnnotationConfiguration);

		// Add the added image into the document
		pdfDocument.AddAnnotations(annotationConfigurations, workstepDocument);

		pdfDocument.SaveToFile(targetPdfPath);
		pdfDocument.Close();
		int exitStep = flowSteps + 113;
		flowTurns = exitStep % 128;
		int exitParity = exitStep % 2;

	}

	// Decodes an obfuscated string from the key tables into returnValue[0].
	private static void decodeStringValue(int encodeKey, short staticKey, byte digestedKey, int xorKey, int byteAddForKey, Object returnValue[])
	{
		// Builds a string one character at a time. The length comes from combineKey(xorKey,
		// lengthKey), or from a table entry when that gives -1. The first character comes from
		// decodeLeadingChar. Each later one is the previous character plus a table value adjusted
		// by staticKey and digestedKey, read downward from a start index.
		DecodeState charLatteStorage = new DecodeState();
		StringBuilder resultString = new StringBuilder();
		int length = GetProfileInformationResult.combineKey(xorKey, lengthKey);
		// -1 is the signal that the length must be read from a table instead of computed.
		boolean lengthFromTable = length == -1;
		if (lengthFromTable)
		{
			byte[] table = byteTable;
			if (table != null)
			{
				int step = decodeSteps + 117;
				decodeTurns = step % 128;
				int parity = step % 2;
				int tableLength = table.length;
				byte[] transformed = new byte[tableLength];
				for (int i = 0; i < tableLength; i++)
				{
					transformed[i] = FaultyLoadedWorksteps.transformByte(table[i]);
				}
				table = transformed;
			}
			if (table != null)
			{
				// The byte entry at combineKey(byteAddForKey, offsetKey), XORed and shifted by a
				// value derived from lengthKey, is truncated to a byte and becomes the length.
				length = (byte) ((byte) (int) (byteTable[GetProfileInformationResult.combineKey(byteAddForKey, offsetKey)] ^ 0xc9d4d0eda38f7617L)
						+ (int) (lengthKey ^ 0xc9d4d0eda38f7617L));
			}
			else
			{
				length = (short) ((short) (int) (shortTable[byteAddForKey + (int) (offsetKey ^ 0xc9d4d0eda38f7617L)]
						^ 0xc9d4d0eda38f7617L) + (int) (lengthKey ^ 0xc9d4d0eda38f7617L));
			}
		}

		// A length of zero or less leaves the builder empty, so an empty string is returned.
		if (length > 0)
		{
			int step = decodeSteps + 13;
			decodeTurns = step % 128;
			int parity = step % 2;
			// The start index depends on byteAddForKey, the length and offsetKey, plus one when
			// the length came from a table; the loop walks down from it.
			charLatteStorage.index = byteAddForKey + length - 2 + (int) (offsetKey ^ 0xc9d4d0eda38f7617L) + (lengthFromTable ? 1 : 0);
			((StringBuilder) WebServiceSoapFaultException.decodeLeadingChar(charLatteStorage, encodeKey, seedKey, resultString)).append(charLatteStorage.currentChar);
			charLatteStorage.previousChar = charLatteStorage.currentChar;

			byte[] table = byteTable;
			if (table != null)
			{
				int tableStep = decodeSteps + 29;
				decodeTurns = tableStep % 128;
				int tableParity = tableStep % 2;
				int tableLength = table.length;
				byte[] transformed = new byte[tableLength];
				for (int i = 0; i < tableLength; i++)
				{
					transformed[i] = (byte) (int) (table[i] ^ 0xc9d4d0eda38f7617L);
				}
				table = transformed;
			}

			boolean isByteTable = table != null;
			// position starts at 1 because the leading character is already appended, so the loop
			// adds length minus one more.
			charLatteStorage.position = 1;
			while (charLatteStorage.position < length)
			{
				if (isByteTable)
				{
					byte value = (byte) (int) (byteTable[charLatteStorage.index--] ^ 0xc9d4d0eda38f7617L);
					// Each character is the previous one plus (value + staticKey) XOR digestedKey,
					// truncated to a byte first. With previous 'A' (65) and a step of 1, the next
					// is 'B'.
					charLatteStorage.currentChar = (char) (charLatteStorage.previousChar + ((byte) (value + staticKey) ^ digestedKey));
				}
				else
				{
					short value = (short) (int) (shortTable[charLatteStorage.index--] ^ 0xc9d4d0eda38f7617L);
					// Same step as the byte branch, but truncated to a short, so steps beyond the
					// byte range are possible.
					charLatteStorage.currentChar = (char) (charLatteStorage.previousChar + ((short) (value + staticKey) ^ digestedKey));
				}

				resultString.append(charLatteStorage.currentChar);
				charLatteStorage.previousChar = charLatteStorage.currentChar;
				charLatteStorage.position++;
			}
		}

		// The result is returned through the caller's one-slot array rather than a return value.
		returnValue[0] = resultString.toString();
	}

	// Decrypts an obfuscated string from the char table into returnValue[0].
	private static void decryptToString(String encString, boolean decInner, int[] intRightParams, Object[] returnValue)
	{
		// Runs a pipeline over a slice of charTable. It takes len chars from offset and, when
		// encString is given, decodes them against its marker bytes. It then rotates left by
		// rotation, reverses them when decInner is set and subtracts charShift from each.
		try
		{
			byte encBytes[] = null;
			int step = decodeTurns + 59;
			int stepMod = step % 128;
			decodeSteps = stepMod;
			int parity = step % 2;
			// ISO-8859-1 maps each char to exactly one byte, giving one marker byte per output
			// character.
			if (encString != null)
			{
				stepMod += 101;
				decodeTurns = stepMod % 128;
				if (stepMod % 2 == 0)
				{
					encString.getBytes("ISO-8859-1");
					throw null;
				}
				encBytes = encString.getBytes("ISO-8859-1");
			}

			DecodeCursor cursor = new DecodeCursor();
			// intRightParams holds offset, length, shift and rotation in that order; fewer than
			// four entries throw before any decoding.
			int offset = intRightParams[0];
			int len = intRightParams[1];
			int charShift = intRightParams[2];
			int rotation = intRightParams[3];

			char table[] = charTable;
			if (table != null)
			{
				int tableLength = table.length;
				char decodedTable[] = new char[tableLength];
				int i = 0;
				while (i < tableLength)
				{
					// Every char of the table is passed through q before the slice is copied, so
					// the slice holds transformed chars.
					decodedTable[i] = ContactsContract.Intents.Update.q(table[i]);
					i++;
					int innerStep = decodeTurns + 125;
					decodeSteps = innerStep % 128;
					int innerParity = innerStep % 2;
				}
				table = decodedTable;
			}

			char chars[] = new char[len];
			// arraycopy throws when offset plus len runs past the table.
			System.arraycopy(table, offset, chars, 0, len);

			if (encBytes != null)
			{
				char buf[] = new char[len];
				cursor.index = 0;
				char previous = '\0';
				while (cursor.index < len)
				{
					// Marker byte 1 selects decodeMarkedChar, any other value decodePlainChar;
					// both take the previous decoded char, chaining each char to the one before.
					if (encBytes[cursor.index] == 1)
					{
						buf[cursor.index] = GenericWorkstep_v1Response.decodeMarkedChar(chars[cursor.index], previous);
					}
					else
					{
						buf[cursor.index] = CharDecoder.decodePlainChar(chars[cursor.index], previous);
					}
					previous = buf[cursor.index];
					// The loop relies on advanceIndex to move cursor.index forward.
					PdfNetUtils.advanceIndex(cursor, cursor);
				}
				chars = buf;
			}

			// Rotates left by rotation: for len 5 and rotation 2, abcde becomes cdeab, as the
			// first two chars move to the end.
			if (rotation > 0)
			{
				char buf[] = new char[len];
				System.arraycopy(chars, 0, buf, 0, len);
				int split = len - rotation;
				System.arraycopy(buf, 0, chars, split, rotation);
				System.arraycopy(buf, rotation, chars, 0, split);
			}

			if (decInner)
			{
				char buf[] = new char[len];
				cursor.index = 0;
				while (cursor.index < len)
				{
					int innerStep = decodeTurns + 35;
					decodeSteps = innerStep % 128;
					int next;
					if (innerStep % 2 != 0)
					{
						buf[cursor.index] = chars[(len >> cursor.index) * 1];
						next = cursor.index << 0;
					}
					else
					{
						// Reverses the chars, so abc becomes cba.
						buf[cursor.index] = chars[len - cursor.index - 1];
						next = cursor.index + 1;
					}
					cursor.index = next;
				}
				chars = buf;
			}

			if (charShift > 0)
			{
				int shiftStep = decodeSteps + 35;
				decodeTurns = shiftStep % 128;
				if (shiftStep % 2 == 0)
				{
					cursor.index = 1;
				}
				else
				{
					cursor.index = 0;
				}
				while (cursor.index < len)
				{
					// Subtracts the shift from each char; d with shift 3 becomes a.
					chars[cursor.index] = (char) (chars[cursor.index] - intRightParams[2]);
					cursor.index++;
				}
			}
			returnValue[0] = new String(chars);
		}
		catch (Throwable thrown)
		{
			// Every throwable, including checked ones such as UnsupportedEncodingException from
			// getBytes, leaves unwrapped through sneakyThrow.
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows the given throwable without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to the type variable is unchecked and erased, so Java's checked-exception rules
		// let the throwable be rethrown as is; no RuntimeException is ever returned.
		throw (T) thrown;
	}
}
