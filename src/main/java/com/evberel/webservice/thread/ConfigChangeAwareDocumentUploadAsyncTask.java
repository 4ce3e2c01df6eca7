/*
 * Uploads one chunk of a document for ad hoc workstep creation on a caller-supplied executor and
 * reports a WebServiceResult to the listener. When the offset is zero, it first starts the upload
 * on the server and parses the file id from the XML reply. If that start step fails, the mapped
 * error is reported and no chunk is sent. Otherwise the chunk is sent with the file id, offset and
 * bytes that the caller set before start. The result is kept in mResult, so onPostFinished can
 * hand over the same value that onPostExecute received.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.DocumentId;
import com.evberel.workstepcontroller.ErrorInfo;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.jdom2.Element;
import org.repackage.xmlpull.v1.XmlPullParserException;

public class ConfigChangeAwareDocumentUploadAsyncTask extends
		ConfigChangeAwareAsyncTask<Void, Void, GenericWebServiceAsyncTaskReturnType> {
	/**
	 * Kept after doInBackground so onPostFinished can deliver the result again without repeating
	 * the network calls.
	 */
	private GenericWebServiceAsyncTaskReturnType mResult;
	/**
	 * Byte position of this chunk within the document; only the value 0 triggers the start-upload
	 * call that produces mFileId.
	 */
	private long mOffset;
	/**
	 * Either set by the caller for later chunks or filled in by doInBackground for the first
	 * chunk; getFileId reads it back afterwards.
	 */
	private String mFileId;
	private byte[] mChunkBytes;
	private WebService mWebService;
	private String mDocumentName;
	/**
	 * Sent to the start call as its decimal string, e.g. 2048 becomes "2048".
	 */
	private int mDocumentByteSize;
	/**
	 * Passed only to the start call, so it has no effect on chunks with a non-zero offset.
	 */
	private int mTimetolive;
	/**
	 * Only stored, copied by clone and exposed through its getter; this flag and the error-dialog
	 * flag below both default to true.
	 */
	private boolean mShowWorkstepAfterCreation = true;

	private boolean mShowErrorDialogInCaseOfError = true;

	/**
	 * Passed to both the start call and the chunk upload.
	 */
	private String mTransactionInformationXMLString;

	public ConfigChangeAwareDocumentUploadAsyncTask(
			ConfigChangeAwareAsyncTaskListener listener) {
		super(listener);
	}

	/**
	 * Copies every field by reference, so the clone shares the original's chunk byte array, web
	 * service and mResult, and a clone of a finished task can still deliver that result through
	 * onPostFinished.
	 */
	@Override
	public ConfigChangeAwareDocumentUploadAsyncTask clone() {
		ConfigChangeAwareDocumentUploadAsyncTask clone = new ConfigChangeAwareDocumentUploadAsyncTask(
				mListener);
		
		cloneBaseMembers(clone);

		clone.mTaskID = this.mTaskID;
		clone.mResult = this.mResult;
		clone.mOffset = this.mOffset;
		clone.mFileId = this.mFileId;
		clone.mChunkBytes = this.mChunkBytes;
		clone.mWebService = this.mWebService;
		clone.mDocumentName = this.mDocumentName;
		clone.mDocumentByteSize = this.mDocumentByteSize;
		clone.mTimetolive = this.mTimetolive;
		clone.mTransactionInformationXMLString = this.mTransactionInformationXMLString;
		clone.mShowErrorDialogInCaseOfError = this.mShowErrorDialogInCaseOfError;
		clone.mShowWorkstepAfterCreation = this.mShowWorkstepAfterCreation;

		return clone;
	}


	public void setOffset(long offset) {
		mOffset = offset;
	}

	public void setFileId(String FileId) {
		mFileId = FileId;
	}

	public String getFileId() {
		return mFileId;
	}

	
	public void setChunkBytes(byte[] ChunkBytes) {
		mChunkBytes = ChunkBytes;
	}

	/**
	 * Null-safe length: returns 0 when no chunk has been set instead of throwing.
	 */
	public int getChunkBytesLength() {
		if (this.mChunkBytes != null) {
			return this.mChunkBytes.length;
		} else {
			return 0;
		}
	}
	

	public void setWebService(WebService WebService) {
		mWebService = WebService;
	}

	public String getDocumentName() {
		return mDocumentName;
	}

	public void setDocumentName(String DocumentName) {
		mDocumentName = DocumentName;
	}

	public int getDocumentByteSize() {
		return mDocumentByteSize;
	}

	public void setDocumentByteSize(int DocumentByteSize) {
		mDocumentByteSize = DocumentByteSize;
	}

	public String getTransactionInformationXMLString() {
		return mTransactionInformationXMLString;
	}

	public void setTransactionInformationXMLString(
			String TransactionInformationXMLString) {
		mTransactionInformationXMLString = TransactionInformationXMLString;
	}

	public int getTimetolive() {
		return mTimetolive;
	}

	public void setTimetolive(int timetolive) {
		mTimetolive = timetolive;
	}
	
	@Override
	public void start(Executor executor) {
		this.executeOnExecutor(executor);		
	}

	@Override
	protected GenericWebServiceAsyncTaskReturnType doInBackground(
			Void... args) {

		// With no listener, no network call is made and the task reports WebService_Unknown_Error.
		if (mListener != null) {
			// Stays null while everything succeeds; a non-null value means the chunk upload below
			// is skipped.
			WebServiceResult webServiceResult = null;
			Exception e = null;

			// start new document, save the fileid
			if (this.mOffset == 0) {
				try {		
					// The reply is an XML string that is parsed into an ok part or an error part.
					String s = mWebService.StartDocumentUpload_v2(mDocumentName, String.valueOf(mDocumentByteSize), mTimetolive, mTransactionInformationXMLString);

					WorkstepControllerResult result = WorkstepControllerResult.FromXmlString(s);

					Element okInfoElement = result.mOkInfo;
					ErrorInfo errorInfo = result.mErrorInfo;
					
					if (okInfoElement != null) {
						// Overwrites any file id the caller set, so the first chunk always uses
						// the id the server just issued.
						this.mFileId = DocumentId.FromXmlElement(okInfoElement);
					} else if (errorInfo != null) {
						// The server's error id and message are only logged; the listener receives
						// Wrong_Result without them.
						SIGNificantLog.d("ConfigChangeAwareDocumentUploadAsyncTask, doInBackground, error-info von StartDocumentUpload_v1: " + errorInfo.mErrorID + ", " + errorInfo.mErrorMessage);
						webServiceResult = WebServiceResult.WebService_Wrong_Result_Error;
					} else {
						// unexpected XML response -- neither ok nor error folder
						webServiceResult = WebServiceResult.WebService_Generic_Error;
					}
					
				} catch (OutOfMemoryException ex) {
					e = ex;
					webServiceResult = WebServiceResult.OutOfMemoryError;
				} catch (IOException ex) {
					e = ex;
					ex.printStackTrace();
					// The exception message decides between an authentication failure and a
					// general network failure.
					if (WebService.check4AuthError(ex.getMessage())) {
						webServiceResult = WebServiceResult.ServerAuthentication_Error;
					} else {
						webServiceResult = WebServiceResult.Network_Generic_Error;						
					}			
				} catch (WebServiceSoapFaultException e2) {
					e = e2;
					webServiceResult = WebServiceResult.WebService_Generic_Error;
				} catch (XmlPullParserException e2) {
					e = e2;
					webServiceResult = WebServiceResult.WebService_Generic_Error;
				} catch (WebServiceWrongResultException e2) {
					e = e2;
					webServiceResult = WebServiceResult.WebService_Wrong_Result_Error;
				} catch (NtlmAuthenticationException e2) {
					e = e2;
					e.printStackTrace();
					webServiceResult = WebServiceResult.ServerAuthentication_Error;
				} catch (NoInternetException e2) {
					e = e2;
					e.printStackTrace();
					webServiceResult = WebServiceResult.NoInternetConnection;
				}
			}

			// Any failure of the start step ends here with its captured exception; the chunk is
			// not uploaded.
			if (webServiceResult != null) {
				mResult = new GenericWebServiceAsyncTaskReturnType(webServiceResult);
				mResult.setException(e);
			} else {
				// Reached when the offset is non-zero, or when the start step succeeded and set
				// mFileId.
				GenericWebServiceAsyncTaskReturnType uploadAsyncTaskResult = AsyncMethods
						.uploadDocumentChunkForAdhocWorkstepCreation(mWebService, mFileId,
									mOffset, mChunkBytes,
									mTransactionInformationXMLString);


				// Copies the result code and exception into a new object instead of keeping the
				// helper's return value.
				this.mResult = new GenericWebServiceAsyncTaskReturnType(uploadAsyncTaskResult.getResult());
				mResult.setException(uploadAsyncTaskResult.getException());
			}
		} else {
			this.mResult = new GenericWebServiceAsyncTaskReturnType(
					WebServiceResult.WebService_Unknown_Error);
		}

		// The task id is stamped on every path, including the missing-listener one, so the
		// listener can match results to tasks.
		mResult.setTaskID(mTaskID);
		return mResult;
	}

	@Override
	protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result) {
		if (mListener == null) {
			SIGNificantLog.d(
					"ConfigChangeAwareDocumentUploadAsyncTask, onPostExecute() for task " + mTaskID +
					" skipped -- no mListener, Status: " + getStatus());
			return;
		}

		mListener.handleDocumentUploadAsyncTaskResult(result);
	}

	/**
	 * Delivers the stored mResult, which is null if doInBackground never ran on this instance or
	 * on the instance it was cloned from.
	 */
	@Override
	public void onPostFinished() {
		if (mListener == null) {
			SIGNificantLog.d(
					"ConfigChangeAwareDocumentUploadAsyncTask, onPostFinished() for task " + mTaskID +
					" skipped -- no mListener, Status: " + getStatus());
			return;
		}
		this.mListener.handleDocumentUploadAsyncTaskResult(mResult);
	}


	@Override
	public WebService getWebService() {
		return mWebService;
	}


	public boolean showErrorDialogInCaseOfError() {
		return mShowErrorDialogInCaseOfError;
	}


	public void setShowErrorDialogInCaseOfError(
			boolean showErrorDialogInCaseOfError) {
		this.mShowErrorDialogInCaseOfError = showErrorDialogInCaseOfError;
	}

	public boolean showWorkstepAfterCreation() {
		return mShowWorkstepAfterCreation;
	}

	public void setShowWorkstepAfterCreation(boolean showWorkstepAfterCreation) {
		this.mShowWorkstepAfterCreation = showWorkstepAfterCreation;
	}

}
