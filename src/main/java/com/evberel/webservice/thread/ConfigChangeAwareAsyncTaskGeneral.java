/*
 * Runs one web service call for a workstep, or for a licence, on an executor and reports a
 * WebServiceResult code to the listener. start stamps the start time and runs the task with
 * mWebservice2Call. onPreExecute shows a spinner dialog if a title or message is set.
 * doInBackground dispatches in two switches: first the calls that AsyncMethods or
 * getDocumentContent handle whole, then, after any text annotations are sent, the plain calls.
 * Exceptions become result codes through failed, and onPostExecute stores the code before calling
 * the listener, so onPostFinished can deliver it again.
 */
package com.evberel.webservice.thread;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.DialogHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.signature.AnnotationConfigElementParser;
import com.evberel.webservice.GetLicenseDetailsForUserConfiguration;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.UpdateLicenseActiveStateConfiguration;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executor;

import org.jdom2.Element;
import org.repackage.xmlpull.v1.XmlPullParserException;

/**
 * Runs one web service call on a workstep (or a licence call) in the background and hands the
 * WebServiceResult to the listener's handleAsyncTaskResult on the main thread. The listener reads
 * the details from the task's fields (mWorkstepControllerResult, mException, ...).
 * <p>
 * The request data come in mWorkstepWebserviceRequestDataArrayList (only the first entry is
 * sent); text annotations that it holds are sent to the server before the call itself.
 */
public class ConfigChangeAwareAsyncTaskGeneral extends
	ConfigChangeAwareAsyncTask<WebServiceCall, Integer, WebServiceResult>
{
	/**
	 * Used for every call, and returned by getWebService.
	 */
	public WebService mWebService;
	/**
	 * Passed by start as the task parameter; doInBackground sets it again from params[0].
	 */
	public WebServiceCall mWebservice2Call;
	/**
	 * Most calls read only the first entry; FinishWorkstep_v2 and SignWorkstepDocument_v2 hand the
	 * whole list to AsyncMethods.
	 */
	public ArrayList<WorkstepWebserviceRequestData> mWorkstepWebserviceRequestDataArrayList;

	/**
	 * If both title and message are null, onPreExecute shows no dialog.
	 */
	public String mProgressDialogTitle;
	public String mProgressDialogMessage;

	/** For the document content calls: which file(s) and what they are for. */
	public SendOrExportFileMode mSendOrExportFileMode;
	public DocumentContentNeeded4 mSave4Mode;

	/**
	 * Set only by onPostExecute; onPostFinished reads it back.
	 */
	public WebServiceResult mWebServiceResult;
	/**
	 * Parsed server answer. The answer to the text annotations sets it first, and the call's own
	 * answer then overwrites it.
	 */
	public WorkstepControllerResult mWorkstepControllerResult;
	/** The flattened document when both files are asked for. */
	public WorkstepControllerResult mWorkstepControllerResult2;
	/**
	 * Filled only by getDocumentContent.
	 */
	public ArrayList<WorkstepControllerResult> mWorkstepControllerResultList;
	/**
	 * Set by failed when a call throws, or taken from the AsyncMethods return value by takeOver.
	 */
	public Exception mException;

	/**
	 * Passed unchanged as the transaction information to every call.
	 */
	private String mTransactionInformationXMLString;
	/** The e-mail address (GetLicenseDetailsForUser_v1) or the licence configuration XML. */
	private String mLicenseConfiguration;

	/**
	 * Each task, clones included because clone goes through this constructor, gets a new random
	 * UUID as mTaskID.
	 */
	public ConfigChangeAwareAsyncTaskGeneral(ConfigChangeAwareAsyncTaskListener listener)
	{
		super(listener);
		mTaskID = GeneralUtils.generateRandomUUIDString();
	}

	public String getTransactionInformationXMLString()
	{
		return mTransactionInformationXMLString;
	}

	public void setTransactionInformationXMLString(String transactionInformationXMLString)
	{
		mTransactionInformationXMLString = transactionInformationXMLString;
	}

	public void setLicenseConfiguration(String licenseConfiguration)
	{
		mLicenseConfiguration = licenseConfiguration;
	}

	public String getLicenseConfigurationXMLString()
	{
		return mLicenseConfiguration;
	}

	/**
	 * @return the e-mail address of the licence configuration: its Email element, or the
	 * configuration itself if it is no XML
	 */
	public String getLicenseConfigurationEmail()
	{
		// A null value, or text whose first character after trimming is not '<', is returned
		// unchanged. For example, a plain address is returned as given, while " <Configuration>…"
		// is parsed.
		if (mLicenseConfiguration == null || !mLicenseConfiguration.trim().startsWith("<"))
			return mLicenseConfiguration;
		Element configuration = XmlHandling.FromXmlString(mLicenseConfiguration);
		// If the XML does not parse, the result is null. JDOM's getChildText also gives null when
		// there is no Email child.
		return configuration == null ? null
			: configuration.getChildText(UpdateLicenseActiveStateConfiguration.XmlNameEmail);
	}

	@Override
	public void start(Executor executor)
	{
		// executeOnExecutor calls onPreExecute on the calling thread before it queues the work, so
		// onPreExecute overwrites this stamp straight away.
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		// An AsyncTask instance runs only once, so running the same call again needs a clone.
		executeOnExecutor(executor, mWebservice2Call);
	}

	@Override
	public ConfigChangeAwareAsyncTaskGeneral clone()
	{
		// The clone reports to the same listener but has its own task ID.
		ConfigChangeAwareAsyncTaskGeneral task = new ConfigChangeAwareAsyncTaskGeneral(mListener);
		cloneBaseMembers(task);
		// Only the request setup is copied. Results such as mWebServiceResult,
		// mWorkstepControllerResult, the result list and mException are not, so the clone starts
		// without them.
		task.mWorkstepId = mWorkstepId;
		task.mWebService = mWebService;
		task.mWebservice2Call = mWebservice2Call;
		// The list reference is shared, so both tasks see any change made to the list.
		task.mWorkstepWebserviceRequestDataArrayList = mWorkstepWebserviceRequestDataArrayList;
		task.mProgressDialogTitle = mProgressDialogTitle;
		task.mProgressDialogMessage = mProgressDialogMessage;
		task.mSendOrExportFileMode = mSendOrExportFileMode;
		task.mSave4Mode = mSave4Mode;
		task.mTransactionInformationXMLString = mTransactionInformationXMLString;
		task.mLicenseConfiguration = mLicenseConfiguration;
		return task;
	}

	@Override
	public WebService getWebService()
	{
		return mWebService;
	}

	@Override
	protected void onPreExecute()
	{
		// Re-stamped here, because this runs whenever execution begins, whether or not start was
		// used.
		mCallExecutionStartedTimeMillis = Calendar.getInstance().getTimeInMillis();
		if (mProgressDialogMessage != null || mProgressDialogTitle != null)
		{
			Bundle bundle = new Bundle();
			bundle.putString("progress_dialog_message", mProgressDialogMessage);
			bundle.putString("progress_dialog_title", mProgressDialogTitle);
			bundle.putInt("progress_dialog_style", ProgressDialog.STYLE_SPINNER);
			// 55: progress dialog id; shown on the UI thread, as DialogHelper shows it, since the task may start on a
			// background thread (a picked attachment is processed on one)
			AppContext.mCurrentActivity.runOnUiThread(() -> DialogHandler.refreshAlertDialog(55, false, bundle));
		}
	}

	@Override
	protected WebServiceResult doInBackground(WebServiceCall... params)
	{
		// With start, params[0] equals mWebservice2Call; it is stored again so the switches and
		// clone see the call that actually ran.
		mWebservice2Call = params[0];
		mLastWebServiceCall = mWebservice2Call;
		// data is null when the list is null or empty. The calls below that read data fields then
		// throw and end in the last catch as WebService_Generic_Error.
		WorkstepWebserviceRequestData data = mWorkstepWebserviceRequestDataArrayList == null
			|| mWorkstepWebserviceRequestDataArrayList.isEmpty() ? null : mWorkstepWebserviceRequestDataArrayList.get(0);
		String transactionInformation = mTransactionInformationXMLString;
		try
		{
			// These calls return before the text annotations step. Finish and sign hand back a
			// whole result through takeOver, and the document content calls send annotations
			// themselves.
			switch (mWebservice2Call)
			{
				case FinishWorkstep_v2:
					return takeOver(AsyncMethods.finishWorkstep_v2(mWorkstepWebserviceRequestDataArrayList, mWorkstepId,
						mWebService, transactionInformation));
				case SignWorkstepDocument_v2:
					return takeOver(AsyncMethods.signWorkstepDocument_v2(mWorkstepWebserviceRequestDataArrayList,
						mWorkstepId, mWebService, transactionInformation));
				case GetLicenseDetailsForUser_v1:
					// For licence details, mLicenseConfiguration is wrapped in a
					// GetLicenseDetailsForUserConfiguration. For the state update below, it is
					// sent as it is.
					mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(mWebService.GetLicenseDetailsForUser_v1(
						new GetLicenseDetailsForUserConfiguration(mLicenseConfiguration).toXMLString(), transactionInformation));
					return WebServiceResult.GetLicenseDetailsForUserProcessed;
				case UpdateLicenseActiveState_v1:
					mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(
						mWebService.UpdateLicenseActiveState_v1(mLicenseConfiguration, transactionInformation));
					return WebServiceResult.LicenseConfigurationProcessed;
				case GetDocumentContent_v3:
				case GetDocumentContent_v3_4Send:
					return getDocumentContent(data, transactionInformation);
				default:
					// Every other call continues to the annotation step and the second switch.
					break;
			}

			// Text annotations go to the server before each remaining call. The answer to the call
			// then replaces the annotation answer in mWorkstepControllerResult.
			addTextAnnotations(data, transactionInformation);
			String answer;
			WebServiceResult result;
			switch (mWebservice2Call)
			{
				case AddTypewriterAnnotations_v2:
					// Sending the annotations was the whole job, so mWorkstepControllerResult
					// keeps that answer, or its earlier value if there were no annotations.
					return WebServiceResult.TypewriterAnnotations_v1Added;
				case RejectWorkstep_v2:
					answer = mWebService.RejectWorkstep_v2(mWorkstepId, data.mRejectReason, transactionInformation);
					result = WebServiceResult.RejectedWorkstep_v1;
					break;
				case UndoLastAction_v2:
					answer = mWebService.UndoLastAction_v2(mWorkstepId, transactionInformation);
					result = WebServiceResult.UndoneLastAction_v1;
					break;
				case AddAttachmentToWorkstepDocument_v3:
					answer = mWebService.AddAttachmentToWorkstepDocument_v3(mWorkstepId, data.mAttachmentbytes,
						data.mAttachmentFilename, data.mAttachmentId, data.mDocRefNumber, transactionInformation);
					result = WebServiceResult.AttachmentToWorkstepDocument_v1Added;
					break;
				case AddAttachmentToWorkstepDocument_v4:
					// Unlike v3, v4 sends file name, attachment id, document number and local time
					// as one configuration XML string instead of separate arguments.
					answer = mWebService.AddAttachmentToWorkstepDocument_v4(mWorkstepId, data.mAttachmentbytes,
						XmlHandling.elementToString(Attachment.toAddAttachmentConfigurationJDomElement(
							data.mAttachmentFilename, data.mAttachmentId, data.mDocRefNumber, data.mLocalTimeInUtc)),
						transactionInformation);
					result = WebServiceResult.AttachmentToWorkstepDocument_v1Added;
					break;
				case AppendDocumentToWorkstepDocument_v3:
					answer = mWebService.AppendDocumentToWorkstepDocument_v3(mWorkstepId, data.mAttachmentbytes,
						data.mAttachmentFilename, data.mAttachmentId, data.mDocRefNumber, transactionInformation);
					result = WebServiceResult.DocumentToWorkstepDocument_v1Appended;
					break;
				case AddFreeHandAnnotations_v2:
					answer = mWebService.AddFreeHandAnnotations_v2(mWorkstepId,
						AnnotationConfigElementParser.multipleFreeHandAnnotationsToJdomElement(data.mFreehandAnnotations),
						transactionInformation);
					result = WebServiceResult.FreeHandAnnotations_v1Added;
					break;
				case AddPictureAnnotation_v1:
					answer = mWebService.AddPictureAnnotation_v1(mWorkstepId, data.mPictureRectangleAnnotation.toXml(),
						data.mPictureRectangleAnnotation.mPictureImageBytes, transactionInformation);
					result = WebServiceResult.AddPictureAnnotation_v1_Result;
					break;
				case FillFormsGroup_v2:
					// the values on the screen go into the group, as the offline path takes them
					data.mFormsGroup.persistOnScreenValues();
					answer = mWebService.FillFormsGroup_v2(mWorkstepId,
						XmlHandling.elementToString(data.mFormsGroup.toXmlElement()), transactionInformation);
					result = WebServiceResult.FilledFormsGroup_v1;
					break;
				case ConfirmReading_v2:
					answer = mWebService.ConfirmReading_v2(mWorkstepId, data.mConfirmReadingRect.mId,
						transactionInformation);
					result = WebServiceResult.ConfirmReadingResult_v1;
					break;
				case RotateWorkstepDocumentPages_v1:
					answer = mWebService.RotateWorkstepDocumentPages_v1(mWorkstepId, data.mPageRotationConfig.toXml(),
						transactionInformation);
					result = WebServiceResult.RotateWorkstepDocumentPages_v1_Result;
					break;
				case AcceptWorkstepAgreement_v1:
					answer = mWebService.AcceptWorkstepAgreement_v1(mWorkstepId, transactionInformation);
					result = WebServiceResult.ReadAgreement_v1_Result;
					break;
				case DeclineWorkstepAgreement_v1:
					answer = mWebService.DeclineWorkstepAgreement_v1(mWorkstepId, data.mRejectReason,
						transactionInformation);
					result = WebServiceResult.ReadAgreement_v1_Result;
					break;
				default:
					// Falls back to an unknown-error code; mException stays as it was.
					SIGNificantLog.d("ConfigChangeAwareAsyncTaskGeneral, no such call: " + mWebservice2Call);
					return WebServiceResult.WebService_Unknown_Error;
			}
			// Every case that breaks out of the switch lands here, and its answer is parsed in one
			// place.
			mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(answer);
			return result;
		}
		catch (OutOfMemoryException e)
		{
			return failed(WebServiceResult.OutOfMemoryError, e);
		}
		catch (WebServiceWrongResultException e)
		{
			return failed(WebServiceResult.WebService_Wrong_Result_Error, e);
		}
		catch (IOException e)
		{
			// The IOException message decides the code: if check4AuthError recognises it,
			// ServerAuthentication_Error, otherwise Network_Generic_Error.
			return failed(WebService.check4AuthError(e.getMessage()) ? WebServiceResult.ServerAuthentication_Error
				: WebServiceResult.Network_Generic_Error, e);
		}
		catch (NtlmAuthenticationException e)
		{
			return failed(WebServiceResult.ServerAuthentication_Error, e);
		}
		catch (NoInternetException e)
		{
			return failed(WebServiceResult.NoInternetConnection, e);
		}
		catch (Exception e)
		{
			// XmlPullParserException, WebServiceSoapFaultException and errors building the request
			return failed(WebServiceResult.WebService_Generic_Error, e);
		}
	}

	/**
	 * Logs the stack trace and keeps the exception so the listener can read the details; the given
	 * code passes through unchanged.
	 */
	private WebServiceResult failed(WebServiceResult result, Exception e)
	{
		e.printStackTrace();
		mException = e;
		return result;
	}

	/**
	 * Copies all three parts of an AsyncMethods return value onto this task, so the listener reads
	 * them as if the call had run here.
	 */
	private WebServiceResult takeOver(GenericWorkstepControllerReturnTypeClass returned)
	{
		mWorkstepControllerResult = returned.getWorkstepControllerResult();
		mException = returned.getException();
		return returned.getWebServiceResult();
	}

	/**
	 * Sends the text annotations of the request data, if any.
	 *
	 * @return the server's answer, or null without annotations
	 */
	private WorkstepControllerResult addTextAnnotations(WorkstepWebserviceRequestData data,
		String transactionInformation)
		throws WebServiceWrongResultException, IOException, XmlPullParserException, WebServiceSoapFaultException,
		OutOfMemoryException, NtlmAuthenticationException, NoInternetException
	{
		// Returns null, making no call, when there is no request data or it holds no text
		// annotations.
		if (data == null || data.mTextAnnotations == null)
			return null;
		WorkstepControllerResult result = AsyncMethods.addTypewriterAnnotations_v2(data.mTextAnnotations, mWorkstepId,
			mWebService, transactionInformation);
		// A null answer leaves mWorkstepControllerResult as it was.
		if (result != null)
			mWorkstepControllerResult = result;
		return result;
	}

	/**
	 * Fetches the document: the original and/or the flattened file as mSendOrExportFileMode says,
	 * of each document of an envelope. For one document, mWorkstepControllerResult holds the file
	 * (mWorkstepControllerResult2 the flattened one when both are asked for) and the list the
	 * answer to the text annotations; for an envelope, mWorkstepControllerResult holds that answer
	 * and the list the files, in the order of the documents, original before flattened.
	 */
	private WebServiceResult getDocumentContent(WorkstepWebserviceRequestData data, String transactionInformation)
		throws Exception
	{
		// mWorkstepDocument may be null; it then counts as a single document, document number 1.
		boolean envelope = mWorkstepDocument != null && mWorkstepDocument.hasEnvelopes();
		boolean send = mWebservice2Call == WebServiceCall.GetDocumentContent_v3_4Send;
		// original holds for a null mode, original or both. flattened holds for any non-null mode
		// except original, so at least one of the two is always true. For example, both fetches
		// two files per document and null fetches only the original.
		boolean original = mSendOrExportFileMode == null || mSendOrExportFileMode == SendOrExportFileMode.original
			|| mSendOrExportFileMode == SendOrExportFileMode.both;
		boolean flattened = mSendOrExportFileMode != null && mSendOrExportFileMode != SendOrExportFileMode.original;

		// Reset on each run, so a result list from before never remains.
		mWorkstepControllerResultList = new ArrayList<WorkstepControllerResult>();
		WorkstepControllerResult annotations = addTextAnnotations(data, transactionInformation);
		mWorkstepControllerResult = annotations;
		// For a single document the annotation answer goes into the list; for an envelope it stays
		// only in mWorkstepControllerResult.
		if (!envelope && annotations != null)
			mWorkstepControllerResultList.add(annotations);

		// An envelope runs document numbers 1 through getEnvelopeCount; a single document uses
		// only its own number. For example, an envelope of 3 documents in mode both gives 6 files:
		// 1 original, 1 flattened, 2 original, and so on.
		int first = envelope ? 1 : (mWorkstepDocument != null ? mWorkstepDocument.mDocRefNumber : 1);
		int last = envelope ? mWorkstepDocument.getEnvelopeCount() : first;
		ArrayList<WorkstepControllerResult> files = new ArrayList<WorkstepControllerResult>();
		for (int docRef = first; docRef <= last; docRef++)
		{
			if (original)
				files.add(WorkstepControllerResult.FromXmlString(
					mWebService.GetDocumentContent_v3(mWorkstepId, docRef, transactionInformation)));
			if (flattened)
				files.add(WorkstepControllerResult.FromXmlString(mWebService.GetFlattenedDocumentContent_v3(mWorkstepId,
					new GetFlattenedDocumentContentConfiguration(docRef), transactionInformation)));
		}

		if (envelope)
		{
			// The list now holds the files only, so the annotation answer added earlier is not in
			// it.
			mWorkstepControllerResultList = files;
			return send ? WebServiceResult.EnvelopeContent_v3Ready2Send : WebServiceResult.EnvelopeContent_v3;
		}
		// files holds one or two entries here. Entry 0 is the original when it was asked for,
		// otherwise the flattened file, and entry 1 exists only in mode both.
		mWorkstepControllerResult = files.get(0);
		mWorkstepControllerResult2 = files.size() > 1 ? files.get(1) : null;
		return send ? WebServiceResult.DocumentContent_v3Ready2Send : WebServiceResult.DocumentContent_v3;
	}

	@Override
	protected void onPostExecute(WebServiceResult result)
	{
		// Stored before the listener check, so onPostFinished can deliver it later even if no
		// listener is set now.
		mWebServiceResult = result;
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareAsyncTaskGeneral, onPostExecute() skipped -- no mListener");
			return;
		}
		mListener.handleAsyncTaskResult(result, mWorkstepDocument);
	}

	@Override
	public void onPostFinished()
	{
		// Delivers the code stored by onPostExecute, which is still null if onPostExecute has not
		// run; the result fields stay on the task for the listener to read.
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareAsyncTaskGeneral, onPostFinished() -- no mListener");
			return;
		}
		mListener.handleAsyncTaskResult(mWebServiceResult, mWorkstepDocument);
	}
}
