/*
 * Result of creating a workstep: it adds the created workstep's id to the base class's web service
 * or controller result; neither constructor sets the id, so it stays null until setWorkstepId is
 * called.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceResult;
import com.evberel.workstepcontroller.WorkstepControllerResult;

public class CreateWorkstepResult extends GenericWorkstepControllerReturnTypeClass
{
    private String  mWorkstepId = null; //workstep that is created

    public CreateWorkstepResult(WebServiceResult awsResult)
    {
        super(awsResult);
    }

    public CreateWorkstepResult(WorkstepControllerResult wstepControllerResult)
    {
        super(wstepControllerResult);
    }

    public String getWorkstepId()
    {
        return mWorkstepId;
    }

    public void setWorkstepId(String workstepId)
    {
        mWorkstepId = workstepId;
    }
}
