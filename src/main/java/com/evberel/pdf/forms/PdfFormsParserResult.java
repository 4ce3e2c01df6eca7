/*
 * Parsed forms, together with a flag on whether form filling is permitted.
 */
package com.evberel.pdf.forms;

import java.util.ArrayList;

public class PdfFormsParserResult
{
    public ArrayList<PdfForm> mPdfForms;
    public boolean mIsDocumentFormFillingPermitted;
}
