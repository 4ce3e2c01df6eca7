/*
 * Plain holder for the outcome of a web service async task: a WebServiceResult, a task id and an
 * exception. The no-argument constructor leaves all three null. The other constructor sets only
 * the result, so the task id and exception must be added through their setters.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;

public class GenericWebServiceAsyncTaskReturnType
{
    private WebServiceResult    mResult;
    private String              mTaskID;
    private Exception mException;

    public GenericWebServiceAsyncTaskReturnType(WebServiceResult result)
    {
        mResult = result;
    }

    public GenericWebServiceAsyncTaskReturnType()
    {
    }

    public WebServiceResult getResult()
    {
        return mResult;
    }

    public void setResult(WebServiceResult result)
    {
        this.mResult = result;
    }

    public String getTaskID()
    {
        return mTaskID;
    }

    public void setTaskID(String mTaskID)
    {
        this.mTaskID = mTaskID;
    }

    public Exception getException()
    {
        return mException;
    }

    public void setException(Exception mException)
    {
        this.mException = mException;
    }

}
