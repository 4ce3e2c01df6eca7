/*
 * Holds the outcome of a workstep controller operation as a controller result, a web service
 * result and an exception, any of which may be null. Five constructors cover the combinations.
 * Those taking only one kind of result set the other kind to null. Those taking no exception leave
 * it null. Setters let a caller change any part later, and CreateWorkstepResult builds on this
 * class.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;

public class GenericWorkstepControllerReturnTypeClass
{
    private WorkstepControllerResult    mWorkstepControllerResult;
    private WebServiceResult mWebServiceResult;
    private Exception mException;

    public GenericWorkstepControllerReturnTypeClass(WorkstepControllerResult wstepControllerResult)
    {
        mWorkstepControllerResult = wstepControllerResult;
        mWebServiceResult = null;
    }

    /**
     * Web-service-side result with its exception; the controller result is explicitly null.
     */
    public GenericWorkstepControllerReturnTypeClass(WebServiceResult awsResult, Exception ex)
    {
        mWorkstepControllerResult = null;
        mWebServiceResult = awsResult;
        mException = ex;
    }

    public GenericWorkstepControllerReturnTypeClass(WebServiceResult result)
    {
        mWorkstepControllerResult = null;
        mWebServiceResult = result;
    }

    /**
     * Stores all three as given; none of them is checked for null.
     */
    public GenericWorkstepControllerReturnTypeClass(WorkstepControllerResult wstepControllerResult, WebServiceResult awsResult, Exception ex)
    {
        mWorkstepControllerResult = wstepControllerResult;
        mWebServiceResult = awsResult;
        mException = ex;

    }

    public GenericWorkstepControllerReturnTypeClass(WorkstepControllerResult wstepControllerResult, WebServiceResult awsResult)
    {
        mWorkstepControllerResult = wstepControllerResult;
        mWebServiceResult = awsResult;
    }

    public WorkstepControllerResult getWorkstepControllerResult()
    {
        return mWorkstepControllerResult;
    }

    public void setWorkstepControllerResult(WorkstepControllerResult workstepControllerResult)
    {
        mWorkstepControllerResult = workstepControllerResult;
    }

    public WebServiceResult getWebServiceResult()
    {
        return mWebServiceResult;
    }

    public void setWebServiceResult(WebServiceResult webServiceResult)
    {
        mWebServiceResult = webServiceResult;
    }

    public Exception getException()
    {
        return mException;
    }

    public void setException(Exception ex)
    {
        this.mException = ex;
    }

}
