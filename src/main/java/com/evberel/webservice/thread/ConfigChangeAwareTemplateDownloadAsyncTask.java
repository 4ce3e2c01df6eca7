/*
 * Downloads one part of a workstep template from a web service on a background thread and reports
 * the outcome to a listener. doInBackground reads the call type from mTemplateDownloadParameters
 * and hands off to one retrieve method. Each of those methods fills the shared
 * mTemplateDownloadResult and sets mWebServiceResult, which is copied into the result at the end;
 * onPostExecute then passes that object to the listener. The workstep-information path saves
 * workstepInformation.xml, and the original-configuration path reads that file back to rewrite the
 * downloaded configuration, so the first must have run for the template directory before the
 * second. Other paths fetch whole PDF documents, file chunks or their metadata, image ids and
 * single page images.
 */
package com.evberel.webservice.thread;

import android.graphics.PointF;

import com.evberel.enums.BaseResult;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.PdfFormFieldType;
import com.evberel.enums.PositionReferenceCorner;
import com.evberel.enums.TaskType;
import com.evberel.enums.WebServiceResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.Calculate;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.XmlHandling;
import com.evberel.pdf.exceptions.NoInternetException;
import com.evberel.signature_sdk.R;
import com.evberel.webservice.OutOfMemoryException;
import com.evberel.webservice.WebService;
import com.evberel.workstepcontroller.CheckBox;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.ListBoxItem;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.PictureAnnotationConfiguration;
import com.evberel.workstepcontroller.RadioButton;
import com.evberel.workstepcontroller.ReadingTask;
import com.evberel.workstepcontroller.ReadingTaskPosition;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.TextBox;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepControllerResult;

import exceptions.InvalidWorkstepinformationException;
import exceptions.NtlmAuthenticationException;
import exceptions.UnsupportedWorkstepinformationException;
import exceptions.WebServiceSoapFaultException;
import exceptions.WebServiceWrongResultException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;
import org.kobjects.base64.Base64;
import org.repackage.xmlpull.v1.XmlPullParserException;

/**
 * ConfigChangeAwareAsyncTask for retrieving the workstep template data from the server.
 * 
 */
public class ConfigChangeAwareTemplateDownloadAsyncTask extends ConfigChangeAwareAsyncTask<Void, Void, TemplateDownloadReturnType>
{
    /**
     * The TemplateDownloadParameters object.
     */
    public TemplateDownloadParameters mTemplateDownloadParameters = null;
    /**
     * The TemplateDownloadReturnType object, used for returning all data and result information after execution has finished.
     */
    public TemplateDownloadReturnType mTemplateDownloadResult = null;
    /**
     * The transaction information as xml string.
     */
    public String mTransactionInformationXMLString = null;
    /**
     * The retrieved list of workstep controller results. Will be only filled for workstep pdf downloading, empty for all other sync behaviors.
     */
    public ArrayList<WorkstepControllerResult> mWorkstepControllerResultList = null;
    /**
     * The filename of the WorkstepInformation.xml.
     */
    public static final String WORKSTEP_INFORMATION_FILENAME = "workstepInformation.xml";
    /**
     * The xml root node in originalWorkstepConfiguration.xml file containing the <b>workstepconfiguration</b> information.
     */
    public static final String XmlRootNodeWorkstepConfiguration = "workstepConfiguration";
    /**
     * The filename of the originalWorkstepConfiguration.xml.
     */
    public static final String WORKSTEP_CONFIGURATION_FILENAME = "originalWorkstepConfiguration.xml";
    /**
     * Private member used for storing the result of the WebService call.
     */
    private WebServiceResult mWebServiceResult;
    /**
     * Private member used for storing the result of the GetClientLicenseInformation_v1 WebService call.
     */
    private WebServiceResult mGetClientLicenseInformation_v1WebServiceResult;

    /**
     * Constructor which directly accepts the listener.
     * 
     * @param listener
     *            Object implementing the ConfigChangeAwareAsyncTaskListener interface.
     */
    public ConfigChangeAwareTemplateDownloadAsyncTask(ConfigChangeAwareAsyncTaskListener listener)
    {
        // The list is created here so that clone can copy it with the ArrayList copy constructor
        // and so that it is never null before a PDF download fills it; every later read of the
        // list relies on this.
        super(listener);
        mWorkstepControllerResultList = new ArrayList<WorkstepControllerResult>();
    }

    /**
     * Clones the current ConfigChangeAwareTemplateDownloadAsyncTask object.
     */
    @Override
    public ConfigChangeAwareTemplateDownloadAsyncTask clone()
    {
        // create the new object
        ConfigChangeAwareTemplateDownloadAsyncTask result = new ConfigChangeAwareTemplateDownloadAsyncTask(
                mListener);
        // copy the base member values
        cloneBaseMembers(result);
        // copy the task specific values
        result.mLastWebServiceCall = this.mLastWebServiceCall;
        result.mTaskID = this.mTaskID;
        // Parameters, the result object and the transaction XML are shared by reference between
        // the original and the clone, so a change made through one is seen by the other; only the
        // two result codes and the call type are copied as plain values.
        result.mTemplateDownloadParameters = this.mTemplateDownloadParameters;
        result.mTemplateDownloadResult = this.mTemplateDownloadResult;
        result.mTransactionInformationXMLString = this.mTransactionInformationXMLString;
        result.mWebServiceResult = this.mWebServiceResult;
        result.mGetClientLicenseInformation_v1WebServiceResult = this.mGetClientLicenseInformation_v1WebServiceResult;
        // The clone gets its own ArrayList, so adding to or clearing one task's list leaves the
        // other's alone, but the WorkstepControllerResult entries inside are the same objects in
        // both lists.
        result.mWorkstepControllerResultList = new ArrayList<WorkstepControllerResult>(this.mWorkstepControllerResultList);

        return result;
    }

    /**
     * Hook method, called before the task starts.
     */
    @Override
    protected void onPreExecute()
    {
        // Only delegates to the base class, so any preparation before the background work happens
        // there.
        super.onPreExecute();
    }

    /**
     * Executes the AsyncTask on a provided Executor.
     */
    @Override
    public void start(Executor exec)
    {
        // No arguments are passed because the task takes Void parameters; all input comes from
        // mTemplateDownloadParameters and mTransactionInformationXMLString, which should be set
        // before start. If the parameter object is still null, the run ends at once with
        // WebService_Unknown_Error.
        executeOnExecutor(exec);
    }

    /**
     * Main method, performs the requested WebService call and processes its results.
     * 
     */
    @Override
    protected TemplateDownloadReturnType doInBackground(Void... params)
    {
        SIGNificantLog
                .d("ConfigChangeAwareTemplateDownloadAsyncTask, doInBackground, id= " + mTaskID + ", webservicecall= " + mLastWebServiceCall);
        // check if all needed objects are available
        if (mTemplateDownloadParameters == null)
        {
            // Without parameters no call can be made, so the method returns straight away. The
            // error code is given to the constructor here instead of going through
            // mWebServiceResult, which stays untouched, and the task id is still set so the
            // listener can match the answer to its request.
            mTemplateDownloadResult = new TemplateDownloadReturnType(WebServiceResult.WebService_Unknown_Error);
            mTemplateDownloadResult.setTaskID(mTaskID);
            return mTemplateDownloadResult;
        }
        else
        {
            // create the object for the result
            mTemplateDownloadResult = new TemplateDownloadReturnType();
            mTemplateDownloadResult.setTaskID(mTaskID);
            // The call type is stored before the switch so that clone and the log line in
            // onPostExecute's flow can use it; the log line at the top of this method still shows
            // the previous value, because it runs before this assignment.
            mLastWebServiceCall = mTemplateDownloadParameters.getWebServiceToCall();
            // according to which webservice call should be executed, perform the needed actions
            switch (mLastWebServiceCall)
            {
                // Each case works by side effect: it fills fields of mTemplateDownloadResult and
                // sets mWebServiceResult, and returns nothing that is used here. The boolean from
                // retrieveOriginalWorkstepConfiguration is not read.
                case GetWorkstepInformation_v2:
                    retrieveWorkstepInformation();
                    break;
                case GetOriginalWorkstepConfiguration_v1:
                    retrieveOriginalWorkstepConfiguration();
                    break;
                case GetDocumentContent_v3:
                    retrievePdfFiles();
                    break;
                case GetFileWithIdChunk_v3:
                    retrievePdfFileChunked();
                    break;
                case GetWorkstepDocumentImages_v2:
                    retrieveDocumentImageIds();
                    break;
                case RetrievePagePNG:
                    retrieveDocumentImage();
                    break;
                // An unknown call type makes no request and leaves mWebServiceResult as it was,
                // which is null on a task that has never run a call and was not cloned; that value
                // is still written into the result below.
                default:
                    break;
            }
        }

        // set the result in all cases to the TemplateDownloadReturnType object
        mTemplateDownloadResult.setResult(mWebServiceResult);
        // return these object
        return mTemplateDownloadResult;
    }

    /**
     * Retrieves the workstep information calling GetWorkstepInformation WebService call.
     */
    private void retrieveWorkstepInformation()
    {
        // retrieve workstep information via call to the GetWorkstepInformation WebService call
        GenericWorkstepControllerReturnTypeClass tmpget_v2Result =
                AsyncMethods.getWorkstepInformation_v2(mTemplateDownloadParameters.getTemplate().getOriginalWorkstepId(),
                        mTemplateDownloadParameters.getWebService(), mTransactionInformationXMLString);
        // The controller result and exception are stored even when the call failed, so the
        // listener can look at the server's error details as well as the result code.
        WorkstepControllerResult tmpworkstepControllerResult = tmpget_v2Result.getWorkstepControllerResult();
        mTemplateDownloadResult.setWorkstepControllerResult(tmpworkstepControllerResult);
        // The result code comes only from the workstep information call; the license call below
        // has its own field and does not change it.
        mWebServiceResult = tmpget_v2Result.getWebServiceResult();
        mTemplateDownloadResult.setException(tmpget_v2Result.getException());

        // retrieve client license information via call to the GetClientLicenseInformation WebService call
        GenericWorkstepControllerReturnTypeClass tmpresult =
                AsyncMethods.getClientLicenseInformation_v1(mTemplateDownloadParameters.getWebService(), mTransactionInformationXMLString);
        // The license information is kept both in the return object and in
        // mGetClientLicenseInformation_v1WebServiceResult; a failed license call leaves the
        // overall result code and the saved file as they would be without it.
        mTemplateDownloadResult.setClientLicenseInformation_v1WorkstepControllerResult(tmpresult.getWorkstepControllerResult());
        mGetClientLicenseInformation_v1WebServiceResult = tmpresult.getWebServiceResult();

        // A file is written only when the server answered with ok info. A null controller result
        // or a missing mOkInfo writes nothing and keeps whatever result code the call produced.
        if (tmpworkstepControllerResult != null && tmpworkstepControllerResult.mOkInfo != null)
        {
            // retrieve the child node <WorkStepInformation>..</WorkStepInformation> from the XmlDocument
            Element wsInfoXmlElem = tmpworkstepControllerResult.mOkInfo.getChild("WorkStepInformation");

            // Doublecheck if retrieved information if ok
            if (wsInfoXmlElem != null)
            {
                // save workstep info
                if (!saveWorkstepInformation(XmlHandling.elementToString(updateWorkstepInformation(wsInfoXmlElem))))
                {
                    // Reached when the XML could not be written to the template directory, even if
                    // the web service call itself succeeded; the element has already been changed
                    // in place by updateWorkstepInformation by then.
                    mWebServiceResult = WebServiceResult.WebService_Unknown_Error;
                }
            }
            else
            {
                // An ok answer that lacks a WorkStepInformation child is treated as an error,
                // because there is nothing to save for the template.
                mWebServiceResult = WebServiceResult.WebService_Unknown_Error;
            }
        }
    }

    /**
     * Changes the given element in place and returns the same reference, so the caller's element
     * and the document around it both see the added fields and the reset UndoLastAction value.
     */
    private Element updateWorkstepInformation(Element workstepInformationElement)
    {
        // Unsigned ad hoc signature fields are appended under signatureTemplate, and the element
        // is created if the server response lacked it. A null or empty list means there is
        // nothing to add.
        ArrayList<Element> unsignedAdhocSignFields = mTemplateDownloadParameters.getUnsignedAdhocSignFields();
        if (unsignedAdhocSignFields != null && !unsignedAdhocSignFields.isEmpty())
        {
            Element signatureTemplateElement = workstepInformationElement.getChild("signatureTemplate");
            if (signatureTemplateElement == null)
            {
                signatureTemplateElement = new Element("signatureTemplate");
                workstepInformationElement.addContent(signatureTemplateElement);
            }
            for (Element adhoc : unsignedAdhocSignFields)
            {
                // The parameter's Element objects themselves are attached, not copies. JDOM
                // refuses to add an element that already has a parent, so these elements must be
                // free of any parent when this runs.
                signatureTemplateElement.addContent(adhoc);
            }
        }

        // Picture fields follow the same rule as signature fields, with PictureAnnotationTaskInfo
        // as the container that is created when the response lacks it.
        ArrayList<Element> uncompletedAdhocPictureFields = mTemplateDownloadParameters.getUncompletedAdhocPictureFields();
        if (uncompletedAdhocPictureFields != null && !uncompletedAdhocPictureFields.isEmpty())
        {
            Element pictureAnnotationTaskInfoElement = workstepInformationElement.getChild("PictureAnnotationTaskInfo");
            if (pictureAnnotationTaskInfoElement == null)
            {
                pictureAnnotationTaskInfoElement = new Element("PictureAnnotationTaskInfo");
                workstepInformationElement.addContent(pictureAnnotationTaskInfoElement);
            }
            for (Element adhoc : uncompletedAdhocPictureFields)
            {
                pictureAnnotationTaskInfoElement.addContent(adhoc);
            }
        }

        // The XPath is evaluated against the whole document that holds the element, so the leading
        // double slash finds the first element named by
        // CurrentPossibleActionTypes.UndoLastAction.toString() anywhere in the server response,
        // not only below WorkStepInformation.
        XPathFactory xpathFac = XPathFactory.instance();
        XPathExpression<Object> expression =
                xpathFac.compile("//" + CurrentPossibleActionTypes.UndoLastAction.toString());
        Object result = expression.evaluateFirst(workstepInformationElement.getDocument());
        // The exact class check skips matches that are not elements, such as text or attribute
        // nodes. Only the first match is reset, and its text becomes the string "0".
        if (result != null && result.getClass() == Element.class)
        {
            Element undoLastActionElement = (Element) result;
            undoLastActionElement.setText("0");
        }

        return workstepInformationElement;
    }

    /**
     * Retrieves the workstep configuration calling GetOriginalWorkstepConfiguration WebService call.
     */
    private boolean retrieveOriginalWorkstepConfiguration()
    {
        // retrieve workstep configuration via call to the GetOriginalWorkstepConfiguration WebService call
        GenericWorkstepControllerReturnTypeClass generictmpget_v1Result =
                AsyncMethods.getOriginalWorkstepConfiguration_v1(mTemplateDownloadParameters.getWebService(),
                        mTemplateDownloadParameters.getTemplate().getOriginalWorkstepId(),
                        mTransactionInformationXMLString);
        // As with the workstep information, the controller result, result code and exception are
        // all stored before the answer is checked, so a failing call still delivers its details.
        WorkstepControllerResult tmpworkstepControllerResult = generictmpget_v1Result.getWorkstepControllerResult();
        mTemplateDownloadResult.setWorkstepControllerResult(tmpworkstepControllerResult);
        mWebServiceResult = generictmpget_v1Result.getWebServiceResult();
        mTemplateDownloadResult.setException(generictmpget_v1Result.getException());

        // The method returns false only when the configuration element is missing or saving fails.
        // A call that failed outright, leaving no ok info, still returns true and keeps the call's
        // own error code.
        if (tmpworkstepControllerResult != null && tmpworkstepControllerResult.mOkInfo != null)
        {
            // retrieve the child node <workstepConfiguration>..</workstepConfiguration> from the XmlDocument
            Element wsConfigXmlElem =
                    tmpworkstepControllerResult.mOkInfo.getChild(ConfigChangeAwareTemplateDownloadAsyncTask.XmlRootNodeWorkstepConfiguration);

            // Doublecheck if retrieved information if ok
            if (wsConfigXmlElem != null)
            {

                // save workstep configuration
                if (!saveOriginalWorkstepConfiguration(
                        XmlHandling.elementToString(updateOriginalWorkstepConfiguration(wsConfigXmlElem))))
                {
                    // saveOriginalWorkstepConfiguration returns false for a null string or a
                    // failed write, and either case ends here with WebService_Unknown_Error.
                    mWebServiceResult = WebServiceResult.WebService_Unknown_Error;
                    return false;
                }
            }
            else
            {
                // An ok answer without the workstepConfiguration child cannot be saved and is
                // treated as an error.
                mWebServiceResult = WebServiceResult.WebService_Unknown_Error;
                return false;
            }
        }

        return true;
    }

    /**
     * Merges the state saved in workstepInformation.xml into the freshly downloaded original
     * configuration, changing it in place. Positions, sizes and form values are copied over,
     * completed signatures, pictures and tasks are removed, and unfinished ad hoc signature and
     * picture fields are added back together with new tasks. Returns the element it was given, or
     * null when the saved information cannot be read or parsed.
     */
    private Element updateOriginalWorkstepConfiguration(Element originalWorkstepConfigurationElement)
    {
        // Declared outside the try so that the finally block can close it on every exit path,
        // including the early returns.
        FileInputStream fs = null;
        try
        {
            WorkStepInformation originalWorkstepInfo = null;
            Element workstepInfoElement;
            try
            {
                // Reads the file written by saveWorkstepInformation, so a
                // GetWorkstepInformation_v2 run for the same template directory must have happened
                // first. Any failure here, a missing file included, is logged and makes the method
                // return null.
                fs = new FileInputStream(mTemplateDownloadParameters.getTemplate().getTemplateDirectory()
                        + File.separator + ConfigChangeAwareTemplateDownloadAsyncTask.WORKSTEP_INFORMATION_FILENAME);
                workstepInfoElement = XmlHandling.LoadXmlConfigFromFile(fs);
            }
            catch (Exception e)
            {
                SIGNificantLog.e("Significant",
                        "ConfigChangeAwareTemplateDownloadAsyncTask, updateOriginalWorkstepConfiguration: Error reading file: "
                                + e.toString(),
                        e);
                return null;
            }
            // The stream is closed as soon as the XML is loaded and then set to null, so the
            // finally block only has a stream left to close on the early-return path above.
            GeneralUtils.closeQuietly(fs);
            fs = null;

            try
            {
                // Parsing into a WorkStepInformation gives typed access to the signatures,
                // pictures, form fields, tasks, reading tasks and page sizes that every step below
                // compares against.
                originalWorkstepInfo = WorkStepInformation.FromXmlElement(workstepInfoElement);

                if (originalWorkstepInfo == null)
                {
                    SIGNificantLog.e("Significant",
                            "ConfigChangeAwareTemplateDownloadAsyncTask, updateOriginalWorkstepConfiguration: wsInfo = null",
                            null);
                    return null;
                }
            }
            catch (UnsupportedWorkstepinformationException e)
            {
                SIGNificantLog.e("Significant",
                        "ConfigChangeAwareTemplateDownloadAsyncTask, updateOriginalWorkstepConfiguration: Error parsing workstep info: "
                                + e.toString(),
                        e);
                return null;
            }
            catch (InvalidWorkstepinformationException e)
            {
                SIGNificantLog.e("Significant",
                        "ConfigChangeAwareTemplateDownloadAsyncTask, updateOriginalWorkstepConfiguration: Error parsing workstep info: "
                                + e.toString(),
                        e);
                return null;
            }

            // A signature counts as completed only when it is marked so and its id does not start
            // with "adhoc_". Completed ad hoc signatures are therefore never collected here and
            // never cause a removal in the steps below.
            ArrayList<Sig> completedSigs = new ArrayList<Sig>();
            for (Sig sig : originalWorkstepInfo.mSignaturesInfo.mSignatures)
            {
                if (sig.mIsCompleted && !sig.mId.startsWith("adhoc_"))
                {
                    completedSigs.add(sig);
                }
            }

            XPathFactory xpathFac = XPathFactory.instance();
            // Selects every sig element under workstepConfiguration/signatureTemplate anywhere in
            // the document. The unchecked cast assumes each match is an Element.
            XPathExpression<Object> expression =
                    xpathFac.compile(
                            "//" + ConfigChangeAwareTemplateDownloadAsyncTask.XmlRootNodeWorkstepConfiguration
                                    + "/signatureTemplate/sig");
            List<Element> xmlSignaturesElementList = (List<Element>) (List<?>) expression.evaluate(originalWorkstepConfigurationElement.getDocument());

            List<Element> completedXmlSignaturesElementList = new ArrayList<Element>();
            Element sigTemplateElement = null;
            // Each configuration signature whose id matches a completed signature is marked for
            // removal, and its parent becomes the container used below. With several matches, the
            // parent of the last one found wins.
            for (Element sig : xmlSignaturesElementList)
            {
                Attribute sigIdAttr = sig.getAttribute("id");
                for (Sig completedSig : completedSigs)
                {
                    if (completedSig.mId.equals(sigIdAttr.getValue()))
                    {
                        sigTemplateElement = sig.getParentElement();
                        completedXmlSignaturesElementList.add(sig);
                        break;
                    }
                }
            }
            // A copy of the full list is taken for the position update, which visits completed
            // signatures too, even though they are removed afterwards.
            ArrayList<Element> allXmlSigElements = new ArrayList<Element>(xmlSignaturesElementList);

            // When no completed signature was found, the container falls back to the first
            // signatureTemplate element, so that ad hoc fields can still be added to it.
            if (sigTemplateElement == null)
            {
                XPathExpression<Object> templateParentExpression =
                        xpathFac.compile(
                                "//" + ConfigChangeAwareTemplateDownloadAsyncTask.XmlRootNodeWorkstepConfiguration
                                        + "/signatureTemplate");
                List<Object> allXmlElements = templateParentExpression.evaluate(originalWorkstepConfigurationElement.getDocument());
                if (allXmlElements != null && allXmlElements.size() > 0)
                {
                    sigTemplateElement = (Element) allXmlElements.get(0);
                }
            }

            // With no signatureTemplate at all, no positions are updated, nothing is removed and
            // no ad hoc signature is added.
            if (sigTemplateElement != null)
            {
                for (Element sig : allXmlSigElements)
                {
                    Attribute sigIdAttr = sig.getAttribute("id");
                    if (originalWorkstepInfo.mSignaturesInfo != null && originalWorkstepInfo.mSignaturesInfo.mSignatures != null)
                    {
                        for (Sig wsiSig : originalWorkstepInfo.mSignaturesInfo.mSignatures)
                        {
                            if (wsiSig.mId.equals(sigIdAttr.getValue()))
                            {
                                // Page sizes are indexed by document index, so the signature's
                                // page within its document reference is first turned into that
                                // index.
                                int docRefnumber = originalWorkstepInfo.getDocumentIndexForPageIndexInDocReference(wsiSig.mPage, wsiSig.getDocRefNumber());
                                // Page sizes are rounded to whole numbers before the conversion;
                                // for example, a width of 595.3 becomes 595.0 and a height of
                                // 841.9 becomes 842.0.
                                float xPagePixelWidth =
                                        (Math.round(originalWorkstepInfo.mPageSizes.get(docRefnumber).getWidth()));
                                float yPagePixelHeight =
                                        (Math.round(originalWorkstepInfo.mPageSizes.get(docRefnumber).getHeight()));
                                // Converts the stored origin from the corner the saved information
                                // uses to the corner named in the template's
                                // positionReferenceCorner text. That text must exactly match a
                                // PositionReferenceCorner constant name, as valueOf requires.
                                PointF updatedPosition =
                                        Calculate.getUpdatedPositionForReferenceCorners(wsiSig.mX, wsiSig.mY,
                                                wsiSig.mWidth, wsiSig.mHeight, xPagePixelWidth, yPagePixelHeight,
                                                originalWorkstepInfo.mSignaturesInfo.mPositionReferenceCorner,
                                                PositionReferenceCorner.valueOf(sigTemplateElement.getChildTextTrim("positionReferenceCorner")));
                                sig.getChild("positionX").setText(String.valueOf(updatedPosition.x));
                                sig.getChild("positionY").setText(String.valueOf(updatedPosition.y));
                                // Width and height are copied unchanged, because only the origin
                                // depends on the reference corner.
                                sig.getChild("width").setText(String.valueOf(wsiSig.mWidth));
                                sig.getChild("height").setText(String.valueOf(wsiSig.mHeight));
                                break;
                            }
                        }
                    }
                }

                // Removal happens after the loops, and the loops run over separate XPath result
                // lists, so taking elements out of the tree does not disturb the iteration.
                for (Element sig : completedXmlSignaturesElementList)
                {
                    sigTemplateElement.removeContent(sig);
                }

                ArrayList<Element> unsignedAdhocSignFields = mTemplateDownloadParameters.getUnsignedAdhocSignFields();
                if (unsignedAdhocSignFields != null)
                {
                    for (Element xmlAdhocSig : unsignedAdhocSignFields)
                    {
                        try
                        {
                            // Ad hoc fields are parsed with Sig.FromXmlElement to get their page,
                            // document reference and geometry. Their coordinates are taken as
                            // relative to the lower-left corner and converted to the template's
                            // corner.
                            Sig adhocSig = Sig.FromXmlElement(xmlAdhocSig);
                            int docRefnumber = originalWorkstepInfo.getDocumentIndexForPageIndexInDocReference(adhocSig.mPage, adhocSig.getDocRefNumber());
                            float xPagePixelWidth =
                                    (Math.round(originalWorkstepInfo.mPageSizes.get(docRefnumber).getWidth()));
                            float yPagePixelHeight =
                                    (Math.round(originalWorkstepInfo.mPageSizes.get(docRefnumber).getHeight()));
                            PointF updatedPosition =
                                    Calculate.getUpdatedPositionForReferenceCorners(adhocSig.mX, adhocSig.mY,
                                            adhocSig.mWidth, adhocSig.mHeight, xPagePixelWidth, yPagePixelHeight,
                                            PositionReferenceCorner.Lower_Left,
                                            PositionReferenceCorner.valueOf(sigTemplateElement.getChildTextTrim("positionReferenceCorner")));
                            Element xmlSigClone = xmlAdhocSig.clone();
                            xmlSigClone.detach();
                            xmlSigClone.getChild("positionX").setText(String.valueOf(updatedPosition.x));
                            xmlSigClone.getChild("positionY").setText(String.valueOf(updatedPosition.y));
                            // The clone is added, not the caller's element, so the parameter list
                            // keeps its original coordinates. A field that Sig.FromXmlElement
                            // rejects with UnsupportedWorkstepinformationException is left out,
                            // and the loop goes on with the next one.
                            sigTemplateElement.addContent(xmlSigClone);
                        }
                        catch (UnsupportedWorkstepinformationException e)
                        {
                        }
                    }
                }
            }

            // Pictures follow the signature scheme: completed configurations whose ids do not
            // start with "adhoc_" are removed later. The null check guards only the for loop
            // below, which is its sole body.
            ArrayList<PictureAnnotationConfiguration> completedPictureConfigs = new ArrayList<PictureAnnotationConfiguration>();
            if (originalWorkstepInfo.mPicturesInfo != null)
            for (PictureAnnotationConfiguration picAnnotationConfig : originalWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig)
            {
                if (picAnnotationConfig.mIsCompleted && !picAnnotationConfig.mId.startsWith("adhoc_"))
                {
                    completedPictureConfigs.add(picAnnotationConfig);
                }
            }

            expression =
                    xpathFac.compile(
                            "//" + ConfigChangeAwareTemplateDownloadAsyncTask.XmlRootNodeWorkstepConfiguration
                                    + "/PictureAnnotationTaskInfo/PictureAnnotationConfiguration");
            // Selects every PictureAnnotationConfiguration under
            // workstepConfiguration/PictureAnnotationTaskInfo anywhere in the document, with the
            // same unchecked cast to Element.
            List<Element> xmlIndividualPictureElementList = (List<Element>) (List<?>) expression.evaluate(originalWorkstepConfigurationElement.getDocument());

            List<Element> completedXmlIndividualPictureElementList = new ArrayList<Element>();
            Element picturesTemplateElement = null;
            for (Element picture : xmlIndividualPictureElementList)
            {
                Attribute pictureIdAttr = picture.getAttribute("id");

                // Picture geometry is written as attributes of a Position child, unlike
                // signatures, which use child elements. A missing Position element is created with
                // all four attributes.
                if (originalWorkstepInfo.mPicturesInfo != null && originalWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig != null)
                {
                    for (PictureAnnotationConfiguration wsiPic : originalWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig)
                    {
                        if (wsiPic.mId.equals(pictureIdAttr.getValue()))
                        {
                            Element positionElement = picture.getChild("Position");
                            if (positionElement != null)
                            {
                                // An existing Position element must already carry all four
                                // attributes, since each one is looked up and given a new value
                                // rather than created.
                                positionElement.getAttribute("positionX").setValue(String.valueOf(wsiPic.mPositionX));
                                positionElement.getAttribute("positionY").setValue(String.valueOf(wsiPic.mPositionY));
                                positionElement.getAttribute("width").setValue(String.valueOf(wsiPic.mWidth));
                                positionElement.getAttribute("height").setValue(String.valueOf(wsiPic.mHeight));
                            }
                            else
                            {
                                positionElement = new Element("Position");
                                positionElement.setAttribute("positionX", String.valueOf(wsiPic.mPositionX));
                                positionElement.setAttribute("positionY", String.valueOf(wsiPic.mPositionY));
                                positionElement.setAttribute("width", String.valueOf(wsiPic.mWidth));
                                positionElement.setAttribute("height", String.valueOf(wsiPic.mHeight));
                                picture.addContent(positionElement);
                            }
                            break;
                        }
                    }
                }

                // The position update above runs before this removal check, so completed pictures
                // are updated too before they are taken out.
                for (PictureAnnotationConfiguration completedPic : completedPictureConfigs)
                {
                    if (completedPic.mId.equals(pictureIdAttr.getValue()))
                    {
                        picturesTemplateElement = picture.getParentElement();
                        completedXmlIndividualPictureElementList.add(picture);
                        break;
                    }
                }
            }

            // As with signatures, the container falls back to the first PictureAnnotationTaskInfo
            // element when no completed picture pointed to one.
            if (picturesTemplateElement == null)
            {
                XPathExpression<Object> templateParentExpression =
                        xpathFac.compile(
                                "//" + ConfigChangeAwareTemplateDownloadAsyncTask.XmlRootNodeWorkstepConfiguration
                                        + "/PictureAnnotationTaskInfo");
                List<Object> allXmlElements = templateParentExpression.evaluate(originalWorkstepConfigurationElement.getDocument());
                if (allXmlElements != null && allXmlElements.size() > 0)
                {
                    picturesTemplateElement = (Element) allXmlElements.get(0);
                }
            }

            // Without any PictureAnnotationTaskInfo element, nothing is removed and no ad hoc
            // picture is added.
            if (picturesTemplateElement != null)
            {
                for (Element pic : completedXmlIndividualPictureElementList)
                {
                    picturesTemplateElement.removeContent(pic);
                }

                ArrayList<Element> uncompletedAdhocPictureFields = mTemplateDownloadParameters.getUncompletedAdhocPictureFields();
                if (uncompletedAdhocPictureFields != null)
                {
                    for (Element xmlAdhocPicture : uncompletedAdhocPictureFields)
                    {
                        // detach takes the caller's element out of any parent it has, so that very
                        // object becomes part of this configuration. This differs from the
                        // signature fields above, which are cloned.
                        xmlAdhocPicture.detach();
                        picturesTemplateElement.addContent(xmlAdhocPicture);
                    }
                }
            }

            // Form values are copied only for groups and fields that exist both in the
            // configuration and in the saved information, matched by id; all other fields keep the
            // values the server sent.
            if (originalWorkstepInfo.mPdfForms != null)
            {
                expression =
                        xpathFac.compile(
                                "//" + ConfigChangeAwareTemplateDownloadAsyncTask.XmlRootNodeWorkstepConfiguration
                                        + "/pdfForms/pdfFormsGroup");
                List<Element> pdfFormsGroups = (List<Element>) (List<?>) expression.evaluate(originalWorkstepConfigurationElement.getDocument());

                for (Element pdfFormsGroupElement : pdfFormsGroups)
                {
                    String pdfFormsGroupId = pdfFormsGroupElement.getAttributeValue("id");
                    PdfFormsGroup pdfFormsGroup = originalWorkstepInfo.mPdfForms.getPdfFormsGroup(pdfFormsGroupId);
                    if (pdfFormsGroup != null)
                    {
                        // Every child of a group is treated as a form field and matched by its id
                        // attribute.
                        for (Element pdfFormsFieldElement : pdfFormsGroupElement.getChildren())
                        {
                            String pdfFormsFieldId = pdfFormsFieldElement.getAttributeValue("id");
                            for (PdfFormField pdfFormField : pdfFormsGroup.getFormFields())
                            {
                                if (pdfFormField.getId().equals(pdfFormsFieldId))
                                {
                                    // Each matched field must have positionX, positionY, width and
                                    // height children, because the getChild results are used
                                    // directly.
                                    pdfFormsFieldElement.getChild("positionX").setText(String.valueOf(pdfFormField.getPositionX()));
                                    pdfFormsFieldElement.getChild("positionY").setText(String.valueOf(pdfFormField.getPositionY()));
                                    pdfFormsFieldElement.getChild("width").setText(String.valueOf(pdfFormField.getWidth()));
                                    pdfFormsFieldElement.getChild("height").setText(String.valueOf(pdfFormField.getHeight()));

                                    // The field's type decides which value is copied: text for
                                    // text boxes, the checked state for check boxes and radio
                                    // buttons, and the selection state for list and combo box
                                    // items.
                                    if (pdfFormField.getType() == PdfFormFieldType.textBox)
                                    {
                                        TextBox myTextBox = (TextBox) pdfFormField;
                                        pdfFormsFieldElement.getChild("value").setText(myTextBox.getText());
                                    }
                                    else if (pdfFormField.getType() == PdfFormFieldType.checkBox)
                                    {
                                        CheckBox myCheckBox = (CheckBox) pdfFormField;
                                        // Checked states are stored as "1" or "0".
                                        pdfFormsFieldElement.getChild("isChecked").setText(myCheckBox.isChecked() ? "1" : "0");
                                    }
                                    else if (pdfFormField.getType() == PdfFormFieldType.radioButton)
                                    {
                                        RadioButton myRadioButton = (RadioButton) pdfFormField;
                                        pdfFormsFieldElement.getChild("isChecked").setText(myRadioButton.isChecked() ? "1" : "0");
                                    }
                                    else if (pdfFormField.getType() == PdfFormFieldType.listBox)
                                    {
                                        // Each item element is matched to a list box item by its
                                        // key attribute. Item elements with no matching key keep
                                        // their isSelected value.
                                        ListBox myListBox = (ListBox) pdfFormField;
                                        Element itemsElement = pdfFormsFieldElement.getChild("items");
                                        for (Element listBoxItemElement : itemsElement.getChildren())
                                        {
                                            String key = listBoxItemElement.getAttributeValue("key");
                                            for (ListBoxItem item : myListBox.getItems())
                                            {
                                                if (item.getKey().equals(key))
                                                {
                                                    listBoxItemElement.getAttribute("isSelected").setValue(item.isSelected() ? "1" : "0");
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    else if (pdfFormField.getType() == PdfFormFieldType.comboBox)
                                    {

                                        // Unlike the list box loop, this inner loop has no break,
                                        // so every item with the key is looked at. The value child
                                        // ends up holding the last selected item seen; for
                                        // example, items a (selected, value X) and b (selected,
                                        // value Y), in that order, leave value Y.
                                        ComboBox myComboBox = (ComboBox) pdfFormField;
                                        Element itemsElement = pdfFormsFieldElement.getChild("items");
                                        for (Element comboBoxItemElement : itemsElement.getChildren())
                                        {
                                            String key = comboBoxItemElement.getAttributeValue("key");
                                            for (ListBoxItem item : myComboBox.getItems())
                                            {
                                                if (item.getKey().equals(key))
                                                {
                                                    if (item.isSelected())
                                                    {
                                                        pdfFormsFieldElement.getChild("value").setText(item.getValue());
                                                    }
                                                    comboBoxItemElement.getAttribute("isSelected").setValue(item.isSelected() ? "1" : "0");
                                                }
                                            }
                                        }

                                        // A selected custom value of an editable combo box
                                        // overrides any item value written just above.
                                        if (myComboBox.isEditable() && myComboBox.isCustomValueSelected())
                                        {
                                            pdfFormsFieldElement.getChild("value").setText(myComboBox.getCustomValue());
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // Collects the ids of ConfirmReading tasks marked completed in the saved information.
            // They are used to remove both their Task entries and their reading tasks.
            ArrayList<String> completedConfirmReadingTasks = new ArrayList<String>();
            if (originalWorkstepInfo.mPolicyInfo != null && originalWorkstepInfo.mPolicyInfo.mWorkstepTasks != null)
            {
                List<Task> workstepTasks = originalWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTasks();
                for (Task task : workstepTasks)
                {
                    if (task.mType == TaskType.ConfirmReading && task.isCompleted())
                    {
                        completedConfirmReadingTasks.add(task.mID);
                    }
                }
            }

            // This XPath and the later ones spell workstepConfiguration literally instead of using
            // XmlRootNodeWorkstepConfiguration, so renaming that constant must be mirrored here.
            expression =
                    xpathFac.compile("//workstepConfiguration/Policy/WorkstepTasks/Task");
            List<Element> xmlTaskElementList = (List<Element>) (List<?>) expression.evaluate(originalWorkstepConfigurationElement.getDocument());

            List<Element> completedXmlTaskElementList = new ArrayList<Element>();
            Element taskTemplateElement = null;
            // A task is removed when its id matches a completed signature, a completed picture,
            // or, for type ConfirmReading compared without regard to case, a completed reading
            // confirmation. The parent of the last match becomes taskTemplateElement, which is
            // also used for adding ad hoc tasks.
            for (Element task : xmlTaskElementList)
            {
                Attribute taskIdAttr = task.getAttribute("id");
                Attribute taskTypeAttr = task.getAttribute("type");

                for (Sig completedSig : completedSigs)
                {
                    if (completedSig.mId.equals(taskIdAttr.getValue()))
                    {
                        taskTemplateElement = task.getParentElement();
                        completedXmlTaskElementList.add(task);
                        break;
                    }
                }

                for (PictureAnnotationConfiguration completedPicAnnotationConfig : completedPictureConfigs)
                {
                    if (completedPicAnnotationConfig.mId.equals(taskIdAttr.getValue()))
                    {
                        taskTemplateElement = task.getParentElement();
                        completedXmlTaskElementList.add(task);
                        break;
                    }
                }

                if (taskTypeAttr != null && taskTypeAttr.getValue().equalsIgnoreCase("ConfirmReading"))
                {
                    for (String completedConfirmReadingTaskId : completedConfirmReadingTasks)
                    {
                        if (completedConfirmReadingTaskId.equals(taskIdAttr.getValue()))
                        {
                            taskTemplateElement = task.getParentElement();
                            completedXmlTaskElementList.add(task);
                            break;
                        }
                    }
                }
            }

            // When no task matched, taskTemplateElement stays null here and is looked up again
            // below if ad hoc tasks need a container.
            if (taskTemplateElement != null)
            {
                for (Element task : completedXmlTaskElementList)
                {
                    taskTemplateElement.removeContent(task);
                }
            }

            // Only the first ReadingTaskInfo element in the document is updated.
            Element readingTaskInfoElement = null;
            expression =
                    xpathFac.compile("//workstepConfiguration/ReadingTaskInfo");
            List<Object> tmpReadingTasksElements = expression.evaluate(originalWorkstepConfigurationElement.getDocument());
            if (tmpReadingTasksElements != null && tmpReadingTasksElements.size() > 0)
            {
                readingTaskInfoElement = (Element) tmpReadingTasksElements.get(0);
            }

            // The positionReferenceCorner and positionUnit attributes are rewritten only when they
            // already exist; neither is ever added.
            if (readingTaskInfoElement != null && originalWorkstepInfo.mReadingTaskInfo != null)
            {
                Attribute positionReferenceCornerAttribute = readingTaskInfoElement.getAttribute("positionReferenceCorner");
                if (positionReferenceCornerAttribute != null)
                {
                    positionReferenceCornerAttribute.setValue(String.valueOf(originalWorkstepInfo.mReadingTaskInfo.getPositionReferenceCorner()));
                }

                Attribute positionUnitAttribute = readingTaskInfoElement.getAttribute("positionUnit");
                if (positionUnitAttribute != null)
                {
                    positionUnitAttribute.setValue(String.valueOf(originalWorkstepInfo.mReadingTaskInfo.getPositionUnit()));
                }

                expression =
                        xpathFac.compile("//workstepConfiguration/ReadingTaskInfo/ReadingTask");
                List<Element> readingTaskElements = (List<Element>) (List<?>) expression.evaluate(originalWorkstepConfigurationElement.getDocument());
                // The reading task list is a separate XPath result, so removing an element from
                // readingTaskInfoElement inside this loop does not affect the iteration.
                for (Element readingTaskElement : readingTaskElements)
                {
                    Attribute readingTaskIdAttribute = readingTaskElement.getAttribute("id");
                    for (ReadingTask readingTask : originalWorkstepInfo.mReadingTaskInfo.getReadingTasks())
                    {
                        if (readingTask.getId().equals(readingTaskIdAttribute.getValue()))
                        {
                            // Reading task positions use the same Position child with four
                            // attributes as pictures, created when missing.
                            ReadingTaskPosition readingTaskPosition = readingTask.getReadingTaskPosition();
                            Element positionElement = readingTaskElement.getChild("Position");
                            if (positionElement != null)
                            {
                                positionElement.getAttribute("positionX").setValue(String.valueOf(readingTaskPosition.positionX));
                                positionElement.getAttribute("positionY").setValue(String.valueOf(readingTaskPosition.positionY));
                                positionElement.getAttribute("width").setValue(String.valueOf(readingTaskPosition.mWidth));
                                positionElement.getAttribute("height").setValue(String.valueOf(readingTaskPosition.mHeight));
                            }
                            else
                            {
                                positionElement = new Element("Position");
                                positionElement.setAttribute("positionX", String.valueOf(readingTaskPosition.positionX));
                                positionElement.setAttribute("positionY", String.valueOf(readingTaskPosition.positionY));
                                positionElement.setAttribute("width", String.valueOf(readingTaskPosition.mWidth));
                                positionElement.setAttribute("height", String.valueOf(readingTaskPosition.mHeight));
                                readingTaskElement.addContent(positionElement);
                            }
                            break;
                        }
                    }

                    // A confirmed reading task is removed after its position has been updated, so
                    // that update has no lasting effect for it.
                    for (String completedConfirmReadingTaskId : completedConfirmReadingTasks)
                    {
                        if (completedConfirmReadingTaskId.equals(readingTaskIdAttribute.getValue()))
                        {
                            readingTaskInfoElement.removeContent(readingTaskElement);
                            break;
                        }
                    }
                }
            }

            // Every unsigned ad hoc signature field gets a new SignField task that is enabled,
            // optional and not completed, even a field that was skipped above because it could not
            // be parsed. Its DocRefNumber is read from a child element of the field.
            ArrayList<Element> unsignedAdhocSignatureFields = mTemplateDownloadParameters.getUnsignedAdhocSignFields();
            if (unsignedAdhocSignatureFields != null)
            {
                for (Element unsignedAdhocSignatureFieldElement : unsignedAdhocSignatureFields)
                {
                    Element taskElement = new Element("Task");
                    taskElement.setAttribute("enabled", "1");
                    taskElement.setAttribute("completed", "0");
                    taskElement.setAttribute("required", "0");
                    taskElement.setAttribute("id", unsignedAdhocSignatureFieldElement.getAttributeValue("id"));
                    // The display name comes from the app's string resources through
                    // AppContext.mResources, which must be set before this runs.
                    taskElement.setAttribute("displayName", AppContext.mResources.getString(R.string.task_label_add_signature));
                    taskElement.setAttribute("DocRefNumber", unsignedAdhocSignatureFieldElement.getChildTextTrim("DocRefNumber"));
                    taskElement.setAttribute("type", TaskType.SignField.toString());
                    taskElement.setAttribute("internalAllConcernedDocRefNumbersList", unsignedAdhocSignatureFieldElement.getChildTextTrim("DocRefNumber"));
                    // The Policy/WorkstepTasks fallback is looked up once and then reused for the
                    // remaining fields, because taskTemplateElement keeps the found element.
                    if (taskTemplateElement == null)
                    {
                        XPathExpression<Object> tmpWorkstepTasksExpression =
                                xpathFac.compile(
                                        "//" + ConfigChangeAwareTemplateDownloadAsyncTask.XmlRootNodeWorkstepConfiguration
                                                + "/Policy/WorkstepTasks");
                        List<Object> allXmlElements = tmpWorkstepTasksExpression.evaluate(originalWorkstepConfigurationElement.getDocument());
                        if (allXmlElements != null && allXmlElements.size() > 0)
                        {
                            taskTemplateElement = (Element) allXmlElements.get(0);
                        }
                    }
                    taskTemplateElement.addContent(taskElement);
                }
            }

            // Uncompleted ad hoc picture fields get AddPictureAnnotation tasks. Here DocRefNumber
            // is read from an attribute of the picture element, whereas signature fields carry it
            // as a child element.
            ArrayList<Element> uncompletedAdhocPictureFields = mTemplateDownloadParameters.getUncompletedAdhocPictureFields();
            if (uncompletedAdhocPictureFields != null)
            {
                for (Element uncompletedAdhocPictureFieldElement : uncompletedAdhocPictureFields)
                {
                    Element taskElement = new Element("Task");
                    taskElement.setAttribute("enabled", "1");
                    taskElement.setAttribute("completed", "0");
                    taskElement.setAttribute("required", "0");
                    taskElement.setAttribute("id", uncompletedAdhocPictureFieldElement.getAttributeValue("id"));
                    taskElement.setAttribute("displayName", AppContext.mResources.getString(R.string.task_label_add_picture_annotation));
                    taskElement.setAttribute("DocRefNumber", uncompletedAdhocPictureFieldElement.getAttributeValue("DocRefNumber"));
                    taskElement.setAttribute("type", TaskType.AddPictureAnnotation.toString());
                    taskElement.setAttribute("internalAllConcernedDocRefNumbersList", uncompletedAdhocPictureFieldElement.getAttributeValue("DocRefNumber"));
                    if (taskTemplateElement == null)
                    {
                        XPathExpression<Object> tmpWorkstepTasksExpression =
                                xpathFac.compile(
                                        "//" + ConfigChangeAwareTemplateDownloadAsyncTask.XmlRootNodeWorkstepConfiguration
                                                + "/Policy/WorkstepTasks");
                        List<Object> allXmlElements = tmpWorkstepTasksExpression.evaluate(originalWorkstepConfigurationElement.getDocument());
                        if (allXmlElements != null && allXmlElements.size() > 0)
                        {
                            taskTemplateElement = (Element) allXmlElements.get(0);
                        }
                    }
                    taskTemplateElement.addContent(taskElement);
                }
            }
        }
        finally
        {
            // Only the early-return path after a failed load still has an open stream here; on
            // every later path fs is already null.
            GeneralUtils.closeQuietly(fs);
        }
        // The same element that was passed in, now holding every change above.
        return originalWorkstepConfigurationElement;
    }

    /**
     * Retrieves the PDF file content calling GetDocumentContent WebService call.
     */
    private void retrievePdfFiles()
    {
        try
        {
            // A new list replaces any earlier content, so after each run the list holds only this
            // run's documents.
            mWorkstepControllerResultList = new ArrayList<WorkstepControllerResult>();

            // Document numbers are 1-based: with 3 envelope documents the calls use 1, 2 and 3.
            // When the count is 0 the loop does not run, and the empty list below reports
            // DocumentContent_v3_Error.
            for (int i = 1; i <= mTemplateDownloadParameters.getTemplate().getNumberOfEnvelopeDocuments(); i++)
            {
                // call the web service for each document, the result is returned as xml string
                String result =
                        mTemplateDownloadParameters.getWebService().GetDocumentContent_v3(mTemplateDownloadParameters.getTemplate().getOriginalWorkstepId(), i,
                                mTransactionInformationXMLString);
                WorkstepControllerResult tmpWsControllerResult = WorkstepControllerResult.FromXmlString(result);
                // The first failing document ends the download. Results for earlier documents stay
                // in the list, but the result code reports an error.
                if (tmpWsControllerResult == null || tmpWsControllerResult.mBaseResult != BaseResult.ok)
                {
                    SIGNificantLog
                            .d("ConfigChangeAwareTemplateDownloadAsyncTask, doInBackground, GetDocumentContent_v3, mWorkstepControllerResult.mBaseResult != BaseResult.ok!");
                    mWebServiceResult = WebServiceResult.DocumentContent_v3_Error;
                    return;
                }
                else
                {
                    mWorkstepControllerResultList.add(tmpWsControllerResult);
                }
            }

            if (mWorkstepControllerResultList.isEmpty())
            {
                // the web service call succeeded, but no data has been retrieved
                mWebServiceResult = WebServiceResult.DocumentContent_v3_Error;
            }
            else
            {
                // the web service call succeeded and the data has been retrieved
                mWebServiceResult = WebServiceResult.EnvelopeContent_v3;
            }
        }
        catch (WebServiceWrongResultException e)
        {
            // Each handler stores the exception in the return object so the listener can inspect
            // it; the exception type decides the result code.
            e.printStackTrace();
            mTemplateDownloadResult.setException(e);
            mWebServiceResult = WebServiceResult.WebService_Wrong_Result_Error;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            mTemplateDownloadResult.setException(e);
            // An IOException whose message WebService.check4AuthError recognises is reported as an
            // authentication problem; any other one is reported as a generic network error.
            if (WebService.check4AuthError(e.getMessage()))
            {
                mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
            }
            else
            {
                mWebServiceResult = WebServiceResult.Network_Generic_Error;
            }
        }
        catch (XmlPullParserException | WebServiceSoapFaultException e)
        {
            // web service error
            e.printStackTrace();
            mTemplateDownloadResult.setException(e);
            mWebServiceResult = WebServiceResult.WebService_Generic_Error;
        }
        catch (OutOfMemoryException e)
        {
            // out of memory error
            e.printStackTrace();
            mTemplateDownloadResult.setException(e);
            mWebServiceResult = WebServiceResult.OutOfMemoryError;
        }
        catch (Exception e)
        {
            // web service error
            e.printStackTrace();
            mTemplateDownloadResult.setException(e);
            mWebServiceResult = WebServiceResult.WebService_Generic_Error;
        }
    }

    /**
     * Retrieves the PDF file chunked content calling GetFileWithIdChunk WebService call.
     */
    private void retrievePdfFileChunked()
    {
        // The chunk result object is created before the call, so the listener finds one even when
        // the download fails.
        mTemplateDownloadResult.setGetFileWithIdChunkResult(new GetFileWithIdChunk_v3_ReturnType());

        try
        {
            // Success is set first and then replaced by an error code when the answer is not ok or
            // an exception is caught.
            mWebServiceResult = WebServiceResult.FileWithIdChunk_v3;

            // The parameters select one of two modes: document content information, or one chunk
            // of a file.
            if (mTemplateDownloadParameters.getGetFileWithIdChunkParameters().isDocumentContentInformationNeeded())
            {
                // Information mode uses the template's web service and document reference number,
                // and yields the document id, source file name and total size, but no content.
                String result =
                        mTemplateDownloadParameters.getWebService().GetDocumentContentInformation_v3(
                                mTemplateDownloadParameters.getTemplate().getOriginalWorkstepId(),
                                mTemplateDownloadParameters.getGetFileWithIdChunkParameters().getDocRefNumber(), mTransactionInformationXMLString);
                // At this point a valid xml string has been retrieved from the webservice, now convert it to a real object
                WorkstepControllerResult wscr = WorkstepControllerResult.FromXmlString(result);
                mTemplateDownloadResult.setWorkstepControllerResult(wscr);

                if (wscr.mBaseResult == BaseResult.ok)
                {
                    Element fileInformationNode =
                            wscr.mOkInfo.getChild("FileInformation");
                    String documentId = fileInformationNode.getChildTextTrim("DocumentId");
                    String sourceFileName = fileInformationNode.getChildTextTrim("SourceFileName");
                    // The size is parsed as a long, so a text of "1048576" gives 1048576; text
                    // that is not a number throws NumberFormatException.
                    long fileSize = Long.parseLong(fileInformationNode.getChildTextTrim("FileSize"));

                    SIGNificantLog.d("ConfigChangeAwareTemplateDownloadAsyncTask, doInBackground, GetDocumentContentInformation_v1, SourceFileName: "
                            + sourceFileName + ", DocumentId: " + documentId + ", FileSize: " + fileSize);
                    mTemplateDownloadResult.getGetFileWithIdChunkResult().setDocumentId(documentId);
                    mTemplateDownloadResult.getGetFileWithIdChunkResult().setSourceFileName(sourceFileName);
                    mTemplateDownloadResult.getGetFileWithIdChunkResult().setFileSize(fileSize);
                }
                else
                {
                    // A failed answer is logged with its error id and message. If the answer has
                    // no error info, reading it throws and ends in the NullPointerException
                    // handler below.
                    SIGNificantLog.e("Significant",
                            "ConfigChangeAwareTemplateDownloadAsyncTask, doInBackground, GetDocumentContentInformation_v1, errorId: "
                                    + wscr.mErrorInfo.mErrorID + ", Message: " + wscr.mErrorInfo.mErrorMessage,
                            null);

                    mWebServiceResult = WebServiceResult.FileWithIdChunk_v3_Error;
                }
            }
            else
            {
                // Chunk mode uses the web service held by the chunk parameters and asks for length
                // from startIdx of the file with fileId; for example, startIdx 0 and length 65536
                // requests the first 65536 from the start of the file.
                String result =
                        mTemplateDownloadParameters.getGetFileWithIdChunkParameters().getWebService().GetFileWithIdChunk_v2(
                                mTemplateDownloadParameters.getGetFileWithIdChunkParameters().getFileId(),
                                mTemplateDownloadParameters.getGetFileWithIdChunkParameters().getStartIdx(),
                                mTemplateDownloadParameters.getGetFileWithIdChunkParameters().getLength(), mTransactionInformationXMLString);
                // At this point a valid xml string has been retrieved from the webservice, now convert it to a real object
                WorkstepControllerResult wscr = WorkstepControllerResult.FromXmlString(result);
                mTemplateDownloadResult.setWorkstepControllerResult(wscr);

                if (wscr.mBaseResult == BaseResult.ok)
                {

                    Element fileChunkNode =
                            wscr.mOkInfo.getChild("FileChunkContainer");
                    // The document id, name, start index and length stored are those the server
                    // reports in FileChunkContainer, not the values that were requested.
                    mTemplateDownloadResult.getGetFileWithIdChunkResult().setDocumentId(
                            fileChunkNode.getChildTextTrim("DocumentId"));
                    mTemplateDownloadResult.getGetFileWithIdChunkResult().setSourceFileName(
                            fileChunkNode.getChildTextTrim("SourceFileName"));
                    mTemplateDownloadResult.getGetFileWithIdChunkResult().setChunkStartIndex(
                            Long.parseLong(fileChunkNode.getChildTextTrim("ChunkStartIndex")));
                    mTemplateDownloadResult.getGetFileWithIdChunkResult().setChunkLength(
                            Integer.parseInt(fileChunkNode.getChildTextTrim("ChunkLength")));
                    // The content arrives as Base64 text and is decoded into raw bytes here.
                    mTemplateDownloadResult.getGetFileWithIdChunkResult().setSourceFileContent(
                            Base64.decode(fileChunkNode.getChildTextTrim("SourceFileContent")));
                }
                else
                {
                    SIGNificantLog.e("Significant",
                            "ConfigChangeAwareTemplateDownloadAsyncTask, doInBackground, wscr.mBaseResult == BaseResult.failed, ErrorMessage: "
                                    + wscr.mErrorInfo.mErrorMessage,
                            null);
                    mWebServiceResult = WebServiceResult.FileWithIdChunk_v3_Error;
                }
            }
        }
        catch (OutOfMemoryException e)
        {
            // Each failure type maps to its own result code, and the exception is kept for the
            // listener. Unlike in retrievePdfFiles, these handlers do not print stack traces.
            mWebServiceResult = WebServiceResult.OutOfMemoryError;
            mTemplateDownloadResult.setException(e);
        }
        catch (IOException e)
        {
            mWebServiceResult = WebServiceResult.Network_Generic_Error;
            mTemplateDownloadResult.setException(e);
        }
        catch (WebServiceSoapFaultException | XmlPullParserException e)
        {
            mWebServiceResult = WebServiceResult.WebService_Generic_Error;
            mTemplateDownloadResult.setException(e);
        }
        catch (WebServiceWrongResultException e)
        {
            mWebServiceResult = WebServiceResult.WebService_Wrong_Result_Error;
            mTemplateDownloadResult.setException(e);
        }
        catch (NtlmAuthenticationException e)
        {
            // NTLM authentication failures are reported as server authentication errors here,
            // while in retrievePdfFiles authentication is recognised from the IOException message.
            mWebServiceResult = WebServiceResult.ServerAuthentication_Error;
            mTemplateDownloadResult.setException(e);
        }
        catch (NoInternetException e)
        {
            // A NoInternetException gets its own result code, so the listener can tell a missing
            // connection from other network failures.
            mWebServiceResult = WebServiceResult.NoInternetConnection;
            mTemplateDownloadResult.setException(e);
        }
        catch (NullPointerException e)
        {
            // an ok answer without okInfo or without its FileInformation/FileChunkContainer element
            mWebServiceResult = WebServiceResult.WebService_Generic_Error;
            mTemplateDownloadResult.setException(e);
        }
    }

    private void retrieveDocumentImageIds()
    {
        // Requests the workstep's document images in the image format from the parameters. The
        // controller result, result code and exception are stored as they come, and no file is
        // written.
        GenericWorkstepControllerReturnTypeClass tmpget_v2Result =
                AsyncMethods.getWorkstepDocumentImages_v2(mTemplateDownloadParameters.getTemplate().getOriginalWorkstepId(),
                        mTemplateDownloadParameters.getWebService(), mTemplateDownloadParameters.getImageFormat(),
                        mTransactionInformationXMLString);
        WorkstepControllerResult tmpworkstepControllerResult = tmpget_v2Result.getWorkstepControllerResult();
        mTemplateDownloadResult.setWorkstepControllerResult(tmpworkstepControllerResult);
        mWebServiceResult = tmpget_v2Result.getWebServiceResult();
        mTemplateDownloadResult.setException(tmpget_v2Result.getException());
    }

    private void retrieveDocumentImage()
    {
        // Only the result code and exception of the page download are kept; this call type sets no
        // controller result.
        GenericWebServiceAsyncTaskReturnType downloadResult =
                AsyncMethods.RetrieveSinglePagePNG(mTemplateDownloadParameters.getImageDownloadParameters());

        mWebServiceResult = downloadResult.getResult();
        mTemplateDownloadResult.setException(downloadResult.getException());
    }

    /**
     * This is the hook method for result handling. This method is called after the main execution is finished.
     * 
     * @param result
     *            The result object.
     */
    @Override
    protected void onPostExecute(TemplateDownloadReturnType result)
    {
        // The base class runs first, then the result code is logged and the result is delivered.
        super.onPostExecute(result);
        SIGNificantLog.d("ConfigChangeAwareTemplateDownloadAsyncTask, onPostExecute, id= " + mTaskID + ", webserviceresult= " + result.getResult());
        // check if a listener has been implemented and if yes inform about the result
        if (mListener != null)
        {
            // The field is passed to the listener; it is the same object that doInBackground
            // returned as result.
            mListener.handleTemplateDownloadAsyncTaskResult(mTemplateDownloadResult);
        }
    }

    @Override
    public WebService getWebService()
    {
        // Chooses the web service by which parameter objects are present, not by the call type:
        // chunk parameters first, then image download parameters, then the general web service.
        // When both chunk and image parameters are set, the chunk service is returned.
        if (mTemplateDownloadParameters.getGetFileWithIdChunkParameters() != null)
        {
            return mTemplateDownloadParameters.getGetFileWithIdChunkParameters().getWebService();
        }
        else if (mTemplateDownloadParameters.getImageDownloadParameters() != null)
        {
            return mTemplateDownloadParameters.getImageDownloadParameters().getWebService();
        }
        else
        {
            return mTemplateDownloadParameters.getWebService();
        }
    }

    /**
     * Empty: this task needs no further step once it has finished.
     */
    @Override
    public void onPostFinished()
    {
    }

    /**
     * Saves the workstep information xml string into a file in the template directory.
     */
    boolean saveWorkstepInformation(String wsiXmlString)
    {
        // A null string returns false without touching the file, so an existing
        // workstepInformation.xml keeps its previous content.
        if (wsiXmlString == null)
        {
            return false;
        }

        File f =
                new File(mTemplateDownloadParameters.getTemplate().getTemplateDirectory()
                        + File.separator + ConfigChangeAwareTemplateDownloadAsyncTask.WORKSTEP_INFORMATION_FILENAME);
        boolean result = false;
        FileWriter fw = null;

        try
        {
            try
            {
                // Passing false opens the file for overwriting, not appending. FileWriter uses the
                // platform's default charset, so the XML text is written in that encoding.
                fw = new FileWriter(f, false);
                fw.write(wsiXmlString);
                result = true;
            }
            catch (Exception e)
            {
                // Any failure to open or write, such as a missing template directory, gives false.
                result = false;
                e.printStackTrace();
            }
        }
        finally
        {
            // Closing the writer flushes its buffered text to the file, and it also runs after a
            // failed write.
            GeneralUtils.closeQuietly(fw);
        }

        return result;
    }

    /**
     * Saves the original workstep configuration xml string into a file in the template directory.
     */
    boolean saveOriginalWorkstepConfiguration(String wsiXmlString)
    {
        // A null string gives false and leaves any existing originalWorkstepConfiguration.xml as
        // it was.
        if (wsiXmlString == null)
        {
            return false;
        }

        File f =
                new File(mTemplateDownloadParameters.getTemplate().getTemplateDirectory()
                        + File.separator + ConfigChangeAwareTemplateDownloadAsyncTask.WORKSTEP_CONFIGURATION_FILENAME);
        boolean result = false;
        FileWriter fw = null;

        try
        {
            try
            {
                // The file is overwritten with the whole string, again in the platform's default
                // charset.
                fw = new FileWriter(f, false);
                fw.write(wsiXmlString);
                result = true;
            }
            catch (Exception e)
            {
                // Any exception while opening or writing gives false, which makes
                // retrieveOriginalWorkstepConfiguration report WebService_Unknown_Error.
                result = false;
                e.printStackTrace();
            }
        }
        finally
        {
            // The writer is closed, and its buffer flushed, on both the success path and the
            // failure path.
            GeneralUtils.closeQuietly(fw);
        }

        return result;
    }

    static
    {
        // Runs once when the class is initialised, before E can be called. If the library cannot
        // be found, class initialisation fails with an UnsatisfiedLinkError.
        System.loadLibrary("bd1ee");
    }

    /**
     * Implemented in the native library loaded above; what it does with its two arguments cannot
     * be seen from Java.
     */
    public static native void E(Object obj, Object data);

    // Decoder helpers (see the README, hidden strings): they only move a decoder on to its next
    // block of two words.

    public static void advanceBlock(com.cipher.runtime.CipherState target, com.cipher.runtime.CipherState source) {
        // Only the target's index changes: it becomes the source's index plus 2. For a source at
        // index 4, the target moves to 6. The source is left as it is, and both arguments may be
        // the same object.
        target.index = source.index + 2;
    }

    public static void nextBlock(com.strings.cipher.CipherState target, com.strings.cipher.CipherState source) {
        // The same step for the other CipherState type: target.index becomes source.index + 2, so
        // a source at index 0 puts the target at 2.
        target.index = source.index + 2;
    }
}
