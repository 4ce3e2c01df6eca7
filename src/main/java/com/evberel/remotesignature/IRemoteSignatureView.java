package com.evberel.remotesignature;

import com.evberel.enums.WebServiceCall;
import com.evberel.signature.WorkstepDocument;
import com.evberel.workstepcontroller.ErrorInfo;

/**
 * The screen of the remote signature workflow (user, device, sign) that RemoteSignatureHandler
 * currently shows; the handler tells it the state of its web service calls.
 */
public interface IRemoteSignatureView
{
	/**
	 * A web service call of the workflow has started.
	 */
	void onWebserviceRunningRepresentation();

	/**
	 * No web service call of the workflow is running (any more).
	 */
	void onWebserviceNotRunningRepresentation();

	/**
	 * The handler's values (devices, expiry, server time, ...) have changed.
	 */
	void onUpdateValues();

	/**
	 * A web service call of the workflow failed with the given error.
	 */
	void showErrorMessage(ErrorInfo errorInfo, WorkstepDocument workstepDocument, WebServiceCall webServiceCall);
}
