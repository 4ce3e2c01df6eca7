package com.evberel.handler;
import android.os.Bundle;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.CheckString;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.sdk.PredefinedSignRect;
import com.evberel.signature.PDFDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;
import exceptions.PdfFileTooLargeException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class WorkstepDocumentHandler
{
    public static ArrayList<PDFDocument> sCurEnvelopeDocumentsToUpload;


    public static void prepareAdhocWorkstepCreation(String pFilePath, String pPdfPassword, Bundle pAdditionParams)
    {
        // A null path does nothing. Otherwise the document always starts as "document.pdf" in the
        // public signature data path, then points to the given file, shows the workstep and
        // enables TES sending.
        if (pFilePath != null)
        {
            PDFDocument pdfDocument = new PDFDocument(FileHandler.sPublicsigdatapath, "document.pdf");
            pdfDocument.setFilewithAbsolutePath(pFilePath);
            prepareAdhocWorkstepCreation(pdfDocument, pPdfPassword, true, true, pAdditionParams);
        }
    }


    public static void prepareAdhocWorkstepCreation(PDFDocument pPdfDocument, String pPdfPassword, boolean pShowWorkstep, boolean pTESSendEnabled, Bundle pAdditionParams)
    {
        if (AppContext.isStandaloneApp())
        {
            // The progress dialog is only shown when the workstep will be displayed and an
            // activity exists to host the dialog.
            if (pShowWorkstep && (AppContext.mCurrentActivity != null))
            {
                DialogHelper.showProgressDialog(AppContext.mResources.getString(R.string.progressDialogConvertTitle), AppContext.mResources
                    .getString(R.string.progressDialogConvertMessage));
            }
            // File copying and workstep creation run off the calling thread. The progress dialog
            // shown above is therefore closed from the worker side, not here.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // ist die Datei nicht direkt lesbar, wird eine temporäre Kopie erzeugt
                    File f = null;
                    // The file is used in place only if it exists and storage permission is
                    // granted. Otherwise the document's bytes are written to an internal temp
                    // file, so a missing permission never blocks creation.
                    if (new File(pPdfDocument.getFilewithAbsolutePath()).exists() && PermissionsHandler.sharedInstance().hasStoragePermission())
                    {
                        standaloneCreateWorkstep(pPdfDocument, pPdfDocument.getFilewithAbsolutePath(), pPdfPassword, pAdditionParams, pShowWorkstep);
                        return;
                    }
                    else
                    {
                        // The temp file reuses the document's own file name under the internal
                        // "temp" directory. A second run with the same name overwrites the earlier
                        // copy.
                        f = AbsoluteFile.getAbsoluteInternalAppDirPath2File("temp", pPdfDocument.getFileNameOnly());
                        try
                        {
                            FileHandler.writeFile(f, pPdfDocument.getBytes());
                        }
                        catch (IOException e1)
                        {
                            // On a write failure the progress dialog must be removed before the
                            // error dialog appears, or the spinner stays up over it. The workstep
                            // is then not created.
                            e1.printStackTrace();
                            DialogHelper.removeProgressDialog();
                            Bundle tParameter = new Bundle();
                            tParameter.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
                            tParameter.putString("MESSAGETEXT", AppContext.mResources
                                .getString(R.string.error_create_standalone_workstep));

                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, tParameter);
                            return;
                        }
                        standaloneCreateWorkstep(pPdfDocument, f.getAbsolutePath(), pPdfPassword, pAdditionParams, pShowWorkstep);
                    }
                    // Only reached after the temp-copy branch, because the direct-path branch
                    // returns early. So f is the temporary copy, and it is removed once
                    // standaloneCreateWorkstep has returned.
                    if (f != null && f.exists())
                    {
                        f.delete();
                    }
                }
            }).start();
        }
        else// nicht standalone
        {
            // A document without an absolute path is silently ignored in server mode, with no
            // dialog.
            if (pPdfDocument.getFilewithAbsolutePath() != null)
            {
                SIGNificantLog.i("Significant", "CreateAndUploadPDFDocument, uns wurde die datei " + pPdfDocument.getFilewithAbsolutePath() + " übergeben!");
                Action2CallAfterSyncHandler.clear();
                final String serverUrl = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_url),
                    AppContext.mResources.getString(R.string.pref_default_server4_url));

                // The service prefix is rebuilt from the stored server URL, or the default server
                // URL when none is stored, before each upload.
                AppMembers.sWebService.setURLpre(serverUrl + "/WorkstepController.");

                try
                {
                    // The processed filename is replaced by its sanitized form before upload. If
                    // any character changed, the user is told the new name; the upload still
                    // continues.
                    String original = pPdfDocument.getProcessedFilename();
                    String temp = CheckString.replaceInvalidFilenameString(original);
                    pPdfDocument.setProcessedFilename(temp);
                    if (!temp.equals(original))
                    {
                        Bundle tParameter = new Bundle();
                        tParameter.putString("DialogParameter_NewPDFFilenameWithoutInvalidCharacters", temp);
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALIDCHARACTERINFILENAME, tParameter);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFILEPATH_ERROR);
                    return;
                }

                try
                {
                    // Bytes are read from the path only when the document has none yet, so bytes
                    // the caller already set are uploaded unchanged.
                    if (pPdfDocument.getBytes() == null)
                    {
                        byte[] tmpbytes = FileHandler.fileFromPathToByteArray(pPdfDocument.getFilewithAbsolutePath());
                        pPdfDocument.setBytes(tmpbytes);
                    }

                    uploadDocument(pPdfDocument, pShowWorkstep, pTESSendEnabled);

                }
                catch (PdfFileTooLargeException e)
                {
                    e.printStackTrace();
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDF_TOO_LARGE);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFILEPATH_ERROR);
                }
            }
        }
    }


    /**
     * pPdfPassword and pPredefinedSignRects are not passed on. A null list does nothing, and an
     * empty list still reaches the list overload.
     */
    public static void prepareAdhocWorkstepCreation(ArrayList<String> pFilePaths, String pPdfPassword, ArrayList<PredefinedSignRect> pPredefinedSignRects)
    {
        if (pFilePaths != null)
        {
            ArrayList<PDFDocument> documents = new ArrayList<>();
            for (String filePath : pFilePaths)
            {
                PDFDocument pdfDocument = new PDFDocument(FileHandler.sPublicsigdatapath, "document.pdf");
                pdfDocument.setFilewithAbsolutePath(filePath);
                documents.add(pdfDocument);
            }
            prepareAdhocWorkstepCreation(documents, true, true);
        }
    }


    /**
     * Lädt alle übergebenen Dokumente hoch; bei mehr als einem Dokument
     * gehören sie zu einem Envelope.
     */
    public static void prepareAdhocWorkstepCreation(ArrayList<PDFDocument> pDocuments, boolean pShowWorkstep, boolean pTESSendEnabled)
    {
        // im Standalone-Modus wird nichts hochgeladen
        if (AppContext.isStandaloneApp())
        {
            return;
        }

        // The static field keeps a reference to the caller's list, not a copy. Later changes to
        // that list are visible through sCurEnvelopeDocumentsToUpload.
        sCurEnvelopeDocumentsToUpload = pDocuments;

        for (PDFDocument pdfDocument : pDocuments)
        {
            // Each document is marked as part of an envelope exactly when the list holds more than
            // one document. A single document is uploaded on its own.
            pdfDocument.setIsPartOfEnvelope(pDocuments.size() > 1);

            if (pdfDocument.getFilewithAbsolutePath() != null)
            {
                SIGNificantLog.i("Significant", "CreateAndUploadPDFDocument, uns wurde die datei " + pdfDocument.getFilewithAbsolutePath() + " übergeben!");
                Action2CallAfterSyncHandler.clear();
                final String serverUrl = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_url),
                    AppContext.mResources.getString(R.string.pref_default_server4_url));

                AppMembers.sWebService.setURLpre(serverUrl + "/WorkstepController.");

                try
                {
                    String original = pdfDocument.getProcessedFilename();
                    String temp = CheckString.replaceInvalidFilenameString(original);
                    pdfDocument.setProcessedFilename(temp);
                    if (!temp.equals(original))
                    {
                        Bundle tParameter = new Bundle();
                        tParameter.putString("DialogParameter_NewPDFFilenameWithoutInvalidCharacters", temp);
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALIDCHARACTERINFILENAME, tParameter);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFILEPATH_ERROR);
                    // A failed filename check aborts the whole loop, so the remaining documents
                    // are not uploaded. Upload errors further down only skip the current document.
                    return;
                }

                try
                {
                    if (pdfDocument.getBytes() == null)
                    {
                        byte[] tmpbytes = FileHandler.fileFromPathToByteArray(pdfDocument.getFilewithAbsolutePath());
                        pdfDocument.setBytes(tmpbytes);
                    }

                    // This runs once per document, and the server URL and
                    // Action2CallAfterSyncHandler are reset on every pass. Upload order follows
                    // the list order.
                    uploadDocument(pdfDocument, pShowWorkstep, pTESSendEnabled);

                }
                catch (PdfFileTooLargeException e)
                {
                    e.printStackTrace();
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDF_TOO_LARGE);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFILEPATH_ERROR);
                }

            } // end if

        } // end foreach
    }


    /**
     * Shorthand that always shows the workstep.
     */
    public static void standaloneCreateWorkstep(final PDFDocument pPdfDocument, final String pFilePath, final String pPdfPassword, final Bundle pAdditionParams)
    {
        standaloneCreateWorkstep(pPdfDocument, pFilePath, pPdfPassword, pAdditionParams, true);
    }

}
