/*
 * Extends the file-chunk parameters with PDF-specific context: a workstep id, the workstep's web
 * service request data, a document reference number, a WebServiceCall value, a send/export file
 * mode and a DocumentContentNeeded4 mode. Only the reference number has a default, 1. The other
 * added fields stay null until set, and the inherited chunk fields keep their own defaults.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.WebServiceCall;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

public class GetPDFFileWithIdChunk_v3_Parameters extends GetFileWithIdChunk_v3_Parameters
{
    private String mWorkstepId;
    private WorkstepWebserviceRequestData mWorkstepWebserviceRequestData;
    /**
     * Defaults to 1, so a caller who never sets it targets reference number 1.
     */
    private int mDocRefNumber = 1;
    /**
     * Typed as WebServiceCall, though its accessors call it SendOrSave.
     */
    private WebServiceCall mSendOrSave;
    private SendOrExportFileMode mSendOrExportFileMode;
    private DocumentContentNeeded4 mSave4Mode;

    public String getWorkstepId()
    {
        return mWorkstepId;
    }

    public void setWorkstepId(String workstepId)
    {
        mWorkstepId = workstepId;
    }

    public WorkstepWebserviceRequestData getWorkstepWebserviceRequestData()
    {
        return mWorkstepWebserviceRequestData;
    }

    public void setWorkstepWebserviceRequestData(WorkstepWebserviceRequestData workstepWebserviceRequestData)
    {
        mWorkstepWebserviceRequestData = workstepWebserviceRequestData;
    }

    public WebServiceCall getSendOrSave()
    {
        return mSendOrSave;
    }

    public void setSendOrSave(WebServiceCall sendOrSave)
    {
        mSendOrSave = sendOrSave;
    }

    public SendOrExportFileMode getSendOrExportFileMode()
    {
        return mSendOrExportFileMode;
    }

    public void setSendOrExportFileMode(SendOrExportFileMode sendOrExportFileMode)
    {
        mSendOrExportFileMode = sendOrExportFileMode;
    }

    public DocumentContentNeeded4 getSave4Mode()
    {
        return mSave4Mode;
    }

    public void setSave4Mode(DocumentContentNeeded4 save4Mode)
    {
        mSave4Mode = save4Mode;
    }

    public int getDocRefNumber()
    {
        return mDocRefNumber;
    }

    public void setDocRefNumber(int docRefNumber)
    {
        this.mDocRefNumber = docRefNumber;
    }

}
