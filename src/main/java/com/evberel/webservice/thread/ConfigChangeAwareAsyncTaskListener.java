/*
 * Callback interface through which the config-change-aware web service tasks hand back their
 * outcomes, with one method per kind of call or result. The tasks shown call their matching method
 * from onPostExecute, which AsyncTask runs on the main thread. They call it again from
 * onPostFinished with the result they stored, so the same result object can reach a method twice.
 * In those tasks, a result typed as AbstractWebServiceResult is either the call's parsed result
 * class or an ErrorInfo built when the call or its parsing threw.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.DummyWebServiceConnectionAction;
import com.evberel.enums.WebServiceResult;
import com.evberel.signature.WorkstepDocument;
import com.evberel.webservice.result.AbstractWebServiceResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;

public interface ConfigChangeAwareAsyncTaskListener
{
	void handleAsyncTaskResult(WebServiceResult result, WorkstepDocument workstepDocument);

	void handleGetWorkstepInfoAsyncTaskResult(GenericWebServiceAsyncTaskReturnType returnValue);

	void handleGetDocIdTaskResult(GenericWebServiceAsyncTaskReturnType result);

	void handleGetVersionAsyncTaskResult(AbstractWebServiceResult versionString, int retryCount);

	void handleEnrollTaskResult(AbstractWebServiceResult result);

	void handleSignatureVerifyResult(AbstractWebServiceResult result);

	void handleCreateWorkstepAsyncTaskResult(
		GenericWebServiceAsyncTaskReturnType createWorkstepResult);

	void handleDocumentUploadAsyncTaskResult(
		GenericWebServiceAsyncTaskReturnType documentUploadTaskReturnValues);

	void handleImageAsyncTaskResult(
		GenericWebServiceAsyncTaskReturnType imageTaskReturnValues);

	void handleGetSignTaskAsyncTaskResult(AbstractWebServiceResult getSignTaskResult,
		int retryCount, boolean errorBeforeThisCall, boolean stop);

	void handleGetFileWithIdChunkAsyncTaskResult(
		GenericWebServiceAsyncTaskReturnType result);

	void handleTemplateDownloadAsyncTaskResult(TemplateDownloadReturnType result);

	void handleGetPDFFileWithIdChunkAsyncTaskResult(
		GenericWebServiceAsyncTaskReturnType getFileWithIdReturnValues);

	void handleGetTokenLengthAsyncTaskResult(AbstractWebServiceResult result, int retryCount);

	void handleDocumentSyncTaskResult(GenericWebServiceAsyncTaskReturnType result);

	void handleTaskProgress(String progressText, int progress);

	void handleSendTransactionCode_v2Result(AbstractWebServiceResult sendTransactionCodeV2Result);

	void handleRequestInformationForSendTransactionCodeAsyncTaskResult(
		AbstractWebServiceResult result);

	void handleSetSignTaskResultAsyncTaskResult(AbstractWebServiceResult setSignTaskResult,
		int retryCount);

	/**
	 * ConfigChangeAwareCancelTaskResultAsyncTask passes a CancelTaskResult or an ErrorInfo,
	 * together with the retry count it was constructed with, unchanged.
	 */
	void handleCancelTaskAsyncTaskResult(AbstractWebServiceResult cancelTaskResult,
		int retryCount);

	void handleDummyWebServiceConnectionResult(AbstractWebServiceResult sendTransactionCodeResult,
		DummyWebServiceConnectionAction webServiceResult);

	void handleLoadMappingAsyncTaskResult(AbstractWebServiceResult loadMappingResult);

	void handleGetUserInformationResult(AbstractWebServiceResult userInformationResult);

	/**
	 * ConfigChangeAwareBioUserAddTask passes a UserAddResult, or an ErrorInfo when the call or its
	 * parsing threw.
	 */
	void handleAddBioUserResult(AbstractWebServiceResult addUserResult);

	void handleGetProfileInformationResult(AbstractWebServiceResult profileInformationResult);

	/**
	 * ConfigChangeAwareAddProfileTask passes an AddProfileResult, or an ErrorInfo when the call or
	 * its parsing threw.
	 */
	void handleAddProfileResult(AbstractWebServiceResult addProfileResult);

	void handleGetLicense_v1Result(AbstractWebServiceResult result);

	void handleSendTransactionCodeRemoteSignatureAsyncTaskResult(AbstractWebServiceResult result);

	void handleCancelTransactionCode_v1Result(WorkstepControllerResult result,
		String subjectIdentifier);

	void handleGetServerInformationResult(AbstractWebServiceResult serverInformationResult);

	void handleGetServerConfigInfoResult(AbstractWebServiceResult serverConfigInfoResult);

	void handleLoadMappingLogoAsyncTaskResult(byte[] mappingLogoResult);

	void handleLoadBulkloadingXMLAsyncTaskResult(String loadBulkXMLResult);
}
