/*
 * Mutable bundle of inputs for downloading a page image. It holds the bitmap reference, the
 * WebService, an optional PDF document, a page number, a document reference number, a workstep id,
 * a server conversion configuration element, a graphics format string and transaction information
 * XML. The document reference number defaults to 1 and the page number to 0. Every object field
 * starts null until its setter is called. Setters store values as given without checks.
 */
package com.evberel.webservice.thread;

import com.evberel.signature.BitmapReference;
import com.evberel.signature.PDFDocument;
import com.evberel.webservice.WebService;

import org.jdom2.Element;

public class ImageDownloadParameters
{
    private BitmapReference mBitmapReference;
    private WebService mWebService;
    /**
     * Explicitly null by default; the PDF document is only present if a caller sets one.
     */
    private PDFDocument mPDFDocument = null;
    private int mPagenumber;
    /**
     * Defaults to 1, the same default used by GetPDFFileWithIdChunk_v3_Parameters.
     */
    private int mDocRefNumber = 1;
    private String mWorkstepId = null;
    /**
     * The JDOM element is held by reference, so later changes a caller makes to it are visible
     * through this object.
     */
    private Element mServerConvertpdf2jpgConfig = null;
    private String mUsedGfxFormat;
    /**
     * Kept as a raw string; nothing here parses or checks the XML.
     */
    private String mTransactioninfoXMLString;

    public BitmapReference getBitmapReference()
    {
        return mBitmapReference;
    }

    public void setBitmapReference(BitmapReference bitmapReference)
    {
        mBitmapReference = bitmapReference;
    }

    public WebService getWebService()
    {
        return mWebService;
    }

    public void setWebService(WebService webService)
    {
        mWebService = webService;
    }

    public PDFDocument getPDFDocument()
    {
        return mPDFDocument;
    }

    public void setPDFDocument(PDFDocument pdfDocument)
    {
        mPDFDocument = pdfDocument;
    }

    public int getPagenumber()
    {
        return mPagenumber;
    }

    public void setPagenumber(int pagenumber)
    {
        mPagenumber = pagenumber;
    }

    public int getDocRefNumber()
    {
        return mDocRefNumber;
    }

    public void setDocRefNumber(int docRefNumber)
    {
        this.mDocRefNumber = docRefNumber;
    }

    public String getUsedGfxFormat()
    {
        return mUsedGfxFormat;
    }

    public void setUsedGfxFormat(String usedGfxFormat)
    {
        mUsedGfxFormat = usedGfxFormat;
    }

    public String getWorkstepId()
    {
        return mWorkstepId;
    }

    public void setWorkstepId(String workstepId)
    {
        mWorkstepId = workstepId;
    }

    public Element getServerConvertpdf2jpgConfig()
    {
        return mServerConvertpdf2jpgConfig;
    }

    public void setServerConvertpdf2jpgConfig(Element serverconvertpdf2jpgconfig)
    {
        this.mServerConvertpdf2jpgConfig = serverconvertpdf2jpgconfig;
    }

    public String getTransactioninfoXMLString()
    {
        return mTransactioninfoXMLString;
    }

    public void setTransactioninfoXMLString(String mTransactioninfoXMLString)
    {
        this.mTransactioninfoXMLString = mTransactioninfoXMLString;
    }

}
