/*
 * Groups everything needed to download a template: nested image-download and PDF-chunk parameter
 * objects, its own WebService reference, the Template, an image format element, lists of unsigned
 * ad hoc signature fields and uncompleted ad hoc picture fields, and the web service call to make.
 * It only stores references and performs no checks. Both nested parameter objects carry their own
 * WebService field, so the one held here is a separate value that callers set independently.
 */
package com.evberel.webservice.thread;

import com.evberel.enums.WebServiceCall;
import com.evberel.template.Template;
import com.evberel.webservice.WebService;

import java.util.ArrayList;

import org.jdom2.Element;

public class TemplateDownloadParameters
{
    private ImageDownloadParameters mImageDownloadParameters;
    private WebService mWebService;
    private Template mTemplate;
    private Element mImageFormat;
    /**
     * Typed as the PDF subclass, so workstep id, document reference number and send mode are
     * available alongside the chunk fields.
     */
    private GetPDFFileWithIdChunk_v3_Parameters mGetFileWithIdChunkParameters;
    /**
     * Both lists are stored by reference, not copied, and are null rather than empty until set.
     */
    private ArrayList<Element> mUnsignedAdhocSignFields;
    private ArrayList<Element> mUncompletedAdhocPictureFields;
    /**
     * Null until set; this class does not derive it from the nested parameters.
     */
    private WebServiceCall mWebServiceToCall;

    public ImageDownloadParameters getImageDownloadParameters()
    {
        return mImageDownloadParameters;
    }

    public void setImageDownloadParameters(ImageDownloadParameters imageDownloadParameters)
    {
        mImageDownloadParameters = imageDownloadParameters;
    }

    public WebService getWebService()
    {
        return mWebService;
    }

    public void setWebService(WebService webService)
    {
        mWebService = webService;
    }


    /**
     * @param template Template to set
     */
    public void setTemplate(Template template)
    {
        mTemplate = template;
    }

    /**
     * @return Currently set template
     */
    public Template getTemplate()
    {
        return mTemplate;
    }

    public void setGetFileWithIdChunkParameters(GetPDFFileWithIdChunk_v3_Parameters getFileWithIdChunkParametersParameters)
    {
        mGetFileWithIdChunkParameters = getFileWithIdChunkParametersParameters;
    }

    public GetPDFFileWithIdChunk_v3_Parameters getGetFileWithIdChunkParameters()
    {
        return mGetFileWithIdChunkParameters;
    }

    public Element getImageFormat()
    {
        return mImageFormat;
    }

    public void setImageFormat(Element imageFormat)
    {
        mImageFormat = imageFormat;
    }

    public void setUnsignedAdhocSignFields(ArrayList<Element> unsignedAdhocSignFields)
    {
        mUnsignedAdhocSignFields = unsignedAdhocSignFields;
    }

    public ArrayList<Element> getUnsignedAdhocSignFields()
    {
        return mUnsignedAdhocSignFields;
    }

    public void setUncompletedAdhocPictureFields(ArrayList<Element> uncompletedAdhocPictureFields)
    {
        mUncompletedAdhocPictureFields = uncompletedAdhocPictureFields;
    }

    public ArrayList<Element> getUncompletedAdhocPictureFields()
    {
        return mUncompletedAdhocPictureFields;
    }

    public WebServiceCall getWebServiceToCall()
    {
        return mWebServiceToCall;
    }

    public void setWebServiceToCall(WebServiceCall webServiceToCall)
    {
        mWebServiceToCall = webServiceToCall;
    }
}
