/*
 * Holds one workstep's parsed description and keeps it consistent while actions happen offline.
 * FromXmlString and FromXmlDoc hand the root element to FromXmlElement. That method fills the
 * status counters, dates, page sizes, envelopes, signatures, forms, reading tasks and the policy,
 * then links each policy task to its form group, signature or reading task. The offline methods
 * raise counters in mWorkstepStatus and route through offlineCompleteTask or
 * offlineUncompleteTask. Those two recompute which tasks are enabled along the task sequence and
 * whether FinishDocument is allowed, and they mirror task state onto signatures. The offline
 * methods expect parsing to have set the policy, its task list, the signatures and the counter
 * entries they read.
 */
package com.evberel.workstepcontroller;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.decoder.state.shortToByteArray;
import com.evberel.dataTypes.FaultyLoadedWorksteps;
import com.evberel.enums.AdhocPolicyTypes;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.enums.SequenceMode;
import com.evberel.enums.TaskType;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepAgreementEnum;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.picture.PictureRectangle;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.DimensionF;
import com.evberel.signature.FreehandAnnotation;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.TextAnnotation;
import com.evberel.signature_sdk.R;
import com.evberel.template.FormFieldDefinition;
import com.evberel.ui.DocumentImage;
import com.evberel.webservice.result.GetProfileInformationResult;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;
import exceptions.WebServiceSoapFaultException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class WorkStepInformation implements Serializable
{
	/**
	 * Look-ahead window used by expiresSoon, in days; with the value 1 the window is 24 * 3600 *
	 * 1000 = 86,400,000 milliseconds past the current time.
	 */
	static final byte REMINDER_DAYS = 1;

	/**
	 * Sentinel expiry value. FromXmlElement picks the long pattern when the expiry text equals it,
	 * and isForever treats any expiry date at or after its parsed value as never expiring.
	 */
	public static final String FOREVER_STRING = "9999-12-31T23:59:59.9999999Z";

	private static final long serialVersionUID = 4105108650265112435L;

	/**
	 * In SimpleDateFormat the letter S reads a plain millisecond count, so the seven S letters
	 * take the digits after the dot as a number of milliseconds rather than as a fraction;
	 * toMillisFraction rewrites creation times so that this count comes out right.
	 */
	public static final String mSimpleDateFormatPatternLong = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'";
	private static final String mSimpleDateFormatPatternShort = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	/**
	 * Shared by both date patterns when parsing and by isForever, so every server timestamp is
	 * read as UTC; changing this static affects all instances.
	 */
	public static TimeZone mTimeZoneLong = TimeZone.getTimeZone("UTC");

	/**
	 * Filled by initDecodeTables when the class loads and read only by decryptString.
	 */
	private static byte[] decodeByteTable;

	private static int decodeKeyA;
	private static int decodeKeyB;
	private static int decodeKeyD;

	private static short[] decodeShortTable;

	/**
	 * Runs once when the class loads, so the decode tables are in place before FromXmlElement
	 * calls decryptString for the version attribute name.
	 */
	static
	{
		initDecodeTables();
	}

	/**
	 * Comes from the combined envelope page count when envelopes exist, otherwise from the
	 * numberOfPages element; offlineCompleteAppendDocument raises it by one for each appended
	 * page.
	 */
	public int mNumberOfPages;
	public String mWorkstepLabel;
	/**
	 * The offline methods read counter entries through unchecked Integer casts, so each counter
	 * key they touch must already be present or the call fails with a NullPointerException. Status
	 * names that WorkstepStatusTypes does not know are skipped during parsing and never appear
	 * here.
	 */
	public HashMap<WorkstepStatusTypes, Object> mWorkstepStatus; // value is
																 // an Integer,
																 // an ArrayList of
																 // WorkstepModifications
																 // or a WorkstepAgreementEnum
	public Policy mPolicyInfo;

	public String mDocumentName;
	/**
	 * Stays null when the expiry element is missing or matches neither pattern; getExpirationDate
	 * then shows the unknown-item text and isExpired and expiresSoon return false.
	 */
	public Date mExpireDate;
	public Date mCreationDate;

	/**
	 * Slot 0 is always null, so loops over real pages start at 1, as in printWorkStepInformation
	 * and getPageSizesDeepCopy; offlineCompleteAppendDocument inserts into this list, which shifts
	 * the later entries.
	 */
	public ArrayList<DimensionF> mPageSizes; // contains the page sizes of
											 // the whole document, indexing
											 // starts with 1

	public SignatureTemplate mSignaturesInfo;

	/**
	 * Parsed after mPageSizes because PictureAnnotationTaskInfo.FromXmlElement receives the page
	 * size list.
	 */
	public PictureAnnotationTaskInfo mPicturesInfo;

	/**
	 * Stays null when the XML has no attachment element, until offlineCompleteAttachment creates
	 * it; getAttachmentById and getAttachmentsDeepCopy both accept null.
	 */
	public ArrayList<Attachment> mAttachments;

	/**
	 * Starts non-null so that parsing, disableAllTasks and the form-group lookups can call
	 * getPdfFormsGroups when the XML has no pdfForms element; getDeepCopy can still produce a copy
	 * where it is null.
	 */
	public PdfForms mPdfForms = new PdfForms();

	/**
	 * Replaced during parsing by whatever EnvelopeInformation.FromXmlElement returns for the
	 * EnvelopeInformation child; hasEnvelopes and getEnvelopeCount check it for null.
	 */
	public EnvelopeInformation mEnvelopeInformation = new EnvelopeInformation();

	public ReadingTaskInfo mReadingTaskInfo;

	public ViewerPreferences mViewerPreferences;

	/**
	 * Built only while parsing a workstepAgreementAccepted status entry, using the agreement texts
	 * found under the Agreements element.
	 */
	public WorkstepAgreement mWorkstepAgreement;

	/**
	 * Read with Integer.parseInt, so a missing or non-numeric SmallTextZoomFactorPercent element
	 * makes the whole parse fail with InvalidWorkstepinformationException.
	 */
	public int mSmallTextZoomFactorPercent;

	/**
	 * Read from a root attribute whose name decryptString produces; stays null when the root has
	 * no attribute of that name.
	 */
	public String mVersion;

	public FinishAction mFinishAction;

	/**
	 * Set either from the workstepRejectMessage status entry, which is kept out of
	 * mWorkstepStatus, or by offlineReject.
	 */
	public String mWorkstepRejectMessage;

	/**
	 * XmlRootNode and XmlName hold the same text; FromXmlElement compares the element name against
	 * XmlName.
	 */
	public static final String XmlRootNode = "WorkStepInformation";
	public static final String XmlName = "WorkStepInformation";

	public static final String XmlNameVersion = "version";
	public static final String XmlNameDocumentName = "documentName";
	public static final String XmlNameTimeCreated = "timeCreated";

	public static final String XmlExpirationDateTimeInUtc = "expirationDateTimeInUtc";
	public static final String XmlNamePageSizes = "pageSizes";
	public static final String XmlNameNumberOfPages = "numberOfPages";
	public static final String XmlNameWorkstepStatus = "workstepStatus";
	public static final String XmlNameWorkstepLabel = "WorkstepLabel";

	public static final String XmlNameWorkstepTimeToLiveInMinutes = "WorkstepTimeToLiveInMinutes";

	public static final String XmlNameSmallTextZoomFactorPercent = "SmallTextZoomFactorPercent";

	/**
	 * @return true in case, workstep was finished or rejected, else false!
	 */
	public boolean isWorkstepRejectedOrFinished()
	{
		// After offlineFinish or offlineReject exactly one of the two flags is 1, so this returns
		// true from then on; disableChangesOnDocument leaves the flags alone and this stays false.
		return (this.isWorkstepFinished() || this.isWorkstepRejected());
	}

	/**
	 * @return true if the rejected status is present and not 0!
	 */
	public boolean isWorkstepRejected()
	{
		// A missing entry or one holding something other than an Integer falls through to false,
		// as does an Integer 0.
		if (this.mWorkstepStatus != null)
		{
			if ((!(this.mWorkstepStatus.get(WorkstepStatusTypes.workstepRejected) instanceof Integer)))
			{
			}
			else if (0 != ((Integer) this.mWorkstepStatus.get(WorkstepStatusTypes.workstepRejected)))
			{

				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * @return true if the finished status is present and not 0!
	 */
	public boolean isWorkstepFinished()
	{

		if (this.mWorkstepStatus != null)
		{
			// Same rule as isWorkstepRejected: only a present, non-zero Integer counts as
			// finished.
			if (mWorkstepStatus.get(WorkstepStatusTypes.workstepFinished) instanceof Integer)
			{
				if (0 != (Integer) (mWorkstepStatus.get(WorkstepStatusTypes.workstepFinished)))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Malformed XML or a read error is printed and yields null, so callers must check for null; a
	 * wrong root name, missing children or bad content still surface as exceptions from
	 * FromXmlElement.
	 */
	public static WorkStepInformation FromXmlString(String workstepInformationAsString) throws IllegalArgumentException
			, UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
	{
		SAXBuilder sb = new SAXBuilder();
		Document doc;
		try
		{
			doc = sb.build(new StringReader(workstepInformationAsString));
			return FromXmlDoc(doc);
		}
		catch (JDOMException e)
		{
			e.printStackTrace();
			return null;

		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds a WorkStepInformation from the root element in a fixed order. Status comes first
	 * because form groups later take their finished flag from it. Envelopes come before the page
	 * count, page sizes before picture info, and all task holders before the policy-driven linking
	 * step. Any IllegalArgumentException inside the try block, including NumberFormatException
	 * from numeric fields, becomes InvalidWorkstepinformationException. The two structural checks
	 * at the top sit outside the try block, so they reach the caller as plain
	 * IllegalArgumentException.
	 */
	public static WorkStepInformation FromXmlElement(Element workstepinformationAsElement)
			throws UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
	{
		WorkStepInformation deviceInformation = new WorkStepInformation();
		List<Element> children;
		if (!workstepinformationAsElement.getName().equals(XmlName))
		{
			// Thrown before the try block, so this and the empty-children case are not wrapped
			// into InvalidWorkstepinformationException.
			throw new IllegalArgumentException(
					"Parsing WorkStepInformationAsString: Wrong Root Element found: " + workstepinformationAsElement.getName());
		}

		if (workstepinformationAsElement.getChildren().isEmpty())
		{
			throw new IllegalArgumentException("Parsing WorkStepInformationAsString: No child nodes");
		}
		try
		{

			// The workstepStatus child is used without a null check, so it must be present; every
			// child of it becomes one status entry.
			Element workstepStatusElement = workstepinformationAsElement.getChild(XmlNameWorkstepStatus);
			children = workstepStatusElement.getChildren();
			deviceInformation.mWorkstepStatus = new HashMap<WorkstepStatusTypes, Object>();
			for (int status = 0; status < children.size(); status++)
			{
				Element current = children.get(status);
				String name = current.getName();
				String value = current.getTextTrim();

				try
				{
					// WorkstepStatusTypes.valueOf throws IllegalArgumentException for an unknown
					// name. So does Integer.valueOf for non-numeric text, being a
					// NumberFormatException, and so does WorkstepAgreementEnum.valueOf for an
					// unknown agreement value. The inner catch logs any of these and skips just
					// that entry.
					if (WorkstepStatusTypes.valueOf(name) == WorkstepStatusTypes.workstepRejectMessage)
					{
						deviceInformation.mWorkstepRejectMessage = value;
					}
					else if (WorkstepStatusTypes.valueOf(name) == WorkstepStatusTypes.WorkstepModifications)
					{
						// parse ArrayList of WorkstepModifications
						ArrayList<WorkstepModification> list = WorkstepModification.FromXmlParentElement(current);
						// When the parent yields no list the key stays absent, and
						// getWorkstepModifications then returns null.
						if (list != null)
						{
							deviceInformation.mWorkstepStatus.put(WorkstepStatusTypes.WorkstepModifications, list);
						}
					}
					else if (WorkstepStatusTypes.valueOf(name) == WorkstepStatusTypes.workstepAgreementAccepted)
					{
						deviceInformation.mWorkstepStatus.put(WorkstepStatusTypes.workstepAgreementAccepted,
								WorkstepAgreementEnum.valueOf(value));

						// The agreement texts live in a sibling Agreements element, not inside
						// workstepStatus; loadAgreements returns an empty map when that element is
						// missing.
						deviceInformation.mWorkstepAgreement = new WorkstepAgreement(loadAgreements(workstepinformationAsElement.getChild("Agreements")));

					}
					else
					{
						// Every remaining status is stored as an Integer, which is what the
						// counter casts in the offline methods rely on.
						deviceInformation.mWorkstepStatus.put(WorkstepStatusTypes.valueOf(name), Integer.valueOf(value));
					}
				}
				catch (IllegalArgumentException ex)
				{
					/*
					 * means, enum is not known and hence won't be parsed!
					 */
					SIGNificantLog.d("WorkStepInformation, FromXmlElement: WARNING! unknown WorkstepStatusType detected and ignored: "
							+ ((Element) current).getName());
					continue;
				}
			}

			// the name of the version attribute is stored encoded
			Object[] versionAttributeName = new Object[1];
			// decryptString writes the attribute name into slot 0 of the one-element array, which
			// the next line reads.
			decryptString(android.os.Process.getGidForName("") - 1094647095,
					(short) (ViewConfiguration.getEdgeSlop() >> 16),
					(byte) ExpandableListView.getPackedPositionGroup(0L),
					Color.green(0) - 39,
					TextUtils.getCapsMode("", 0, 0) + 220975522,
					versionAttributeName);
			// getAttributeValue returns null when the root lacks this attribute, leaving mVersion
			// null without failing the parse.
			deviceInformation.mVersion = workstepinformationAsElement.getAttributeValue(((String) versionAttributeName[0]).intern());

			deviceInformation.mEnvelopeInformation = EnvelopeInformation.FromXmlElement(workstepinformationAsElement.getChild("EnvelopeInformation"));
			// With envelopes the numberOfPages element is ignored. Without them it must be present
			// and numeric, since Integer.valueOf on null or on bad text throws
			// NumberFormatException, which fails the parse.
			if (deviceInformation.hasEnvelopes())
			{
				deviceInformation.mNumberOfPages = deviceInformation.mEnvelopeInformation.getEnvelopeCombinedPageCount();
			}
			else
			{
				deviceInformation.mNumberOfPages = Integer.valueOf(workstepinformationAsElement.getChildTextTrim(XmlNameNumberOfPages)).intValue();
			}

			deviceInformation.mDocumentName = workstepinformationAsElement.getChildTextTrim(XmlNameDocumentName);

			/*
			 * parsing expiration date time
			 */
			DateFormat df_old = new SimpleDateFormat(mSimpleDateFormatPatternShort, Locale.US);
			// Two parsers share the UTC zone: df_old reads strings without a fraction of seconds,
			// df reads the long form with its seven fraction digits.
			df_old.setTimeZone(mTimeZoneLong);

			DateFormat df = new SimpleDateFormat(mSimpleDateFormatPatternLong, Locale.US);
			df.setTimeZone(mTimeZoneLong);
			String dateStringFromServer = null;

			try
			{
				dateStringFromServer = workstepinformationAsElement.getChildTextTrim(XmlExpirationDateTimeInUtc);
				// A length of 28 matches the long form: 10 date characters, T, 8 time characters,
				// a dot, 7 digits and Z. A missing element throws NullPointerException here, which
				// the surrounding catch swallows, leaving mExpireDate null.
				if (dateStringFromServer.equals(FOREVER_STRING) || dateStringFromServer.length() == 28)
				{
					deviceInformation.mExpireDate = df.parse(dateStringFromServer);
				}
				else
				{
					deviceInformation.mExpireDate = df_old.parse(dateStringFromServer);
				}
				SIGNificantLog.d("date parsing ... " + deviceInformation.mExpireDate);

			}
			catch (Exception e)
			{
				SIGNificantLog.d("WorkstepInformation FromXmlElement: could not parse dateStringFromServer");
			}

			/*
			 * parsing time created date time
			 */
			try
			{
				dateStringFromServer = workstepinformationAsElement.getChildTextTrim(XmlNameTimeCreated);
				// The first attempt normalises the fraction with toMillisFraction and uses the
				// long pattern. If that throws, for example because the element is missing or the
				// text does not fit, the fallback strips the fraction and uses the short pattern.
				deviceInformation.mCreationDate = df.parse(toMillisFraction(dateStringFromServer));
				SIGNificantLog.d("date parsing ... " + deviceInformation.mCreationDate);
			}
			catch (Exception e)
			{
				try
				{
					dateStringFromServer = workstepinformationAsElement.getChildTextTrim(XmlNameTimeCreated);
					// Removes the first dot and the digits after it, so a time such as
					// 10:15:05.123Z becomes 10:15:05Z, which the short pattern accepts.
					dateStringFromServer = dateStringFromServer.replaceFirst("\\.[0-9]+", "");
					deviceInformation.mCreationDate = df_old.parse(dateStringFromServer);
					SIGNificantLog.d("date parsing ... " + deviceInformation.mCreationDate);
				}
				catch (Exception e2)
				{
					SIGNificantLog.d("WorkstepInformation FromXmlElement: could not parse dateStringTimeCreated");
				}

			}

			// Several pageSizes elements may appear. Their pages are numbered on after each other,
			// and slot 0 stays reserved as the null entry.
			List<Element> pageSizesElements = workstepinformationAsElement.getChildren(XmlNamePageSizes);
			deviceInformation.mPageSizes = new ArrayList<DimensionF>();
			deviceInformation.mPageSizes.add(null); // 0 page always null!
			for (Element pageElement : pageSizesElements)
			{
				// Offset of this block: the number of pages already placed. With 3 pages from a
				// first block the list has size 4, so a second block starts at offset 3 and its
				// page number 1 lands in slot 4.
				int currentPage = deviceInformation.mPageSizes.size() - 1;
				List<Element> pageChildren = (pageElement != null ? pageElement.getChildren() : null);
				if (pageChildren != null && pageChildren.size() > 0)
				{
					for (int emptyPage = 0; emptyPage < pageChildren.size(); emptyPage++)
					{
						deviceInformation.mPageSizes.add(null);
					}
					for (Element child : pageChildren)
					{
						DimensionF size = new DimensionF(Float.parseFloat(child.getAttributeValue("width")),
								Float.parseFloat(child.getAttributeValue("height")));
						// Null slots are reserved first, so a page element can be set by its
						// number attribute in any order. A number outside 1 to the block's child
						// count throws IndexOutOfBoundsException, which is not wrapped like the
						// parse errors.
						deviceInformation.mPageSizes.set(currentPage + Integer.parseInt(child.getAttributeValue("number")), size);
					}
				}
			}
			deviceInformation.mWorkstepLabel = workstepinformationAsElement.getChildTextTrim(XmlNameWorkstepLabel);
			// Mandatory: Integer.parseInt on a missing element throws NumberFormatException, which
			// the outer catch turns into InvalidWorkstepinformationException.
			int mSmallTextZoomfactor = Integer.parseInt(workstepinformationAsElement.getChildTextTrim(XmlNameSmallTextZoomFactorPercent));
			deviceInformation.mSmallTextZoomFactorPercent = mSmallTextZoomfactor;
			Element signatureTemplate = workstepinformationAsElement.getChild("signatureTemplate");
			if (signatureTemplate != null)
			{
				deviceInformation.mSignaturesInfo = SignatureTemplate.FromXmlElement(signatureTemplate);
			}

			Element pictureAnnotationsInfo = workstepinformationAsElement.getChild("PictureAnnotationTaskInfo");
			if (pictureAnnotationsInfo != null)
			{
				// Receives mPageSizes, which is why the page sizes are parsed before this point.
				deviceInformation.mPicturesInfo = PictureAnnotationTaskInfo
						.FromXmlElement(pictureAnnotationsInfo, deviceInformation.mPageSizes);
			}

			Element element_pdfForms = (Element) workstepinformationAsElement.getChild("pdfForms");
			if (element_pdfForms != null)
			{
				deviceInformation.mPdfForms = PdfForms.FromXmlElement(element_pdfForms);

			}

			Element readingTaskInfo = workstepinformationAsElement.getChild("ReadingTaskInfo");
			if (readingTaskInfo != null)
			{
					deviceInformation.mReadingTaskInfo = ReadingTaskInfo.FromXmlElement(readingTaskInfo);
			}
			
			
			Element viewerPreferences = workstepinformationAsElement.getChild("ViewerPreferences");
			if (viewerPreferences != null)
			{
				deviceInformation.mViewerPreferences = ViewerPreferences.FromXmlElement(viewerPreferences);
			}
			

			// The cross-linking below needs the policy, so it is parsed after all the task holders
			// it links to.
			deviceInformation.mPolicyInfo = Policy
					.FromXmlElement(workstepinformationAsElement.getChild("Policy"));

			// update tasks of policy with pdfFormGroups read in from pdf form
			// file
			if (deviceInformation.mPdfForms.getPdfFormsGroups() != null && deviceInformation.mPolicyInfo != null)
			{
					// iterate through the tasks inside the policy to find the pdf form group that corresponds to the task:
					if (deviceInformation.mPolicyInfo.mWorkstepTasks != null &&
							deviceInformation.mPolicyInfo.mWorkstepTasks.getTasks() != null)
					{
						// Each policy task whose id matches a form group passes its enabled flag
						// to the group and takes the page of the group's first field. The group's
						// finished flag follows the already parsed workstep status. Picture
						// configurations are synchronised in this loop too, so they only receive
						// completion state when form groups exist.
						for (Task t : deviceInformation.mPolicyInfo.mWorkstepTasks.getTasks())
						{
							PdfFormsGroup pdfFormGroup = deviceInformation.mPdfForms.getPdfFormsGroup(t.mID);
	
							// set isEnabled to the value found in the policy
							if (pdfFormGroup != null)
							{
								pdfFormGroup.setEnabled(t.mIsEnabled);
								pdfFormGroup.setFinished(deviceInformation.isWorkstepFinished());
								PdfFormField firstFormField = pdfFormGroup.getFirstFormField();
								if (firstFormField != null)
									t.setCorrespondingPage(firstFormField.getPositionPage());
							}
	
							// a picture annotation configuration takes the completed state of its task
							if (deviceInformation.mPicturesInfo != null && deviceInformation.mPicturesInfo.mPictureAnnotationConfig != null)
							{
								for (PictureAnnotationConfiguration pictureAnnotationConf : deviceInformation.mPicturesInfo.mPictureAnnotationConfig)
								{
									if (pictureAnnotationConf.mId.equals(t.mID))
									{
										pictureAnnotationConf.mIsCompleted = t.isCompleted();
									}
								}
							}						
						}
					}
				
			}
			
			// update settings of signatures
			if (deviceInformation.mSignaturesInfo != null)
			{
				if (deviceInformation.mSignaturesInfo.mSignatures != null)
				{
					for (Sig s : deviceInformation.mSignaturesInfo.mSignatures)
					{
						// A signature without a matching task ends up optional. A matching task
						// passes on its required flag and takes the signature's page as its
						// corresponding page.
						s.mRequired = false;
						if (deviceInformation.mPolicyInfo != null && deviceInformation.mPolicyInfo.mWorkstepTasks != null &&
								deviceInformation.mPolicyInfo.mWorkstepTasks.getTasks() != null)
						{
							for (Task t : deviceInformation.mPolicyInfo.mWorkstepTasks.getTasks())
							{
								if (t.mID.equals(s.mId))
								{
									s.mRequired = t.mIsRequired;
									t.setCorrespondingPage(s.mPage);
								}
							}
						}
					}
				}
			}

			//update reading tasks
			if((deviceInformation.mReadingTaskInfo != null) && 
			   (deviceInformation.mReadingTaskInfo.getReadingTasks() != null)) {
				// Reading tasks only give their page number to the matching policy task; their
				// enabled state is not touched here.
				for(ReadingTask readingTask : deviceInformation.mReadingTaskInfo.getReadingTasks()) {
					if(deviceInformation.mPolicyInfo != null &&
					   deviceInformation.mPolicyInfo.mWorkstepTasks != null && 
					   deviceInformation.mPolicyInfo.mWorkstepTasks.getTasks() != null) {
						for(Task t: deviceInformation.mPolicyInfo.mWorkstepTasks.getTasks()) {
							if(t.mID.equals(readingTask.getId())) {
								t.setCorrespondingPage(readingTask.getPageNumber());
							}
						}
					}
				}
			}
			
			
			// Parsed last among the single elements; printWorkStepInformation reads its client
			// actions when it is non-null.
			deviceInformation.mFinishAction = FinishAction.FromXmlElement(workstepinformationAsElement.getChild("FinishAction"));

			List<Element> attachments = workstepinformationAsElement.getChildren("attachment");
			if (attachments != null && attachments.size() > 0)
			{
				// Created only when at least one attachment element exists, otherwise mAttachments
				// stays null.
				deviceInformation.mAttachments = new ArrayList<Attachment>(attachments.size());
				for (Element attachment : attachments)
				{
					deviceInformation.mAttachments.add(Attachment.FromXmlElement(attachment));
				}
			}
			
			return deviceInformation;
		}
		catch (IllegalArgumentException e)
		{
			// The original exception is only printed and logged; callers receive a new
			// InvalidWorkstepinformationException without it as cause.
			e.printStackTrace();
			SIGNificantLog.d("WorkStepInformation FromXmlElement, error: " + e.getLocalizedMessage());
			throw new InvalidWorkstepinformationException("Parsing WorkStepInformationElement: incorrect.");
		}
		catch (UnsupportedWorkstepinformationException e)
		{
			// Rethrown as a fresh exception of the same type, with the detail kept only in the
			// log.
			e.printStackTrace();
			SIGNificantLog.d("WorkStepInformation FromXmlElement, error: " + e.getLocalizedMessage());
			throw new UnsupportedWorkstepinformationException("Parsing WorkStepInformationElement: incorrect.");
		}

	}

	/**
	 * Checks for a root element and passes it to FromXmlElement; a JDOMException from this check
	 * is caught here, so a document without usable root yields null rather than an exception.
	 */
	public static WorkStepInformation FromXmlDoc(Document doc) throws IllegalArgumentException,
    	UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
	{
		try
		{
			// get Root
			Element rootElement = doc.getRootElement();
			if (rootElement == null
					|| !rootElement.isRootElement())
			{
				throw new JDOMException("Parsing DeviceInformationXml: wrong or no root element found");
			}
			WorkStepInformation result = FromXmlElement(rootElement);
			return result;
		}
		catch (JDOMException e)
		{
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Maps each child's language attribute to its text, with each br tag turned into a newline. A
	 * duplicate language keeps the later text, a null element gives an empty map, and any failure
	 * is logged and returns whatever was collected so far.
	 */
	private static HashMap loadAgreements(Element agreements)
	{
		HashMap agreementLanguageMap = new HashMap();
		try
		{
			if (agreements != null && agreements.getChildren() != null)
				for (Element element : agreements.getChildren())
				{

					agreementLanguageMap.put(element.getAttributeValue("language"),
							element.getText().replace("<br />", "\n"));
				}
		}
		catch (Exception e)
		{
			SIGNificantLog.e("load agreements text failed", e);
		}
		return agreementLanguageMap;
	}

	/**
	 * marks the signature as completed and updates the workstep status
	 * @param rect the signed signature rectangle
	 * @return number of completed signatures, 0 for an adhoc signature
	 */
	public int offlineCompleteSignature(SignatureRectangle rect)
	{
		// For a template signature the matching Sig is marked completed and disabled, its task is
		// completed and unsignedFields drops by one but not below zero. An adhoc signature is
		// appended as a new Sig instead. Both paths add one to totalNumberOfSignatures and
		// appliedSignatures. The return is the number of completed signatures, for example 2 when
		// one of three was done before and this call completes a second, and 0 for adhoc ones.
		String workstepSignatureId = rect.mId;
		
		int completedTaskNumber = 0;
		
		// if the signature is an adhoc signature, we need to add a new workstepsignature rect to the list
		if (!rect.isSignatureAdhoc())
		{
			// The completed check follows the update inside the same iteration, so the signature
			// completed now is counted too.
			for (Sig workstepSignature : mSignaturesInfo.mSignatures)
			{
				if (workstepSignature.mId.equals(workstepSignatureId))
				{
					workstepSignature.mIsCompleted = true;
					workstepSignature.mIsEnabled = false;
					SIGNificantLog.d("WorkstepInformation, offlineCompleteSignature, offline sign, workstepSignature mit id " + workstepSignature.mId + ", completed: " + 
							workstepSignature.mIsCompleted + ", enabled: " + workstepSignature.mIsEnabled);
				}

				if (workstepSignature.mIsCompleted)
				{
					++completedTaskNumber;
				}
			}
			// Completing the task also re-sequences task and signature enabled states through
			// mapTaskState2SignatureState.
			offlineCompleteTask(workstepSignatureId);

			// unsignedFields must be present as an Integer; the unchecked cast fails otherwise.
			int noft = ((Integer) mWorkstepStatus.get(WorkstepStatusTypes.unsignedFields)).intValue();
			if (noft > 0)
			{
				noft--;
				mWorkstepStatus.put(WorkstepStatusTypes.unsignedFields, noft);
				SIGNificantLog.d("WorkstepInformation, offlineCompleteSignature, putting WorkstepStatusTypes.unsignedFields to: " + noft);
			}
		}
		else
		{
			// The adhoc signature copies id, flags, page, document reference, PDF geometry and
			// parameter bundle from the rectangle, so later loops over mSignatures see it like
			// template signatures.
			Sig workstepSignature = new Sig();
			workstepSignature.mId = rect.mId;
			workstepSignature.mIsCompleted = rect.mIsCompleted;
			workstepSignature.mIsEnabled = rect.mIsEnabled;
			workstepSignature.mPage = rect.getPage();
			workstepSignature.setDocRefNumber(rect.getDocRefNumber());
			workstepSignature.mX = rect.mPDF_X;
			workstepSignature.mY = rect.mPDF_Y;
			workstepSignature.mHeight = rect.mPDF_Height;
			workstepSignature.mWidth = rect.mPDF_Width;
			workstepSignature.mParamsBundle = rect.mParamsBundle;
			
			mSignaturesInfo.mSignatures.add(workstepSignature);
			
			// The AllowUndoLastAction entry must exist in mGeneralPolicies, because its Boolean is
			// unboxed here; the same holds for every offline method that checks it.
			if(mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowUndoLastAction))
				mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, true);
		}

		// The counter must already exist; for example 4 becomes 5 whether the signature was adhoc
		// or from the template.
		mWorkstepStatus.put(WorkstepStatusTypes.totalNumberOfSignatures,
				((Integer) mWorkstepStatus.get(WorkstepStatusTypes.totalNumberOfSignatures)).intValue() + 1);
		SIGNificantLog.d("WorkstepInformation, offlineCompleteSignature, putting WorkstepStatusTypes.totalNumberOfSignatures to: " + mWorkstepStatus.get(WorkstepStatusTypes.totalNumberOfSignatures));
		
		mWorkstepStatus.put(WorkstepStatusTypes.appliedSignatures,
				((Integer) mWorkstepStatus.get(WorkstepStatusTypes.appliedSignatures)).intValue() + 1);
		SIGNificantLog.d("WorkstepInformation, offlineCompleteSignature, putting WorkstepStatusTypes.appliedSignatures to: " + mWorkstepStatus.get(WorkstepStatusTypes.appliedSignatures));

		return completedTaskNumber;
	}

	/**
	 * Call this method when the attachment changed and you want to save your work.
	 *
	 * @param docID the taskid of the attachment task. Type String
	 * @param file the file of the attachment. Type File
	 * @param docRefNumber the document reference number, values below 1 are replaced by 1
	 * @return the amount of applied attachments as int
	 */
	public int offlineCompleteAttachment(String docID, File file, int docRefNumber)
	{
		// Reference numbers are one based, so 0 or -3 both become 1.
		if (docRefNumber <= 0)
		{
			docRefNumber = 1;
		}
		// An id starting with adhoc_ has no policy task, so only the undo action is offered,
		// subject to policy; other ids complete their task.
		if (!docID.startsWith("adhoc_"))
		{

			offlineCompleteTask(docID);
		}
		else
		{
			if (mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowUndoLastAction))
				mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, true);
		}
        //update the workstep status ...
		mWorkstepStatus.put(WorkstepStatusTypes.appliedAttachments,
                ((Integer) mWorkstepStatus.get(WorkstepStatusTypes.appliedAttachments)).intValue() + 1);
		SIGNificantLog.d("WorkstepInformation, offlineCompleteAttachment, putting WorkstepStatusTypes.appliedAttachments to: " + mWorkstepStatus.get(WorkstepStatusTypes.appliedAttachments));
		
        // The applied counter was already raised above, whether or not the attachment is added to
        // the list below.
        if (mAttachments == null) mAttachments = new ArrayList<Attachment>();
        Attachment attachment = new Attachment(file);
        if (!docID.startsWith("adhoc_"))
            attachment.setTaskId(docID);
        attachment.setDocRefNumber(docRefNumber);
        // Duplicates are decided by Attachment's equals, so an equal attachment is not listed
        // twice.
        if (!mAttachments.contains(attachment)) mAttachments.add(attachment);

        return ((Integer) mWorkstepStatus.get(WorkstepStatusTypes.appliedAttachments)).intValue();
	}
	
	/**
	 * 
	 * @param taskId
	 * @param pageSizeWidth
	 * @param pageSizeHeight
	 * @return the number of appended documents
	 */
	public int offlineCompleteAppendDocument(String taskId, float pageSizeWidth, float pageSizeHeight)
	{
		// Delegates with document index 1, the first document.
		return offlineCompleteAppendDocument(taskId, pageSizeWidth, pageSizeHeight, 1);
	}

	public int offlineCompleteAppendDocument(String taskId, float pageSizeWidth, float pageSizeHeight,
			int documentIndex)
	{
		// The page count rises first; without envelopes the insert position below is derived from
		// this new count.
		mNumberOfPages++;

		// get index of the documentIndex only values bigger than 1 are allowed
		if (documentIndex <= 0)
		{
			documentIndex = 1;
		}

		if (mEnvelopeInformation != null)
		{
			if (mEnvelopeInformation.size() != 0)
			{
				// An index past the envelope count is reduced to the last envelope, so 5 with
				// three envelopes becomes 3.
				if (documentIndex > this.mEnvelopeInformation.size())
					documentIndex = this.mEnvelopeInformation.size();
			}
		}

		int newPageNumber = 0;
		// With envelopes the position is the sum of the page counts of documents 1 to
		// documentIndex, taken before the envelope count is raised: envelopes of 4 and 2 pages and
		// index 1 give 4. Without envelopes, 3 pages become 4 above and the position is 3.
		if (hasEnvelopes())
		{
			for (int i = 1; i <= documentIndex; i++)
			{
				newPageNumber += this.mEnvelopeInformation.get(i - 1).getNumberOfPages();
			}
		}
		else
		{
			newPageNumber = mNumberOfPages - 1;
		}

		// update the number of pages inside the envelope
		if (mEnvelopeInformation != null)
		{
			if (mEnvelopeInformation.size() != 0)
			{
				int docIndex = documentIndex - 1;

				// Raised after the position is computed, so the sum above uses the old page count.
				this.mEnvelopeInformation.get(docIndex).setNumberOfPages(
						this.mEnvelopeInformation.get(docIndex).getNumberOfPages() + 1);
			}
		}

		// add at a position shifts the entries from that position up by one, keeping slot 0 as the
		// null entry.
		mPageSizes.add(newPageNumber, new DimensionF(pageSizeWidth, pageSizeHeight));
		
		// An empty id or an adhoc_ id completes no task and only offers undo, subject to policy.
		if (!taskId.isEmpty() && !taskId.startsWith("adhoc_"))
			offlineCompleteTask(taskId);
        else if(mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowUndoLastAction))
			mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, true);

		//update the workstep status ...
		mWorkstepStatus.put(WorkstepStatusTypes.appendedDocuments,
				((Integer) mWorkstepStatus.get(WorkstepStatusTypes.appendedDocuments)).intValue() + 1);
		SIGNificantLog.d("WorkstepInformation, offlineCompleteAppendDocument, putting WorkstepStatusTypes.appendedDocuments to: " + mWorkstepStatus.get(WorkstepStatusTypes.appendedDocuments));

		// Returns the appendedDocuments counter after the increment, so it must already be
		// present.
		return ((Integer) mWorkstepStatus.get(WorkstepStatusTypes.appendedDocuments)).intValue();
	}

	/**
	 * Skipped in the standalone app or once the agreement is processed. Otherwise it stores the
	 * current view into the workstep document, attaches new request data, then completes the
	 * agreement task or rejects the workstep. After that it saves the document, hands the offline
	 * result to the async result handler and notifies the SDK listener. The status changes come
	 * before the save and before the handler, so both see the final state.
	 */
	public void offlineCompleteReadAgreement(WebServiceCall readAgreementWebServiceCall, boolean accept, String rejectReason)
	{
		// in the standalone app or if the workstep agreement is already processed,
		// nothing should be done here

		if (AppContext.isStandaloneApp() || WorkstepDocumentHandler.workstepAgreementAlreadyProcessed())
		{
			return;
		}

		// Maps the page shown in the document view to its document reference and page; the pair's
		// value, the page, is passed before its key, the reference.
		SIGNificantDataPair<Integer, Integer> pageInfo = WorkstepDocumentHandler.mWorkstepDocument
				.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
		WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument,
				pageInfo.getValue().intValue(), pageInfo.getKey().intValue());


		WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
		workstepWebserviceRequestData.mWebServiceCall = readAgreementWebServiceCall;
		workstepWebserviceRequestData.mRejectReason = rejectReason;
		workstepWebserviceRequestData.generateTransactionInformation(WorkstepDocumentHandler.mWorkstepDocument);

		WorkstepDocumentHandler.mWorkstepDocument.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);
		if (accept)
		{
			// The policy must contain an agreement task, because its id is read without a null
			// check.
			offlineCompleteTask(mPolicyInfo.mWorkstepTasks.getAgreementTask().mID);
            mWorkstepStatus.put(WorkstepStatusTypes.workstepAgreementAccepted, WorkstepAgreementEnum.Accepted);

        }
		else
		{
			// Declining records Declined and then rejects the whole workstep, which disables all
			// tasks and actions through offlineFinalize.
			mWorkstepStatus.put(WorkstepStatusTypes.workstepAgreementAccepted, WorkstepAgreementEnum.Declined);
			offlineReject(rejectReason);
		}
		WorkstepDocumentHandler.saveWorkstepDocument2File(WorkstepDocumentHandler.mWorkstepDocument);

		// Set globally before the handler is called, so code reading sOfflineResult during
		// handling sees this result.
		AppMembers.sOfflineResult = WebServiceResult.ReadAgreement_v1_Result;
		DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, WorkstepDocumentHandler.mWorkstepDocument);

		if (!accept)
		{
			SdkEventListenerWrapper.sharedInstance().workstepAgreementDeclined(
					WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
		}
		else
		{
			SdkEventListenerWrapper.sharedInstance().workstepAgreementAccepted(
					WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId());
		}
	}

	/**
	 *
	 * @param newTypeWriter
	 * @return current number of textannotations done
	 */
	public int offlineCompleteAddTypeWriter(TextAnnotation newTypeWriter)
	{
		// Only the undo action and the appliedTextAnnotations counter change; no task is
		// completed. The return value is the counter after the increment.
		if (mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowUndoLastAction))
			mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, true);

		//update the workstep status ...
		mWorkstepStatus.put(WorkstepStatusTypes.appliedTextAnnotations,
				((Integer) mWorkstepStatus.get(WorkstepStatusTypes.appliedTextAnnotations)).intValue() + 1);
		SIGNificantLog.d("WorkstepInformation, offlineCompleteAddTypeWriter, putting WorkstepStatusTypes.appliedTextAnnotations to: " + mWorkstepStatus.get(WorkstepStatusTypes.appliedTextAnnotations));

		return ((Integer) mWorkstepStatus.get(WorkstepStatusTypes.appliedTextAnnotations)).intValue();
	}

	/**
	 * The rectangle is marked completed and disabled first, then the policy task with the same id
	 * is completed.
	 */
	public void offlineCompleteConfirmRead(ReadingTaskRectangle readingRect)
	{

		readingRect.setIsCompleted(true);
		readingRect.mIsEnabled = false;

		offlineCompleteTask(readingRect.mId);
	}

	/**
	 * Marks the task with this id as 100 percent done, recounts completed and required tasks and
	 * updates FinishDocument. Outside NoSequenceEnforced it then disables earlier tasks and
	 * enables later open tasks up to and including the next open required one. Returns the number
	 * of completed tasks. An unknown id leaves setIndex at -1, so only the counting and
	 * FinishDocument run.
	 */
	int offlineCompleteTask(String taskId)
	{
		// In the standalone app undo is offered before any task is looked up, so even an unknown
		// id enables it.
		if (AppContext.isStandaloneApp())
		{
			if (mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowUndoLastAction))
				mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, true);
		}

		int completedTasksNumber = 0;
		int completedRequiredTasksNumber = 0;
		int overallRequiredTasksNumber = 0;
		SequenceMode mode = mPolicyInfo.mWorkstepTasks.getSequenceMode();

		int setIndex = -1;

		for (Task workstepTask : mPolicyInfo.mWorkstepTasks.getTasks())
		{
			if (workstepTask.mID.equals(taskId))
			{
				workstepTask.setFinishPercentage(100);

				// Form group tasks stay enabled after completion so their fields can still be
				// edited.
				if(workstepTask.mType!= TaskType.FillFormsGroup)
				workstepTask.mIsEnabled = false;
				
				// Only a required task, or any task in SequenceEnforced mode, moves the sequence
				// position; an optional task in other modes leaves setIndex at -1 and nothing is
				// re-sequenced.
				if (workstepTask.mIsRequired || mode == SequenceMode.SequenceEnforced)
				{
					setIndex = mPolicyInfo.mWorkstepTasks.getTasks().indexOf(workstepTask);
				}
				SIGNificantLog.d("WorkstepInformation, offlineCompleteTask, workstepTask mit id " + workstepTask.mID + ", completed: " + 
						workstepTask.isCompleted() + ", enabled: " + workstepTask.mIsEnabled);
				
				//update the workstep status ...
				if(mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowUndoLastAction) &&
						workstepTask.mType!= TaskType.ReadAgreement)
				{
					mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, true);
				}
			}

			// Counted after the update above, so the task completed by this call is included.
			if (workstepTask.isCompleted())
			{
				++completedTasksNumber;
				if (workstepTask.mIsRequired)
				{
					++completedRequiredTasksNumber;
				}
			}
            if (workstepTask.mIsRequired)
            {
                ++overallRequiredTasksNumber;
            }
		}

		// FinishDocument is only ever switched on here, never off; with no required tasks 0 >= 0
		// also switches it on.
		if (completedRequiredTasksNumber >= overallRequiredTasksNumber)
		{
			mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.FinishDocument, true);
		}

		if (mode != SequenceMode.NoSequenceEnforced)
		{
			// Tasks before the completed one are disabled. In SequenceEnforced mode their form
			// groups are disabled too, while in the other sequence modes form group tasks keep
			// their enabled state.
			for (int i = 0; i < setIndex; i++)
			{
				Task workstepTask = (Task) mPolicyInfo.mWorkstepTasks.getTasks().get(i);
				if (mode == SequenceMode.SequenceEnforced)
				{
					workstepTask.mIsEnabled = false;
					if ((workstepTask.mType == TaskType.FillFormsGroup)
							&& (mPdfForms.getPdfFormsGroup(workstepTask.mID) != null))
					{
						mPdfForms.getPdfFormsGroup(workstepTask.mID).setEnabled(false);
					}
				}
                else
                {
					if (workstepTask.mType != TaskType.FillFormsGroup)
					{
						workstepTask.mIsEnabled = false;
					}
                }
				mapTaskState2SignatureState(workstepTask);
			}

			if ((setIndex >= 0)
					&& (setIndex < mPolicyInfo.mWorkstepTasks.getTasks().size() - 1))
			{
				// Walks forward, enabling open tasks and every form group task, so for tasks A
				// required, B optional, C required, D required, completing A enables B and C and
				// stops before D.
				for (int j = setIndex + 1; j < mPolicyInfo.mWorkstepTasks.getTasks().size(); j++)
				{
					Task repairTask = (Task) mPolicyInfo.mWorkstepTasks.getTasks().get(j);
					if (!repairTask.isCompleted() || repairTask.mType == TaskType.FillFormsGroup)
					{
						repairTask.mIsEnabled = true;

						if (repairTask.mType == TaskType.FillFormsGroup)
						{
							if (mPdfForms.getPdfFormsGroup(repairTask.mID) != null)
							{
								mPdfForms.getPdfFormsGroup(repairTask.mID).setEnabled(true);
							}
						}
						mapTaskState2SignatureState(repairTask);
						// The first open required task ends the walk, so at most one required task
						// ahead becomes enabled.
						if (repairTask.mIsRequired && !repairTask.isCompleted())
						{
							
							SIGNificantLog.d("WorkstepInformation, offlineCompleteTask, nächster pflicht workstepTask mit id " + repairTask.mID + ", completed: " + 
									repairTask.isCompleted() + ", enabled: " + repairTask.mIsEnabled);
							
							break;
						}
						
						SIGNificantLog.d("WorkstepInformation, offlineCompleteTask, nächster optionaler workstepTask mit id " + repairTask.mID + ", completed: " + 
								repairTask.isCompleted() + ", enabled: " + repairTask.mIsEnabled);
						
					}
				}
			}
		}

		return completedTasksNumber;
	}

	/**
	 * Sets the task's percentage and enables it, recounts and sets FinishDocument on or off.
	 * Outside NoSequenceEnforced it enables earlier tasks back to the previous required one and
	 * disables every later task. Returns the number of completed tasks. selfMadeTask true leaves
	 * the undo action untouched.
	 */
	public int offlineUncompleteTask(String taskId, int finishPercentage, boolean selfMadeTask)
	{
		int completedTasksNumber = 0;
		int completedRequiredTasksNumber = 0;
		int requiredTasksNumber = 0;
		SequenceMode mode = mPolicyInfo.mWorkstepTasks.getSequenceMode();
		int finalRequiredTaskIndex = -1;

		// Every task with this id is updated, not just the first; with duplicates the last match
		// decides finalRequiredTaskIndex.
		for (Task workstepTask : mPolicyInfo.mWorkstepTasks.getTasks())
		{
			if (!workstepTask.mID.equals(taskId))
			{
				continue;
			}
			workstepTask.setFinishPercentage(finishPercentage);
			workstepTask.mIsEnabled = true;

			// As in offlineCompleteTask, only required tasks or SequenceEnforced mode set a
			// position; otherwise no re-sequencing happens.
			if (workstepTask.mIsRequired || mode == SequenceMode.SequenceEnforced)
			{
				finalRequiredTaskIndex = mPolicyInfo.mWorkstepTasks.getTasks().indexOf(workstepTask);
			}
			SIGNificantLog.d("WorkstepInformation, offlineUncompleteTask, workstepTask mit id " + workstepTask.mID + ", completed: " + 
					workstepTask.isCompleted() + ", enabled: " + workstepTask.mIsEnabled);
			
			if (!selfMadeTask)
			{
				if (mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowUndoLastAction))
					mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, true);
			}
		}

		for (Task workstepTask1 : mPolicyInfo.mWorkstepTasks.getTasks())
		{

			if (workstepTask1.isCompleted())
			{
				++completedTasksNumber;
				if (workstepTask1.mIsRequired)
				{
					++completedRequiredTasksNumber;
				}
			}
			if (workstepTask1.mIsRequired)
			{
				++requiredTasksNumber;
			}

		}

		// Unlike offlineCompleteTask, this switches FinishDocument both ways, so reopening a
		// required task withdraws it.
		if (completedRequiredTasksNumber < requiredTasksNumber)
		{
			mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.FinishDocument, false);
		}
		else
		{
			mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.FinishDocument, true);
		}

		if (mode != SequenceMode.NoSequenceEnforced)
		{
			// Walks backwards, enabling tasks until the previous required one, or just the one
			// before in SequenceEnforced mode. Reopening C in A, B, C, D with B optional enables B
			// and then A.
			for (int k = finalRequiredTaskIndex - 1; k >= 0; k--)
			{
				Task repairTask = (Task) mPolicyInfo.mWorkstepTasks.getTasks().get(k);
				repairTask.mIsEnabled = true;
				if (repairTask.mType == TaskType.FillFormsGroup)
				{
					if (mPdfForms.getPdfFormsGroup(repairTask.mID) != null)
					{
						mPdfForms.getPdfFormsGroup(repairTask.mID).setEnabled(true);
					}
				}
				mapTaskState2SignatureState(repairTask);
                // The task that stops the walk has already been enabled, so the previous required
                // task is included.
                if (repairTask.mIsRequired || mode == SequenceMode.SequenceEnforced)
                {
					SIGNificantLog.d("WorkstepInformation, offlineUncompleteTask, vorheriger pflicht workstepTask mit id " + repairTask.mID + ", completed: " + 
							repairTask.isCompleted() + ", enabled: " + repairTask.mIsEnabled);
					
					break;
                }
			}

			// disable all tasks after the reopened task
			if (finalRequiredTaskIndex >= 0
					&& finalRequiredTaskIndex < mPolicyInfo.mWorkstepTasks.getTasks().size() - 1)
			{
				// Tasks after the reopened one are disabled, including their form groups; in the
				// example D is disabled.
				for (int i = mPolicyInfo.mWorkstepTasks.getTasks().size() - 1; i > finalRequiredTaskIndex; i--)
				{
					Task repairTask = (Task) mPolicyInfo.mWorkstepTasks.getTasks().get(i);
					repairTask.mIsEnabled = false;
					if (repairTask.mType == TaskType.FillFormsGroup)
					{
						if (mPdfForms.getPdfFormsGroup(repairTask.mID) != null)
						{
							mPdfForms.getPdfFormsGroup(repairTask.mID).setEnabled(false);
						}
					}
					mapTaskState2SignatureState(repairTask);
				}

			}
		}

		return completedTasksNumber;

	}

	/**
	 * Re-derives enabled states by reopening the first task at 0 percent. That resets that task's
	 * completion and, when it is required or the sequence is enforced, disables every later task.
	 */
	public void updateTasksEnabledStates(boolean selfMadeTask)
	{
		if (mPolicyInfo == null)
			return;

		if (mPolicyInfo.mWorkstepTasks != null && mPolicyInfo.mWorkstepTasks.getTasks() != null)
		{
			if (!mPolicyInfo.mWorkstepTasks.getTasks().isEmpty())
			{

				// Index 0 means the backward walk does nothing and only the disable-after step and
				// FinishDocument apply.
				offlineUncompleteTask(((Task) mPolicyInfo.mWorkstepTasks.getTasks().get(0)).mID, 0,  selfMadeTask);
			}
		}
	}

	/**
	 * Replacing values of existing keys during the key iteration is not a structural change, so
	 * the loop does not fail. Page rotation is also switched off in the general policies.
	 */
	private void disableAllCurrentPossibleActions()
	{
		for (CurrentPossibleActionTypes key : mPolicyInfo.mCurrentPossibleActions.keySet())
		{
			mPolicyInfo.mCurrentPossibleActions.put(key, Boolean.valueOf(false));
		}
		mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowRotatingPages, Boolean.valueOf(false));
	}

	/**
	 * Exactly one of the two flags becomes 1, then all tasks and actions are disabled, so the
	 * workstep cannot be edited further.
	 */
	private void offlineFinalize(boolean reject)
	{
		if (reject)
		{
			mWorkstepStatus.put(WorkstepStatusTypes.workstepRejected, Integer.valueOf(1));
			mWorkstepStatus.put(WorkstepStatusTypes.workstepFinished, Integer.valueOf(0));
		}
		else
		{
			mWorkstepStatus.put(WorkstepStatusTypes.workstepRejected, Integer.valueOf(0));
			mWorkstepStatus.put(WorkstepStatusTypes.workstepFinished, Integer.valueOf(1));
		}
		disableAllTasks();
		disableAllCurrentPossibleActions();
	}

	/**
	 * Locks the document like offlineFinalize but leaves the finished and rejected flags
	 * unchanged.
	 */
	public void disableChangesOnDocument()
	{
		disableAllTasks();
		disableAllCurrentPossibleActions();
	}

	public void offlineFinish()
	{
		offlineFinalize(false);
	}

	public void offlineReject(String rejectMessage)
	{
		// The message is kept in mWorkstepRejectMessage, not in mWorkstepStatus.
		offlineFinalize(true);
		mWorkstepRejectMessage = rejectMessage;
	}

	public void offlineFillFormsGroup(PdfFormsGroup pdfFormsGroup)
	{
		// 1. persist onscreen values
		pdfFormsGroup.persistOnScreenValues();

		// 2. calculate the finish percentage
		boolean isCompleted = false;
		// Computed after persisting, so the on-screen values just entered count towards the
		// percentage.
		int percentage = pdfFormsGroup.calculateFinishPercentage();
		for (Task workstepTask : mPolicyInfo.mWorkstepTasks.getTasks())
		{
			if (workstepTask.mID.equals(pdfFormsGroup.getId()))
			{
				// Read before setFinishPercentage so it reflects the state before this call, which
				// decides whether filledFormGroups changes.
				isCompleted = workstepTask.isCompleted();
				workstepTask.setFinishPercentage(percentage);
				break;
			}
		}

		if (percentage >= 100)
		{
			offlineCompleteTask(pdfFormsGroup.getId());
			// Only a group that newly reaches 100 percent raises filledFormGroups; filling an
			// already complete group again leaves it unchanged.
			if (!isCompleted) // if form group was not completed before!
			{
				int numberOfFilledFormgroups = ((Integer) mWorkstepStatus
						.get(WorkstepStatusTypes.filledFormGroups)).intValue() + 1;
				mWorkstepStatus.put(WorkstepStatusTypes.filledFormGroups, numberOfFilledFormgroups);
				return;
			}
		}
		else
		{
			// Dropping below 100 reopens the task with the new percentage. A group that was
			// complete lowers filledFormGroups, for example from 2 to 1.
			offlineUncompleteTask(pdfFormsGroup.getId(), percentage, false);
			if (isCompleted)
			{
				int numberOfFilledFormgroups = ((Integer) mWorkstepStatus
						.get(WorkstepStatusTypes.filledFormGroups)).intValue() - 1;
				mWorkstepStatus.put(WorkstepStatusTypes.filledFormGroups, numberOfFilledFormgroups);
				return;
			}
		}
	}

	/**
	 * Like offlineCompleteAddTypeWriter: offers undo subject to policy and returns the
	 * appliedFreeHandAnnotations counter after the increment.
	 */
	public int offlineFreehandAnnotate(FreehandAnnotation newFreeHand)
	{
		if (mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowUndoLastAction))
			mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, true);

		//update the workstep status ...
		mWorkstepStatus.put(WorkstepStatusTypes.appliedFreeHandAnnotations,
				((Integer) mWorkstepStatus.get(WorkstepStatusTypes.appliedFreeHandAnnotations)).intValue() + 1);
		SIGNificantLog.d("WorkstepInformation, offlineFreehandAnnotate, putting WorkstepStatusTypes.appliedFreeHandAnnotations to: " + mWorkstepStatus.get(WorkstepStatusTypes.appliedFreeHandAnnotations));
		
		return ((Integer) mWorkstepStatus.get(WorkstepStatusTypes.appliedFreeHandAnnotations)).intValue();
	}

	/**
	 * Disables every task and signature and marks every form group finished and disabled;
	 * mSignaturesInfo and its list must be non-null.
	 */
	private void disableAllTasks()
	{
		for (Task workstepTask : mPolicyInfo.mWorkstepTasks.getTasks())
		{
			workstepTask.mIsEnabled = false;
			SIGNificantLog.d("WorkStepInformation, disableAllTasks, task " + workstepTask.mID + ", enabled: " + workstepTask.mIsEnabled);
		}
		for (Sig workstepSignature : mSignaturesInfo.mSignatures)
		{
			workstepSignature.mIsEnabled = false;
			SIGNificantLog.d("WorkStepInformation, disableAllTasks, signature " + workstepSignature.mId + ", enabled: " + workstepSignature.mIsEnabled);
		}
		// Form groups are marked finished as well as disabled, unlike the sequence logic, which
		// only changes enabled.
		if (mPdfForms.getPdfFormsGroups() != null)
		{
			if (mPdfForms.getPdfFormsGroups().size() > 0)
			{
				Iterator<PdfFormsGroup> formgroupsIterator = this.mPdfForms.getPdfFormsGroups().iterator();
				while (formgroupsIterator.hasNext())
				{
					PdfFormsGroup group = (PdfFormsGroup) formgroupsIterator.next();
					group.setFinished(true);
					group.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Copies enabled and completed from the task to the first signature with the same id; tasks
	 * without a signature change nothing.
	 */
	private void mapTaskState2SignatureState(Task currentTask)
	{
		for (Sig currentSignature : this.mSignaturesInfo.mSignatures)
		{
			if (currentSignature.mId.equals(currentTask.mID))
			{
				currentSignature.mIsEnabled = currentTask.mIsEnabled;
				currentSignature.mIsCompleted = currentTask.isCompleted();
				break;
			}
		}
	}

	public ArrayList<WorkstepModification> getWorkstepModifications()
	{
		// Returns null when no modifications were parsed or set.
		return (ArrayList<WorkstepModification>) mWorkstepStatus.get(WorkstepStatusTypes.WorkstepModifications);
	}

	public void setWorkstepModifications(ArrayList<WorkstepModification> workstepModifications)
	{
		this.mWorkstepStatus.put(WorkstepStatusTypes.WorkstepModifications, workstepModifications);
	}

	/**
	 * Searches the attachments for one with the given attachment id.
	 *
	 * @param docID String
	 * @return the attachment, when the id was found, else null.
	 */
    public Attachment getAttachmentById(String docID)
    {
        // A null, empty or whitespace-only id returns null without searching; otherwise the first
        // attachment with an equal id is returned.
        if (mAttachments != null)
        {
            if (!mAttachments.isEmpty())
                if (docID != null)
                    if (!docID.trim().equalsIgnoreCase(""))
                        for (Attachment current : mAttachments)
                        {
                            if (current.getDocID().equals(docID)) return current;
                        }
        }
        return null;
    }

	/**
	 * Writes the whole state to the debug log. It requires mPolicyInfo, its task list and
	 * mSignaturesInfo to be non-null.
	 */
	public void printWorkStepInformation()
	{

		/*
		 * print out workstepinformation to debug messages!
		 */
		SIGNificantLog.d("\n\nWorkStepInformation, printWorkStepInformation, WorkStepInformation, number of pages: " + mNumberOfPages
				+ ", Label: " + mWorkstepLabel
				+ ", mDocumentName: " + mDocumentName
				+ ", rejectmessage: " + mWorkstepRejectMessage
				);

		SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, WorkStepInformation, stati: ");
		for (Map.Entry<WorkstepStatusTypes, Object> entry : mWorkstepStatus.entrySet())
		{
			if (entry.getValue() instanceof Integer)
			{
				SIGNificantLog.d(entry.getKey() + ": " + entry.getValue());
			}
			else if (entry.getValue() instanceof ArrayList)
			{
				SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, WorkStepInformation, status " + entry.getKey() + ":");
				for (WorkstepModification mod : (ArrayList<WorkstepModification>) entry.getValue())
				{
					SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, WorkStepInformation, WorkstepModification, userid: " + mod.getUserId()
							+ ", clientid: " + mod.getClientId()
							+ ", transactionid: " + mod.getTransactionId());
				}
			}
		}

		SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, GeneralPolicies: ");
		for (Map.Entry<GeneralPolicyTypes, Boolean> entry : mPolicyInfo.mGeneralPolicies.entrySet())
		{
			SIGNificantLog.d(entry.getKey() + ": " + entry.getValue());
		}

		SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, AdhocPolicies: ");
		for (Map.Entry<AdhocPolicyTypes, Boolean> entry : mPolicyInfo.mAdhocPolicies.entrySet())
		{
			SIGNificantLog.d(entry.getKey() + ": " + entry.getValue());
		}

		SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, CurrentPossibleActions: ");
		for (Map.Entry<CurrentPossibleActionTypes, Boolean> entry : mPolicyInfo.mCurrentPossibleActions
				.entrySet())
		{
			SIGNificantLog.d(entry.getKey() + ": " + entry.getValue());
		}

		SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, WorkstepTasks: ");
		for (Task task : mPolicyInfo.mWorkstepTasks.getTasks())
		{
			// An empty display name falls back to the task's default name.
			SIGNificantLog.d("name: " + (!task.mDisplayName.isEmpty() ? task.mDisplayName : task.getDefaultName()) + ", completed: " + task.isCompleted()
					+ ", enabled: " + task.mIsEnabled
					+ ", required: " + task.mIsRequired
					+ ", id: " + task.mID
					+ ", type: " + task.mType
					);
		}

		SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, Signatures:");

		for (Sig sig : mSignaturesInfo.mSignatures)
		{
			SIGNificantLog.d("DocumentImage, handleAsyncTaskResult, WorkStepInformation, Signature: id: " + sig.mId
					+ ", enabled: " + sig.mIsEnabled
					+ ", completed: " + sig.mIsCompleted
					+ ", on page: " + sig.mPage
					+ " for doc #" + sig.getDocRefNumber());
		}

		if (mFinishAction != null)
		{
			SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, ClientActions:");
			for (ClientAction clientAction : mFinishAction.mClientActions)
			{
				SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, ClientAction: clientname: "
						+ clientAction.mClientName
						+ ", closeapp: " + clientAction.mCloseApp
						+ ", URL2Go: " + clientAction.mURL2Open);
			}
		}

		if (mPageSizes != null)
		{
			// Starts at page 1 because slot 0 of mPageSizes is the null entry.
			if (mPageSizes.size() > 1)
			{
				for (int page = 1; page < mPageSizes.size(); page++)
				{
					SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, mPageSizes, page: " + page +
							", width: " + mPageSizes.get(page).getWidth() +
							", height: " + mPageSizes.get(page).getHeight());
				}
			}
		}

		if (mPdfForms.getPdfFormsGroups() != null)
		{
			if (mPdfForms.getPdfFormsGroups().size() > 0)
			{
				SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, PdfForms:");
				for (PdfFormsGroup group : this.mPdfForms.getPdfFormsGroups())
				{
					SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, pdfFormsGroup: " + group.getId());
					for (PdfFormField stdElem : group.getFormFields())
					{
						SIGNificantLog.d("WorkStepInformation, printWorkStepInformation, inputElement id: " + stdElem.getId()
								+ ", klasse: " + stdElem.getClass()
								+ ", docRect: " + stdElem.getDocRect());
						if (stdElem.getType() == PdfFormFieldType.radioButton)
						{
							RadioButton radioButton = (RadioButton) stdElem;
							SIGNificantLog.d("WorkstepInformation, printWorkstepInformation, radioButton "
									+ radioButton.getGroupName());
						}
						else if (stdElem.getType() == PdfFormFieldType.listBox)
						{
							ListBox listbox = (ListBox) stdElem;
							SIGNificantLog.d("WorkstepInformation, printWorkstepInformation, listbox " + listbox.getId()
									+ ", multiselect: " + listbox.isMultiSelect());
						}
					}
				}
			}
		}
	}

	/**
	 * updates this WorkStepInformation with the given FormFieldDefinitions; writes the values from the FormFieldDefinitions into the
	 * PdfFormFields - if they have already been set to readonly they are ignored!
	 */
	public void updateFormFields(Bundle formFieldDefinitions)
	{
		// The Bundle needs this class loader to rebuild the FormFieldDefinition parcelables read
		// below. This runs before the null check, and getPdfFormsGroups must return a list.
		formFieldDefinitions.setClassLoader(this.getClass().getClassLoader());
		if (this.mPdfForms == null)
		{
			return;
		}
		Iterator<PdfFormsGroup> groupIterator = this.mPdfForms.getPdfFormsGroups().iterator();
		while (groupIterator.hasNext())
		{
			PdfFormsGroup group = (PdfFormsGroup) groupIterator.next();
			Iterator<PdfFormField> fieldIterator = group.getFormFields().iterator();
			while (fieldIterator.hasNext())
			{
				PdfFormField field_orig = (PdfFormField) fieldIterator.next();
				Parcelable temp = formFieldDefinitions.getParcelable(field_orig.getId());
				// Fields are left unchanged when the Bundle has no entry under the field id, or
				// the entry is not exactly a FormFieldDefinition (subclasses fail the class
				// check), or the field is already read-only.
				if (temp == null || temp.getClass() != FormFieldDefinition.class || field_orig.isReadonly())
				{
					/*
					 * pdf form configuration does not contain definition suitable for the field. Do not modify it! Also modifying a readonly field
					 * is not allowed!!!
					 */
					SIGNificantLog
							.d(String.format("Pdf Form with id %1$s is already set to readonly! Modifying it is hence not allowed!", field_orig.getId()));
					continue;
				}
				else
				{
					FormFieldDefinition field = (FormFieldDefinition) temp;
					// The definition can make the field read-only, so later calls of this method
					// leave it untouched.
					field_orig.setReadonly(field.getReadOnly());
					if (field_orig.getType() == PdfFormFieldType.textBox)
					{
						((TextBox) field_orig).setValue(field.getValue());
						((TextBox) field_orig).setValueOnScreen(field.getValue());
					}
					else if (field_orig.getType() == PdfFormFieldType.checkBox)
					{
						CheckBox tempCheckbox = (CheckBox) field_orig;
						// Only the value 1 checks the box; any other text unchecks it.
						tempCheckbox.setChecked(field.getValue().equals("1") ? true : false);
						tempCheckbox.setCheckedOnScreen(field.getValue().equals("1") ? true : false);
					}
					else if (field_orig.getType() == PdfFormFieldType.radioButton)
					{
						RadioButton tempRadioButton = (RadioButton) field_orig;
						String groupName = tempRadioButton.getGroupName();
						// A named group is first cleared and its read-only flag set for every
						// radio button in it, then this button is set, so only one button stays
						// checked. A value other than 1 leaves the whole group unchecked.
						if (groupName != null && !groupName.equals(""))
						{
							Iterator<PdfFormField> radioButtonIterator = group.getFormFields().iterator();
							while (radioButtonIterator.hasNext())
							{
								PdfFormField boxField = (PdfFormField) radioButtonIterator.next();
								if (boxField.getType() == PdfFormFieldType.radioButton)
								{
									if (((RadioButton) boxField).getGroupName().equals(groupName))
									{
										((RadioButton) boxField).setReadonly(field.getReadOnly());
										/* uncheck all boxes in the same group */
										((RadioButton) boxField).setChecked(false);
										((RadioButton) boxField).setCheckedOnScreen(false);
									}
								}
							}
						}
						// check this one
						tempRadioButton.setChecked(field.getValue().equals("1") ? true : false);
						// Screen and stored state are set together so the view and the saved value
						// agree.
						tempRadioButton.setCheckedOnScreen(field.getValue().equals("1") ? true : false);
					}
					else if (field_orig.getType() == PdfFormFieldType.listBox)
					{
						ListBox tempListBox = (ListBox) field_orig;
						// Several selections are joined by the separator °°°, so a°°°b becomes a
						// and b. split never returns null, and an empty value yields one empty
						// string.
						String[] listBoxValues = field.getValue().split("°°°");
						if (listBoxValues != null && listBoxValues.length > 0)
						{
							// Multi-select clears every item, then selects the first item matching
							// each value; values with no matching item are ignored.
							if (tempListBox.isMultiSelect())
							{
								Iterator<ListBoxItem> listBoxItemsIterator = tempListBox.getItems().iterator();
								while (listBoxItemsIterator.hasNext())
								{
									ListBoxItem tempListBoxItem = listBoxItemsIterator.next();
									tempListBoxItem.setSelected(false);
									tempListBoxItem.setSelectedOnScreen(false);
								}

								for (int j = 0; j < listBoxValues.length; j++)
								{
									Iterator<ListBoxItem> listBoxItemsIterator_2 = tempListBox.getItems().iterator();
									while (listBoxItemsIterator_2.hasNext())
									{
										ListBoxItem tempListBoxItem = listBoxItemsIterator_2.next();
										if (tempListBoxItem.getValue().equals(listBoxValues[j]))
										{
											tempListBoxItem.setSelected(true);
											tempListBoxItem.setSelectedOnScreen(true);
											break; // out from inside inner for loop
										}
									}
								}
							}
							else
							{
								// A single-select box uses only the first value and logs when more
								// were sent.
								if (listBoxValues.length > 1)
								{
									SIGNificantLog.i("Significant",
											"WorkstepInformation, updateFormFields: More than 1 values detected for a single selection listbox!");
								}
								Iterator<ListBoxItem> listBoxItemsIteratior_2 = tempListBox.getItems().iterator();
								while (listBoxItemsIteratior_2.hasNext())
								{

									ListBoxItem tempListBoxItem = listBoxItemsIteratior_2.next();
									if (tempListBoxItem.getValue().equals(listBoxValues[0]))
									{
										tempListBoxItem.setSelected(true);
										tempListBoxItem.setSelectedOnScreen(true);
									}
									else
									{
										tempListBoxItem.setSelected(false);
										tempListBoxItem.setSelectedOnScreen(false);
									}
								}
							}
						}

					}
					else if (field_orig.getType() == PdfFormFieldType.comboBox)
					{
						ComboBox box = (ComboBox) field_orig;

						ListBoxItem customItem = null;
						boolean databaseContainsElement = false;

						// Items are selected when they match the value and deselected otherwise,
						// so an unmatched value leaves every item deselected.
						Iterator<ListBoxItem> listboxits = box.getItems().iterator();
						while (listboxits.hasNext())
						{
							ListBoxItem tempListboxit = listboxits.next();
							if (tempListboxit.getValue().equals(field.getValue()))
							{
								tempListboxit.setSelected(true);
								tempListboxit.setSelectedOnScreen(true);
								databaseContainsElement = true;
								customItem = tempListboxit;
							}
							else
							{
								tempListboxit.setSelected(false);
								tempListboxit.setSelectedOnScreen(false);
							}
						}
						// A non-editable combo box ignores an unknown value, apart from the
						// deselection above.
						if (!databaseContainsElement && !box.isEditable())
						{
							/*
							 * the value that should be set is not understood by the combobox! Value is silently ignored!
							 */

						}
						else if (!databaseContainsElement && box.isEditable())
						{
							// An editable combo box stores an unknown value as its custom value
							// and marks it selected on screen and in the stored state.
							if (customItem == null)
							{
								box.setCustomValue(field.getValue());
								box.setCustomValueSelected(true); // always
																	// selected
								box.setCustomValueOnScreen(field.getValue());
								box.setCustomValueSelectedOnScreen(true); // always
																			// selected
							}
						}
					}
				}
			}
		}
	}

	/**
	 * returns the unknown item text in case the expiration date is not known
	 * 
	 * @return
	 */
	public String getExpirationDate()
	{
		// Without an expiry date the localized unknown-item text is returned. The date itself is
		// formatted in the device's default time zone, not UTC.
		if (mExpireDate == null) { return AppContext.mResources.getString(R.string.unknown_item); }

		// dd.MM.yyyy - Date Format in Deutschland!
		SimpleDateFormat sdf=new SimpleDateFormat("dd.MM.yyyy",Locale.US);
		
		
		return sdf.format(mExpireDate);
	}

	/**
	 * Formats as day.month.year and returns an empty string when no creation date was parsed.
	 */
	public String getCreationDate()
	{
		//dd.MM.yyyy - Date Format in Deutschland!
		if (mCreationDate == null) { return ""; }
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
		return sdf.format(mCreationDate);
	}

	/**
	 * Returns false without a date. It parses FOREVER_STRING with the same long pattern and zone
	 * as FromXmlElement, so a server value equal to it compares equal here.
	 */
	public boolean isForever()
	{
		if (mExpireDate == null) { return false; }
		try
		{
			// get the return date from the xml file
			DateFormat sdf = new SimpleDateFormat(mSimpleDateFormatPatternLong, Locale.US);
			sdf.setTimeZone(mTimeZoneLong);
			// Any date on or after the sentinel counts as forever; a ParseException returns false.
			Date foreverDate = (Date) sdf.parse(FOREVER_STRING);
			return (mExpireDate.equals(foreverDate) || mExpireDate.after(foreverDate));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			return false;
		}

	}

	/*
	 * rewrites the fraction of seconds as seven digits holding only the milliseconds, so the long
	 * pattern reads it as milliseconds
	 */
	private static String toMillisFraction(String dateString)
	{
		// Returns the text unchanged when there is no dot or no Z after it; a null argument
		// throws, which the caller catches.
		int dot = dateString.indexOf('.');
		int end = dateString.indexOf('Z', dot + 1);
		if (dot < 0 || end < 0) return dateString;
		// Pads or cuts the fraction to three digits and prefixes four zeros. A fraction of .5Z
		// becomes .0000500Z, read as 500 milliseconds, and .1234567Z becomes .0000123Z, read as
		// 123 milliseconds.
		String millis = (dateString.substring(dot + 1, end) + "000").substring(0, 3);
		return dateString.substring(0, dot + 1) + "0000" + millis + dateString.substring(end);
	}

	/**
	 * Forever dates and a missing date are never expired; otherwise the date must lie strictly
	 * before the current time.
	 */
	public boolean isExpired()
	{
		/* if it never expires, isExpired is always false! */
		if (isForever()) { return false; }

		Date nowDate = new Date();

		if ((mExpireDate == null) || (mExpireDate.before(nowDate) == false))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * True when the date lies before now plus REMINDER_DAYS, so a date already past also counts as
	 * expiring soon.
	 */
	public boolean expiresSoon()
	{
		/* if it never expires, expiresSoon is always false! */
		if (isForever())
		{
			return false;
		}
		Date nowDate = new Date();
		// The int product 24 * 3600 * 1000 * 1 is 86,400,000 and fits in an int.
		Date oneDayDate = new Date(nowDate.getTime() + ((24 * 3600 * 1000) * REMINDER_DAYS));

		if ((mExpireDate == null) ||
				(mExpireDate.before(oneDayDate) == false))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Gives each task the page of the element it works on: the first field of its form group, its
	 * signature, its picture annotation or its reading task. Tasks with no matching element keep
	 * their page.
	 */
	public void defineCorrespondingPagesForTasks()
	{
		if (mPolicyInfo == null) { return; }
		if (mPolicyInfo.mWorkstepTasks == null) { return; }

		// each task gets the page of its form field, signature, picture annotation or reading task
		Task task;
		Iterator<Task> taskIterator = mPolicyInfo.mWorkstepTasks.getTasks().iterator();

		while (taskIterator.hasNext())
		{
			task = taskIterator.next();
			// Only form groups with a first field give a page.
			if (task.mType == TaskType.FillFormsGroup && mPdfForms != null)
			{
				PdfFormsGroup pdfFormsGroup = mPdfForms.getPdfFormsGroup(task.mID);
				if (pdfFormsGroup != null)
				{
					PdfFormField formField = pdfFormsGroup.getFirstFormField();
					if (formField != null) task.setCorrespondingPage(formField.getPositionPage());
				}
			}
			else if (task.mType == TaskType.SignField && mSignaturesInfo != null && mSignaturesInfo.mSignatures != null)
			{
                for (Sig signature : mSignaturesInfo.mSignatures)
                {
                    if (task.mID.equals(signature.mId))
                    {
                        task.setCorrespondingPage(signature.mPage);
                        break;
                    }
                }
            }
            else if (task.mType == TaskType.AddPictureAnnotation && mPicturesInfo != null && mPicturesInfo
					.mPictureAnnotationConfig != null)
            {
                for (PictureAnnotationConfiguration pictureAnnoConfig : mPicturesInfo.mPictureAnnotationConfig)
                {
                    if (task.mID.equals(pictureAnnoConfig.mId))
                    {
                        task.setCorrespondingPage(pictureAnnoConfig.mPageNumber);
                        break;
                    }
                }
            }
            else if (task.mType == TaskType.ConfirmReading)
            {
                // mReadingTaskInfo is used without a null check, so it must be set whenever a
                // ConfirmReading task exists.
                ArrayList<ReadingTask> readingTasks = mReadingTaskInfo.getReadingTasks();
                ReadingTask readingTask;
                if (readingTasks != null) {
                    for (Iterator<ReadingTask> it = readingTasks.iterator(); it.hasNext(); ) {
                        readingTask = it.next();
                        if(task.mID.equals(readingTask.getId())) {
                            task.setCorrespondingPage(readingTask.getPageNumber());
                            break;
                        }
                    }
                }
            }
        }
    }

	/**
	 * The only adhoc policy applied is the AllowModificationsAfterSignature check.
	 */
	public void applyAdhocPolicies()
	{
		checkAllowModificationsAfterSignature();
	}

	/**
	 * checks the adhoc policy AllowModificationsAfterSignature and blocks modifications once signatures exist
	 */
	private void checkAllowModificationsAfterSignature()
	{
		// Once signatures exist and AllowModificationsAfterSignature is explicitly false, the
		// modifying actions, page rotation, all non-signature tasks, all form groups and the
		// view's picture and reading rectangles are disabled. A missing policy entry blocks
		// nothing.
		if (mPolicyInfo != null)
		{
			if (mPolicyInfo.mAdhocPolicies != null)
			{
                int signaturesOrAddTypeWriterText = 0;
                // The client app counts applied signatures; otherwise the total number of
                // signatures is used.
                if (null != mWorkstepStatus && AppContext.isClientApp())
                {
					if (mWorkstepStatus.containsKey(WorkstepStatusTypes.appliedSignatures))
                    {
                        signaturesOrAddTypeWriterText = (int) mWorkstepStatus.get(WorkstepStatusTypes.appliedSignatures);
                    }
                }
                else
                {
					if (mWorkstepStatus.containsKey(WorkstepStatusTypes.totalNumberOfSignatures))
                    {
                        signaturesOrAddTypeWriterText = (int) mWorkstepStatus.get(WorkstepStatusTypes.totalNumberOfSignatures);
					}
				}

				// The key must be present and false. The Boolean is unboxed only after containsKey
				// has confirmed the entry.
				if ((mPolicyInfo.mAdhocPolicies.containsKey(AdhocPolicyTypes.AllowModificationsAfterSignature))
						&& !mPolicyInfo.mAdhocPolicies
						.get(AdhocPolicyTypes.AllowModificationsAfterSignature))
				{
                    // With no signature yet, for example a count of 0, nothing is blocked, so this
                    // check must run again after signing.
                    if (signaturesOrAddTypeWriterText > 0)
                    {
                        /*
                         * some signatures were done, so we block the modifying actions in this set
                         */
                        Set<CurrentPossibleActionTypes> exceptionSet = new HashSet<CurrentPossibleActionTypes>();
                        exceptionSet.add(CurrentPossibleActionTypes.AddAttachment);
                        exceptionSet.add(CurrentPossibleActionTypes.AddFreeHandAnnotation);
                        exceptionSet.add(CurrentPossibleActionTypes.AddTextAnnotations);
                        exceptionSet.add(CurrentPossibleActionTypes.AppendDocument);
                        exceptionSet.add(CurrentPossibleActionTypes.AddPictureAnnotation);
                        exceptionSet.add(CurrentPossibleActionTypes.RotatePages);

                        /*
                         * disable all possible actions that are in the set
                         */
                        for (Iterator<CurrentPossibleActionTypes> it = mPolicyInfo.mCurrentPossibleActions.keySet().iterator();
                                it.hasNext(); )
                        {
                            CurrentPossibleActionTypes currentActionType = it.next();

                            if (exceptionSet.contains(currentActionType))
                            {
                                mPolicyInfo.mCurrentPossibleActions.put(currentActionType, false);
                            }
                        }

						// Rotation is also switched off in the general policies, next to the
						// RotatePages action.
						mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowRotatingPages, false);

                        /*
                         * disable all tasks except signature tasks
                         */
                        for (Iterator<Task> subit = mPolicyInfo.mWorkstepTasks.getTasks().iterator(); subit.hasNext(); ) {
                            // Signature tasks stay enabled, so signing can go on after the lock.
                            Task task = subit.next();

                            if (task.mType != TaskType.SignField) {
                                task.mIsEnabled = false;
                                SIGNificantLog.d("WorkStepInformation, checkAllowModificationsAfterSignature, task " + task.mID + ", enabled: " + task.mIsEnabled);
                            }
                        }

                        if (mPdfForms.getPdfFormsGroups() != null && mPdfForms.getPdfFormsGroups().size() > 0) {
                            Iterator<PdfFormsGroup> formgroupsIterator_2 = mPdfForms.getPdfFormsGroups().iterator();
                            while (formgroupsIterator_2.hasNext()) {
                                PdfFormsGroup group = (PdfFormsGroup) formgroupsIterator_2.next();
                                group.setEnabled(false);
                            }
                        }

                        // The view may not exist yet; then only the model is updated.
                        if (null != AppMembers.sDocumentView) {
                            AppMembers.sDocumentView.setAllPictureRectsInEnableState(false);
                            AppMembers.sDocumentView
                                    .setAllReadingRectsTaskCorrespondingState(mPolicyInfo.mWorkstepTasks, false);
                        }
                    }
				}
			}
		}
		
	}

	

	public boolean hasTasksAvailable()
	{
		if (mPolicyInfo != null)
		{
			return (mPolicyInfo.hasTasksAvailable());
		}
		return false;
	}

	public boolean hasRequiredTasksAvailable()
	{
		if (mPolicyInfo != null)
		{
			if (mPolicyInfo.hasRequiredTasksAvailable())
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean hasEnvelopes()
	{
		if (mEnvelopeInformation != null && mEnvelopeInformation.hasEnvelopes() == true) 
		{
			return true;
		}
		return false;
	}
	
	public int getEnvelopeCount()
	{
		if (mEnvelopeInformation != null)
		{
			// Reports at least one document, so an empty envelope list gives 1.
			return Math.max(mEnvelopeInformation.size(), 1);
		}
		return 1;
	}
	
	/*
	 * @return ArrayList<Integer> of Page Counts in envelopes
	 */
	public ArrayList<Integer> getEnvelopePageCounts()
	{
		ArrayList<Integer> envelopePageCounts;
		if (hasEnvelopes())
		{
			envelopePageCounts = mEnvelopeInformation.getEnvelopePageCounts();
		}
		else
		{
			envelopePageCounts = new ArrayList<Integer>(mNumberOfPages);
		}
		return envelopePageCounts;
	}

	/*
	 * Multi Envelope Fall
	 * 
	 * @param int docIndex page index inside the referenced document
	 * @param int pageIndex one based reference number of the document
	 * @return index of page in complete multi envelope document
	 */
	public int getDocumentIndexForPageIndexInDocReference(int docIndex, int pageIndex)
	{
		// pageIndex is the one-based document reference. Its preceding envelopes' pages are added
		// to docIndex: envelopes of 4, 2 and 3 pages with docIndex 1 and reference 3 give 1 + 6 =
		// 7. Without envelopes docIndex is returned unchanged.
		int index_doc = docIndex;

		if (hasEnvelopes())
		{
			int count_pages = 0;
			for (int i = 1; i < pageIndex; i++)
			{
				count_pages += this.mEnvelopeInformation.get(i - 1).getNumberOfPages();
			}
			index_doc = docIndex + count_pages;
		}

		return index_doc;
	}

	/*
	 * Multi Envelope Fall
	 * 
	 * @param int documentIndex
	 * @return pair of the one based document reference number and the page index in that document
	 */
	public SIGNificantDataPair<Integer, Integer> getDocRefAndPageNumberForDocumentIndex(int documentIndex)
	{
		// Without envelopes every index maps to document 1 with the index unchanged.
		int docRef = 1;

		if (hasEnvelopes())
		{
			int outerCount = 0;
			int clickedDocNumber = 0;

			while (outerCount < mEnvelopeInformation.size())
			{
				int nextBorder = clickedDocNumber
						+ mEnvelopeInformation.get(outerCount).getNumberOfPages();

				// Envelopes of 4 and 2 pages: index 2 gives document 1, page 2; index 5 passes the
				// first border 4 and gives document 2, page 1.
				if (documentIndex < nextBorder)
				{
					return new SIGNificantDataPair<Integer, Integer>(outerCount + 1, documentIndex - clickedDocNumber);
				}
				else if (documentIndex == nextBorder)
				{
					// An index equal to the border maps to the start of the next document: index 4
					// gives document 2, page 0, the same result the next iteration would give.
					return new SIGNificantDataPair<Integer, Integer>(outerCount + 1 + 1/*The document reference number is one based*/, documentIndex - nextBorder);
				}

				clickedDocNumber = nextBorder;
				outerCount++;
			}

		}

		// An index past all envelopes also falls back to document 1 with the index unchanged.
		return new SIGNificantDataPair<Integer, Integer>(docRef, documentIndex);
	}
	
	/*
	 * @param PictureRectangle pictureRect
	 */
	public void offlineCompletePictureRect(PictureRectangle pictureRect)
	{
		// Adhoc pictures have no task; template pictures complete theirs. Both raise
		// appliedPictureAnnotations, which must already be present.
		if (!pictureRect.isPictureAdhoc())
		{
			offlineCompleteTask(pictureRect.mId);
        }

		mWorkstepStatus.put(WorkstepStatusTypes.appliedPictureAnnotations,
				((Integer) mWorkstepStatus.get(WorkstepStatusTypes.appliedPictureAnnotations)).intValue() + 1);

		if(mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowUndoLastAction))
		mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, true);
	}

	/**
	 * Rotation only changes the undo action, subject to policy; no counter or task is touched.
	 */
	public void offlineCompleteRotation()
	{
		if(mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowUndoLastAction))
		mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, true);
	}

	/**
	 * When AllowFinishWorkstep is false, FinishDocument is left as it is. Otherwise it is switched
	 * off at the first open required task and on when every required task is done.
	 */
	public void updateFinishRejectState()
	{
        if (!mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowFinishWorkstep))
        {
            return;
        }

        for (Task task : mPolicyInfo.mWorkstepTasks.getTasks())
        {
            if (task.mIsRequired)
            {
                if (task.isCompleted())
                {
                    continue;
                }
                mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.FinishDocument, false);

                return;
			}
		}
		mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.FinishDocument, true);
	}

	/**
	 * Each field is copied. Dates, envelopes, forms, policy, signatures and the other holders get
	 * their own copies, while strings are shared as immutable values.
	 */
	public WorkStepInformation getDeepCopy() {
		WorkStepInformation deepCopyObject = new WorkStepInformation();
		deepCopyObject.mAttachments = getAttachmentsDeepCopy();
		deepCopyObject.mCreationDate = this.mCreationDate != null ? new Date(this.mCreationDate.getTime()) : null;
		deepCopyObject.mDocumentName = this.mDocumentName;
		deepCopyObject.mEnvelopeInformation = this.mEnvelopeInformation != null ? this.mEnvelopeInformation.getDeepCopy() : null;
		deepCopyObject.mExpireDate = this.mExpireDate != null ? new Date(this.mExpireDate.getTime()) : null;
		deepCopyObject.mFinishAction = this.mFinishAction != null ? this.mFinishAction.getDeepCopy() : null;
		deepCopyObject.mNumberOfPages = this.mNumberOfPages;
		deepCopyObject.mPageSizes = getPageSizesDeepCopy();
		deepCopyObject.mPicturesInfo = this.mPicturesInfo != null ? this.mPicturesInfo.getDeepCopy() : null;
		deepCopyObject.mPdfForms = this.mPdfForms != null ? this.mPdfForms.getDeepCopy() : null;
		deepCopyObject.mPolicyInfo = this.mPolicyInfo != null ? this.mPolicyInfo.getDeepCopy() : null;
		deepCopyObject.mReadingTaskInfo = this.mReadingTaskInfo != null ? this.mReadingTaskInfo.getDeepCopy() : null;
		deepCopyObject.mSignaturesInfo = this.mSignaturesInfo != null ? this.mSignaturesInfo.getDeepCopy() : null;
		deepCopyObject.mSmallTextZoomFactorPercent = this.mSmallTextZoomFactorPercent;
		deepCopyObject.mViewerPreferences = this.mViewerPreferences != null ? this.mViewerPreferences.getDeepCopy() : null;
		deepCopyObject.mVersion = this.mVersion;
		deepCopyObject.mWorkstepAgreement = this.mWorkstepAgreement != null ? this.mWorkstepAgreement.getDeepCopy() : null;
		deepCopyObject.mWorkstepLabel = this.mWorkstepLabel;
		deepCopyObject.mWorkstepRejectMessage = this.mWorkstepRejectMessage;
		deepCopyObject.mWorkstepStatus = getWorkstepStatusDeepCopy();
		return deepCopyObject;
	}

	/**
	 * Each attachment is copied through getDeepCopy(false); null stays null.
	 */
	private ArrayList<Attachment> getAttachmentsDeepCopy() {
		if (this.mAttachments == null) {
			return null;
		}

		ArrayList<Attachment> deepCopyAttachments = new ArrayList<Attachment>();
		Iterator<Attachment> attachmentIterator = mAttachments.iterator();
		while (attachmentIterator.hasNext()) {
			Attachment attachment = attachmentIterator.next();
			deepCopyAttachments.add(attachment.getDeepCopy(false));
		}

		return deepCopyAttachments;
	}

	private ArrayList<DimensionF> getPageSizesDeepCopy() {
		if (this.mPageSizes == null) {
			return null;
		}

		// Keeps the null slot 0 and copies each page size from slot 1 on through the DimensionF
		// copy constructor.
		ArrayList<DimensionF> copy = new ArrayList<DimensionF>();

		// first element null
		copy.add(null);
		if (this.mPageSizes == null) return copy;
		for (int i = 1; i < this.mPageSizes.size(); i++) {
			copy.add(new DimensionF(this.mPageSizes.get(i)));
		}

		return copy;
	}

	/**
	 * Copies the status map. Integer and enum values are immutable and shared, while the
	 * modification list is copied item by item.
	 */
	@SuppressWarnings("unchecked")
	private HashMap<WorkstepStatusTypes, Object> getWorkstepStatusDeepCopy() {
		if (this.mWorkstepStatus == null) {
			return null;
		}
		HashMap<WorkstepStatusTypes, Object> deepCopyWorkstepStatus = new HashMap<WorkstepStatusTypes, Object>();
		Iterator<Map.Entry<WorkstepStatusTypes, Object>> workstepStatusIterator = this
				.mWorkstepStatus.entrySet().iterator();
		while (workstepStatusIterator.hasNext()) {
			Map.Entry<WorkstepStatusTypes, Object> statusEntry = workstepStatusIterator
					.next();
			if (statusEntry.getKey().equals(WorkstepStatusTypes.WorkstepModifications))
			{
				try
				{
					deepCopyWorkstepStatus.put(statusEntry.getKey(), getDeepCopyWorkstepModifications((ArrayList<WorkstepModification>) statusEntry.getValue()));
				}
				catch (Exception e)
				{
					SIGNificantLog.d("DeepCopy WorkstepInformation, copy WorkstepModifications failed.\nException: " + e.toString());
					// A failed modification copy is logged and the key left out, so the copy then
					// reports no modifications.
					continue;
				}
			}
			else
			{
				deepCopyWorkstepStatus.put(statusEntry.getKey(), statusEntry.getValue());
			}
		}
		return deepCopyWorkstepStatus;
	}

	/**
	 * Copies each modification with its own getDeepCopy; null stays null.
	 */
	private ArrayList<WorkstepModification> getDeepCopyWorkstepModifications(ArrayList<WorkstepModification> original)
	{
		if (original == null)
		{
			return null;
		}

		ArrayList<WorkstepModification> modifications = new ArrayList<WorkstepModification>();

		Iterator<WorkstepModification> it = original.iterator();

		while (it.hasNext())
		{
			modifications.add(it.next().getDeepCopy());
		}

		return modifications;
	}

	/*
	 * decodes an encoded string from the decode tables into result[0]
	 */
	private static void decryptString(int seed, short shift, byte mask, int lengthKey, int offset, Object[] result)
	{
		// Builds a string one character at a time and stores it in result[0]. Each character is
		// the previous one plus a table value read backwards from a computed start, adjusted by
		// shift and mask. A length that is not positive leaves the result empty.
		shortToByteArray state = new shortToByteArray();
		StringBuilder builder = new StringBuilder();
		// A length of -1 here means the length is taken from the table at the given offset
		// instead.
		int length = GetProfileInformationResult.decodeInt(lengthKey, decodeKeyA);
		boolean lengthEncoded = length == -1;
		if (lengthEncoded)
		{
			byte[] table = decodeByteTable;
			if (table != null)
			{
				byte[] decoded = new byte[table.length];
				for (int index = 0; index < table.length; index++)
				{
					decoded[index] = FaultyLoadedWorksteps.decodeByte(table[index]);
				}
				table = decoded;
			}
			if (table != null)
			{
				length = (byte) ((byte) (int) (decodeByteTable[GetProfileInformationResult.decodeInt(offset, decodeKeyB)]
						^ 0xc9d4d0eda38f7617L) + (int) (decodeKeyA ^ 0xc9d4d0eda38f7617L));
			}
			else
			{
				length = (short) ((short) (int) (decodeShortTable[offset + (int) (decodeKeyB ^ 0xc9d4d0eda38f7617L)]
						^ 0xc9d4d0eda38f7617L) + (int) (decodeKeyA ^ 0xc9d4d0eda38f7617L));
			}
		}
		if (length > 0)
		{
			state.countC = offset + length - 2 + (int) (decodeKeyB ^ 0xc9d4d0eda38f7617L) + (lengthEncoded ? 1 : 0);
			((StringBuilder) WebServiceSoapFaultException.decodeInto(state, seed, decodeKeyD, builder)).append(state.charD);
			state.charA = state.charD;
			byte[] table = decodeByteTable;
			if (table != null)
			{
				byte[] decoded = new byte[table.length];
				for (int index = 0; index < table.length; index++)
				{
					decoded[index] = (byte) (int) (table[index] ^ 0xc9d4d0eda38f7617L);
				}
				table = decoded;
			}
			boolean useByteTable = table != null;
			state.countE = 1;
			// The first character comes from decodeInto; each later one adds to the previous
			// character, so the order of the loop matters.
			while (state.countE < length)
			{
				if (useByteTable)
				{
					byte value = (byte) (int) (decodeByteTable[state.countC--] ^ 0xc9d4d0eda38f7617L);
					state.charD = (char) (state.charA + ((byte) (value + shift) ^ mask));
				}
				else
				{
					short value = (short) (int) (decodeShortTable[state.countC--] ^ 0xc9d4d0eda38f7617L);
					state.charD = (char) (state.charA + ((short) (value + shift) ^ mask));
				}
				builder.append(state.charD);
				state.charA = state.charD;
				state.countE++;
			}
		}
		// Always written, so the caller can read slot 0 even when nothing was built.
		result[0] = builder.toString();
	}

	/**
	 * Sets the keys and the byte table that decryptString reads; called from the static block when
	 * the class loads.
	 */
	static void initDecodeTables()
	{
		decodeKeyB = 1364940873;
		decodeKeyA = -1550879183;
		decodeKeyD = -491680839;
		decodeByteTable = new byte[] { -10, -24, 17, -31, 22, 26, -8 };
	}

}
