/*
 * Replays a queue of recorded offline workstep operations against the web service on a background
 * thread and reports one outcome code to a listener. doInBackground first fetches the
 * modifications already on the server and runs a collision check against the local modifications
 * and the queue. When the queue is non-empty, it also fetches the current workstep information. It
 * then sends each queued request to its matching web service call, skipping requests whose
 * transaction id the server already has, saving document state after each result and stopping at
 * the first failed call. Exceptions become WebServiceResult codes in the shared mResult, which the
 * Android callbacks hand to the listener tagged with mTaskID.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.signature.AnnotationConfigElementParser;
import com.evberel.signature.HashBinding;
import com.evberel.signature.WorkstepDocument;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepModification;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.EncryptionException;
import exceptions.NtlmAuthenticationException;
import exceptions.TransactionCodeException;
import exceptions.TransactionCodeRemoteSignatureException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executor;

import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Element;
import org.repackage.xmlpull.v1.XmlPullParserException;

/**
 * Android task with no input parameters, Integer progress values in percent (0 to 100) and a
 * GenericWebServiceAsyncTaskReturnType result.
 */
public class ConfigChangeAwareSyncAsyncTask extends
                                            ConfigChangeAwareAsyncTask<Void, Integer, GenericWebServiceAsyncTaskReturnType> {

    /**
     * Client for every server call in doInBackground; it must be set before the task starts
     * because it is dereferenced without a null check.
     */
    public WebService mWebService;
    /**
     * Last parsed server response. It is cleared at the start of doInBackground and before each
     * dispatched request. After the loop it holds the last dispatched request's result, or the
     * pre-sync workstep information when that is null.
     */
    public WorkstepControllerResult mWorkstepControllerResult;
    /**
     * Task-level transaction XML used for the server-modification fetch, the pre-sync information
     * fetch and the document hash request; each queued request carries its own transaction XML for
     * the call that replays it.
     */
    private String mTransactionInformationXMLString = null;
    public String mProgressDialogTitle = null;
    public String mProgressDialogMessage = null;
    /**
     * Queue of requests to replay in order; doInBackground calls size() on it, so it must not be
     * null.
     */
    public ArrayList<WorkstepWebserviceRequestData> mWorkstepWebserviceRequestDataArrayList = null;
    /**
     * Position of the request being processed. It stays -1 until doInBackground passes the
     * collision check, then is set to 0 and advanced per request. After a break or exception it
     * still points at the request where processing stopped.
     */
    public int mWorkstepWebserviceRequestDataArrayListIndex = -1;
    /**
     * Set only by onCancelled; never cleared here.
     */
    public boolean mSyncWasCanceled = false;
    /**
     * Not read in this class; it is only carried over by cloneInto.
     */
    public boolean mShowCancelButton = false;
    /**
     * Defaults to true and is exposed through showErrorDialogInCaseOfError so the listener side
     * can decide whether to show a dialog.
     */
    private boolean mShowErrorDialogInCaseOfError = true;
    /**
     * Not read in this class; cloneInto copies it to clones.
     */
    public String mSyncStateId = null;
    /**
     * Locally recorded modifications, passed to the collision check so it can be compared with
     * what the server already holds.
     */
    private ArrayList<WorkstepModification> mWorkstepModifications;
    private String mClientId;
    private String mUserId;

    /**
     * The one result object that doInBackground mutates and returns; cloneInto shares the same
     * instance, so two tasks built from each other write into one result.
     */
    public GenericWebServiceAsyncTaskReturnType mResult;

    /**
     * Each new instance gets a fresh random UUID as mTaskID, which every listener callback stamps
     * onto the result it delivers.
     */
    public ConfigChangeAwareSyncAsyncTask(ConfigChangeAwareAsyncTaskListener taskListener) {
        super(taskListener);
        mTaskID = GeneralUtils.generateRandomUUIDString();
        mResult = new GenericWebServiceAsyncTaskReturnType();
    }

    /**
     * Builds a new, unexecuted task with the same listener. Base-class members are copied through
     * cloneBaseMembers and this class's fields through cloneInto, in that order.
     */
    @Override
    public ConfigChangeAwareSyncAsyncTask clone() {
        ConfigChangeAwareSyncAsyncTask clonedObj = new ConfigChangeAwareSyncAsyncTask(mListener);
        cloneBaseMembers(clonedObj);
        cloneInto(clonedObj);
        return clonedObj;
    }

    /**
     * Copies references, not contents, so the request list, the modification list, the web service
     * and mResult are shared between both tasks. It returns the target for chaining.
     */
    public ConfigChangeAwareSyncAsyncTask cloneInto(ConfigChangeAwareSyncAsyncTask clonedObj) {

        clonedObj.setClientId(this.getClientId());
        clonedObj.setTransactionInformationXMLString(this.getTransactionInformationXMLString());
        clonedObj.setUserId(this.getUserId());
        clonedObj.setWorkstepModifications(this.getWorkstepModifications());

        clonedObj.mProgressDialogMessage = mProgressDialogMessage;
        clonedObj.mProgressDialogTitle = mProgressDialogTitle;
        clonedObj.mShowErrorDialogInCaseOfError = mShowErrorDialogInCaseOfError;

        clonedObj.mWebService = mWebService;
        // Sharing mResult means the clone's outcome overwrites the original's result object rather
        // than creating a separate one.
        clonedObj.mResult = mResult;

        clonedObj.mWorkstepControllerResult = mWorkstepControllerResult;
        clonedObj.mWorkstepWebserviceRequestDataArrayList = mWorkstepWebserviceRequestDataArrayList;
        // The copied index is informational only: doInBackground resets it to 0 once the collision
        // check passes.
        clonedObj.mWorkstepWebserviceRequestDataArrayListIndex =
                mWorkstepWebserviceRequestDataArrayListIndex;
        clonedObj.mSyncWasCanceled = mSyncWasCanceled;
        clonedObj.mShowCancelButton = mShowCancelButton;
        clonedObj.mSyncStateId = mSyncStateId;
        return clonedObj;
    }

    public String getTransactionInformationXMLString() {
        return this.mTransactionInformationXMLString;
    }

    public void setTransactionInformationXMLString(
            String transactionInformationXMLString) {
        this.mTransactionInformationXMLString = transactionInformationXMLString;
    }

    public ArrayList<WorkstepModification> getWorkstepModifications() {

        return mWorkstepModifications;
    }

    public void setWorkstepModifications(
            ArrayList<WorkstepModification> workstepModifications) {
        this.mWorkstepModifications = workstepModifications;
    }


    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        this.mClientId = clientId;
    }


    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {

        this.mUserId = userId;
    }

    public boolean showErrorDialogInCaseOfError() {

        return mShowErrorDialogInCaseOfError;
    }

    public void setShowErrorDialogInCaseOfError(boolean showErrorDialogInCaseOfError) {

        this.mShowErrorDialogInCaseOfError = showErrorDialogInCaseOfError;
    }

    /**
     * The listener check has no effect because nothing follows it; no setup happens before the
     * background work.
     */
    @Override
    protected void onPreExecute() {
        ConfigChangeAwareAsyncTaskListener c = mListener;
        if (c == null) {
            return;
        }
    }

    /**
     * Runs on the supplied executor, so the caller controls whether several sync tasks run
     * serially or in parallel.
     */
    @Override
    public void start(Executor exec) {
        executeOnExecutor(exec);
    }

    /**
     * Returns mResult in every path, including collisions and exceptions. Only its result code,
     * its optional exception and mWorkstepControllerResult tell the outcome apart.
     */
    @Override
    protected GenericWebServiceAsyncTaskReturnType doInBackground(Void... notUsed) {

        SIGNificantLog.d("ConfigChangeAwareDocumentSyncTask, doInBackground");

        // Clears any response left from an earlier run, so stale data cannot be mistaken for this
        // run's result.
        mWorkstepControllerResult = null;

        // These server-side modifications serve two purposes: the collision check just below, and
        // the per-request skip test inside the loop. They may be null, which the skip test
        // tolerates.
        ArrayList<WorkstepModification> aktuelleModifikationen =
                AsyncMethods.retrieveServerModifications(this.mWebService,
                        mWorkstepDocument.getWorkstepIdOnServer(),
                        mTransactionInformationXMLString);

        // On a detected collision the task returns before touching the server. The request index
        // keeps whatever value it had, and no request is replayed.
        boolean collisionDetected =
                WorkstepDocumentHandler.detectMidAirCollision(this.mWorkstepDocument, aktuelleModifikationen,
                        this.mWorkstepModifications, this.mWorkstepWebserviceRequestDataArrayList);

        if (collisionDetected) {
            mResult.setResult(WebServiceResult.MidAir_Collision_Error);

            return mResult;
        }

        // Set before the pre-sync fetch, so an exception thrown there reports index 0.
        mWorkstepWebserviceRequestDataArrayListIndex = 0;

        try {
            WorkstepControllerResult aktuelleWorkstepInformationv2VorSync = null;
            // The pre-sync information is fetched only for a non-empty queue. Its result serves as
            // the fallback mWorkstepControllerResult when no dispatched request produced one.
            if (this.mWorkstepWebserviceRequestDataArrayList.size() > 0) {
                SIGNificantLog.d(
                        "ConfigChangeAwareDocumentSyncTask.doInBackground, SyncOfflineWorksteps, hole mit GetWorkstepInformation_v2 eine aktuelle WorkstepInformation um die aktuellen modifikationen zu erhalten!");

                aktuelleWorkstepInformationv2VorSync = WorkstepControllerResult.FromXmlString(mWebService.GetWorkstepInformation_v2(this.mWorkstepDocument.getWorkstepIdOnServer(), mTransactionInformationXMLString));

                // A null parse result means the response could not be read, reported as an unknown
                // error.
                if (aktuelleWorkstepInformationv2VorSync == null) {
                    SIGNificantLog.e("Significant",
                            "ConfigChangeAwareDocumentSyncTask.doInBackground, SyncOfflineWorksteps, konnte keine WorkstepInformationv2 abrufen!",
                            null);
                    mWorkstepControllerResult = aktuelleWorkstepInformationv2VorSync;
                    mResult.setResult(WebServiceResult.WebService_Unknown_Error);
                    return mResult;
                }

                // A non-ok base result still returns the OfflineWorkstepsSynced code. Here the
                // listener can detect the failure only by inspecting mWorkstepControllerResult,
                // which holds the failed response.
                if (aktuelleWorkstepInformationv2VorSync.mBaseResult != BaseResult.ok) {

                    SIGNificantLog.e("Significant",
                            "ConfigChangeAwareDocumentSyncTask.doInBackground, SyncOfflineWorksteps, WorkstepInformationv2 brachte failed!",
                            null);
                    //OfflineWorkstepsSynced
                    mWorkstepControllerResult = aktuelleWorkstepInformationv2VorSync;
                    mResult.setResult(WebServiceResult.OfflineWorkstepsSynced);
                    return mResult;
                }

                // An ok response without a WorkStepInformation child is reported as invalid, and
                // the result is nulled so the listener gets no partial information.
                if (aktuelleWorkstepInformationv2VorSync.mOkInfo.getChild("WorkStepInformation") == null) {
                    SIGNificantLog.e("Significant",
                            "ConfigChangeAwareDocumentSyncTask.doInBackground, SyncOfflineWorksteps, WorkstepInformationv2 war nicht in der ok-antwort!",
                            null);
                    mWorkstepControllerResult = null; //todo: aktuelleWorkstepInformationv2VorSync strenggenommen ist dieses ergebnis nicht nutzbar
                    mResult.setResult(WebServiceResult.InvalidWorkstepInformation_Error);
                    return mResult;
                }

            }

            //Iterate till the end of list or cancellation of sync process (either via dialog or via exception)
            for (int i = 0; i < this.mWorkstepWebserviceRequestDataArrayList.size() &&
                    isCancelled() == false; i++) {

                // The loop checks for cancellation before each request only; a web service call
                // already in progress runs to completion before cancellation takes effect.
                WorkstepWebserviceRequestData workstepWebserviceRequestData =
                        this.mWorkstepWebserviceRequestDataArrayList.get(i);

                // Recording the index before any call lets an exception handler leave the failing
                // request's position visible to the listener.
                this.mWorkstepWebserviceRequestDataArrayListIndex = i;

                // Linear scan of the server's modifications for this request's transaction id.
                // Each server modification must return a non-null transaction id, because equals
                // is called on it.
                boolean transactionIdwarSchonGesyncth = false;
                if (aktuelleModifikationen != null) {
                    for (WorkstepModification woms : aktuelleModifikationen) {
                        if (woms.getTransactionId().equals(workstepWebserviceRequestData.mTransactionId)) {
                            SIGNificantLog.d(
                                    "ConfigChangeAwareDocumentSyncTask.doInBackground, SyncOfflineWorksteps, WorkstepModification, transactionid: " + woms.getTransactionId() + " war schon gesynct und wird übersprungen!");
                            transactionIdwarSchonGesyncth = true;
                            break;
                        }
                    }
                }

                if (transactionIdwarSchonGesyncth == true) {
                    SIGNificantLog.d(
                            "ConfigChangeAwareDocumentSyncTask.doInBackground, SyncOfflineWorksteps, WorkstepModification, überspringe jetzt transactionid: " + workstepWebserviceRequestData.mTransactionId);

                    // Skipped requests still advance progress so the bar reaches 100. With 4
                    // requests and i = 1: (1 + 1) / 4 * 100 = 50 percent.
                    this.publishProgress((int) ((float) (i + 1) / (float) this.mWorkstepWebserviceRequestDataArrayList.size() * 100f));

                    SIGNificantLog.d("ConfigChangeAwareSyncAsyncTask publishProgress: " + i + ", " + this.mWorkstepWebserviceRequestDataArrayList.size());
                    continue;
                }

                // Reset per dispatched request, so a request that yields no response is not
                // mistaken for the previous request's success.
                mWorkstepControllerResult = null;

                //ok wir erwarten aktuell ja nur die i. offlineWorkstep (task) der all-offline-worksteps
                if (workstepWebserviceRequestData.mWebServiceCall != null &&
                        workstepWebserviceRequestData.mTransactionInformationXMLString != null &&
                        workstepWebserviceRequestData.mTransactionInformationXMLString.equals("") ==
                                false) {

                    // Only requests with a call type and non-empty transaction XML are dispatched.
                    // Any other request leaves the result null and falls through to the
                    // "unsupported" log below.
                    switch (workstepWebserviceRequestData.mWebServiceCall) {

                        case SignWorkstepDocument_v2: {

                            // Before signing, the current document hash for the request's document
                            // reference is fetched using the task-level transaction XML. It is
                            // then set as the binding on the signature data, so ToXml below
                            // includes it.
                            HashBinding binding =
                                    AsyncMethods.retrieveDocumentHashForDocumentBinding_v2(
                                            mWorkstepDocument.getWorkstepIdOnServer(), mWebService,
                                            mTransactionInformationXMLString,
                                            workstepWebserviceRequestData.mDocRefNumber);
                            workstepWebserviceRequestData.mSignatureConfig.mSignatureData.setBinding(
                                    binding);

                            mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(this.mWebService.SignWorkstepDocument_v2(
                                    this.mWorkstepDocument.getWorkstepIdOnServer(),
                                    workstepWebserviceRequestData.mSignatureConfig.ToXml(),
                                    workstepWebserviceRequestData.mTransactionInformationXMLString));
                        }
                        break;

                        case AddAttachmentToWorkstepDocument_v2: {

                            mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(this.mWebService.AddAttachmentToWorkstepDocument_v2(
                                    this.mWorkstepDocument.getWorkstepIdOnServer(),
                                    workstepWebserviceRequestData.mAttachmentbytes,
                                    workstepWebserviceRequestData.mAttachmentFilename,
                                    workstepWebserviceRequestData.mAttachmentId,
                                    workstepWebserviceRequestData.mTransactionInformationXMLString));
                        }
                        break;

                        case AddAttachmentToWorkstepDocument_v3: {

                            mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(this.mWebService.AddAttachmentToWorkstepDocument_v3(
                                    this.mWorkstepDocument.getWorkstepIdOnServer(),
                                    workstepWebserviceRequestData.mAttachmentbytes,
                                    workstepWebserviceRequestData.mAttachmentFilename,
                                    workstepWebserviceRequestData.mAttachmentId,
                                    workstepWebserviceRequestData.mDocRefNumber,
                                    workstepWebserviceRequestData.mTransactionInformationXMLString));
                        }
                        break;

                        case AddAttachmentToWorkstepDocument_v4: {

                            // If building the configuration throws ParserConfigurationException,
                            // the placeholder element stays in place and the call still goes out
                            // with that element serialized.
                            Element attachmentConfig = new Element("dummy");
                            try {
                                attachmentConfig = Attachment.toAddAttachmentConfigurationJDomElement(
                                        workstepWebserviceRequestData.mAttachmentFilename,
                                        workstepWebserviceRequestData.mAttachmentId,
                                        workstepWebserviceRequestData.mDocRefNumber, workstepWebserviceRequestData.mLocalTimeInUtc);
                            } catch (ParserConfigurationException e) {
                                e.printStackTrace();
                            }

                            // The v4 call takes the configuration as an XML string, unlike the
                            // freehand, picture and rotation calls, which pass JDOM elements.
                            String attachmentConfigXml =
                                    XmlHandling.elementToString(attachmentConfig);

                            mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(this.mWebService.AddAttachmentToWorkstepDocument_v4(
                                    this.mWorkstepDocument.getWorkstepIdOnServer(),
                                    workstepWebserviceRequestData.mAttachmentbytes,
                                    attachmentConfigXml,
                                    workstepWebserviceRequestData.mTransactionInformationXMLString));
                        }
                        break;

                        case RejectWorkstep_v2: {

                            mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(this.mWebService.RejectWorkstep_v2(
                                    this.mWorkstepDocument.getWorkstepIdOnServer(),
                                    workstepWebserviceRequestData.mRejectReason,
                                    workstepWebserviceRequestData.mTransactionInformationXMLString));
                        }
                        break;

                        case FinishWorkstep_v2: {

                            mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(this.mWebService.FinishWorkstep_v2(
                                    this.mWorkstepDocument.getWorkstepIdOnServer(),
                                    workstepWebserviceRequestData.mTransactionInformationXMLString));
                        }
                        break;

                        case AddTypewriterAnnotations_v2:

                            // AsyncMethods performs the call and the parsing itself, returning a
                            // WorkstepControllerResult directly instead of an XML string.
                            mWorkstepControllerResult = AsyncMethods.addTypewriterAnnotations_v2(workstepWebserviceRequestData.mTextAnnotations,
                                    mWorkstepDocument.getWorkstepIdOnServer(), this.mWebService,
                                    workstepWebserviceRequestData.mTransactionInformationXMLString);
                            break;

                        case AppendDocumentToWorkstepDocument_v2: {

                            mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(this.mWebService.AppendDocumentToWorkstepDocument_v2(
                                    this.mWorkstepDocument.getWorkstepIdOnServer(),
                                    workstepWebserviceRequestData.mAttachmentbytes,
                                    workstepWebserviceRequestData.mAttachmentFilename,
                                    workstepWebserviceRequestData.mAttachmentId,
                                    workstepWebserviceRequestData.mTransactionInformationXMLString));
                        }
                        break;

                        case AppendDocumentToWorkstepDocument_v3: {

                            mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(this.mWebService.AppendDocumentToWorkstepDocument_v3(
                                    this.mWorkstepDocument.getWorkstepIdOnServer(),
                                    workstepWebserviceRequestData.mAttachmentbytes,
                                    workstepWebserviceRequestData.mAttachmentFilename,
                                    workstepWebserviceRequestData.mAttachmentId,
                                    workstepWebserviceRequestData.mDocRefNumber,
                                    workstepWebserviceRequestData.mTransactionInformationXMLString));
                        }
                        break;

                        case FillFormsGroup_v2: {

                            // The forms group is serialized from its JDOM element to a string
                            // because FillFormsGroup_v2 takes XML text.
                            String formGroupXmlString =
                                    XmlHandling.elementToString(workstepWebserviceRequestData.mFormsGroup.toXmlElement());

                            mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(this.mWebService.FillFormsGroup_v2(
                                    mWorkstepDocument.getWorkstepIdOnServer(), formGroupXmlString,
                                    workstepWebserviceRequestData.mTransactionInformationXMLString));
                        }
                        break;

                        case ConfirmReading_v2: {

                            // Only the reading rectangle's id is sent; the server identifies the
                            // confirmation by it.
                            mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(this.mWebService.ConfirmReading_v2(
                                    this.mWorkstepDocument.getWorkstepIdOnServer(),
                                    workstepWebserviceRequestData.mConfirmReadingRect.mId,
                                    workstepWebserviceRequestData.mTransactionInformationXMLString));
                        }
                        break;

                        case AddFreeHandAnnotations_v2:

                            // All freehand annotations of this request are merged into one
                            // configuration element, so the server receives them in a single call.
                            Element configRootElement = AnnotationConfigElementParser.multipleFreeHandAnnotationsToJdomElement(workstepWebserviceRequestData.mFreehandAnnotations);

                            mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(mWebService.AddFreeHandAnnotations_v2(mWorkstepDocument.getWorkstepIdOnServer(),
                                    configRootElement, workstepWebserviceRequestData.mTransactionInformationXMLString));

                            break;
                        case AddPictureAnnotation_v1:


                            Element configRootElement2 =
                                    workstepWebserviceRequestData.mPictureRectangleAnnotation.toXml();

                            // The image bytes travel separately from the XML configuration that
                            // describes the annotation rectangle.
                            byte[] pictureImageBytes =
                                    workstepWebserviceRequestData.mPictureRectangleAnnotation.mPictureImageBytes;

                            mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(this.mWebService.AddPictureAnnotation_v1(
                                    this.mWorkstepDocument.getWorkstepIdOnServer(), configRootElement2,
                                    pictureImageBytes,
                                    workstepWebserviceRequestData.mTransactionInformationXMLString));
                            break;

                        case RotateWorkstepDocumentPages_v1:

                            // The rotation configuration is serialized to a JDOM element and sent
                            // in one call.
                            Element pageRotationConfigRootElement =
                                    workstepWebserviceRequestData.mPageRotationConfig.toXml();

                            mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(this.mWebService.RotateWorkstepDocumentPages_v1(
                                    this.mWorkstepDocument.getWorkstepIdOnServer(),
                                    pageRotationConfigRootElement,
                                    workstepWebserviceRequestData.mTransactionInformationXMLString));

                            break;

                        case AcceptWorkstepAgreement_v1:

                            mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(this.mWebService.AcceptWorkstepAgreement_v1(
                                    this.mWorkstepDocument.getWorkstepIdOnServer(),
                                    workstepWebserviceRequestData.mTransactionInformationXMLString));

                            break;

                        case DeclineWorkstepAgreement_v1:

                            // Declining the agreement reuses the request's mRejectReason as the
                            // decline reason.
                            mWorkstepControllerResult = WorkstepControllerResult.FromXmlString(this.mWebService.DeclineWorkstepAgreement_v1(
                                    this.mWorkstepDocument.getWorkstepIdOnServer(),
                                    workstepWebserviceRequestData.mRejectReason,
                                    workstepWebserviceRequestData.mTransactionInformationXMLString));

                            break;

                        default:
                            // Call types not listed above yield no response; the loop logs them as
                            // unsupported and continues with the next request.
                            mWorkstepControllerResult = null;
                            break;
                    }
                }

                // Progress is published after every dispatched request, before its result is
                // checked, so even a request that then stops the loop counts toward the
                // percentage.
                this.publishProgress((int) ((float) (i + 1) / (float) this.mWorkstepWebserviceRequestDataArrayList.size() * 100f));
                SIGNificantLog.d(
                        "ConfigChangeAwareSyncAsyncTask publishProgress: " + i + ", " + this.mWorkstepWebserviceRequestDataArrayList.size());

                // Only a non-null response is checked for failure and saved to disk. A failed
                // response either throws or breaks, so the persistence below runs only for
                // non-failed responses.
                if (mWorkstepControllerResult != null) {
                    String msg =
                            "ConfigChangeAwareDocumentSyncTask.doInBackground, SyncOfflineWorksteps, workstepWebserviceRequestData.mWebServiceCall " + workstepWebserviceRequestData.mWebServiceCall + " lieferte einen mWorkstepControllerResult.mBaseResult " + this.mWorkstepControllerResult.mBaseResult;

                    if (mWorkstepControllerResult.mBaseResult == BaseResult.failed) {
                        // This branch reads mErrorInfo without a null check, so a failed response
                        // must carry error information.
                        SIGNificantLog.e("WSC base result failed. Error: " + mWorkstepControllerResult.mErrorInfo.getErrorMessage(), new Exception());

                        //This is done because SignWorkstepDocument_v2 with wrong TAN is not an exception
                        if (workstepWebserviceRequestData.mWebServiceCall == WebServiceCall.SignWorkstepDocument_v2 &&
                                workstepWebserviceRequestData.mSignatureConfig != null &&
                                workstepWebserviceRequestData.mSignatureConfig.mTransactionCodeSignatureValues != null) {
                            // A wrong TAN comes back as a failed result rather than an exception.
                            // Throwing here sends it to the TransactionCode_Error handler and
                            // stops all remaining requests.
                            throw new TransactionCodeException("Wrong Transaction Token was entered.");
                        } else if (workstepWebserviceRequestData.mWebServiceCall == WebServiceCall.SignWorkstepDocument_v2 && workstepWebserviceRequestData.mSignatureConfig != null &&
                                workstepWebserviceRequestData.mSignatureConfig.mAdditionalInformationConfigValues != null &&
                                workstepWebserviceRequestData.mSignatureConfig.mAdditionalInformationConfigValues.mDalnedorOtp != null &&
                                workstepWebserviceRequestData.mSignatureConfig.mAdditionalInformationConfigValues.mDalnedorDevicePassword != null) {
                            // A signature with both a one-time password and a device password is
                            // mapped to the separate remote-signature error code through this
                            // exception.
                            throw new TransactionCodeRemoteSignatureException("TODO");
                        } else {


                            // For every other failure the loop stops, and the method continues
                            // after the loop. It then returns OfflineWorkstepsSynced, with the
                            // failed response in mWorkstepControllerResult and the index at the
                            // failed request.
                            msg += " Daher wird abgebrochen!";
                            SIGNificantLog.d(msg);

                            //die naechsten offline task werden ignoriert
                            break;
                        }
                    }

                    // The stored snapshot for step i is loaded, the server response is applied to
                    // it, and its resulting modifications are copied into the live document, which
                    // is then saved. Failures here are logged and do not stop the sync.
                    String doc2SavePath = this.mWorkstepDocument.getPath4Saving2Disk(i);

                    if (doc2SavePath != null) {
                        WorkstepDocument wstepDoc = WorkstepDocumentHandler.loadWorkstepDocumentfromFile(doc2SavePath);
                        if (wstepDoc != null){
                            try {
                                WorkstepDocumentHandler.updateWorkstepDocumentFromWorkstepControllerResult(wstepDoc, null,
                                        mWorkstepControllerResult, null, false);

                                this.mWorkstepDocument.mWorkstepInfo.setWorkstepModifications(wstepDoc.mWorkstepInfo.getWorkstepModifications());
                                WorkstepDocumentHandler.saveWorkstepDocument2File(this.mWorkstepDocument);
                            } catch (Exception e) {
                                e.printStackTrace();
                                SIGNificantLog.e("There was a problem with updating a state after a successful sync!", e);
                            }
                        }
                    }

                    // Old offline files are removed only when the last request itself returned a
                    // response. If the last request was skipped or unsupported, the continue or
                    // else branch bypasses this step and the files stay.
                    if (i == this.mWorkstepWebserviceRequestDataArrayList.size() - 1) {
                        this.mWorkstepDocument.removeOldOfflineFiles();
                    }
                } else {

                    // A null response here means the request had no call type, no transaction XML,
                    // or an unlisted call type; processing continues with the next request.
                    String msg =
                            "ConfigChangeAwareDocumentSyncTask.doInBackground, SyncOfflineWorksteps, workstepWebserviceRequestData.mWebServiceCall " + workstepWebserviceRequestData.mWebServiceCall + " war ein nicht unterstützter call und hat daher kein mWorkstepControllerResult ergebnis.";
                    SIGNificantLog.d(msg);
                }


            }

            // A null result after the loop means no request was dispatched since the last reset,
            // or the last dispatched request produced no response. In that case the pre-sync
            // workstep information becomes the result.
            if (this.mWorkstepWebserviceRequestDataArrayList.size() > 0 && mWorkstepControllerResult == null) {
                SIGNificantLog.d("ConfigChangeAwareDocumentSyncTask.doInBackground, SyncOfflineWorksteps, alle transactions wurden übersprungen, daher wird als ergebnis WorkstepInformationv2 zurück geschickt!");
                mWorkstepControllerResult = aktuelleWorkstepInformationv2VorSync;
            }
        } catch (OutOfMemoryException e) {

            // Each handler records a result code, usually attaches the exception and returns at
            // once, so no later request is attempted. The index stays at the request being
            // processed when the exception was thrown.
            mResult.setResult(WebServiceResult.OutOfMemoryError);
            mResult.setException(e);
            return mResult;
        } catch (WebServiceWrongResultException e) {
            e.printStackTrace();
            mResult.setResult(WebServiceResult.WebService_Wrong_Result_Error);
            mResult.setException(e);
            return mResult;
        } catch (IOException e) {

            // treat auth errors separately
            if (WebService.check4AuthError(e.getMessage())) {
                mResult.setResult(WebServiceResult.ServerAuthentication_Error);
                mWorkstepControllerResult = null;
                return mResult;
            }

            mWorkstepControllerResult = null;
            mResult.setResult(WebServiceResult.Network_Generic_Error);
            mResult.setException(e);
            return mResult;
        } catch (XmlPullParserException e) {
            // Unparseable XML and SOAP faults below share the generic web service error code,
            // distinguishable only by the attached exception.
            e.printStackTrace();

            mResult.setResult(WebServiceResult.WebService_Generic_Error);
            mResult.setException(e);
            return mResult;
        } catch (WebServiceSoapFaultException err) {
            err.printStackTrace();
            mResult.setResult(WebServiceResult.WebService_Generic_Error);
            mResult.setException(err);
            return mResult;
        } catch (EncryptionException e) {
            e.printStackTrace();
            // An encryption failure has no dedicated code and is reported as an unknown web
            // service error.
            mResult.setResult(WebServiceResult.WebService_Unknown_Error);
            mResult.setException(e);
            return mResult;
        } catch (TransactionCodeException e) {
            // Raised inside the loop for a failed signature that carried TAN values.
            mResult.setResult(WebServiceResult.TransactionCode_Error);
            mResult.setException(e);
            return mResult;
        } catch (TransactionCodeRemoteSignatureException e) {
            mResult.setResult(WebServiceResult.TransactionCodeRemoteSignatur_Error);
            mResult.setException(e);
            return mResult;
        } catch (NtlmAuthenticationException e) {
            // NTLM failures use the same authentication code as the IOException case, also without
            // an attached exception.
            mResult.setResult(WebServiceResult.ServerAuthentication_Error);
            mWorkstepControllerResult = null;
            return mResult;
        } catch (NoInternetException e) {
            mResult.setResult(WebServiceResult.NoInternetConnection);
            mResult.setException(e);
            return mResult;
        }

        // Reached after the loop finishes, stops on a failed response, or stops on cancellation.
        // When the task was cancelled, the Android task framework delivers this value to
        // onCancelled instead of onPostExecute.
        mResult.setResult(WebServiceResult.OfflineWorkstepsSynced);
        return mResult;
    }

    @Override
    protected void onCancelled(GenericWebServiceAsyncTaskReturnType aResult) {
        // The flag is set before the listener check, so the task records the cancellation even
        // when no listener is attached.
        this.mSyncWasCanceled = true;

        ConfigChangeAwareAsyncTaskListener c = mListener;
        if (c == null) {
            SIGNificantLog.d("ConfigChangeAwareDocumentSyncTask, onCancelled() skipped -- no mListener");
            return;
        }

        // The result may be null on cancellation, so the task id is set only when an object
        // exists. The listener's handler must accept null.
        if (aResult != null) {
            aResult.setTaskID(mTaskID);
        }
        mListener.handleDocumentSyncTaskResult(aResult);
    }

    @Override
    protected void onPostExecute(GenericWebServiceAsyncTaskReturnType aResult) {
        ConfigChangeAwareAsyncTaskListener c = mListener;
        if (c == null) {
            SIGNificantLog.d("ConfigChangeAwareDocumentSyncTask, onPostExecute() skipped -- no mListener");
            return;
        }
        // doInBackground always returns mResult, so aResult is non-null here and can be tagged
        // without a check.
        aResult.setTaskID(mTaskID);
        mListener.handleDocumentSyncTaskResult(aResult);
    }

    @Override
    protected void onProgressUpdate(Integer... i) {
        if (mListener != null) {
            // Forwards the percentage computed in doInBackground together with the local workstep
            // id, so the listener can tell which document's progress changed.
            mListener.handleTaskProgress(mWorkstepDocument.getWorkstepId(), i[0]);
        }
    }

    @Override
    public void onPostFinished() {
        ConfigChangeAwareAsyncTaskListener c = mListener;

        if (c == null) {
            SIGNificantLog.d("ConfigChangeAwareDocumentSyncTask, onPostFinished() -- no mActivity");
            return;
        }
        mResult.setTaskID(mTaskID);
        mListener.handleDocumentSyncTaskResult(mResult);
    }

    @Override
    public WebService getWebService() {
        return mWebService;
    }

}
