package com.evberel.handler;

import com.evberel.enums.BaseResult;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.signature.WorkstepDocument;
import com.evberel.workstepcontroller.ClientLicenseInformation;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;

import java.io.File;
import org.jdom2.Element;

public class WorkstepDocumentHandler
{
    private static int delete = 1;
    private static int deleteAll;

    /**
     * Reads the workstep information (and, if available, the client license information) from the
     * given controller results, writes the workstep information to the workstep's XML file and
     * updates the workstep document. Does nothing if aWSR.mOkInfo is null.
     */
    public static void updateWorkstepDocumentFromWorkstepControllerResult(final WorkstepDocument aWSD, final WebServiceResult aWebServiceResult, final WorkstepControllerResult aWSR, final WorkstepControllerResult aClientLicenseCheck, final boolean aSetWorkstepDocumentInvalid)
        throws UnsupportedWorkstepinformationException, InvalidWorkstepinformationException
    {

        if (aWSR.mOkInfo == null)
        {
            return;
        }

        // Parsed before anything is written, so a malformed or unsupported element throws out of
        // this method and no file is written and the document is not updated.
        final WorkStepInformation workstepInformation = WorkStepInformation.FromXmlElement(aWSR.mOkInfo.getChild("WorkStepInformation"));

        // license information is only taken from a successful license check
        ClientLicenseInformation licenseInformation = null;
        if (aClientLicenseCheck != null)
        {
            // Any failure while reading the license check, for example a null mOkInfo on an ok
            // result, is only logged and leaves licenseInformation null, so the workstep update
            // still goes ahead without license data.
            try
            {
                if ((aClientLicenseCheck.mBaseResult == null) || aClientLicenseCheck.mBaseResult != BaseResult.ok)
                {
                    licenseInformation = null;
                }
                else
                {
                    licenseInformation = ClientLicenseInformation.FromXmlElement(aClientLicenseCheck.mOkInfo.getChild("LicenseInformation"));
                }
            }
            catch (final Exception anException)
            {
                SIGNificantLog.d("updateWorkstepDocumentFromWorkstepControllerResult, GetClientLicenseInformation_v1Wscr was wrong or null: " + anException.getLocalizedMessage());
            }
        }

        // The workstep id is used as a relative path and resolved under the app's internal
        // workstep directory.
        String workstepFilePath = new File(aWSD.getWorkstepId()).getPath();
        workstepFilePath = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepFilePath).toString();
        final Element wsInfoElem = aWSR.mOkInfo.getChild("WorkStepInformation");
        // The raw element is written rather than the parsed object, so the stored file keeps
        // exactly what the server sent.
        XmlHandling.ElementToXmlFileWithAbsoultePathAndFileName(wsInfoElem, workstepFilePath, "WorkStepInformation.xml");
        // Runs only after the XML file has been written.
        updateWorkstepDocumentFromWorkstepInformation(aWSD, aWebServiceResult, workstepInformation, licenseInformation, aSetWorkstepDocumentInvalid);
    }
}
