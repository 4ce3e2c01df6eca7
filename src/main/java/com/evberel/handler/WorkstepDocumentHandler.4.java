package com.evberel.handler;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.SIGNificantToast;
import com.evberel.licensing.ProductLicense;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.signature.PDFDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.dialog.GenericSimpleDialog;
import exceptions.ProductLicenseException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Handler, that takes care of documents assigned to a workstep
 */
public class WorkstepDocumentHandler {

    private static int delete = 1;

    // documents of an envelope that still wait to be uploaded
    public static ArrayList<PDFDocument> sCurEnvelopeDocumentsToUpload;

    private static int deleteAll;


    /**
     * Loads each incoming URI and sorts it by MIME type or file name: XML and .significant files
     * are control, advertisement or license files, and PDFs are collected and handed on for
     * workstep creation once all URIs have been read. A null or empty list only logs.
     */
    public static void loadWorkstepFromNonSignificantUri(final Intent intent, final ArrayList<Uri> inws_uris, final boolean isSignCallbackMode, final boolean isNoClientApp) {

        if (inws_uris != null && !inws_uris.isEmpty()) {
            ArrayList<PDFDocument> intent_pdfs = new ArrayList<>();
            for (Uri uri : inws_uris) {
                String urifilename = null;
                InputStream lInputStream = null;
                boolean isFileUri = false;
                String urischeme = uri.getScheme();

                try {
                    ContentResolver resolver = AppContext.mCurrentActivity.getContentResolver();

                    if (!urischeme.equalsIgnoreCase("file")) {   // get meta data
                        Cursor cursor = null;
                        try {
                            lInputStream = resolver.openInputStream(uri);
                            cursor = resolver.query(uri, null, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                                if (columnIndex >= 0 && cursor.moveToFirst()) {
                                    // Only the last path segment of the provider's display name is
                                    // kept, so a name like "a/b/c.pdf" becomes "c.pdf" and can't
                                    // point into other directories.
                                    urifilename = fileNameOnly(cursor.getString(columnIndex));
                                    SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, urifilename von cursor.getString: " + urifilename);
                                }
                            } else if (intent != null && intent.getType().equals("application/xml") || intent.getType().equals("text/xml")) {
                                // if there is no filename, but we know we got a xml file, set this as default filename
                                urifilename = "no_name." + "xml";
                            } else if (intent != null && intent.getType().equals("application/pdf")) {
                                urifilename = "no_name." + "pdf";
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }

                    } else {
                        // should be an old android, so we know we must ask for all files permissions on android 13 (T) and later

                        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && PermissionsHandler.sharedInstance().requestAllFilesAccessPermission(uri, isSignCallbackMode, isNoClientApp)) ||
                                (PermissionsHandler.sharedInstance().requestReadExternalStoragePermission(AppContext.mContext, uri, isSignCallbackMode, isNoClientApp))) {
                            try {
                                urifilename = uri.getLastPathSegment();
                                lInputStream = resolver.openInputStream(uri);
                                SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, urifilename von getLastPathSegment: : " + urifilename);
                            } catch (SecurityException e) {
                                e.printStackTrace();
                            }
                            // This is set even when opening the stream threw a SecurityException.
                            // In that case the stream stays null and the URI ends at the error
                            // dialog below.
                            isFileUri = true;
                        } else {
                            if(!PermissionsHandler.sharedInstance().needsAllFileAccessPermission() && PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.READ_EXTERNAL_STORAGE) == PermissionState.DENIED_ALWAYS) {
                                AppContext.mCurrentActivity.showDialog(118);
                            }
                            // This return leaves the whole method. The remaining URIs are skipped,
                            // and PDFs already collected are never passed on for workstep
                            // creation.
                            return;
                        }
                    }
                    byte[] bytes = null;
                    // Without both a name and a stream, this URI only shows the path error and
                    // adds nothing. The loop then goes on with the next URI.
                    if (urifilename == null || lInputStream == null) {
                        SIGNificantLog.e("Significant", "Significant, loadWorkstepDocumentFromUri: urifilename: " + urifilename + ", Adhoc Workstep wurde nicht erstellt", null);
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFILEPATH_ERROR);
                    } else {
                        SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, urifilename: " + urifilename + ", inputstream vom resolver hat " + lInputStream.available() + " bytes, die ich jetzt lese!");

                        try {
                            bytes = new byte[lInputStream.available()];
                            lInputStream.read(bytes);
                        } catch (OutOfMemoryError err) {
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.OUT_OF_MEMORY);
                        }

                        // A file counts as XML if the intent type says so, or if its lowercased
                        // name ends in .xml or .significant. Lowercasing uses the display locale
                        // from Android N on and the default locale before that.
                        if (((intent != null && intent.getType() != null && (intent.getType().equals("text/xml") || intent.getType().equals("application/xml")))) || urifilename.toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).endsWith(".xml") || urifilename.toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).endsWith(".significant")) {

                            // The standalone app first tries the content as advertisement screens
                            // and only falls back to reading it as a product license. Other apps
                            // read it as a bulk-load workstep definition.
                            if (AppContext.isStandaloneApp()) {
                                String kioskAdvertisementString = new String(bytes, "UTF-8");
                                boolean hasValidAdvsFound = KioskAdvertisementHandler.getAdvertisementScreensFromString(kioskAdvertisementString);
                                if (hasValidAdvsFound) {
                                    try {
                                        KioskAdvertisementHandler.startAdvertisementModeActivity();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        // error happened
                                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.KIOSK_ADVERTISEMENT_MODE_SHOW_FAILED);
                                    }
                                } else {
                                    try {
                                        ProductLicense license = ProductLicense.FromByteArray(bytes);
                                        LicenseHandler.processLicenseFromIntent(license);
                                    } catch (ProductLicenseException e) {
                                        e.printStackTrace();
                                        SIGNificantLog.w("Significant", "found no ProductLicense file!");
                                        // A missing license and an invalid license show different
                                        // messages.
                                        SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.error_license_not_found), 1).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        SIGNificantLog.w("Significant", "No valid ProductLicense file!");
                                        SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.error_license_file_not_valid), 1).show();
                                    }
                                }
                            } else {
                                SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, found significant control file");
                                String WorkstepsDefinitionString = new String(bytes, "UTF-8");
                                getWorkstepsFromBulkLoadXMLFileString(WorkstepsDefinitionString);
                            }

                        } else if (intent != null && intent.getType() != null && intent.getType().equals("application/pdf") || urifilename.toLowerCase(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).endsWith(".pdf")) {
                            // Any running web service task is removed before the new PDF document
                            // is built.
                            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                            SIGNificantLog.d("onActivityResult, start des backgroundtasks!");
                            PDFDocument webservicePDFDoc = new PDFDocument(FileHandler.sPublicsigdatapath, "attachment.pdf");
                            boolean lWorked = false;
                            // For file URIs, the document keeps its original absolute path only
                            // when the parent directory is writable. Otherwise it falls back to
                            // the default location and keeps just the file name.
                            if (isFileUri) {
                                // den kompletten absoluten pdf-dateinamen setzen, nur das uri-scheme darf nicht verwendet werden
                                String mPDFFilewithAbsolutePath = uri.getPath();
                                File pdfFile = new File(mPDFFilewithAbsolutePath);

                                if (pdfFile.getParentFile().canWrite()) {
                                    webservicePDFDoc.setFilewithAbsolutePath(uri.getPath());
                                } else {
                                    webservicePDFDoc.useDefaultNames(); // auf jeden fall erst mal die default werte!
                                    webservicePDFDoc.setFileNameOnly(urifilename);
                                }
                                lWorked = true;
                            }
                            // Content URIs have no usable file path, so they always get the
                            // default location plus the resolved name.
                            if (!lWorked) {
                                webservicePDFDoc.useDefaultNames(); // auf jeden fall erst mal die default werte!
                                webservicePDFDoc.setFileNameOnly(urifilename);
                            }
                            // Incoming PDFs start without a document password.
                            webservicePDFDoc.mDocumentPassword = null;
                            SIGNificantLog.d("Significant", "aus dem intent ermittelte namen und pfade: mPDFFilePath: " + webservicePDFDoc.getFilePathOnly() + ", mPDFFilewithAbsolutePath: " + webservicePDFDoc.getFilewithAbsolutePath() + ", mPDFFileNameOnly: " + webservicePDFDoc.getFileNameOnly() + ", mProcessedPDFFilename: " + webservicePDFDoc.getProcessedFilename());
                            try {
                                webservicePDFDoc.setBytes(bytes);
                                // The document is added to the list only if setting its bytes
                                // succeeded. A failure here drops just this PDF.
                                intent_pdfs.add(webservicePDFDoc);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFILEPATH_ERROR);
                } finally {
                    // close the input stream in any case!
                    if (lInputStream != null) {
                        try {
                            lInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Only PDFs reach workstep creation. XML and license files were already handled inside
            // the loop.
            if(!intent_pdfs.isEmpty()) {

                // A client app that allows ad-hoc envelopes creates one envelope from all the PDFs
                // together. This is refused while an earlier envelope still has documents waiting
                // to upload.
                if (AppContext.isClientApp()  &&  AppContext.mPreferences.getBoolean( AppContext.mResources.getString(R.string.pref_key_allow_adhoc_envelope_creation), false)) {
                    if (sCurEnvelopeDocumentsToUpload != null && !sCurEnvelopeDocumentsToUpload.isEmpty()) {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ERROR_WAIT_ENVELOPE_UPLOAD);
                    }  else   {
                        prepareAdhocWorkstepCreation( intent_pdfs, true , isNoClientApp);
                    }
                }  else {

                    // Otherwise each PDF gets its own ad-hoc workstep, and only the first call
                    // gets true for its third argument.
                    for (int pdf_i = 0;    pdf_i < intent_pdfs.size();    pdf_i++) {
                        prepareAdhocWorkstepCreation(intent_pdfs.get(pdf_i), null,   (pdf_i == 0) , isNoClientApp, null);
                    }
                }
            }
        }    else   {
            SIGNificantLog.e("Significant", "Significant loadWorkstepFromNonSignificantUri, keine URI daten zum starten erhalten!", null);
        }
    }

    /**
     * Returns only the final name component of the path. Null, empty, "." and ".." all give null,
     * which the caller treats as having no file name.
     */
    private static String fileNameOnly(String name) {
        if (name == null) {
            return null;
        }
        String lName = new File(name).getName();
        if (lName.isEmpty() || lName.equals(".") || lName.equals("..")) {
            return null;
        }
        return lName;
    }

}
