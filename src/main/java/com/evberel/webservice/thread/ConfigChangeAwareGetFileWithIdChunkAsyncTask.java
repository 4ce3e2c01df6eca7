/*
 * Fetches either the metadata of a server-side file or one chunk of its contents on a background
 * executor, then hands the outcome to a listener. doInBackground picks the request with
 * isDocumentContentInformationNeeded(). The info call fills the document id, name and size. The
 * chunk call fills id, name, start index, length and the Base64-decoded bytes. The listed
 * exceptions are mapped to WebServiceResult codes, and the outcome is kept in
 * mGetFileWithIdChunkResult, stamped with mTaskID. onPostExecute delivers the returned value,
 * while onPostFinished delivers the stored field, which clone carries over to the new task.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.SIGNificantLog;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.NtlmAuthenticationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.jdom2.Element;
import org.kobjects.base64.Base64;
import org.repackage.xmlpull.v1.XmlPullParserException;

/**
 * Asynchronous task which gets a file chunk (or the file information) by file id.
 */
public class ConfigChangeAwareGetFileWithIdChunkAsyncTask extends
    ConfigChangeAwareAsyncTask<Void, Void, GenericWebServiceAsyncTaskReturnType>
{
	/**
	 * Request inputs. When this is null, doInBackground makes no call and reports
	 * WebService_Unknown_Error, but getWebService() dereferences it and so needs it non-null.
	 */
	public GetFileWithIdChunk_v3_Parameters mGetFileWithIdChunkParameters;

	public ConfigChangeAwareGetFileWithIdChunkAsyncTask(GetFileWithIdChunk_v3_Parameters params,
	    ConfigChangeAwareAsyncTaskListener listener)
	{
		super(listener);
		mGetFileWithIdChunkParameters = params;
	}

	/**
	 * Outcome of the latest doInBackground run, null before the first run; onPostFinished reads
	 * this field instead of a passed value.
	 */
	public GetFileWithIdChunk_v3_ReturnType mGetFileWithIdChunkResult;

	@Override
	public ConfigChangeAwareGetFileWithIdChunkAsyncTask clone()
	{
		ConfigChangeAwareGetFileWithIdChunkAsyncTask result = new ConfigChangeAwareGetFileWithIdChunkAsyncTask(
		    mGetFileWithIdChunkParameters,
		    mListener);

		cloneBaseMembers(result);

		result.mGetFileWithIdChunkParameters = this.mGetFileWithIdChunkParameters;
		// The task id and the result reference are assigned after cloneBaseMembers, so the clone
		// reports the same id and shares the same result object rather than a copy.
		result.mTaskID = this.mTaskID;
		result.mGetFileWithIdChunkResult = this.mGetFileWithIdChunkResult;

		return result;
	}

	@Override
	public void start(Executor exec)
	{
		executeOnExecutor(exec);
	}

	@Override
	protected GetFileWithIdChunk_v3_ReturnType doInBackground(Void... params)
	{
		SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, doInBackground");

		// Without parameters there is nothing to request, so the call is skipped and only
		// WebService_Unknown_Error is reported.
		if (mGetFileWithIdChunkParameters != null)
		{
			// A fresh result object per run, so fields from an earlier run cannot leak into this
			// one.
			mGetFileWithIdChunkResult = new GetFileWithIdChunk_v3_ReturnType();

			WebServiceResult wsr;
			try
			{
				// Provisional success code; the error branches and the catch blocks overwrite it,
				// and it is only written into the result after the try.
				wsr = WebServiceResult.FileWithIdChunk_v3;

				// true selects the metadata request (id, name, size); false selects a byte range
				// given by getStartIdx() and getLength().
				if (mGetFileWithIdChunkParameters.isDocumentContentInformationNeeded())
				{
					// 1.0 Request information about the file (id, name, size)
					WorkstepControllerResult wscr = WorkstepControllerResult.FromXmlString(mGetFileWithIdChunkParameters
					    .getWebService()
					    .GetFileInformation_v2(
					        mGetFileWithIdChunkParameters
					            .getFileId(),
					        mGetFileWithIdChunkParameters
					            .getTransactionInformationXMLString()));

					if (wscr.mBaseResult == BaseResult.ok)
					{
						Element okInfo = wscr.mOkInfo;
						Element fileInformation = okInfo.getChild("FileInformation");

						String documentId = fileInformation.getChildTextTrim("DocumentId");
						String sourceFileName = fileInformation.getChildTextTrim("SourceFileName");
						// FileSize is parsed as a long, so a value such as "5000000000", beyond
						// the int range, still fits.
						long fileSizeInByte = Long.parseLong(fileInformation.getChildTextTrim("FileSize"));

						SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, " +
						    "doInBackground, " +
						    "GetFileInformation_v2, " +
						    "SourceFileName: " + sourceFileName +
						    ", DocumentId: " + documentId +
						    ", FileSize: " + fileSizeInByte);

						mGetFileWithIdChunkResult.setDocumentId(documentId);
						mGetFileWithIdChunkResult.setSourceFileName(sourceFileName);
						mGetFileWithIdChunkResult.setFileSize(fileSizeInByte);
					}
					else
					{
						SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, " +
						    "doInBackground, " +
						    "GetFileInformation_v2, " +
						    "errorId: " + wscr.mErrorInfo.mErrorID +
						    ", Message: " + wscr.mErrorInfo.mErrorMessage);

						// On a failed answer only the code changes; documentId, name and size stay
						// unset on the result.
						wsr = WebServiceResult.FileWithIdChunk_v3_Error;
					}
				}
				else
				{
					// 2.0 download a chunk of the actual file
					WorkstepControllerResult wscr = WorkstepControllerResult.FromXmlString(mGetFileWithIdChunkParameters
					    .getWebService()
					    .GetFileWithIdChunk_v2(
					        mGetFileWithIdChunkParameters
					            .getFileId(),
					        mGetFileWithIdChunkParameters
					            .getStartIdx(),
					        mGetFileWithIdChunkParameters
					            .getLength(),
					        mGetFileWithIdChunkParameters
					            .getTransactionInformationXMLString()));

					if (wscr.mBaseResult == BaseResult.ok)
					{
						Element okInfo = wscr.mOkInfo;
						Element fileInformation = okInfo.getChild("FileChunkContainer");

						mGetFileWithIdChunkResult.setDocumentId(fileInformation.getChildTextTrim("DocumentId"));
						mGetFileWithIdChunkResult.setSourceFileName(fileInformation
						    .getChildTextTrim("SourceFileName"));
						mGetFileWithIdChunkResult.setChunkStartIndex(Long.parseLong(fileInformation
						    .getChildTextTrim("ChunkStartIndex")));
						// The start index is parsed as a long but the length as an int, so a
						// single chunk length must fit in an int while offsets may exceed it.
						mGetFileWithIdChunkResult.setChunkLength(Integer.parseInt(fileInformation
						    .getChildTextTrim("ChunkLength")));

						String pdfFileContentString = fileInformation.getChildTextTrim("SourceFileContent");
						// SourceFileContent arrives as Base64 text; every 4 characters decode to
						// at most 3 bytes, so the stored array is about three quarters of the text
						// length.
						byte pdfBytes[] = Base64.decode(pdfFileContentString);

						mGetFileWithIdChunkResult.setSourceFileContent(pdfBytes);
					}
					else
					{
						SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, " +
						    "doInBackground, " +
						    "wscr.mBaseResult == BaseResult.failed, " +
						    "ErrorMessage: " + wscr.mErrorInfo.mErrorMessage);

						wsr = WebServiceResult.FileWithIdChunk_v3_Error;
					}
				}
			}
			catch (OutOfMemoryException e)
			{
				// Each catch swaps the provisional code for a failure category and keeps the
				// exception on the result, so the listener gets both the category and the cause.
				wsr = WebServiceResult.OutOfMemoryError;
				mGetFileWithIdChunkResult.setException(e);
			}
			catch (IOException e)
			{
				wsr = WebServiceResult.Network_Generic_Error;
				mGetFileWithIdChunkResult.setException(e);
			}
			catch (WebServiceSoapFaultException | XmlPullParserException e)
			{
				wsr = WebServiceResult.WebService_Generic_Error;
				mGetFileWithIdChunkResult.setException(e);
			}
			catch (WebServiceWrongResultException e)
			{
				wsr = WebServiceResult.WebService_Wrong_Result_Error;
				mGetFileWithIdChunkResult.setException(e);
			}
			catch (NtlmAuthenticationException e)
			{
				wsr = WebServiceResult.ServerAuthentication_Error;
				mGetFileWithIdChunkResult.setException(e);
			}
			catch (NoInternetException e)
			{
				wsr = WebServiceResult.NoInternetConnection;
				mGetFileWithIdChunkResult.setException(e);
			}
			catch (NullPointerException e)
			{
				// an ok answer without okInfo or without its FileInformation/FileChunkContainer element
				wsr = WebServiceResult.WebService_Generic_Error;
				// Reached when an ok answer lacks mOkInfo or the expected child element, since the
				// getChild results are dereferenced without checks.
				mGetFileWithIdChunkResult.setException(e);
			}

			// Written once after the try, so it holds the success code, a branch error code or the
			// mapped exception code.
			mGetFileWithIdChunkResult.setResult(wsr);
		}
		else
		{
			// The null-parameter path builds the result with its code directly and records no
			// exception.
			mGetFileWithIdChunkResult = new GetFileWithIdChunk_v3_ReturnType(WebServiceResult.WebService_Unknown_Error);
		}

		// Both paths stamp the task id before returning, so every result carries the id of the
		// task that produced it.
		mGetFileWithIdChunkResult.setTaskID(mTaskID);
		return mGetFileWithIdChunkResult;
	}

	@Override
	protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result)
	{
		// With no listener attached, the result is dropped and only logged; it remains in
		// mGetFileWithIdChunkResult.
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, " +
			    "onPostExecute() for task " + mTaskID + " skipped -- no mActivity, Status: " +
			    this.getStatus());
			return;
		}

		mListener.handleGetFileWithIdChunkAsyncTaskResult(result);
	}

	@Override
	public void onPostFinished()
	{
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, " +
			    "onPostFinished() for task " + mTaskID + " skipped -- no mActivity, Status: " +
			    this.getStatus());
			return;
		}

		// Re-delivers the stored field; if doInBackground has not run yet, the listener receives
		// null.
		mListener.handleGetFileWithIdChunkAsyncTaskResult(mGetFileWithIdChunkResult);
	}

	@Override
	public WebService getWebService()
	{
		return mGetFileWithIdChunkParameters.getWebService();
	}
}
