/*
 * Mutable parameter bundle for fetching one chunk of a file by id: the file id, the chunk's start
 * index and length, the WebService to call, a transaction information XML string, and a flag
 * asking for document content information. Fields start as null or zero, and the flag starts as
 * false; setters store values as given.
 */
package com.evberel.webservice.thread;

import com.evberel.webservice.WebService;

public class GetFileWithIdChunk_v3_Parameters
{
    private String mFileId;
    /**
     * Start index and length are longs, so offsets past the int range can be expressed.
     */
    private long mStartIdx;
    private long mLength;
    private WebService mWebService;
    private String mTransactionInformationXMLString;
    /**
     * False by default, so document content information is only requested when a caller sets it.
     */
    private boolean mNeedDocumentContentInformation = false;

    public String getFileId()
    {
        return mFileId;
    }

    public void setFileId(String fileId)
    {
        mFileId = fileId;
    }

    public long getStartIdx()
    {
        return mStartIdx;
    }

    public void setStartIdx(long startIdx)
    {
        mStartIdx = startIdx;
    }

    public long getLength()
    {
        return mLength;
    }

    public void setLength(long length)
    {
        mLength = length;
    }

    public WebService getWebService()
    {
        return mWebService;
    }

    public void setWebService(WebService webService)
    {
        mWebService = webService;
    }

    public String getTransactionInformationXMLString()
    {
        return mTransactionInformationXMLString;
    }

    public void setTransactionInformationXMLString(String mTransactionInformationXMLString)
    {
        this.mTransactionInformationXMLString = mTransactionInformationXMLString;
    }

    public boolean isDocumentContentInformationNeeded()
    {
        return mNeedDocumentContentInformation;
    }

    public void setNeedDocumentContentInformation(boolean mNeedDocumentContentInformation)
    {
        this.mNeedDocumentContentInformation = mNeedDocumentContentInformation;
    }
}
