/*
 * Result of one file-chunk fetch. It extends the generic async return type with a document id,
 * source file name, chunk start index and length, the chunk bytes, an optional controller result
 * and the total file size. The chunk start is a long while the chunk length is an int. A single
 * chunk's length is therefore limited to int range, while its offset into the file is not.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;

public class GetFileWithIdChunk_v3_ReturnType extends GenericWebServiceAsyncTaskReturnType
{
    private String mDocumentId;
    private String mSourceFileName;
    private long mChunkStartIndex;
    /**
     * Stored and returned by reference; neither setter nor getter copies the array.
     */
    private byte[] mSourceFileContent;
    private int mChunkLength;
    /**
     * Stays null unless a controller result is set explicitly.
     */
    private WorkstepControllerResult mTypeWriterWorkstepControllerResult = null;
    /**
     * Starts at -1, which no real size can have, so a caller can tell the size was never set.
     */
    private long mFileSize = -1;

    public GetFileWithIdChunk_v3_ReturnType()
    {
    }

    /**
     * Passes the result to the base class; the no-argument constructor leaves it null there.
     */
    public GetFileWithIdChunk_v3_ReturnType(WebServiceResult awsResult)
    {
        super(awsResult);
    }

    public String getDocumentId()
    {
        return mDocumentId;
    }

    public void setDocumentId(String mDocumentId)
    {
        this.mDocumentId = mDocumentId;
    }

    public String getSourceFileName()
    {
        return mSourceFileName;
    }

    public void setSourceFileName(String sourceFileName)
    {
        this.mSourceFileName = sourceFileName;
    }

    public long getChunkStartIndex()
    {
        return mChunkStartIndex;
    }

    public void setChunkStartIndex(long mChunkStartIndex)
    {
        this.mChunkStartIndex = mChunkStartIndex;
    }

    public byte[] getSourceFileContent()
    {
        return mSourceFileContent;
    }

    public void setSourceFileContent(byte[] mSourceFileContent)
    {
        this.mSourceFileContent = mSourceFileContent;
    }

    public int getChunkLength()
    {
        return mChunkLength;
    }

    public void setChunkLength(int mChunkLength)
    {
        this.mChunkLength = mChunkLength;
    }

    public WorkstepControllerResult getTypeWriterWorkstepControllerResult()
    {
        return mTypeWriterWorkstepControllerResult;
    }

    public void setTypeWriterWorkstepControllerResult(WorkstepControllerResult TypeWriterWorkstepControllerResult)
    {
        this.mTypeWriterWorkstepControllerResult = TypeWriterWorkstepControllerResult;
    }

    public long getFileSize()
    {
        return mFileSize;
    }

    public void setFileSize(long FileSize)
    {
        this.mFileSize = FileSize;
    }
}
