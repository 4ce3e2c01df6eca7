/*
 * Runs the transaction-code step for signing: it creates the dialog, queues background web-service
 * tasks that send or cancel a transaction code, and passes their results back to the dialog. Each
 * request goes into the shared ThreadPool under an ID made of a prefix plus a rectangle or
 * transaction ID. The matching handle...Result method removes that ID afterwards, so a repeat
 * request with the same ID is dropped while the first is still in the pool. State is kept in
 * static fields: the current dialog, the rectangle the last code was sent for, and a Bundle that
 * restore methods rebuild and onDestroy clears. Send and cancel read
 * WorkstepDocumentHandler.mWorkstepDocument, so that document must be set before either is called.
 */
package com.evberel.handler;

import android.os.Bundle;
import android.text.TextUtils;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SignatureParams;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.signature.SignatureRectangle;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.TransactionCodeDialog;
import com.evberel.webservice.PrepareSendTransactionCodeConfiguration;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.webservice.result.SendTransactionCodeInformation;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareCancelTransactionCodeAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTransactionCodeAsyncTask;
import com.evberel.webservice.thread.ThreadPool;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import java.util.HashMap;

public class TransactionCodeHandler {
    /**
     * The dialog most recently created by getTransactionCodeDialog; both result handlers update it
     * only when it is non-null.
     */
    public static TransactionCodeDialog sTransactionCodeDialog = null;
    /**
     * temporary holder of the transaction-code dialog data.
     */
    public static Bundle sSavedInstanceState;

    /**
     * The rectangle of the most recent send. sendTransactionCode_v2 compares against it to decide
     * whether a still-valid code can be reused, and the send result handler takes its ID to free
     * the pool entry.
     */
    private static SignatureRectangle sCurrentTransactionCodeSignatureRect;

    /**
     * Any dialog shown under DIALOG_TRANSACTION_CODE is removed from the current activity before a
     * new one is built and stored, so later results reach the new instance.
     */
    public static TransactionCodeDialog getTransactionCodeDialog() {
        AppContext.mCurrentActivity.removeDialog(StaticIdentifier.DIALOG_TRANSACTION_CODE);
        sTransactionCodeDialog = new TransactionCodeDialog(
                AppContext.mCurrentActivity);
        return sTransactionCodeDialog;
    }
    

    /**
     * Always replaces sSavedInstanceState with a new Bundle holding both keys, even when the input
     * is null. A missing result becomes null, and a missing ordinal defaults to the last
     * TransactionCodeDialogState constant; with four constants it would be 3.
     */
    public static void restoreInstanceState(Bundle savedInstanceState) {
        sSavedInstanceState = new Bundle();
        try {
            sSavedInstanceState.putParcelable("transactionCodeResult", (savedInstanceState != null &&
                    savedInstanceState.containsKey("transactionCodeResult")) ? 
                            savedInstanceState.getParcelable("transactionCodeResult") : null);
            
            int curIdx = (savedInstanceState != null &&
                    savedInstanceState.containsKey("transactionDialogStateOrdinal")) ? 
                      savedInstanceState.getInt("transactionDialogStateOrdinal") : 
                          TransactionCodeDialog.TransactionCodeDialogState.values().length - 1;
            sSavedInstanceState.putInt("transactionDialogStateOrdinal", curIdx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same rebuild as restoreInstanceState, but the source is a map. A value of the wrong type
     * throws a ClassCastException, which is caught, leaving sSavedInstanceState partly filled.
     */
    public static void onLastDocumentViewData(HashMap<String, Object> data) {
        sSavedInstanceState = new Bundle();
        try {
            sSavedInstanceState.putParcelable("transactionCodeResult", (
                    data != null && 
                    data.containsKey("transactionCodeResult")) ? 
                            (SendTransactionCodeInformation) data.get("transactionCodeResult") : null);
            
            int curIdx =
                    (data != null && 
                    data.containsKey("transactionDialogStateOrdinal")) ? 
                      ((Integer) data.get("transactionDialogStateOrdinal")) : 
                          TransactionCodeDialog.TransactionCodeDialogState.values().length - 1;
            sSavedInstanceState.putInt("transactionDialogStateOrdinal", curIdx);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing the remembered rectangle means the next send made while a dialog exists counts as a
     * new transaction, because the passed rectangle can no longer equal it.
     */
    public static void onDestroy() {
        sCurrentTransactionCodeSignatureRect = null;
        sSavedInstanceState = null;
    }

    /**
     * method to cancel the transaction-Code.
     * 
     * @param transActionToCanel
     */
    public static void cancelTransactionCode_v1(String transActionToCanel) {

        // The task ID acts as a guard: while a task with this ID is in the pool, the call returns
        // with nothing sent. handleCancelTransactionCode_v1Result removes the ID.
        if (ThreadPool.sharedInstance().taskExists(
                "CancelTransactionCode_v1_" + transActionToCanel)) {
            return;
        }

        // Auth for the current document's server and credentials is set before the WebService
        // below is built from the shared header properties.
        WebService.setAuthInRequestHeaderProperties(WorkstepDocumentHandler.mWorkstepDocument.mURLpre,
                WorkstepDocumentHandler.mWorkstepDocument.mServerUsername,
                WorkstepDocumentHandler.mWorkstepDocument.mServerPassword,
                WorkstepDocumentHandler.mWorkstepDocument,
                false);

        WebService webService = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre,
                AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

        // AsyncTask to cancel the transactionCode:
        ConfigChangeAwareAsyncTask cancelTransactionCodeAsyncTask = new ConfigChangeAwareCancelTransactionCodeAsyncTask(
                DocumentImage.sConfigChangeAwareAsyncTaskHandler,
                webService, transActionToCanel);

        // Must equal the ID checked above and the one removed in
        // handleCancelTransactionCode_v1Result.
        cancelTransactionCodeAsyncTask.mTaskID = "CancelTransactionCode_v1_"
                + transActionToCanel;
        cancelTransactionCodeAsyncTask.mWorkstepDocument =
                WorkstepDocumentHandler.mWorkstepDocument;
        cancelTransactionCodeAsyncTask.mLastWebServiceCall =
                WebServiceCall.CancelTransactionCode_v1;
        ThreadPool.sharedInstance().enqueue(cancelTransactionCodeAsyncTask);
    }

    /**
     * On an ok result the dialog is told the code was canceled. Otherwise the error info goes to
     * ErrorHandler, or an unknown result is logged. A null result only frees the task ID.
     */
    public static void handleCancelTransactionCode_v1Result(
            WorkstepControllerResult result, String transactionId) {
        try {
            if (result != null) {
                if (result.mBaseResult == BaseResult.ok) {
                    SIGNificantLog.d("handleCancelTransactionCode successfull.");
                    if (sTransactionCodeDialog != null) {
                        sTransactionCodeDialog.transactionCodeSuccessfullyCanceled();
                    }

                } else {
                    if (result.mErrorInfo != null) {
                        SIGNificantLog.d("CancelTransactionCode Error: "
                                + result.mErrorInfo.getErrorID() + ", message: "
                                + result.mErrorInfo.getErrorMessage());
                        new ErrorHandler(AppContext.getDocumentImage())
                                .handleError(result.mErrorInfo);

                    } else {
                        SIGNificantLog.w("Significant", "Unknown result form server");
                    }

                }
            }
        } catch (Exception e) {
            SIGNificantLog.e("Significant", "Error in handleCancelTransactionCode", e);
        }
        // Placed after the try block, so the ID is freed even when handling threw. An empty
        // transactionId leaves the pool entry in place.
        if (!TextUtils.isEmpty(transactionId)) {
            ThreadPool.sharedInstance().remove(
                    "CancelTransactionCode_v1_" + transactionId);
        }
    }

    /**
     * method to send a transaction-Code to the server. We create an Async-Task and add it to the
     * ThreadPool to asynchronously execute the webservice-call.
     * 
     * @param signatureRectangle
     */
    public static void sendTransactionCode_v2(SignatureRectangle signatureRectangle,
            boolean forceSend) {

        // Same guard, keyed on the rectangle ID, so signatureRectangle must be non-null.
        if (ThreadPool.sharedInstance().taskExists(
                "SendTransactionCode_v2_" + signatureRectangle.mId)) {
            return;
        }

        if (sTransactionCodeDialog != null) {
            // A new request is needed when it is forced, when the dialog reports the earlier code
            // is no longer valid, or when a different rectangle is being signed. The
            // non-short-circuit | calls isTransactionCodeStillValid every time. Example: forceSend
            // false, code valid, same rectangle gives false, so the dialog waits for the
            // already-sent token and no call is made.
            boolean userWantsNewTransaction =
                    forceSend
                            | (!sTransactionCodeDialog.isTransactionCodeStillValid() | signatureRectangle != sCurrentTransactionCodeSignatureRect);

            if (!userWantsNewTransaction) {
                sTransactionCodeDialog
                        .setCurState(TransactionCodeDialog.TransactionCodeDialogState.WaitingForAlreadySendtTokenInput);
                return;
            }

            // The dialog shows it is waiting before the task is queued.
            sTransactionCodeDialog
                    .setCurState(TransactionCodeDialog.TransactionCodeDialogState.WaitingForWebServiceCall);
        }
        // This is recorded even when no dialog exists, so a later call for the same rectangle can
        // reuse the code.
        sCurrentTransactionCodeSignatureRect = signatureRectangle;

        WebService.setAuthInRequestHeaderProperties(WorkstepDocumentHandler.mWorkstepDocument.mURLpre,
                WorkstepDocumentHandler.mWorkstepDocument.mServerUsername,
                WorkstepDocumentHandler.mWorkstepDocument.mServerPassword,
                WorkstepDocumentHandler.mWorkstepDocument,
                false);

        WebService webService = new WebService(WorkstepDocumentHandler.mWorkstepDocument.mURLpre,
                AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

        // The task receives the server-side workstep ID, this rectangle's configuration as an XML
        // element, the document's transaction information as XML, and the transaction mode read
        // from the rectangle's params bundle.
        PrepareSendTransactionCodeConfiguration preparedTransactionConfig =
                new PrepareSendTransactionCodeConfiguration(
                        sCurrentTransactionCodeSignatureRect.mId);

        // AsyncTask to send the transactionCode:
        ConfigChangeAwareAsyncTask sendTransactionCodeAsyncTask =
                new ConfigChangeAwareTransactionCodeAsyncTask(
                        DocumentImage.sConfigChangeAwareAsyncTaskHandler,
                        webService,
                        WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer(),
                        preparedTransactionConfig.toJdomElement(),
                        new TransactionInformation(WorkstepDocumentHandler.mWorkstepDocument)
                        .toXMLString(),
                        SignatureParams.getTransactionModeType(
                                signatureRectangle.mParamsBundle));

        // Matches the guard ID above; handleSendTransactionCode_v2Result removes it.
        sendTransactionCodeAsyncTask.mTaskID = "SendTransactionCode_v2_"
                + sCurrentTransactionCodeSignatureRect.mId;
        sendTransactionCodeAsyncTask.mWorkstepDocument =
                WorkstepDocumentHandler.mWorkstepDocument;
        sendTransactionCodeAsyncTask.mLastWebServiceCall =
                WebServiceCall.SendTransactionCode_v2;
        ThreadPool.sharedInstance().enqueue(sendTransactionCodeAsyncTask);
    }

    /**
     * callback method to handle the result from the webservice-call.
     * 
     * @param result
     */
    public static void handleSendTransactionCode_v2Result(
            AbstractWebServiceResult result) {
        // A SendTransactionCodeInformation result is handed to the dialog. An ErrorInfo goes to
        // ErrorHandler, and any other result, or a null one, puts the dialog into ErrorOccurred.
        try {
            if (result != null) {
                if (result instanceof SendTransactionCodeInformation) {
                    SendTransactionCodeInformation sendResult = (SendTransactionCodeInformation) result;

                    SIGNificantLog.d("handleSendTransactionCode successfull for transaction-ID: "
                            + sendResult.getTransactionId());

                    if (sTransactionCodeDialog != null) {
                        sTransactionCodeDialog.setTransactionCodeResult(sendResult);
                    }

                } else {
                    if (result instanceof ErrorInfo) {
                        ErrorInfo errResult = (ErrorInfo) result;
                        SIGNificantLog.d("SendTransactionCode Error: " + errResult.getErrorID()
                                + ", message: " + errResult.getErrorMessage());
                        new ErrorHandler(AppContext.getDocumentImage())
                                .handleError(errResult);

                    } else {
                        SIGNificantLog.w("Significant", "Unknown result form server");
                    }

                    if (sTransactionCodeDialog != null) {
                        sTransactionCodeDialog
                                .setCurState(TransactionCodeDialog.TransactionCodeDialogState.ErrorOccurred);
                    }
                }
            } else {
                if (sTransactionCodeDialog != null) {
                    sTransactionCodeDialog
                            .setCurState(TransactionCodeDialog.TransactionCodeDialogState.ErrorOccurred);
                }
            }
        } catch (Exception e) {
            SIGNificantLog.e("Significant", "Error in handleSendTransactionCode", e);
        }

        // The ID to free comes first from the remembered rectangle, then from the task ID carried
        // by a successful result. If neither is available, nothing is removed. If another
        // rectangle was sent since, the newest rectangle's ID is the one freed.
        String taskCancelID;
        if (sCurrentTransactionCodeSignatureRect != null) {
            taskCancelID = sCurrentTransactionCodeSignatureRect.mId;
        } else {
            if (result != null && result instanceof SendTransactionCodeInformation) {
                taskCancelID = ((SendTransactionCodeInformation) result)
                        .getTaskId();
            } else {
                taskCancelID = "";
            }
        }

        if (!TextUtils.isEmpty(taskCancelID)) {
            ThreadPool.sharedInstance().remove(
                    "SendTransactionCode_v2_" + taskCancelID);
        }
    }
    
}
