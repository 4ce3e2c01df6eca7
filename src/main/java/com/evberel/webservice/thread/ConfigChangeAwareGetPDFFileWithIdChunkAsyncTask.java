/*
 * Fetches either the information about a workstep's PDF document or one chunk of a file's bytes on
 * a background executor, then hands the outcome to a listener. In the information step it may
 * first add typewriter annotations. It then requests flattened or original document information,
 * chosen by SendOrExportFileMode. The chunk step downloads a byte range by file id and
 * Base64-decodes it. The success code becomes Ready2Send when the call is for sending. Every
 * exception is mapped to a WebServiceResult on mGetFileWithIdChunkResult, which is stamped with
 * mTaskID and handed on by onPostExecute or, from the stored field, by onPostFinished.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.BaseResult;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.SIGNificantLog;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.jdom2.Element;
import org.kobjects.base64.Base64;
import org.repackage.xmlpull.v1.XmlPullParserException;

/**
 * Asynchronous task which gets a PDF document chunk (or the document information) by file id.
 */
public class ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask extends
    ConfigChangeAwareAsyncTask<Void, Void, GenericWebServiceAsyncTaskReturnType>
{
	/**
	 * Request inputs. When this is null, doInBackground reports WebService_Unknown_Error without a
	 * call, but getWebService() dereferences it.
	 */
	public GetPDFFileWithIdChunk_v3_Parameters mGetPDFFileWithIdChunkParameters;

	public ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask(GetPDFFileWithIdChunk_v3_Parameters params,
	    ConfigChangeAwareAsyncTaskListener listener)
	{
		super(listener);
		mGetPDFFileWithIdChunkParameters = params;
	}

	/**
	 * Outcome of the latest run, shared with clones by reference; null until doInBackground has
	 * run.
	 */
	public GetFileWithIdChunk_v3_ReturnType mGetFileWithIdChunkResult;

	@Override
	public ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask clone()
	{
		ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask result = new ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask(
		    mGetPDFFileWithIdChunkParameters,
		    mListener);

		cloneBaseMembers(result);

		result.mGetPDFFileWithIdChunkParameters = this.mGetPDFFileWithIdChunkParameters;
		result.mTaskID = this.mTaskID;
		// Copied after cloneBaseMembers, so the clone carries the same task id and result object.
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

		if (mGetPDFFileWithIdChunkParameters != null)
		{
			// A new result object per run, so an earlier run's fields, exception or annotation
			// result are not carried over.
			mGetFileWithIdChunkResult = new GetFileWithIdChunk_v3_ReturnType();

			WebServiceResult wsr;
			try
			{
				wsr = WebServiceResult.FileWithIdChunk_v3;

				// For the send variant, success is reported as Ready2Send in both the information
				// and the chunk step; the error branches and catches still overwrite it.
				if (mGetPDFFileWithIdChunkParameters.getSendOrSave() == WebServiceCall.GetFileWithIdChunk_v3_4Send) {
					wsr = WebServiceResult.FileWithIdChunk_v3_Ready2Send;
				}

				//check if we have to add a TypeWriter Annotation before transfering the file to the client
				if (mGetPDFFileWithIdChunkParameters.isDocumentContentInformationNeeded())
				{
					// Annotations are added only when request data is present. Their outcome is
					// stored on the result when non-null, but it never changes wsr and never stops
					// the information request that follows.
					if (mGetPDFFileWithIdChunkParameters.getWorkstepWebserviceRequestData() != null)
					{
						WorkstepWebserviceRequestData webServiceRequestData =
								mGetPDFFileWithIdChunkParameters.getWorkstepWebserviceRequestData();
						WorkstepControllerResult tmpResult = AsyncMethods.addTypewriterAnnotations_v2(
								webServiceRequestData.mTextAnnotations,
								mGetPDFFileWithIdChunkParameters.getWorkstepId(),
								mGetPDFFileWithIdChunkParameters.getWebService(),
								webServiceRequestData.mTransactionInformationXMLString);

						if (null != tmpResult)
						{
							mGetFileWithIdChunkResult.setTypeWriterWorkstepControllerResult(tmpResult);
						}
					}


					// 1.0 Request PDF Document information (PDFDocument Id, PDFDocument Name, PDFDocument Size)
					WorkstepControllerResult wscr = null;

					// Both flattened and flattenedAfterOriginal use the flattened document
					// information; every other mode, including null, uses the original content
					// information.
					boolean useFlattened = mGetPDFFileWithIdChunkParameters.getSendOrExportFileMode() == SendOrExportFileMode.flattened
							|| mGetPDFFileWithIdChunkParameters.getSendOrExportFileMode() == SendOrExportFileMode.flattenedAfterOriginal;

					if (useFlattened)
					{
						// The flattened request wraps the document reference number in a
						// configuration object, while the original request passes it directly.
						wscr = WorkstepControllerResult.FromXmlString(
								mGetPDFFileWithIdChunkParameters.getWebService().GetFlattenedDocumentInformation_v3(
										mGetPDFFileWithIdChunkParameters.getWorkstepId(),
										new GetFlattenedDocumentContentConfiguration(mGetPDFFileWithIdChunkParameters.getDocRefNumber()),
										mGetPDFFileWithIdChunkParameters.getTransactionInformationXMLString()));
					}
					else
					{
						wscr = WorkstepControllerResult.FromXmlString(
								mGetPDFFileWithIdChunkParameters.getWebService().GetDocumentContentInformation_v3(
										mGetPDFFileWithIdChunkParameters.getWorkstepId(),
										mGetPDFFileWithIdChunkParameters.getDocRefNumber(),
										mGetPDFFileWithIdChunkParameters.getTransactionInformationXMLString()));
					}

					// Both information variants are parsed alike: the FileInformation child
					// supplies the id, name and a long size.
					if (wscr.mBaseResult == BaseResult.ok)
					{
						Element okInfo = wscr.mOkInfo;
						Element fileInformation = okInfo.getChild("FileInformation");

						String documentId = fileInformation.getChildTextTrim("DocumentId");
						String sourceFileName = fileInformation.getChildTextTrim("SourceFileName");
						long fileSizeInByte = Long.parseLong(fileInformation.getChildTextTrim("FileSize"));

						SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, " +
						    "doInBackground, " +
						    "GetDocumentContentInformation_v1, " +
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
						    "GetDocumentContentInformation_v1, " +
						    "errorId: " + wscr.mErrorInfo.mErrorID +
						    ", Message: " + wscr.mErrorInfo.mErrorMessage);

						// A failed answer sets only the error code; id, name and size stay unset.
						wsr = WebServiceResult.FileWithIdChunk_v3_Error;
					}
				}
				else
				{
					// 2.0 download a chunk of the actual file
					WorkstepControllerResult wscr = WorkstepControllerResult.FromXmlString(mGetPDFFileWithIdChunkParameters
					    .getWebService()
					    .GetFileWithIdChunk_v2(
							mGetPDFFileWithIdChunkParameters
					            .getFileId(),
							mGetPDFFileWithIdChunkParameters
					            .getStartIdx(),
							mGetPDFFileWithIdChunkParameters
					            .getLength(),
							mGetPDFFileWithIdChunkParameters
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
						mGetFileWithIdChunkResult.setChunkLength(Integer.parseInt(fileInformation
						    .getChildTextTrim("ChunkLength")));

						String pdfFileContentString = fileInformation.getChildTextTrim("SourceFileContent");
						// The decoded byte array is stored as is; 4 Base64 characters give at most
						// 3 bytes.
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
			catch (Exception e)
			{
				// The catch is declared after the specific ones, as Java requires for a
				// superclass. It covers what the others miss, such as a missing element or an
				// unparsable number, and maps it to WebService_Generic_Error after printing the
				// stack trace.
				e.printStackTrace();

				wsr = WebServiceResult.WebService_Generic_Error;
				mGetFileWithIdChunkResult.setException(e);
			}

			// Set after the try, so the final code reflects success, a branch error or the mapped
			// exception.
			mGetFileWithIdChunkResult.setResult(wsr);
		}
		else
		{
			mGetFileWithIdChunkResult = new GetFileWithIdChunk_v3_ReturnType(WebServiceResult.WebService_Unknown_Error);
		}

		// Both paths stamp the task id before returning.
		mGetFileWithIdChunkResult.setTaskID(mTaskID);
		return mGetFileWithIdChunkResult;
	}

	@Override
	protected void onPostExecute(GenericWebServiceAsyncTaskReturnType result)
	{
		// Without a listener the result is only logged and stays in mGetFileWithIdChunkResult.
		if (mListener == null)
		{
			SIGNificantLog.d("ConfigChangeAwareGetFileWithIdChunkAsyncTask, " +
			    "onPostExecute() for task " + mTaskID + " skipped -- no mActivity, Status: " +
			    this.getStatus());
			return;
		}

		mListener.handleGetPDFFileWithIdChunkAsyncTaskResult(result);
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

		// Passes the stored field, which is null if doInBackground has not run yet.
		mListener.handleGetPDFFileWithIdChunkAsyncTaskResult(mGetFileWithIdChunkResult);
	}

	@Override
	public WebService getWebService()
	{
		return mGetPDFFileWithIdChunkParameters.getWebService();
	}
}
