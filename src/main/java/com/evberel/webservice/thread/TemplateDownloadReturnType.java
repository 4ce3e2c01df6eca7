/*
 * Carries the outcome of a template download task: on top of the base async web-service result it
 * holds up to three optional sub-results (the main workstep controller result, a client license
 * information controller result, and a chunked file download result), each null until its setter
 * is called. getErrorMessage reads only the main controller result.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;

/**
 * Class to store the result of the TemplateDownloadTask
 */
public class TemplateDownloadReturnType extends GenericWebServiceAsyncTaskReturnType
{
	// the result of the workstepcontroller
	private WorkstepControllerResult mWorkstepControllerResult = null;
	
	// the result of the workstepcontroller, in case the client license info has to be obtained
	private WorkstepControllerResult mGetClientLicenseInformation_v1WorkstepControllerResult = null;
	
	// the result of the GetFileWithIdChunk call
	private GetFileWithIdChunk_v3_ReturnType mGetFileWithIdChunkResult = null;
	
	
	public TemplateDownloadReturnType()
	{
		
	}
	
	
	public TemplateDownloadReturnType(final WebServiceResult webServiceResult)
	{
		// Hands the web-service result code to the base type; the three sub-results stay null.
		super(webServiceResult);
	}
	
	
	public WorkstepControllerResult getWorkstepControllerResult()
	{
		return mWorkstepControllerResult;
	}
	
	
	/**
	 * Returns "" when the main controller result or its error info is null, so callers only need a
	 * null check on the message itself.
	 */
	public String getErrorMessage()
	{
		if (mWorkstepControllerResult == null)
		{
			return "";
		}
		
		if (mWorkstepControllerResult.mErrorInfo == null)
		{
			return "";
		}
		
		return mWorkstepControllerResult.mErrorInfo.mErrorMessage;
	}
	
	
	public void setWorkstepControllerResult(WorkstepControllerResult _controllerResult)
	{
		mWorkstepControllerResult = _controllerResult;
	}
	

	public WorkstepControllerResult getClientLicenseInformation_v1WorkstepControllerResult()
	{
		return mGetClientLicenseInformation_v1WorkstepControllerResult;
	}


	public void setClientLicenseInformation_v1WorkstepControllerResult(
			WorkstepControllerResult mGetClientLicenseInformation_v1WorkstepControllerResult)
	{
		this.mGetClientLicenseInformation_v1WorkstepControllerResult = mGetClientLicenseInformation_v1WorkstepControllerResult;
	}
	
	
	public GetFileWithIdChunk_v3_ReturnType getGetFileWithIdChunkResult()
	{
		return mGetFileWithIdChunkResult;
	}

	
	public void setGetFileWithIdChunkResult(
			GetFileWithIdChunk_v3_ReturnType mGetFileWithIdChunkResult)
	{
		this.mGetFileWithIdChunkResult = mGetFileWithIdChunkResult;
	}
}
