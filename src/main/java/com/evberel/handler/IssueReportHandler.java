/*
 * Builds an issue-report email and hands it to the system share chooser. It collects an HTML body
 * with app, device and, where available, workstep details. It gathers the log files, the
 * workstep's XML and document file, and a screenshot into a single shared file. Client and
 * standalone app builds add more content than other builds. A current document is included only
 * when it has a workstep ID and a URL prefix. The temporary log file and screenshot are deleted
 * once the shared file exists.
 */
package com.evberel.handler;

import android.content.Intent;
import android.os.Build;
import android.text.Html;

import com.evberel.enums.EditMode;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.Compress;
import com.evberel.helper.LogHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.ScreenshotHelper;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * All members are static and read global state from AppContext and WorkstepDocumentHandler.
 */
public class IssueReportHandler {
    /**
     * Editors are closed before the document is passed on, so the report reflects the document
     * after closeAllEditors has run. Without a usable current document the report is sent without
     * document details.
     */
    public static void sendIssueReport(){
        WorkstepDocument document = null;
        if(WorkstepDocumentHandler.mWorkstepDocument != null
                && WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId() != null
                && WorkstepDocumentHandler.mWorkstepDocument.mURLpre != null){
            WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);
            document = WorkstepDocumentHandler.mWorkstepDocument;
        }

        sendIssueReportIntent(document);
    }

    /**
     * Works with a null document; then only app information and logs are attached.
     */
    public static void sendIssueReportIntent(WorkstepDocument document){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // declare the e-mail MIME type
        emailIntent.setType("message/rfc822");
        String[] extraEmail = AppContext.mResources.getStringArray(R.array.issueReportEmailAddressesValuesArray);
        // The addresses come from a string-array resource in the app, so each build can define its
        // own recipients.
        if(extraEmail != null)
            emailIntent.putExtra(Intent.EXTRA_EMAIL, extraEmail);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, AppContext.mResources.getString(R.string.issueReportEmailSubject, AppContext.getAppName()));

        String workstepName = "", documentLink = "", documentLink2 = "";
        // Workstep name and links are filled only for client or standalone apps. Links are
        // generated only for client apps, not standalone ones.
        if((AppContext.isClientApp() || AppContext.isStandaloneApp()) && document != null) {
            workstepName = document.mWorkstepName;
            if(!AppContext.isStandaloneApp()){
                String allDocumentLinks = WorkstepDocumentHandler.generateDocumentLinks(document);

                if(allDocumentLinks != null) {
                    // The generated links are joined with the degree sign character; only the
                    // first two parts are used and any further parts are ignored.
                    String[] arr = allDocumentLinks.split("\u00b0");

                    if (arr != null && arr.length > 0) {
                        documentLink = arr[0];
                        if(arr.length > 1){
                            documentLink2 = arr[1];
                        }
                    }
                }
            }
        }

        // generateAppInformation leaves the body and html elements open, so each branch here
        // closes them.
        String text = generateAppInformation()
           + (document != null ? "<br>\n" +
                "used DPI: " + document.getDefaultDocumentDPI() + "</p><p>\n" +
                documentLink + "</p><p>\n" +
                documentLink2 + "</p><p>\n" +
                "workstepname: " + workstepName + "</p>\n</body></html>" : "</body></html>");
        ArrayList<String> filesToCompress = new ArrayList<>();
        // share log file
        File logFile = LogHelper.generateLogFile();
        if (logFile != null && logFile.exists()) {
            filesToCompress.add(logFile.getAbsolutePath());
        }
        if(AppContext.isClientApp() || AppContext.isStandaloneApp()) {
            File[] twoLastAppLogFiles = SIGNificantLog.getLastTwoLogFiles();

            if (twoLastAppLogFiles != null) {
                for(File twoLastFile : twoLastAppLogFiles) {
                    filesToCompress.add(twoLastFile.getAbsolutePath());
                }
            }
        }
        if(document != null){
            String absoluteWorkstepPathString = (new File(document.getWorkstepId())).getPath();
            File absoluteWorkstepPath = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(absoluteWorkstepPathString);
            // The XML path is added whether or not the file exists, unlike the log and screenshot
            // files, which are checked first.
            filesToCompress.add(absoluteWorkstepPath.toString() + File.separator + "WorkStepInformation.xml");
            if(AppContext.isStandaloneApp()){
                File absoluteWorkstepFile = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(document.getWorkstepId()),
                        document.getLastOfflineFileName() + ".pdf");
                filesToCompress.add(absoluteWorkstepFile.getAbsolutePath());
            }else if(AppContext.isClientApp()){
                filesToCompress.add(document.getDocument().getFilewithAbsolutePath());
            }
        }

        // screenshot Bild
        File screenshotFile = null;
        if(AppContext.isClientApp() || AppContext.isStandaloneApp()) {
            // add screenshot
            ScreenshotHelper.generateAppScreenshot(true);
            screenshotFile = AbsoluteFile.getAbsoluteInternalAppDirPath2IssueReportScreenshot();
            if (screenshotFile.exists()) {
                filesToCompress.add(screenshotFile.getAbsolutePath());
            }
        }

        // The archive or copy must be built before the log file and screenshot are deleted on the
        // next lines, since it is made from those files.
        File zippedIssueLaunchFile = generateIssueZipFile(filesToCompress);
        LogHelper.deleteLogFile();
        if(screenshotFile != null && screenshotFile.exists()) screenshotFile.delete();

        // With no files collected, no shared file exists and no email chooser is opened.
        if (zippedIssueLaunchFile != null) {
            SIGNificantFileProvider.prepareSendIntentForShareFile(emailIntent, zippedIssueLaunchFile);

            // FROM_HTML_MODE_LEGACY needs API level 24; older versions use the single-argument
            // fromHtml.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            } else {
                emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
            }

            SIGNificantLog.i("Significant", "IssueReport, send IssueReport mail");
            AppContext.mCurrentActivity.startActivity(Intent.createChooser(emailIntent, AppContext.mResources.getText(R.string.opt_send_feedback_title) + ":"));
        }
    }

    /**
     * Returns null for a null or empty list. With more than one file it zips them all into
     * issueReport.zip in the shared folder. With exactly one file it shares a copy of that file
     * unzipped, so a lone log file is sent as is.
     */
    private static File generateIssueZipFile(ArrayList<String> allFiles) {
        File zippedIssueLaunchFile = null;
        if (allFiles != null) {
            if (allFiles.size() > 0) {
                if (allFiles.size() > 1) {
                    // compress all files
                    String fileNameWithAbsolutePath = SIGNificantFileProvider.getSharedFolder().getAbsolutePath() +
                            File.separator + "issueReport.zip";
                    Compress compress = new Compress(allFiles, fileNameWithAbsolutePath);
                    compress.zip();
                    zippedIssueLaunchFile = new File(fileNameWithAbsolutePath);
                } else {
                    // use single file
                    File fileToShare = new File(allFiles.get(0));
                    zippedIssueLaunchFile = SIGNificantFileProvider.copySharedFile(fileToShare);
                }
            }
        }
        return zippedIssueLaunchFile;
    }

    private static String generateAppInformation() {

        // The HTML is left open after the display resolution so callers can append more lines
        // before closing it.
        String text =
                "<!DOCTYPE html>" +
                        "<html><body>" +
                        "<p><b>[Please describe your problem here!]</b></p><br>" +
                        "<p>&nbsp;</p>" +
                        "<p><br>\n" +  "<p><b>Additional information:</b></p>" +
                        AppContext.getProductName() + " Version: " + AppContext.getAppVersionWithGitHash() +
                        "<br>\nPackage: " + AppContext.mContext.getPackageName() +
                        "<br>\nDevice Language: " +  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        Locale.getDefault(Locale.Category.DISPLAY).getDisplayLanguage() : Locale.getDefault().getDisplayLanguage())+
                        "<br>\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL +
                        "<br>\nAndroid Version: " +  Build.ID + " " + Build.VERSION.CODENAME +  " " + Build.VERSION.INCREMENTAL + " " + Build.VERSION.RELEASE +
                        "<br>\nDisplay Resolution: " + AppContext.mResources.getDisplayMetrics().widthPixels + " x " + AppContext.mResources.getDisplayMetrics().heightPixels;

        // The license type line is added only for client or standalone apps, matching the extra
        // content gathered for them elsewhere.
        if(AppContext.isClientApp()
            || AppContext.isStandaloneApp()){
            text +=
                    "<br>\n" + "License type: " + LicenseCombinationHandler.sharedInstance().getLicenseTypeString();
        }
        return text;
    }
}
