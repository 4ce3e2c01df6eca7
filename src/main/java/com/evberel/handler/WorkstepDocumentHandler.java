package com.evberel.handler;
import android.os.Bundle;
import android.util.Pair;
import com.evberel.enums.DocumentContentNeeded4;
import com.evberel.enums.EditMode;
import com.evberel.enums.PostSyncAction;
import com.evberel.enums.WebServiceCall;
import com.evberel.helper.AbsoluteFile;
import com.evberel.helper.AppContext;
import com.evberel.helper.AppMembers;
import com.evberel.helper.DialogHelper;
import com.evberel.helper.SIGNificantLog;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.pdf.signature.SIGNificantDataPair;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.sdk.EvberelBoolean;
import com.evberel.signature.PDFDocument;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.DocRefChooserDialog;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.WorkstepWebserviceRequestData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import org.jdom2.Element;
import android.net.Uri;
import com.evberel.enums.SyncState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.ui.DocumentImage;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.workstepcontroller.SyncStateManager;
import android.content.Intent;
import android.text.TextUtils;
import android.view.ViewConfiguration;
import com.evberel.helper.UrlUtils;
import com.evberel.signature.Folder;
import com.evberel.template.TemplateDefinition;
import android.Manifest;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Build;
import android.provider.OpenableColumns;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantToast;
import com.evberel.licensing.ProductLicense;
import com.evberel.permissions.PermissionState;
import exceptions.ProductLicenseException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import android.app.ProgressDialog;
import android.content.res.Resources;
import com.evberel.enums.WebServiceResult;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.productusage.DeviceUuidFactory;
import com.evberel.signature.TextAnnotation;
import com.evberel.webservice.TransactionInformation;
import com.evberel.webservice.WebService;
import com.evberel.webservice.thread.ConfigChangeAwareSyncAsyncTask;
import com.evberel.webservice.thread.ThreadPool;
import exceptions.PdfFileTooLargeException;
import java.util.Iterator;
import java.util.Stack;
import org.jdom2.JDOMException;
import com.evberel.crypto.EncryptedSerialization;
import com.evberel.dataTypes.WorkstepDocumentLoaded;
import com.evberel.dataTypes.WorkstepDocumentLoadedList;
import com.evberel.helper.CheckString;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.util.Collections;
import com.evberel.enums.BackgroundImageType;
import com.evberel.helper.XmlHandling;
import com.evberel.webservice.thread.ConfigChangeAwareDocumentUploadAsyncTask;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.io.StringReader;
import java.util.List;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;
import com.evberel.sdk.PredefinedSignRect;
import android.graphics.Matrix;
import android.graphics.RectF;
import com.evberel.enums.AdhocPolicyTypes;
import com.evberel.enums.CheckBoxEvalPolicy;
import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.GfxFormats;
import com.evberel.enums.SequenceMode;
import com.evberel.enums.SigPositioningType;
import com.evberel.enums.SigType;
import com.evberel.enums.WorkstepStatusTypes;
import com.evberel.helper.Bitmaps;
import com.evberel.helper.Calculate;
import com.evberel.helper.SignatureParams;
import com.evberel.pdf.ParsedSignatureField;
import com.evberel.pdf.PdfDocument;
import com.evberel.pdf.PdfPageInformation;
import com.evberel.pdf.attachments.PdfAttachmentInformation;
import com.evberel.pdf.exceptions.PdfReadPasswordIsInvalidException;
import com.evberel.pdf.exceptions.PdfReadPasswordIsRequiredException;
import com.evberel.pdf.forms.PdfForm;
import com.evberel.pdf.forms.PdfFormCheckBox;
import com.evberel.pdf.forms.PdfFormComboBox;
import com.evberel.pdf.forms.PdfFormListBox;
import com.evberel.pdf.forms.PdfFormListBoxEntry;
import com.evberel.pdf.forms.PdfFormRadioButton;
import com.evberel.pdf.forms.PdfFormTextField;
import com.evberel.pdf.forms.PdfFormsParserResult;
import com.evberel.pdf.parser.ParsePattern;
import com.evberel.pdf.parser.fields.FieldInformation;
import com.evberel.pdf.parser.fields.FieldInformationCollection;
import com.evberel.signature.BitmapReference;
import com.evberel.signature.DimensionF;
import com.evberel.signature.SignatureRectangle;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.CheckBox;
import com.evberel.workstepcontroller.ComboBox;
import com.evberel.workstepcontroller.ListBox;
import com.evberel.workstepcontroller.ListBoxItem;
import com.evberel.workstepcontroller.PdfFormField;
import com.evberel.workstepcontroller.PdfForms;
import com.evberel.workstepcontroller.PdfFormsGroup;
import com.evberel.workstepcontroller.PictureAnnotationTaskInfo;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.RadioButton;
import com.evberel.workstepcontroller.RadioButtonGroup;
import com.evberel.workstepcontroller.Sig;
import com.evberel.workstepcontroller.SignatureTemplate;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.TextBox;
import com.evberel.workstepcontroller.WorkStepInformation;
import com.evberel.workstepcontroller.WorkstepTasks;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Vector;
import org.apache.http.message.BasicNameValuePair;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import com.evberel.enums.FinishType;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.helper.Network;
import com.evberel.helper.SigTypeChecker;
import com.evberel.picture.PictureRectangle;
import com.evberel.workstepcontroller.PictureAnnotationConfiguration;
import java.util.concurrent.Semaphore;
import com.evberel.enums.BaseResult;
import com.evberel.workstepcontroller.ClientLicenseInformation;
import com.evberel.workstepcontroller.WorkstepControllerResult;
import exceptions.InvalidWorkstepinformationException;
import exceptions.UnsupportedWorkstepinformationException;
import android.graphics.PointF;
import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.enums.PositionReferenceCorner;
import com.evberel.signature.ReadingTaskRectangle;
import com.evberel.workstepcontroller.ReadingTask;
import com.evberel.workstepcontroller.ReadingTaskPosition;
import com.evberel.template.Template;
import com.evberel.webservice.thread.ConfigChangeAwareGetDocIdAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetWorkstepInfoAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareTemplateDownloadAsyncTask;
import com.evberel.webservice.thread.TemplateDownloadParameters;
import java.util.AbstractList;
import com.evberel.enums.SendOrExportFileMode;
import com.evberel.enums.ZoomMode;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTask;
import com.evberel.webservice.thread.ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.GetPDFFileWithIdChunk_v3_Parameters;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import androidx.appcompat.app.AlertDialog;
import com.evberel.helper.FilePathHelper;
import com.evberel.provider.SIGNificantFileProvider;
import com.evberel.sdk.ApplicationEventListener;
import com.evberel.webservice.thread.ConfigChangeAwareGetFileWithIdChunkAsyncTask;
import com.evberel.webservice.thread.GetFileWithIdChunk_v3_Parameters;
import android.content.ActivityNotFoundException;
import com.evberel.webservice.thread.ConfigChangeAwareAsyncTaskGeneral;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;
import com.evberel.ui.ThumbnailListView;
import com.evberel.ui.TouchImageViewPager;
import com.evberel.ui.adapters.TouchImageViewPagerAdapter;
import com.evberel.enums.WorkstepAgreementEnum;
import android.text.Html;
import android.content.Context;
import com.evberel.webservice.thread.ConfigChangeAwareImageDownloadAsyncTask;
import com.evberel.webservice.thread.ImageDownloadParameters;
import java.lang.reflect.Field;
import com.decoder.state.longToByteArray;
import com.soldebex.pdf.annots.Highlight;
import com.evberel.enums.WorkstepDocumentComparatorTypes;
import com.evberel.helper.WorkstepDocumentComparator;
import com.evberel.workstepcontroller.WorkstepModification;
import java.util.Comparator;
import org.kobjects.util.Strings;


/**
 * This class is responsible for handling creating/updating a workstep-document.
 *
 * Handler, that takes care of documents assigned to a workstep
 *
 * Basic Handler for getting document content once available
 */
public class WorkstepDocumentHandler {

    private static int decodeCounter;
    private static int decodeCounterMirror = 1;
    public static final int FILECHUNKSIZE = 262144;
    public static final int MAX_PDFUNIT_WIDTH = 842;
    public static final int MAX_PDF_UNIT_HEIGHT = 1191;
    static final String XmlBulkloading = "Bulkloading";
    static final String XmlId = "id";
    static final String XmlRootNode = "SIGNificantControl";
    static final String XmlWorkstep = "Workstep";
    static final String XmlWorksteps = "Worksteps";
    static final String Xmlfolder = "folder";
    private static boolean decodeUseByteIndex;
    private static boolean decodeUseDirectIndex;
    private static int decodeKey;
    // Counters driving the obfuscated branch conditions.
    private static int flowState = 1;
    private static char[] charBuffer;
    public static HashMap<String, String> mFaultyLoadedWorksteps;

	public static ArrayList<WorkstepDocument> mWorkstepDocumentList = null;
    private static Element sConvertpdf2ImageConfig;
    // documents of an envelope that still wait to be uploaded
    public static ArrayList<PDFDocument> sCurEnvelopeDocumentsToUpload;
    public static final String sRecentWorkstepDocumentLinksFilename = "recentWorkstepDocLinks";
    public static final String sRecentWorkstepsDirname = "recentWorkstepsDir";
    public static WorkstepDocument mWorkstepDocument = null;
    public static int mDocRefNumberToViewIn;
    public static HashMap<String, PDFDocument> sDocumentsToUpload;
    public static HashMap<String, String> sDocumentsToUploadIdRelations;
    public static Pair<String, String> sSaveFunctionCalledStateForDisabledPermission;
    private static boolean updateAndSortWorkstepDocumentTabFragmentList = false;
    private static ArrayList<WorkstepDocument> copiedSortedWorkstepDocumentListForTabFragment;
    private static int flowStateMirror;

    static {
        load();
        mWorkstepDocument = null;
        mDocRefNumberToViewIn = 1;
        sDocumentsToUpload = new HashMap<>();
        sDocumentsToUploadIdRelations = new HashMap<>();
        sSaveFunctionCalledStateForDisabledPermission = null;
        updateAndSortWorkstepDocumentTabFragmentList = false;
        copiedSortedWorkstepDocumentListForTabFragment = null;
        flowStateMirror = (flowState + 67) % 128;
    }

    public static boolean syncWorkstepDocument() {
        if (!AppContext.isStandaloneApp()) {
            // A loaded document with a workstep id is required; without one there is nothing to
            // sync and false is returned.
            if (mWorkstepDocument != null && mWorkstepDocument.getWorkstepId() != null) {
                flowState = (flowStateMirror + 113) % 128;
                if (mWorkstepDocumentList != null) {
                    // The post-sync action is reset to DoNothing so that no action queued by an
                    // earlier request runs after this plain sync.
                    Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.DoNothing);

                    // The result of the two-argument overload is passed through unchanged. In
                    // standalone mode this method always returns false, since no server sync takes
                    // place.
                    boolean synced = syncWorkstepDocument(mWorkstepDocument, true, true);
                    flowStateMirror = (flowState + 75) % 128;
                    return synced;
                }
            }
            return false;
        }
        flowState = (flowStateMirror + 21) % 128;
        return false;
    }

    public static void finishWorkstep(String workstepId, boolean fileAccessFailed) {
        // An explicit workstepId overrides the loaded document. Without either one, the call is
        // logged and ignored.
        if ((workstepId == null) && mWorkstepDocument == null) {
            SIGNificantLog.e("finishWorkstep call failed, because no current workstep document loaded or workstepId set as parameter", null);
            return;
        } else if ((workstepId == null) && (mWorkstepDocument.getWorkstepId() == null || mWorkstepDocumentList == null)) {
            SIGNificantLog.e("finishWorkstep call failed, one of following values not set: workstepId = "
                    + mWorkstepDocument.getWorkstepId() + " , workstep document list = " + mWorkstepDocumentList, null);
            return;

        } else if ((workstepId != null) || !fileAccessFailed) {
            boolean procedeClosingEditors = false;
            if (mWorkstepDocument != null) {
                if (workstepId != null) {
                    int i = flowState + 13;
                    flowStateMirror = i % 128;
                    // Editors are closed only when the workstep being finished is the one
                    // currently loaded. Finishing some other workstep must leave the open document
                    // alone.
                    if (mWorkstepDocument.getWorkstepId().equals(workstepId)) {
                        procedeClosingEditors = true;
                    } else {
                        flowState = (flowStateMirror + 27) % 128;
                    }
                } else {
                    procedeClosingEditors = true;
                }
            } else {
                flowState = (flowStateMirror + 27) % 128;
            }

            if (procedeClosingEditors) {
                flowStateMirror = (flowState + 39) % 128;
                // Editors are closed before finishWorkstep_v1 runs, so that pending edits on the
                // loaded document are ended first.
                closeAllEditors(EditMode.none, true);
            }

            finishWorkstep_v1(workstepId);

        } else {
            AppContext.mCurrentActivity.showDialog(65);
        }
    }

    public static void rejectWorkstep(String workstepId, String rejectingReason) {
        int mirror = flowStateMirror;
        int i = mirror + 101;
        flowState = i % 128;
        if (i % 2 == 0) {
            throw null;
        }
        // The char comparison is true only when mWorkstepDocument is null. The check matches the
        // one in finishWorkstep: there must be a workstepId or a loaded document.
        if (workstepId == null && (mWorkstepDocument == null ? '-' : 'D') != 'D') {
            mirror += 7;
            flowState = mirror % 128;
            SIGNificantLog.e("rejectWorkstep call failed, because no current workstep document loaded or workstepId set as parameter", null);
            return;
        } else if (workstepId == null && (mWorkstepDocument.getWorkstepId() == null || mWorkstepDocumentList == null)) {
            SIGNificantLog.e("rejectWorkstep call failed, one of following values not set: workstepId = "
                    + mWorkstepDocument.getWorkstepId() + " , workstep document list = " + mWorkstepDocumentList, null);
            int i1 = flowState + 71;
            flowStateMirror = i1 % 128;
            if (i1 % 2 != 0) {
                throw null;
            }
            return;
        }

        // The char comparison is true only when rejectingReason is not null. A null reason, or one
        // that is only whitespace, falls through to dialog 23 and nothing is rejected.
        if ((rejectingReason != null ? ',' : '=') == ',') {
            flowState = (flowStateMirror + 43) % 128;

            if (rejectingReason.trim().length() != 0) {
                boolean procedeClosingEditors = false;

                if (mWorkstepDocument != null) {
                    int i2 = flowState + 33;
                    flowStateMirror = i2 % 128;
                    if (i2 % 2 != 0) {
                        int i3 = 85 / 0;
                    }

                    // A null workstepId means the loaded document is the one being rejected, so
                    // its editors are closed. A matching id has the same effect.
                    if ((workstepId == null) || mWorkstepDocument.getWorkstepId().equals(workstepId)) {
                        flowState = (flowStateMirror + 19) % 128;
                        procedeClosingEditors = true;
                    }
                }

                if (procedeClosingEditors) {
                    flowStateMirror = (flowState + 25) % 128;
                    closeAllEditors(EditMode.none, true);
                }

                rejectWorkstep_v1(workstepId, rejectingReason);
                return;
            }
        }
        AppContext.mCurrentActivity.showDialog(23);
    }

    public static void viewDocumentIn(String strSaveFile) {
        if (mWorkstepDocument != null && mWorkstepDocument.getWorkstepId() != null) {
            int i = flowState + 109;
            flowStateMirror = i % 128;
            needsSync:
            {
                if (i % 2 != 0) {
                    closeAllEditors(EditMode.none, false);
                } else {
                    closeAllEditors(EditMode.none, true);
                }
                // An unsynced document, or a template-created document not yet on the server,
                // leaves the labelled block. The content is then fetched only after a sync,
                // through the post-sync action.
                if (mWorkstepDocument.isUnSynced()) {
                    break needsSync;
                }
                if (mWorkstepDocument.isTemplateCreatedDocument()) {
                    flowStateMirror = (flowState + 3) % 128;
                    if (!mWorkstepDocument.isTemplateCreatedDocumentOnServer()) {
                        break needsSync;
                    }
                }
                // Standalone mode has no server, so the local PDF is prepared and exported
                // instead.
                if (AppContext.isStandaloneApp()) {
                    prepareStandaloneWorkstepForExport(DocumentContentNeeded4.Save4ViewIn, strSaveFile, EvberelBoolean.True);
                    return;
                }
                // When the preference to view the current doc ref is off, the user picks the
                // document reference in a chooser dialog. When it is on, the doc ref of the loaded
                // document is used directly.
                if (!AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_view_currentDocRef_in), AppContext.mResources.getBoolean(R.bool.pref_default_view_currentDocRef_in))) {
                    int i3 = flowStateMirror + 9;
                    flowState = i3 % 128;
                    if (i3 % 2 == 0) {
                        DocRefChooserDialog.newInstance(DocumentContentNeeded4.Save4ViewIn, strSaveFile).show(AppContext.mCurrentActivity.getFragmentManager(), DocRefChooserDialog.class.toString());
                        ((Object) null).hashCode();
                        throw null;
                    }
                    DocRefChooserDialog.newInstance(DocumentContentNeeded4.Save4ViewIn, strSaveFile).show(AppContext.mCurrentActivity.getFragmentManager(), DocRefChooserDialog.class.toString());
                    return;
                }
                mDocRefNumberToViewIn = mWorkstepDocument.mDocRefNumber;
                getDocumentContent_v1_4Send(DocumentContentNeeded4.Save4ViewIn, strSaveFile);
                return;
            }
            // The filename is stored under "filename2SaveSend" so that the post-sync action can
            // save into the same file once the sync is done.
            Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.GetDocumentContent_v1_4ViewIn);
            Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString("filename2SaveSend", strSaveFile);
            syncWorkstepDocument(mWorkstepDocument, true, true);
        }
    }

    public static void removeExpiredWorksteps() {
        flowStateMirror = (flowState + 71) % 128;
        if (AppContext.isStandaloneApp()) {
            return;
        } else if (mWorkstepDocumentList != null) {
            // The loop runs over a copy because removeWorkstepDocumentFromListAndFile changes the
            // list while it is being walked.
            for (WorkstepDocument workstepDocument : new ArrayList<>(mWorkstepDocumentList)) {
                flowState = (flowStateMirror + 37) % 128;
                if (workstepDocument != null && workstepDocument.mWorkstepInfo != null
                        && workstepDocument.mWorkstepInfo.isExpired()) {
                    // The name and expiration date are read after removal, from the local
                    // reference. One expiry dialog is shown for each expired workstep.
                    removeWorkstepDocumentFromListAndFile(workstepDocument);
                    Bundle args = new Bundle();
                    args.putString("DOCUMENT_NAME", workstepDocument.mWorkstepName);
                    args.putString("DOCUMENT_EXPIRE_DATE", workstepDocument.mWorkstepInfo.getExpirationDate());
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WORKSTEP_EXPIRED, args);
                    flowState = (flowStateMirror + 95) % 128;
                }
            }
        }
    }

    public static void openDocumentWith(String strSaveFile) {
        flowState = (flowStateMirror + 73) % 128;
        // The ternary is true only when mWorkstepDocument is not null. A null document or a null
        // workstep id makes this call do nothing.
        if ((mWorkstepDocument == null ? 17 : '7') == '7' && mWorkstepDocument.getWorkstepId() != null) {
            flowState = (flowStateMirror + 61) % 128;
            closeAllEditors(EditMode.none, true);
            // This sync condition matches viewDocumentIn: unsynced documents, and template
            // documents not yet on the server, are synced first and then opened through
            // GetDocumentContent_v1_4OpenWith.
            if (mWorkstepDocument.isUnSynced() || (mWorkstepDocument.isTemplateCreatedDocument() && !mWorkstepDocument.isTemplateCreatedDocumentOnServer())) {
                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.GetDocumentContent_v1_4OpenWith);
                Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString("filename2SaveSend", strSaveFile);
                syncWorkstepDocument(mWorkstepDocument, true, true);
                return;
            }

            DocumentContentNeeded4 needed = DocumentContentNeeded4.Save4OpenWith;
            if (AppContext.isStandaloneApp()) {
                flowState = (flowStateMirror + 21) % 128;
                prepareStandaloneWorkstepForExport(needed, strSaveFile, EvberelBoolean.True);
            } else if (AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_view_currentDocRef_in), AppContext.mResources.getBoolean(R.bool.pref_default_view_currentDocRef_in))) {
                mDocRefNumberToViewIn = mWorkstepDocument.mDocRefNumber;
                getDocumentContent_v1_4Send(needed, strSaveFile);
            } else {
                flowStateMirror = (flowState + 121) % 128;
                DocRefChooserDialog.newInstance(needed, strSaveFile).show(AppContext.mCurrentActivity.getFragmentManager(), DocRefChooserDialog.class.toString());
            }
        }
    }

    /**
     * This runs only in standalone mode. It burns the pending text annotations into the offline
     * PDF on a background thread, then saves or sends the content on the UI thread.
     */
    private static void prepareStandaloneWorkstepForExport(final DocumentContentNeeded4 sendMode, final String filename, final EvberelBoolean overrideExistingFile) {
        int i = flowState + 73;
        flowStateMirror = i % 128;
        if (i % 2 == 0) {
            if (!AppContext.isStandaloneApp()) {
                return;
            }
        } else {
            boolean standaloneApp = AppContext.isStandaloneApp();
            int i3 = 39 / 0;
            if (!standaloneApp) {
                return;
            }
        }
        DialogHelper.showProgressDialog(AppContext.mResources.getString(R.string.progressDialogConvertTitle), AppContext.mResources.getString(R.string.progressDialogConvertMessage));
        WorkstepWebserviceRequestData requestData = new WorkstepWebserviceRequestData();
        requestData.mWebServiceCall = WebServiceCall.AddTypewriterAnnotations_v2;
        File absoluteInternalAppDirPath2StandalonePDF = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(mWorkstepDocument.getWorkstepId());
        // This path is captured before offlineTextAnnotate runs, because that call can change the
        // last offline file name. The annotator reads from this former file and writes to the new
        // one.
        final File formerTextAnnotationStateStandalonePDFPath = new File(absoluteInternalAppDirPath2StandalonePDF, mWorkstepDocument.getLastOfflineFileName() + ".pdf");
        // The annotations are copied before the view's list is replaced below, so the background
        // thread works on a stable snapshot.
        final ArrayList textAnnotations = requestData.mTextAnnotations = new ArrayList<>(AppMembers.sDocumentView.mTextAnnotations);
        TextAnnotateHandler.offlineTextAnnotate(requestData, mWorkstepDocument);
        AppMembers.sDocumentView.setTextAnnotations(new ArrayList<>(mWorkstepDocument.getTextAnnotations()));
        AppMembers.sDocumentView.unsetAktTextAnnotation();
        AppMembers.sDocumentView.invalidate();
        setupWorkstepMode();
        if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
            flowStateMirror = (flowState + 101) % 128;
            ThumbnailHandler.sharedInstance().mThumbnailListView.update();
            flowState = (flowStateMirror + 57) % 128;
        }
        // This is computed after offlineTextAnnotate, so it names the file for the new annotation
        // state.
        final File textAnnotationStateStandalonePDFPath = new File(absoluteInternalAppDirPath2StandalonePDF, mWorkstepDocument.getLastOfflineFileName() + ".pdf");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no annotations, the PDF is not rewritten, and the export goes ahead on
                    // the existing file.
                    if (!textAnnotations.isEmpty()) {
                        StandaloneWorkstepHandler.textAnnotateDocument(formerTextAnnotationStateStandalonePDFPath, WorkstepDocumentHandler.mWorkstepDocument.getDocument().mDocumentPassword, true, textAnnotations, textAnnotationStateStandalonePDFPath);
                    }
                    AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.removeProgressDialog();
                            // The ternary is true only for SaveOnly. SaveOnly saves with the
                            // override flag, and every other mode goes through the send path.
                            if ((sendMode == DocumentContentNeeded4.SaveOnly ? '.' : '4') == '.') {
                                WorkstepDocumentHandler.getDocumentContent_v1(filename, overrideExistingFile);
                            } else {
                                WorkstepDocumentHandler.getDocumentContent_v1_4Send(sendMode, filename);
                            }
                        }
                    });
                } catch (Exception ex) {
                    // On failure, the progress dialog is removed and an error is shown.
                    // undoWorkstep_v1 is then run on the UI thread to roll back the annotation
                    // step applied above.
                    ex.printStackTrace();
                    DialogHelper.removeProgressDialog();
                    Bundle args = new Bundle();
                    args.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
                    args.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_textannot_standalone_workstep));
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TOTALLY_GENERIC, args);
                    AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            WorkstepDocumentHandler.undoWorkstep_v1();
                        }
                    });
                }
            }
        }).start();
    }

    public static void sendWorkstepLink() {
        int i = flowState + 111;
        flowStateMirror = i % 128;
        if (i % 2 != 0) {
            WorkstepDocument document = mWorkstepDocument;
            int i1 = 1 / 0;
            if (document == null) {
                return;
            }
        } else if (mWorkstepDocument == null) {
            return;
        }
        if (mWorkstepDocument.getWorkstepId() != null) {
            flowStateMirror = (flowState + 61) % 128;
            // A link is sent at once only for a document the server already knows. Otherwise the
            // link is sent as a post-sync action.
            if (!mWorkstepDocument.isUnSynced() && (!mWorkstepDocument.isTemplateCreatedDocument() || mWorkstepDocument.isTemplateCreatedDocumentOnServer())) {
                sendDocumentLink();
            } else {
                Action2CallAfterSyncHandler.setAction2CallAfterSync(PostSyncAction.SendDocumentLink);
                syncWorkstepDocument(mWorkstepDocument, true, true);
            }
        }
    }

    public static void closeCurrentDocument() {
        int i = (flowStateMirror + 107) % 128;
        flowState = i;
        if (mWorkstepDocument != null) {
            i += 69;
            flowStateMirror = i % 128;
            if (i % 2 != 0) {
                mWorkstepDocument.getWorkstepId();
                ((Object) null).hashCode();
                throw null;
            }
            if (mWorkstepDocument.getWorkstepId() != null) {
                // We must close the old document and delete all references to it

                SIGNificantDataPair<Integer, Integer> docRefAndPageNumberForDocumentIndex =
                        WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

                // The key of the pair is the doc ref and the value is the page number, so they are
                // passed in reverse order to match this method's parameters.
                updateWorkstepDocumentFromViewAndSave(mWorkstepDocument, docRefAndPageNumberForDocumentIndex.getValue(), docRefAndPageNumberForDocumentIndex.getKey());

                // The document is saved before listeners are told it is closing, and both happen
                // before the view is detached. This way no view state is lost.
                SdkEventListenerWrapper.sharedInstance().onCloseDocument();

                detachDocumentFromView(true, -1);
                flowState = (flowStateMirror + 61) % 128;
            }
        }
    }


	// state counters updated along the code paths
    private static int delete = 1;

    private static int deleteAll = 0;


    /**
     * Marks the opened workstep as a template on the server, after syncing it. Does nothing in the
     * standalone app or when no workstep is open.
     */
    public static void setWorkstepDocumentAsTemplate() {
        if (AppContext.isStandaloneApp()) {
            // no function available in standalone
            return;
        }

        if ((mWorkstepDocument != null) && mWorkstepDocument.getWorkstepId() != null) {

            closeAllEditors(EditMode.none, true);

            // The post sync action is set before syncing so the sync completion can apply it; it
            // is cleared again if the sync could not be started.
            Action2CallAfterSyncHandler
                    .setAction2CallAfterSync(PostSyncAction.SetAsTemplate);
            boolean sync_wip_executed = syncWorkstepDocument(mWorkstepDocument,
                    true, true);
            if (!sync_wip_executed) {
                Action2CallAfterSyncHandler.clear();
                // dialog id shown when the workstep could not be synced for setting it as template
                AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_ENTER_TEMPLATE_NAME);
            }
        }

    }

    public static boolean syncWorkstepDocument(String workstepId,
                                               boolean triggerPostSyncAction, boolean useCachenetworkrequests) {

        // Null or blank ids, and ids not in the list, return false without touching the post sync
        // action.
        if (workstepId == null)
            return false;

        if (workstepId.trim().length() == 0) {
            return false;
        }

        WorkstepDocument wip = findWorkstepDocumentById(workstepId);
        if (wip != null) {
            // Syncing by id resets any pending post sync action to DoNothing before the sync
            // starts.
            Action2CallAfterSyncHandler
                    .setAction2CallAfterSync(PostSyncAction.DoNothing);
            return syncWorkstepDocument(wip, triggerPostSyncAction,
                    useCachenetworkrequests);
        }
        return false;
    }



    public static void saveDocument(String filename, String filepath, EvberelBoolean show_toast_after_save) {


        if (PermissionsHandler.sharedInstance().requestStoragePermission(AppContext.mContext)) {

            if (filepath == null) {
                // With no explicit path, the sigdata folder preference decides; if it is off,
                // filepath stays null and the document keeps its current save folder.
                boolean use_sigdata_folder = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_use_sigdata_folder),
                        AppContext.mResources.getBoolean(R.bool.pref_default_always_export_to_sigdata_folder));
                if (use_sigdata_folder) {
                    filepath = "/storage/emulated/0/" + FileHandler.sPublicsigdatafolder;
                }
            }

            sSaveFunctionCalledStateForDisabledPermission = null;

            if ((mWorkstepDocument != null)
                    && mWorkstepDocument.getWorkstepId() != null) {
                // close all editors and save
                if (mWorkstepDocument.getDocument() != null) {
                    if ((filepath != null) && (filepath.trim().length() > 0)) {
                        mWorkstepDocument.getDocument().setFilePathOnly(filepath.trim());
                    }
                    // The folder is created on demand; if it still does not exist afterwards, the
                    // export error dialog is shown instead of saving.
                    File workstep_savefolder = new File(mWorkstepDocument.getDocument().getFilePathOnly());
                    if (!workstep_savefolder.exists()) {
                        workstep_savefolder.mkdirs();
                    }
                    if (workstep_savefolder.exists()) {

                        // Editors are closed before saving, syncing or sending so pending edits
                        // become part of the document content.
                        closeAllEditors(EditMode.none, true);

                        // An unsynced document, or one created from a template that the server
                        // does not know yet, must sync first; the content is then fetched by the
                        // post sync action with the file name passed in the parameters.
                        if (!mWorkstepDocument.isUnSynced()) {
                            if (!mWorkstepDocument.isTemplateCreatedDocument() || mWorkstepDocument.isTemplateCreatedDocumentOnServer()) {

                                if (AppContext.isStandaloneApp()) {
                                    prepareStandaloneWorkstepForExport(DocumentContentNeeded4.SaveOnly, filename, show_toast_after_save);
                                } else {
                                    getDocumentContent_v1(filename, show_toast_after_save);
                                }

                            } else {
                                Action2CallAfterSyncHandler
                                        .setAction2CallAfterSync(
                                                PostSyncAction.GetDocumentContent_v1);
                                Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString("filename2SaveSend",filename);
                                syncWorkstepDocument(mWorkstepDocument, true, true);
                            }
                        } else {
                            Action2CallAfterSyncHandler
                                    .setAction2CallAfterSync(
                                            PostSyncAction.GetDocumentContent_v1);
                            Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString("filename2SaveSend",filename);
                            syncWorkstepDocument(mWorkstepDocument, true, true);
                        }
                    } else {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.EXPORT_DOCUMENT_ERROR);
                    }
                } else {
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.EXPORT_DOCUMENT_ERROR);
                }
            }
        }
        else {
            // Storage permission was not granted yet; the requested name and path are kept so the
            // save can be repeated once permission arrives. A granted call clears this pair before
            // saving.
            sSaveFunctionCalledStateForDisabledPermission =  new Pair<String, String>(filename, filepath);
        }
    }

    /**
     * remove workstep files/temp files from device.
     */
    public static void removeWorkstepDocumentFromListAndFile(String workstepId, boolean triggeredByServerAction) {

        // Server-triggered removal goes through tryRemoveWorkstep; a user-triggered one removes
        // the list entry and files directly. Unknown ids are ignored.
        WorkstepDocument workstepDocument = findWorkstepDocumentById(workstepId);
        if (workstepDocument != null) {
            if (triggeredByServerAction)
                tryRemoveWorkstep(workstepDocument);
            else
                removeWorkstepDocumentFromListAndFile(workstepDocument);
        }

    }




    /**
     * Returns an empty list when no documents are loaded; a document with a null id contributes a
     * null entry.
     */
    public static ArrayList<String> getWorkstepIds() {
        ArrayList<String> workstepIds = new ArrayList<String>();
        if ((mWorkstepDocumentList != null) && !mWorkstepDocumentList.isEmpty()) {
            for (WorkstepDocument workstepDocument : mWorkstepDocumentList) {
                workstepIds.add(workstepDocument.getWorkstepId());
            }

        }
        return workstepIds;
    }

    public static void syncAllWorkstepDocuments(boolean use_prepared_wip_requests, boolean sync_all) {

        if (AppContext.isStandaloneApp()) {
            // no sync needed in standaloneapp
            return;
        }


        PostSyncAction action2CallAfterSync = Action2CallAfterSyncHandler.getAction2CallAfterSync();

        if (action2CallAfterSync != null) {
            // Any pending post sync action other than these three belongs to a document still busy
            // with a user action, so sync-all is skipped entirely rather than racing it.
            if (action2CallAfterSync != PostSyncAction.DoNothing &&
                    action2CallAfterSync != PostSyncAction.CallFinishActionAfterFinish &&
                    action2CallAfterSync != PostSyncAction.CallFinishActionAfterReject) {
                // Auto-Sync blocking sync-all as long documents doesn't finish their current action
                SIGNificantLog.d("Auto-Sync: syncAllWorkstepDocuments: postSyncAction = " + action2CallAfterSync + ". Auto-Sync cancelled");
                return;
            }
        }

        if (mWorkstepDocumentList != null) {
            for (int i = 0; i < mWorkstepDocumentList.size(); i++) {
                WorkstepDocument wd = mWorkstepDocumentList.get(i);

                // The opened document is normally left out so its sync does not interfere with
                // editing; sync_all overrides this.
                boolean is_not_actual_opened_workstep = sync_all || (wd != mWorkstepDocument);

                // sync if document is not null and document needs sync and (it is not the opened document
                // or sync_all is set, OR this doc is finished/rejected
                // OR it is the only doc in list and prepared requests are used)
                 if (wd != null && (wd.isUnSynced()) &&
                         (is_not_actual_opened_workstep || wd.isFinished() || wd.isRejected()
                                 || (mWorkstepDocumentList.size() == 1 && use_prepared_wip_requests))) {

                    // trigger the post sync action only if the list has a single element
                    boolean select_on_sync_complete = (mWorkstepDocumentList.size() == 1) && use_prepared_wip_requests;

                    // The state is set to syncing only when a sync request was actually started.
                    if (syncWorkstepDocument(wd, select_on_sync_complete, use_prepared_wip_requests)) {
                        SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(wd.getWorkstepId(), SyncState.syncing);
                    }
                }
            }
        }

        // Worksteps whose last sync ended in error are collected first and then reloaded, so
        // reloading does not change the list being scanned.
        ArrayList<WorkstepSyncState> workstepSyncStateInitList = SyncStateManager.sharedInstance().getWorkstepSyncStateListe();

        ArrayList<WorkstepSyncState> filteredWorkstepSyncStateList = new ArrayList<>();
        for (int i = 0; i < workstepSyncStateInitList.size(); i++) {
            WorkstepSyncState workstepSyncState = workstepSyncStateInitList.get(i);
            if (workstepSyncState.getSyncState() == SyncState.error)
                filteredWorkstepSyncStateList.add(workstepSyncState);
        }

        for (int i = 0; i < filteredWorkstepSyncStateList.size(); i++) {
            DocumentImage.sWorkstepListenerHandler.onReloadWorkstepSelected(filteredWorkstepSyncStateList.get(i), use_prepared_wip_requests);
        }

        // Runs even when nothing was synced so the overall indicator reflects the per-workstep
        // states.
        DocumentImage.updateGlobalSyncState();

    }

    public static void sendDocument(String destination) {

        if (  mWorkstepDocument != null && mWorkstepDocument.getWorkstepId() != null) {

            closeAllEditors(EditMode.none, true);

            // Sending follows the same rule as saving: sync first when needed and let the post
            // sync action fetch the content for the given destination.
            if (mWorkstepDocument.isUnSynced()) {
                Action2CallAfterSyncHandler
                        .setAction2CallAfterSync(PostSyncAction.GetDocumentContent_v1_4Send);
                Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString("filename2SaveSend",destination);
                syncWorkstepDocument(mWorkstepDocument, true, true);

            }

            else {
                if (!mWorkstepDocument.isTemplateCreatedDocument() || mWorkstepDocument.isTemplateCreatedDocumentOnServer()) {

                    if (AppContext.isStandaloneApp()) {
                        // In the standalone app the export is prepared locally with a toast;
                        // otherwise the content is requested for sending.
                        prepareStandaloneWorkstepForExport(DocumentContentNeeded4.Save4Send, destination, EvberelBoolean.True);
                    } else {
                        getDocumentContent_v1_4Send(DocumentContentNeeded4.Save4Send, destination);
                    }
                }
                else {
                    Action2CallAfterSyncHandler
                            .setAction2CallAfterSync(PostSyncAction.GetDocumentContent_v1_4Send);
                    Action2CallAfterSyncHandler.sAction2CallAfterSyncParameters.putString("filename2SaveSend",destination);
                    syncWorkstepDocument(mWorkstepDocument, true, true);
                }
            }
        }




    }


    public static void loadWorkstepDocumentFromUri(Uri uri, boolean create_pdf_thumbnail_after_download_if_not_exist) {
        // Delegates with a null first argument and false for the third flag.
        loadWorkstepDocumentFromUri(null, uri, false, create_pdf_thumbnail_after_download_if_not_exist);
    }

	public static void loadWorkstepDocumentFromUri(Intent intent, Uri url, boolean replaceExistingWorkstep, boolean appStartedFromNotification)
	{
		if(url != null)
		{
			String urlScheme = url.getScheme();
			if (urlScheme != null)
			{
				// check if license activation is required
				if(url.toString().contains("licenseactivation"))
				{
					if(!AppContext.isClientApp())
					{
						SIGNificantLog.e("This type of license is not available for this app type", null);
						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WRONG_LICENSE_TYPE);
						return;
					}

					String emailAddress = url.getQueryParameter("ActivationEmail");
					LicenseHandler.getLicenseDetailsForUser_v1(UrlUtils.createUrlPreFromQueryParameters(url), emailAddress);
					int licenseCounter = deleteAll + 119;
					delete = licenseCounter % 128;
					if (licenseCounter % 2 == 0)
					{
						int failure = 70 / 0;
					}
					return;
				}

				// check if the URL is valid
				if(!urlScheme.equalsIgnoreCase(AppMembers.sUrlKeySignificantScheme))
				{
					int firstSchemeKey = 126 - TextUtils.lastIndexOf("", '0', 0, 0);
					Object[] firstScheme = new Object[1];
					decodeString(null, "", null, firstSchemeKey, firstScheme);
					if(!urlScheme.equalsIgnoreCase(((String) firstScheme[0]).intern()))
					{
						int secondSchemeKey = 127 - (ViewConfiguration.getLongPressTimeout() >> 16);
						Object[] secondScheme = new Object[1];
						decodeString(null, "", null, secondSchemeKey, secondScheme);
						if(!urlScheme.equalsIgnoreCase(((String) secondScheme[0]).intern()))
						{
							SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, kein significant scheme: " + urlScheme);

							ArrayList<Uri> fileUris = new ArrayList<Uri>();
							fileUris.add(url);

							loadWorkstepFromNonSignificantUri(intent, fileUris, replaceExistingWorkstep, appStartedFromNotification);
							return;
						}
					}
				}

				//url debug output
				SIGNificantLog.d("Significant", "Significant loadWorkstepDocumentFromUri, url: " +
				                                "host: " + url.getHost() +
				                                ", Authority: " + url.getAuthority() +
				                                ", Fragment: " + url.getFragment() +
				                                ", LastPathSegment: " + url.getLastPathSegment() +
				                                ", Path: " + url.getPath() +
				                                ", getPathSegments: " + url.getPathSegments() +
				                                ", query: " + url.getQuery());

				String defaultServer = url.getHost();
				Bundle bundle = UrlUtils.splitUri(url);

				String server;
				if(!TextUtils.isEmpty(bundle.getString("server")))
				{
					server = bundle.getString("server");
				}
				else
				{
					server = defaultServer;
				}

				String protocol;
				String defaultProtocol = urlScheme;
				if(!TextUtils.isEmpty(bundle.getString("protocol")))
				{
					protocol = bundle.getString("protocol");
				}
				else
				{
					protocol = defaultProtocol;
				}

				int port = bundle.getInt("portnumber");

				String path = bundle.getString("path");

				Folder folder;
				String urlFolder = bundle.getString("FolderName");
				boolean removeFolderAfterFinish = false;
				String folderName = "Inbox";
				if(urlFolder != null)
				{
					String removeFolderAfterFinishString = url.getQueryParameter("RemoveFolderAfterFinish");
					if(removeFolderAfterFinishString != null &&
					   removeFolderAfterFinishString.equals("True"))
					{
						int removeCounter = delete + 115;
						deleteAll = removeCounter % 128;
						removeFolderAfterFinish = removeCounter % 2 == 0;
					}

					folderName = urlFolder;
				}
				folder = new Folder(folderName, removeFolderAfterFinish);

				if(FolderHandler.sFolderList != null)
				{
					int folderCounter = delete + 97;
					deleteAll = folderCounter % 128;
					FolderHandler.sFolderList.addFolder(folder);
					if (folderCounter % 2 != 0)
					{
						int failure = 22 / 0;
					}
				}

				ArrayList<String> worksteps = new ArrayList<String>(url.getQueryParameters("WorkstepId"));

				ArrayList<Folder> folders = new ArrayList<Folder>();
				for (int i = 0; i < worksteps.size(); i++)
				{
					folders.add(folder);
					int loopCounter = deleteAll + 111;
					delete = loopCounter % 128;
				}

				ArrayList<String> templateNames = new ArrayList<String>(url.getQueryParameters("templateName"));
				if(protocol != null && !protocol.trim().isEmpty() && server != null)
				{
					int checkCounter = delete + 21;
					deleteAll = checkCounter % 128;
					if(!server.trim().isEmpty())
					{
						int sizeCounter = delete + 57;
						deleteAll = sizeCounter % 128;
						if (sizeCounter % 2 != 0)
						{
							worksteps.size();
							throw null;
						}
						if(worksteps.size() > 0)
						{
							if(!templateNames.isEmpty())
							{
								if(TemplateHandler.sTemplatesList == null)
								{
									SIGNificantLog.d("Significant loadWorkstepDocumentFromUri, erzeuge neue leere mTemplatesList!");
									TemplateHandler.sTemplatesList = new Bundle();
								}
								ArrayList<TemplateDefinition> templateDefinitions = new ArrayList<TemplateDefinition>();
								for(int i = 0; i < templateNames.size() && i < worksteps.size(); i++)
								{
									String templateName = templateNames.get(i);
									if(templateName != null && templateName.length() != 0)
									{
										SIGNificantLog.d("Significant loadWorkstepDocumentFromUri, template " + templateName + " wird geladen!");
										templateDefinitions.add(new TemplateDefinition(protocol, server, port, path, worksteps.get(i), templateName));
									}
								}
								if(templateDefinitions.size() > 0)
								{
									TemplateHandler.processTemplatesFromIntent(templateDefinitions);
								}
								return;
							}

							WorkstepDocument newWorkstepDocument = WorkstepDocumentHandler.mWorkstepDocument;
							loadWorkstepsFromNewWorkstepList(worksteps, folders, server, port, protocol, path, replaceExistingWorkstep);

							// a single workstep is shown directly, unless the signature view is currently showing
							if(!AppContext.isCurrentActivityCaptureSignature() &&
									worksteps.size() == 1)
							{
								loadWorkstepDocumentToScreen(true, false, true, true);
								return;
							}

							if(newWorkstepDocument != null)
							{
								WorkstepDocumentHandler.mWorkstepDocument = newWorkstepDocument;
								loadWorkstepDocumentToScreen(true, false, true, true);
							}
							else
							{
								WorkstepDocumentHandler.mWorkstepDocument = null;
							}
							startWorkstepDownloadInBackground();
							return;
						}
					}
				}
				AppContext.mCurrentActivity.showDialog(28);
			}
			else
			{
				SIGNificantLog.e("Significant", "Significant loadWorkstepDocumentFromUri, keine URI daten zum starten erhalten!", null);
			}
		}
		else
		{
			SIGNificantLog.e("Significant", "Significant loadWorkstepDocumentFromUri, keine URI daten zum starten erhalten!", null);
		}
	}

	public static void loadWorkstepFromNonSignificantUri(ArrayList<Uri> fileUris, boolean appStartedFromNotification)
	{
		int beforeCounter = delete + 33;
		deleteAll = beforeCounter % 128;
		loadWorkstepFromNonSignificantUri(null, fileUris, false, appStartedFromNotification);
		int afterCounter = deleteAll + 43;
		delete = afterCounter % 128;
	}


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
                                AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_EXTERNAL_STORAGE_PERMISSION);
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


    /**
     * Starts a background sync of the offline states for one workstep. Returns true when a sync
     * task is running for it (already queued or newly enqueued), false when nothing was started:
     * standalone app, an upload in progress, a first upload just begun, or nothing to sync.
     */
    public static boolean syncWorkstepDocument(WorkstepDocument workstepDocument, boolean showProgressDialog, boolean showErrorDialogOnFailure) {
        if (AppContext.isStandaloneApp()) {
            return false;
        }

        SIGNificantLog.d("DocumentImage, syncWorkstepDocument, " + workstepDocument.getWorkstepId());

        String asyncTaskID = "SyncTask_" + workstepDocument.getWorkstepId();

        // if a sync task for this document already exists, return true
        if (ThreadPool.sharedInstance().taskExists(asyncTaskID)) {
            SIGNificantLog.d("DocumentImage, syncWorkstepDocument, a sync task for this document already exists!");
            return true;
        }

        // From here on asyncTaskID holds the upload prefix, and that value becomes the task ID of
        // the sync task enqueued below, not the "SyncTask_" ID checked above.
        asyncTaskID = "UploadTask_" + workstepDocument.getWorkstepId();

        // if a upload task for this document already exists, return false
        if (ThreadPool.sharedInstance().taskExistsWithPrefix(asyncTaskID)) {
            SIGNificantLog.d("DocumentImage, syncWorkstepDocument, a upload task for this document already exists!");
            return false;
        }

        // A true result means the workstep has no server ID yet and an upload was started or
        // refused with a dialog, so no sync can run now.
        if (createWorkstepDocument(workstepDocument, showProgressDialog, showErrorDialogOnFailure)) {
            return false;
        }

        // Must run before the request data is built, because credentials bound to an earlier
        // session are cleared here and the cleared values are what get sent.
        checkIfWorkstepCredentialsAreValid(workstepDocument);

        // remove invalid text annotations
        for (Iterator<TextAnnotation> iterator = workstepDocument.getTextAnnotations().iterator(); iterator.hasNext(); ) {
            TextAnnotation annotation = iterator.next();
            if (null != annotation && !annotation.mValid)
                iterator.remove();
        }

        // apply the pending text annotations offline
        if (null != workstepDocument.getTextAnnotations()
                && !workstepDocument.getTextAnnotations().isEmpty()) {
            WorkstepWebserviceRequestData wswrd = new WorkstepWebserviceRequestData();
            wswrd.mTextAnnotations = workstepDocument.getTextAnnotations();
            // Always true here, since standalone apps returned at the top of this method.
            if (!AppContext.isStandaloneApp())
                wswrd.generateTransactionInformation(workstepDocument);
            TextAnnotateHandler.offlineTextAnnotate(wswrd, workstepDocument);


            if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                ThumbnailHandler.sharedInstance().mThumbnailListView.update();
            }

            // Only the document on screen is routed through the task result handler; any other
            // document just refreshes the global sync state.
            if (workstepDocument == mWorkstepDocument) {
                AppMembers.sOfflineResult = WebServiceResult.TypewriterAnnotations_v1Added;
                DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, mWorkstepDocument);
            } else {
                DocumentImage.updateGlobalSyncState();
            }
        }


        // A bio verification signing afterwards forces the sync even when nothing is marked
        // syncable, and so do immediate-sign and remote-signature post-sync actions.
        if (!workstepDocument.isSyncable() && (Action2CallAfterSyncHandler.getAction2CallAfterSync() != PostSyncAction.SignBioVerificationSignatureField)) {
            if (Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignSignatureFieldForImmediateSign ||
                    Action2CallAfterSyncHandler.getAction2CallAfterSync() == PostSyncAction.SignRemoteSignatureAfterSync) {
                // these post-sync actions still need the sync
            } else {

                SIGNificantLog.i("Significant", "DocumentImage, syncWorkstepDocument, es gibt keine offline zustände zum syncen!");
                return false;
            }
        }

        Stack<String> offlinefilenames = workstepDocument.mOfflineFilenames;
        workstepDocument.mImagesDownloadCompleted = false;
        ArrayList<WorkstepWebserviceRequestData> wswrds = new ArrayList<WorkstepWebserviceRequestData>();
        Stack<String> fileToBeRemoved = new Stack<String>();
        // Index i of mOfflineFilenames corresponds to getPath4Saving2Disk(i), so the stack must
        // not be changed inside this loop; unloadable names are only collected and removed after
        // it.
        for (int offlinefilenameID = 0; offlinefilenameID < offlinefilenames.size(); offlinefilenameID++) {
            SIGNificantLog.d("syncWorkstepDocument, lade offline filename " + offlinefilenames.get(offlinefilenameID) + " vom pfad " + workstepDocument.getPath4Saving2Disk(offlinefilenameID));

            /*
             * Load each offline WorkstepDocument from disk and collect its
             * request data; files that cannot be loaded are removed afterwards.
             */
            String filePath4Saving2Disk = workstepDocument.getPath4Saving2Disk(offlinefilenameID);
            if (filePath4Saving2Disk == null)
                continue;

            WorkstepDocument workstepDocumentLoadedFromFile = loadWorkstepDocumentfromFile(filePath4Saving2Disk);
            boolean loadedWorkstepFileCorrectly = (workstepDocumentLoadedFromFile != null);
            if (!loadedWorkstepFileCorrectly) {
                SIGNificantLog.w("Significant", "DocumentImage, syncWorkstepDocument, could not load Workstep file " + filePath4Saving2Disk + " for syncing! Its possibly deleted after a partial sync.");
                fileToBeRemoved.add(workstepDocument.mOfflineFilenames.get(offlinefilenameID));
                continue;
            }
            WorkstepWebserviceRequestData wswrdFromThisWorkstep = workstepDocumentLoadedFromFile.getWorkstepWebserviceRequestData();
            // Offline states saved without a call fall back to GetWorkstepInformation_v2.
            if (wswrdFromThisWorkstep.mWebServiceCall == null) {
                wswrdFromThisWorkstep.mWebServiceCall = WebServiceCall.GetWorkstepInformation_v2;
            }
            wswrds.add(wswrdFromThisWorkstep);
        }

        if (!fileToBeRemoved.isEmpty()) {
            // Persist the trimmed filename list so the dropped files are not tried again on the
            // next sync.
            workstepDocument.mOfflineFilenames.removeAll(fileToBeRemoved);
            saveWorkstepDocument2File(workstepDocument);
        }


        // Every offline file was missing or unloadable, so there is nothing to send and the state
        // is not set to syncing.
        if (wswrds.isEmpty()) {
            return false;
        }


        // Cleared so a result left by the offline annotation step is not taken for this sync's
        // result.
        AppMembers.sOfflineResult = null;
        SyncStateManager.sharedInstance().addItem(WorkstepSyncStateType.WorkstepDocument, workstepDocument, null, SyncState.syncing);
        SyncStateManager.sharedInstance().updateGlobalSyncState(mWorkstepDocumentList);

        ConfigChangeAwareSyncAsyncTask rwaat = new ConfigChangeAwareSyncAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
        rwaat.mTaskID = asyncTaskID;
        rwaat.mWorkstepDocument = workstepDocument;
        rwaat.setShowErrorDialogInCaseOfError(showErrorDialogOnFailure);

        // Fills AppMembers.sRequestHeaderProperties, which the WebService built next reads, so
        // this call must come first.
        WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
        rwaat.mWebService = new WebService(
                workstepDocument.mURLpre,
                AppMembers.sRequestHeaderProperties,
                AppMembers.sCustomQueryParams);
        rwaat.setTransactionInformationXMLString(new TransactionInformation(workstepDocument).toXMLString());
        rwaat.setWorkstepModifications(workstepDocument.mWorkstepInfo.getWorkstepModifications());
        rwaat.setClientId(DeviceUuidFactory.getEmailAndDeviceIdAsString(AppContext.mContext));
        rwaat.setUserId(DeviceUuidFactory.getUserIdAsString());
        rwaat.mWorkstepWebserviceRequestDataArrayList = wswrds;
        rwaat.mShowCancelButton = true;

        if (showProgressDialog) {
            Bundle args = new Bundle();
            args.putString("progress_dialog_title", AppContext.mResources.getString(R.string.progressDialogSyncWorkstep_v1Title));
            args.putString("progress_dialog_message", AppContext.mResources.getString(R.string.progressDialogSyncWorkstep_v1Message));
            args.putInt("progress_dialog_style", ProgressDialog.STYLE_HORIZONTAL);
            // Cancel is only offered when three or more offline states are sent.
            args.putBoolean("progress_dialog_cancelable", wswrds.size() >= 3);
            args.putString("asyncTaskId", rwaat.mTaskID);
            args.putInt("progress_dialog_max", 100);

            // The dialog is shown before the task is queued so progress updates have a target.
            AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_PROGRESS_DIALOG, args);
        }

        ThreadPool.sharedInstance().enqueue(rwaat);
        return true;
    }

    /**
     * Returns true when the workstep has no server ID yet; the upload was then started, or an
     * error dialog was shown. Returns false when the workstep already exists on the server.
     */
    public static boolean createWorkstepDocument(WorkstepDocument workstepDocument, boolean showProgressDialog, boolean showErrorDialogOnFailure) {
        if (workstepDocument.getWorkstepIdOnServer() == null) {
            try {
                // Localer Pfad für den Workstep
                File workstepFile = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocument.getWorkstepId());
                // Document Upload Status auf in Bearbeitung setzen
                if (!workstepDocument.hasEnvelopes()) {
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepDocument.getWorkstepId(), SyncState.syncing);
                    // lokalen Filepath auf das Dokument setzen und byte array hinzufügen
                    PDFDocument pdfDocument = new PDFDocument(workstepFile.getAbsolutePath(), workstepDocument.getDocument().getFileNameOnly());
                    pdfDocument.setFilePathOnly(workstepFile.getAbsolutePath());
                    workstepDocument.getDocument().setBytes(FileHandler.fileFromPathToByteArray(pdfDocument.getFilewithAbsolutePath()));
                    uploadDocument(pdfDocument, showProgressDialog, showErrorDialogOnFailure);
                } else { // Workstep mit Umschlägen
                    // Only one envelope upload may run at a time; another workstep's envelope list
                    // still pending blocks this one, while the same list may be started again.
                    if (sCurEnvelopeDocumentsToUpload != null && !sCurEnvelopeDocumentsToUpload.isEmpty() && sCurEnvelopeDocumentsToUpload != workstepDocument.mPDFDocuments) {
                        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.ERROR_WAIT_ENVELOPE_UPLOAD);
                        return true;
                    }
                    sCurEnvelopeDocumentsToUpload = workstepDocument.mPDFDocuments;
                    SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepDocument.getWorkstepId(), SyncState.syncing);
                    for (PDFDocument document : workstepDocument.mPDFDocuments) {
                        document.setBytes(FileHandler.fileFromPathToByteArray(document.getFilewithAbsolutePath()));
                        uploadDocument(document, showProgressDialog, showErrorDialogOnFailure);
                    }
                }
                // An upload was started, so the caller must not sync yet.
                return true;
            } catch (PdfFileTooLargeException ex) {
                ex.printStackTrace();
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDF_TOO_LARGE);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.PDFFILEPATH_ERROR);
                return true;
            }
        }
        return false;

    }

    /**
     * Uploads a single PDF with the server settings from the preferences rather than the
     * workstep's own credentials; does nothing in the standalone app.
     */
    public static void uploadDocument(PDFDocument pdfDocument, boolean showProgressDialog, boolean showErrorDialogOnFailure) throws JDOMException, IOException {
        // Get server url, username and password from shared preferences
        Resources r = AppContext.mResources;
        if (AppContext.isStandaloneApp())
            return;
        String serverUrl = AppContext.mPreferences.getString(r.getString(R.string.pref_key_server_url), r.getString(R.string.pref_default_server4_url));
        String serverUsername = AppContext.mPreferences.getString(r.getString(R.string.pref_key_server_username), null);
        String serverPassword = AppContext.mPreferences.getString(r.getString(R.string.pref_key_server_password), null);
        SIGNificantLog.i("Significant", "WorkstepDocumentHandler -> uploadDocument called on server url "+ serverUrl);

        // Must run before the shared web service copies the header properties on the next line.
        WebService.setAuthInRequestHeaderProperties(serverUrl, serverUsername, serverPassword, null, true);


        // Set request header properties and custom query params on the web service
        AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
        WorkstepDocument curWs = findTemplateBasedWorkstep(pdfDocument);
        int envelopePosition = -1;
        // Plain documents get a free key "<absolute path>_<n>" in sDocumentsToUpload, n starting
        // at 0; for example, if "/a.pdf_0" and "/a.pdf_1" are taken, the new entry is "/a.pdf_2".
        // Template uploads keep -1 as position and are not put in the map.
        if (curWs == null) {
            // Document upload
            pdfDocument.setBytesProcessed(0);
            pdfDocument.setBytePosition(0);
            do {
                envelopePosition++;
            } while (sDocumentsToUpload.containsKey(pdfDocument.getFilewithAbsolutePath() + "_" + envelopePosition));
            sDocumentsToUpload.put(pdfDocument.getFilewithAbsolutePath() + "_" + envelopePosition, pdfDocument);
        } else { // Template based upload
            // For a template workstep with envelopes, the progress counters of each envelope
            // document are reset; without envelopes, those of the workstep's single document are
            // reset.
            if (curWs.hasEnvelopes()) {
                pdfDocument.setBytesProcessed(0);
                pdfDocument.setBytePosition(0);
            } else {
                curWs.getDocument().setBytesProcessed(0);
                curWs.getDocument().setBytePosition(0);
            }
        }
        uploadDocumentParallelChunked(pdfDocument, null, envelopePosition, showProgressDialog, showErrorDialogOnFailure);
    }

    /**
     * Credentials stored for one session only are wiped and the workstep saved once the current
     * session ID differs.
     */
    private static void checkIfWorkstepCredentialsAreValid(WorkstepDocument workstepDocument) {
        //if username and password were stored only for another session, remove them
        if (workstepDocument.mUseCredentialsOnlyInSessionId != null &&
                AppMembers.sSessionId.equals(workstepDocument.mUseCredentialsOnlyInSessionId) == false) {
            workstepDocument.mUseCredentialsOnlyInSessionId = null;
            workstepDocument.mServerUsername = null;
            workstepDocument.mServerPassword = null;
            WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument);
        }
    }

    /**
     * A PDF counts as template based when its file name starts with "template_", and that name is
     * used as the workstep ID to look up; otherwise null is returned.
     */
    private static WorkstepDocument findTemplateBasedWorkstep(PDFDocument pdfDocument) {
        File pdfDocumentFile = new File(pdfDocument.getFilePathOnly());
        String curWsId = pdfDocumentFile.getName();
        WorkstepDocument wsDoc = null;
        if (curWsId.startsWith("template_")) {
            wsDoc = findWorkstepDocumentById(curWsId);
        }
        return wsDoc;
    }
	
	/**
	 * Loads each path of the map; worksteps that load go into the loaded list, and those that fail
	 * while their file exists go into the faulty map under the same key.
	 */
	public static WorkstepDocumentLoadedList loadWorkstepDocumentFromHashMap (final HashMap<String, String> mapOfWorkstepsPath, final boolean pPerformMemoryCleanDalvikAndRetry,
            final boolean pHaveAllocateNewByteCodeAvailableAtLoad)
	{
        WorkstepDocumentLoadedList wSDocLoadedList = new WorkstepDocumentLoadedList();

        for (String key : mapOfWorkstepsPath.keySet())
        {
            // hinzufuegen von geladenen worksteps in liste
            WorkstepDocumentLoaded workstepLoaded = WorkstepDocumentHandler.loadWorkstepDocumentfromFile(mapOfWorkstepsPath.get(key), pPerformMemoryCleanDalvikAndRetry, pHaveAllocateNewByteCodeAvailableAtLoad);
            if (workstepLoaded.getLoadedWorkstep() != null)
            {
                wSDocLoadedList.addLoadedWorksteps(workstepLoaded.getLoadedWorkstep());
            }
            else
            {
            	// A failed load counts as faulty only when its file still exists; entries whose
            	// path is blank or whose file is gone are dropped silently and never retried.
            	String strPathWS = mapOfWorkstepsPath.get(key);
            	boolean blFileExistsInFileSystem = !CheckString.isNullOrEmptyOrOnlyWhiteSpace(strPathWS)
            			&& AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(strPathWS).exists();
            	
            	if (blFileExistsInFileSystem)
            	{
            		wSDocLoadedList.addFaultyLoadedWorkstep(key, strPathWS);
	                // out of memory error happened during workstep loading
	                if (workstepLoaded.happenedOutOfMemoryError())
	                {
	                    wSDocLoadedList.outOfMemoryHappened();					
	                }
	                SIGNificantLog.w("Workstep \""+key+"\" failed to load, but exist in file system");
            	}
            }
        }

        return wSDocLoadedList;
	}

	/**
	 * Loads without memory cleanup or retry; gives null on any failure, including out of memory.
	 */
	public static WorkstepDocument loadWorkstepDocumentfromFile(String filename)
	{
        WorkstepDocument document = null;

        try {
            document = loadWorkstepDocumentfromFile(filename, false, false).getLoadedWorkstep();
        } catch (OutOfMemoryError e) {
            SIGNificantLog.w("loadWorkstepDocumentfromFile - failed with out of memory error", e);
        }

		return document;
	}

	public static WorkstepDocumentLoaded loadWorkstepDocumentfromFile(String filename, boolean pPerformMemoryCleanDalvikAndRetry,
            boolean pHaveAllocateNewByteCodeAvailableAtLoad)
	{
		// A null filename gives an empty result without the out of memory flag.
		if (filename == null)
		{
			return new WorkstepDocumentLoaded(null, false);
		}
		
		WorkstepDocument mWorkstepDocumentLoaded = null;

        File fWorkstepDoc = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(filename);

        try
        {
            // the name of the parent folder is passed along with the file
            mWorkstepDocumentLoaded = (WorkstepDocument) EncryptedSerialization.readObject(fWorkstepDoc,
                    fWorkstepDoc.getParentFile().getName(), pPerformMemoryCleanDalvikAndRetry,
                    pHaveAllocateNewByteCodeAvailableAtLoad);
        }
        catch (OutOfMemoryError outOfMemoryError)
        {
            return new WorkstepDocumentLoaded(null, true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return new WorkstepDocumentLoaded(null, false);
        }

        // Documents saved before bitmap refs carried a dpi get the default dpi here.
        if (mWorkstepDocumentLoaded != null)
		{
			// set default setting for bitmapref dpi for old saved bitmaprefs
			mWorkstepDocumentLoaded.setDefaultDPIinBitmapRefsWithoutDPI();
		}

		return new WorkstepDocumentLoaded(mWorkstepDocumentLoaded, false);
	}
	
	public static void loadWorkstepDocumentFromIntent()
	{
		Intent intent = AppContext.mCurrentActivity.getIntent();
		
		Action2CallAfterSyncHandler.clear();

		SIGNificantLog.i("Significant", "Significant loadWorkstepDocumentFromIntent, Intent daten zum starten "
				+ "intent type: " + intent.getType()
				+ ", intent package: " + intent.getPackage()
				+ ", intent action: " + intent.getAction()
				+ ", intent schema: " + intent.getScheme()
				+ ", intent class: " + intent.getClass()
                + ", intent component: " + intent.getComponent());
		SIGNificantLog.i("Significant", "Significant loadWorkstepDocumentFromIntent, daten zum starten erhalten: " + intent.getDataString());

		// no action or the launcher's main action: show the last document, otherwise load the intent's uri
		if (intent.getAction() == null || intent.getAction().equals(Intent.ACTION_MAIN))
		{
			SIGNificantLog.i("Significant", "Significant loadWorkstepDocumentFromIntent, keine Intent daten zum starten erhalten, "
					+ "Start vom Launcher es wird das letzte dokument angezeigt, wenn erwünscht!");

			// handle loading and showing last edited workstep regarding to user setting/choice!
			loadPreservedDocumentToScreen();
		}
		else
		{
			closeAllEditors(EditMode.none, true);
			loadWorkstepDocumentFromUri(intent, intent.getData(), true, true);
		}
	}

	/**
	 * Saves under a newly generated name that replaces the current one.
	 */
	public static void saveWorkstepDocument2File(WorkstepDocument pDocument)
	{
			saveWorkstepDocument2File(pDocument, null, true, true);
	}

	/**
	 * Saves under a newly generated name that is added to the document's names.
	 */
	public static void saveWorkstepDocument2FileWithNewName(WorkstepDocument pDocument)
	{
			saveWorkstepDocument2File(pDocument, null, true, false);
	}
	/**
	 * Saves under the given name, which is added to the document's names; a blank name means
	 * nothing is saved.
	 */
	public static void saveWorkstepDocument2File(WorkstepDocument pDocument, String fileNameWhenSaveWithSameName)
	{
			saveWorkstepDocument2File(pDocument, fileNameWhenSaveWithSameName, false, false);
	}

	private static void saveWorkstepDocument2File(WorkstepDocument pDocument, String fileNameWhenSaveWithSameName, boolean blSaveWithNewFiledName, boolean blWorkstepChangedAction)
	{
		if (pDocument == null)
		{
			return;
		}

		// without a new filename a filename must be given
		if (!blSaveWithNewFiledName && CheckString.isNullOrEmptyOrOnlyWhiteSpace(fileNameWhenSaveWithSameName))
		{
			return;
		}
		
		// Help demo documents are never written to disk.
		if (!pDocument.isOnlyHelpDemoDocument())
		{
			String strTmpFilename = fileNameWhenSaveWithSameName;
			if (blSaveWithNewFiledName)
			{
				strTmpFilename = pDocument.generateNewOfflineFilename();
			}
			String strTmpSavedFilenameBeforeReplace = null;
			if (blWorkstepChangedAction)
			{
				// replaceOfflineFilename returns the previous name; keep it so the old file can be
				// deleted on success and the name restored on failure.
				strTmpSavedFilenameBeforeReplace = pDocument.replaceOfflineFilename(strTmpFilename);
			}
			else
			{
				pDocument.addNewOfflineFilename(strTmpFilename);
			}

			boolean blSaveSuccessfull = saveWorkstepDocumentEncrypted2File(pDocument, pDocument.getPath4Saving2Disk(strTmpFilename));
			if (blSaveSuccessfull)
			{
				// the filename was replaced: save the link map and remove the file saved under the previous name
				if (!CheckString.isNullOrEmptyOrOnlyWhiteSpace(strTmpSavedFilenameBeforeReplace))
				{
					saveRecentWorkstepDocumentLinkMap2File();

					// The old file is deleted only after the new one is saved, so a failed save
					// never loses the stored workstep.
					File fileWorkstep = AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(pDocument.getPath4Saving2Disk(strTmpSavedFilenameBeforeReplace));
					if (fileWorkstep != null)
					{
						if (fileWorkstep.exists())
						{
							fileWorkstep.delete();
						}
					}

					
					if (AppContext.isStandaloneApp())
					{
						// rename the standalone pdf to the new filename
						renameFile(AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(mWorkstepDocument.getWorkstepId()),
								strTmpSavedFilenameBeforeReplace, strTmpFilename, ".pdf");
					}
				}
			}
			else
			{
				// Roll back the filename change so the document's names match what is on disk:
				// drop the added name, or put the previous name back.
				if (!blWorkstepChangedAction)
				{
					pDocument.removeLastAddedOfflineFilename();
				}
				else
				{
					pDocument.replaceOfflineFilename(strTmpSavedFilenameBeforeReplace);
				}
			}
		}
	}

	/**
	 * Renames only when the folder and source file exist; the renameTo result is ignored.
	 */
	private static void renameFile(File fileFolder, String strFilenameSrc, String strFilenameDst, String strAddFileExtension)
	{
		if (fileFolder.exists())
		{
			File file = new File(fileFolder, strFilenameSrc + strAddFileExtension);
			File file2 = new File(fileFolder, strFilenameDst + strAddFileExtension);

			if (file.exists())
			{
				file.renameTo(file2);
			}
		}
	}

	// WorkstepDocumentVerwaltung - Methoden!
	private static boolean saveWorkstepDocumentEncrypted2File(WorkstepDocument pDocument, String path4SavingInternal2Disk)
	{
		// Returns false when the document or path is null; the workstep id is passed to the
		// encrypted save along with the document.
		if (pDocument != null && path4SavingInternal2Disk != null)
		{
			final String fileFullPath = AbsoluteFile
					.getAbsoluteInternalAppDirPath2WorkstepFile(path4SavingInternal2Disk)
					.getAbsolutePath();

			return FileHandler.saveObject2EncryptedFile(pDocument, fileFullPath, pDocument.getWorkstepId());
		}
		
		return false;
	}

	/**
	 * Matches the local id first, then the server id; getWorkstepId must not be null here.
	 */
	public static WorkstepDocument findWorkstepDocumentById(String workstepId)
	{
		if (mWorkstepDocumentList == null)
		{
			return null;
		}
		
		for (WorkstepDocument wsDoc : mWorkstepDocumentList)
		{
			if (wsDoc.getWorkstepId().equals(workstepId))
			{
				return  wsDoc;
			}
			else if (wsDoc.getWorkstepIdOnServer() != null && wsDoc.getWorkstepIdOnServer().equals(workstepId))
			{
				return wsDoc;
			}
		}
		
		return null;
	}

	/**
	 * Matches the server id first, then the local id; a document with either id null is skipped
	 * for that test.
	 */
	public static WorkstepDocument findWorkstepDocumentByWorkstepIdOnServerOrLocal(String pWorkstepIdOnServerOrLocal)
	{
		if (mWorkstepDocumentList == null)
		{
			return null;
		}

		for (WorkstepDocument wsDoc : mWorkstepDocumentList)
		{
			if (wsDoc.getWorkstepIdOnServer() != null && wsDoc.getWorkstepIdOnServer().equals(pWorkstepIdOnServerOrLocal))
			{
				return wsDoc;
			}
			// otherwise compare with the local workstep id
			else if (wsDoc.getWorkstepId() != null && wsDoc.getWorkstepId().equals(pWorkstepIdOnServerOrLocal))
			{
				return wsDoc;
			}
		}

		return null;
	}
	
	/**
	 * Returns null when no link map could be read, otherwise a sorted list that may be empty.
	 */
	public static ArrayList<WorkstepDocument> createWorkstepDocumentListFromLinkMap()
	{
		ArrayList<WorkstepDocument> mWorkstepDocumentList = null;
		
		HashMap<String, String> mapOfWorkstepsPath = loadRecentWorkstepDocumentLinkMapfromFile();

		// Es befinden sich worksteps im speicher!
		if (mapOfWorkstepsPath != null)
		{
			mWorkstepDocumentList = new ArrayList<WorkstepDocument>(mapOfWorkstepsPath.size());
			
			WorkstepDocumentLoadedList wSDocLoadedList = WorkstepDocumentHandler.loadWorkstepDocumentFromHashMap(mapOfWorkstepsPath,
	                false, false);

	        if (wSDocLoadedList.hasLoadedWorksteps())
	        {
	            mWorkstepDocumentList.addAll(wSDocLoadedList.getLoadedWorksteps());
	        }
	
	        // some workstep failed to load but existing in file system!
	        if (wSDocLoadedList.hasFaultyLoadedWorksteps())
	        {
	        	// retry the faulty worksteps with memory cleanup
	        	boolean blFreeDalvikMemoryAndRetry = true;
	        	// Second pass only over the files that failed but exist on disk, now with memory
	        	// cleanup and retry enabled; the result replaces the first list, so its loaded
	        	// worksteps are not added to mWorkstepDocumentList.
	        	wSDocLoadedList = WorkstepDocumentHandler.loadWorkstepDocumentFromHashMap(wSDocLoadedList.getFaultyLoadedWorkstepsHashMap(),
	        			blFreeDalvikMemoryAndRetry, blFreeDalvikMemoryAndRetry);
	        }
	
	        if (wSDocLoadedList.hasFaultyLoadedWorksteps())
	        {
				// temp store workstep hashmap
	        	mFaultyLoadedWorksteps = wSDocLoadedList.getFaultyLoadedWorkstepsHashMap();
	        	
	        	if (wSDocLoadedList.happenedOutOfMemoryError())
	        	{
	        		// dialog zeigen, bundle und identifier werden übergeben
	        		Bundle bundle = new Bundle();
	        		bundle.putInt("DialogParameter_FaultyLoadedWorksteps", mFaultyLoadedWorksteps.size());
	        		DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.FAULTY_LOADED_WORKSTEPS, bundle);       
	        	}	        	
		        SIGNificantLog.w("createWorkstepDocumentListFromLinkMap - " + mFaultyLoadedWorksteps.size() + " workstep(s) could not be loaded");
	        }

			// sort the workstep list with the defined comparator
			Collections.sort(mWorkstepDocumentList, getDefinedWorkstepComparator());
		}

		return mWorkstepDocumentList;
	}
	
	/**
	 * Returns null when the file is missing or cannot be read or cast; a missing file means
	 * nothing saved yet.
	 */
	public static HashMap<String, String> loadRecentWorkstepDocumentLinkMapfromFile()
	{
		HashMap<String, String> fileMap = null;
		// restore workstep link hashmap from file:
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try
		{
			fis = AppContext.mContext.openFileInput("recentWorkstepDocLinks");

			ois = new ObjectInputStream(fis);

			fileMap = (HashMap<String, String>) ois.readObject();
		}
		catch (FileNotFoundException e)
		{
			// no worksteps saved yet
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			GeneralUtils.closeQuietly(fis);
			GeneralUtils.closeQuietly(ois);
		}
		
		return fileMap;
	}
	
	/**
	 * Both maps must be non-null before this is called; an empty upload map leaves both maps
	 * untouched.
	 */
	public static void removeDocumentFromHashMaps(String resumeAllUploads_ActiveWorkstepDocumentTaskID, String fileId) {
		Map.Entry<String, PDFDocument> entry = null;

		for (Iterator<Map.Entry<String, PDFDocument>> it = sDocumentsToUpload.entrySet().iterator(); it.hasNext();) {
            entry = it.next();
            // A key matches when either string contains the other, so a task id that embeds the
            // document key, or the reverse, selects the entry.
            if (!resumeAllUploads_ActiveWorkstepDocumentTaskID.contains(entry.getKey()) && !entry.getKey().contains(resumeAllUploads_ActiveWorkstepDocumentTaskID)) {
                continue;
            }
            boolean found = false;
            // Once any relation has the given file id as its value, the current upload entry and
            // its relation are dropped and the method returns; only one entry is ever removed per
            // call.
            for (Map.Entry<String, String> entry2 : sDocumentsToUploadIdRelations.entrySet()) {
                if (entry2.getValue().equals(fileId)) {
                    // Removing by key while the outer iterator is open changes the map under it;
                    // the immediate return afterwards keeps the iterator from being advanced
                    // again.
                    sDocumentsToUpload.remove(entry.getKey());
                    sDocumentsToUploadIdRelations.remove(entry.getKey());
                    found = true;
                    break;
                }
            }
            if (found) {
                return;
            }
		}
	}

	public static void uploadDocumentParallelChunked(PDFDocument documentToGetBytes, String syncStateId, int inGroupId, boolean showWorkstepAfterCreation, boolean showErrorDialogInCaseOfError) {
		try {
        // The standalone app and a null document upload nothing and leave the byte position as it
        // was.
        if (AppContext.isStandaloneApp()) {
            return;
        }
        if (documentToGetBytes == null) {
            return;
        }

        String temp = "";
        PDFDocument envelope = documentToGetBytes;
        WorkstepDocument workstepDocumentOfDocument = findTemplateBasedWorkstep(documentToGetBytes);
        if (workstepDocumentOfDocument != null) {
            // a workstep with envelopes uploads the given document, otherwise the workstep's own document is uploaded
			if (!workstepDocumentOfDocument.hasEnvelopes()) {
				envelope = workstepDocumentOfDocument.getDocument();
			}
            temp = workstepDocumentOfDocument.getWorkstepId();
            // The shared web service is pointed at the workstep's server before any task copies
            // it, so every chunk of this call targets that server.
            AppMembers.sWebService.setURLpre(workstepDocumentOfDocument.mURLpre);
        }

		SIGNificantLog.d("uploadDocumentParallelChunked: " + syncStateId);
        byte[] chunk;
		// offset marks where this call starts reading and is stored back as the byte position at
		// the end, so the next call resumes after the last enqueued chunk.
		int length = envelope.getBytes().length;
		int offset = envelope.getBytePosition();
		int position = offset;
	    SIGNificantLog.d("uploadDocumentParallelChunked - documentToGetBytes.getDocId() = " + envelope.getDocId());

	    // Now we upload the document in chunks
	    if (envelope.getDocId() == null) {
            // 65536 shifted left by 2 gives 262144 bytes (256 KB), the largest chunk; a shorter
            // remainder, e.g. 100000 bytes left, gets a chunk of exactly that size.
            int value = 65536;
            value <<= 2;
            if (length - offset < value) {
                chunk = new byte[length - offset];
            } else {
                chunk = new byte[value];
            }
            System.arraycopy(envelope.getBytes(), offset, chunk, 0, chunk.length);

            int timeToLive;
            if (workstepDocumentOfDocument != null) {
                FileInputStream stream = null;
                try {
                    // The time to live comes from the workstep's stored configuration; if the file
                    // is missing or unreadable the string resource default is used instead.
                    File file = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(workstepDocumentOfDocument.getWorkstepId()) + File.separator + "originalWorkstepConfiguration.xml");
                    stream = new FileInputStream(file);
                    timeToLive = XmlHandling.getTimeToLiveFromConfigXML(stream, Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive)).intValue());
                } catch (Exception e) {
                    e.printStackTrace();
                    timeToLive = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive)).intValue();
                } finally {
                    GeneralUtils.closeQuietly(stream);
                }
            } else {
                // Without a workstep the ad hoc workstep resource supplies the time to live, with
                // the same string resource default.
                timeToLive = XmlHandling.getTimeToLiveFromConfigXML(AppContext.mResources.openRawResource(R.raw.createadhocworkstep), Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive)).intValue());
            }
            // When the license calls for it, the time to live is capped at the non-paying limit;
            // smaller values stay as they are.
            if (LicenseCombinationHandler.sharedInstance().reduceTimeToLive()) {
                int maxTimeToLive = Integer.valueOf(AppContext.mResources.getString(R.string.pref_default_timetolive_non_paying_users)).intValue();
                if (timeToLive > maxTimeToLive) {
                    SIGNificantLog.d("DocumentImage, uploadDocumentParallelChunked, setting timetolive for nonPayingUser to " + maxTimeToLive);
                    timeToLive = maxTimeToLive;
                }
            }

            ConfigChangeAwareDocumentUploadAsyncTask uploadTask = new ConfigChangeAwareDocumentUploadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
            if (inGroupId == -1) {
                // The task id joins workstep id, doc id, file path, optional group id and byte
                // offset, so each chunk of the same document gets a distinct id.
                uploadTask.mTaskID = "UploadTask_" + temp + "_" + envelope.getDocId() + "_" + documentToGetBytes.getFilewithAbsolutePath() + "_" + Integer.toString(offset);
            } else {
                uploadTask.mTaskID = "UploadTask_" + temp + "_" + envelope.getDocId() + "_" + documentToGetBytes.getFilewithAbsolutePath() + "_" + inGroupId + "_" + Integer.toString(offset);
            }
            // The first chunk creates its own sync state; later chunks reuse the id passed in as
            // syncStateId.
            WorkstepSyncState syncState = SyncStateManager.sharedInstance().addItem(WorkstepSyncStateType.URL, null, Uri.parse("file:///" + documentToGetBytes.getFilewithAbsolutePath()), SyncState.downloading);
            // Progress is counted in whole kilobytes, so a 1,500,000 byte document has a maximum
            // of 1464.
            syncState.setProgressMax(length / 1024);
            DocumentImage.updateGlobalSyncState();
            uploadTask.mSyncStateId = syncState.getSyncStateId();
            uploadTask.setOffset(offset);
            uploadTask.setFileId(envelope.getDocId());
            uploadTask.setChunkBytes(chunk);
            uploadTask.setTimetolive(timeToLive);
            uploadTask.setWebService(AppMembers.sWebService);
            uploadTask.setTransactionInformationXMLString(new TransactionInformation(AppMembers.sWebService.getServer()).toXMLString());
            uploadTask.setShowErrorDialogInCaseOfError(showErrorDialogInCaseOfError);
            uploadTask.setShowWorkstepAfterCreation(showWorkstepAfterCreation);
            uploadTask.setDocumentByteSize(length);
            uploadTask.setDocumentName(envelope.getFileNameOnly());
            uploadTask.mWorkstepDocument = workstepDocumentOfDocument;
            ThreadPool.sharedInstance().enqueue(uploadTask);
            offset += chunk.length;
	    } else {
		    // enqueue at most getMaxRunningTasks() chunks of up to 256 KB each
	        for (int i = 0; i < ThreadPool.sharedInstance().getMaxRunningTasks(); i ++) {
				// The loop stops once position reaches the end of the bytes, so the last chunk may
				// be shorter than 256 KB.
				if (position < length) {
					int newUploadChunkSize = 65536;
					newUploadChunkSize <<= 2;
					if (length - offset < newUploadChunkSize) {
						chunk = new byte[length - offset];
					} else {
						chunk = new byte[newUploadChunkSize];
					}
					System.arraycopy(envelope.getBytes(), offset, chunk, 0, chunk.length);
					ConfigChangeAwareDocumentUploadAsyncTask uploadTask = new ConfigChangeAwareDocumentUploadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
					if (inGroupId == -1) {
						uploadTask.mTaskID = "UploadTask_" + temp + "_" + envelope.getDocId() + "_" + documentToGetBytes.getFilewithAbsolutePath() + "_" + Integer.toString(position);
					} else {
						uploadTask.mTaskID = "UploadTask_" + temp + "_" + envelope.getDocId() + "_" + documentToGetBytes.getFilewithAbsolutePath() + "_" + inGroupId + "_" + Integer.toString(position);
					}
					uploadTask.mSyncStateId = syncStateId;
					uploadTask.setOffset(position);
					uploadTask.setFileId(envelope.getDocId());
					uploadTask.setChunkBytes(chunk);
					uploadTask.setWebService(AppMembers.sWebService);
					uploadTask.setTransactionInformationXMLString(new TransactionInformation(AppMembers.sWebService.getServer()).toXMLString());
					uploadTask.setShowErrorDialogInCaseOfError(showErrorDialogInCaseOfError);
					uploadTask.setShowWorkstepAfterCreation(showWorkstepAfterCreation);
					uploadTask.mWorkstepDocument = workstepDocumentOfDocument;
					ThreadPool.sharedInstance().enqueue(uploadTask); 
					offset += chunk.length;
					position += chunk.length;
				} else {
					break;
				}
	        }
	    }	
	    envelope.setBytePosition(offset);	
		} catch (Throwable thrown) {
			// Any throwable, checked ones included, is passed on unchanged to the caller.
			throw rethrowUnchecked(thrown);
		}
	}

    public static void loadPreservedDocumentToScreen() {
        Resources res = AppContext.mResources;

        SIGNificantLog.i("Significant", "Significant loadPreservedDocumentToScreen, es wird das letzte dokument angezeigt, wenn erwünscht!)");

        boolean preserveDocument = AppContext.mPreferences.getBoolean(res.getString(R.string.pref_key_preserve_active_document), res.getBoolean(R.bool.pref_default_preserve_active_document));
        long docTime = AppContext.mPreferences.getLong(res.getString(R.string.pref_key_preserved_document_locking_ended), -1L);
        long now = (Calendar.getInstance().getTimeInMillis());

        // A locked document counts only while locking is enabled and the stored end time is still
        // in the future; the default of -1 never locks.
        boolean lockPreservedDocument = LockPatternHandler.sDocumentLockingEnabled && (now < docTime);

        SIGNificantLog.i("Significant", "Significant loadPreservedDocumentToScreen, setting preserve document (=" + preserveDocument + ") | preserve locked document (=" + lockPreservedDocument + ")");
        // The compound assignment makes a locked document load even when preserving is switched
        // off in the preferences.
        if (preserveDocument |= lockPreservedDocument) {
            String preservedDocumentWorkstepID = AppContext.mPreferences.getString(res.getString(R.string.pref_key_preserved_document), null);

            // case 1: the preserved value names a background image type
            try {
                if (AppMembers.sDocumentView != null) {
                    // If the preserved value is a background image type name, that type is applied
                    // and nothing else is loaded; valueOf throws for a workstep id, and for null,
                    // which sends the code to the catch block.
                    AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.valueOf(preservedDocumentWorkstepID);
                }
                return;
            } catch (Exception e) {
                if (AppMembers.sDocumentView != null) {
                    // Any value that is not a type name resets the view to Idle before trying it
                    // as a workstep id.
                    AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Idle;
                }

                // case 2: the preserved value is the id of the workstep that was active last
                WorkstepDocument workstepDocument = null;
                if (preservedDocumentWorkstepID != null && mWorkstepDocumentList != null && mWorkstepDocumentList.size() > 0) {
                    for (WorkstepDocument workstepDocument2 : mWorkstepDocumentList) {
                        if (!workstepDocument2.getWorkstepId().equals(preservedDocumentWorkstepID)) {
                            continue;
                        }
                        workstepDocument = workstepDocument2;
                        break;
                    }
                    if (workstepDocument != null) {
                        mWorkstepDocument = workstepDocument;
                        // Authentication headers must be set before the web service is rebuilt,
                        // because the new instance takes the current request header properties.
                        WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, mWorkstepDocument.mServerUsername, mWorkstepDocument.mServerPassword, mWorkstepDocument, false);
                        AppMembers.sWebService = new WebService(mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

                        SIGNificantLog.i("Significant", "DocumentImage, loadPreservedDocumentToScreen, habe workstepdocument mit id " + preservedDocumentWorkstepID + " aus den prefs gelesen und gefunden und aktiviert!");
                        loadWorkstepDocumentToScreen(false, false, true, true);

                        if (lockPreservedDocument) {
                            DateFormat dateFormat = DateFormat.getTimeInstance();
                            Date date = new Date(docTime);

                            Bundle arguments = new Bundle();
                            if (dateFormat != null) {
                                arguments.putString("SPECTATOR_MODE_END_TIME", dateFormat.format(date));
                            } else {
                                arguments.putString("SPECTATOR_MODE_END_TIME", date.toLocaleString());
                            }
                            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.SPECTATOR_MODE_PRESERVED_DOCUMENT_LOCKED, arguments);

                            // The workstep stays locked until the stored end time, which the
                            // dialog above shows in the local time format.
                            LockPatternHandler.lockCurrentWorkstepDocument(docTime);
                        }
                    }
                }

                // also update the thumbnail and navigation drawer after loading the preserved document
                if (mWorkstepDocument != null) {
                    if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
                        NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(mWorkstepDocument);
                    }

                    if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                        ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(mWorkstepDocument);
                    }
                }
            }
        }
    }


    public static void loadWorkstepsFromNewWorkstepList(final ArrayList<String> workstepIds,
                                                        final ArrayList<Folder> folders,
                                                        final String server,
                                                        int port,
                                                        final String protocol,
                                                        String path,
                                                        final boolean validateInfoFromPreferences) {
        if (workstepIds == null || workstepIds.isEmpty()) {
            return;
        }

        String strPort;
        if (port > 0) {
            int counter = delete + 111;
            deleteAll = counter % 128;
            if (counter % 2 != 0) {
                throw null;
            }
            strPort = ":" + String.valueOf(port);

        } else {
            strPort = "";
        }
        String pre;
        if (path == null) {
            int counter = deleteAll + 57;
            delete = counter % 128;
            pre = "";
        } else {
            pre = path;
        }
        String urlPre = protocol + "://" + server + (strPort) + (CheckString.addSlash2Path(pre));
        String uploadPath = urlPre + "/WorkstepController.";
        if (mWorkstepDocumentList == null) {
            SIGNificantLog.d("Significant loadWorkstepDocumentFromUri, erzeuge neue leere mWorkstepDocumentList!");
            mWorkstepDocumentList = new ArrayList<WorkstepDocument>();
        }
        mWorkstepDocument = null;
        boolean alreadyExists = false;
        int index = 0;
        for (final String id : workstepIds) {
            Iterator<WorkstepDocument> iterator = mWorkstepDocumentList.iterator();

            searchLoop:
            while (true) {
                if (iterator.hasNext()) {

                    WorkstepDocument currentWorkstepDocument = iterator.next();
                    if (currentWorkstepDocument.getWorkstepId().equals(id)) {
                        if (currentWorkstepDocument.mURLpre.equalsIgnoreCase(uploadPath)) {
                            SIGNificantLog.d("Significant loadWorkstepDocumentFromUri, eintrag mit id " + id + " wurde schon in recent list gefunden, und wird ignoriert!");
                            mWorkstepDocument = currentWorkstepDocument;
                            WebService.setAuthInRequestHeaderProperties(mWorkstepDocument.mURLpre, mWorkstepDocument.mServerUsername, mWorkstepDocument.mServerPassword, mWorkstepDocument, false);
                            AppMembers.sWebService = new WebService(mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
                            alreadyExists = true;
                            break;
                        }
                    }
                } else {
                    break searchLoop;
                }
            }

            if (alreadyExists == false) {
                SIGNificantLog.i("Significant", "DocumentImage, loadWorkstepDocumentFromUri, create new local workstep document with id " + id + " from server url " + urlPre);

                mWorkstepDocument = new WorkstepDocument(id);
                mWorkstepDocument.mPageIndex = 0;
                mWorkstepDocument.mDocRefNumber = 1;
                mWorkstepDocument.mURLpre = uploadPath;
                mWorkstepDocument.mFolder = folders.get(index);

                boolean authInPreferences = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_server_save_all_credentials),
                        AppContext.mResources.getBoolean(R.bool.pref_default_server_save_all_credentials));

                SIGNificantLog.d("DocumentImage, loadWorkstepDocumentFromUri, save-checkbox: " + authInPreferences);

                if (authInPreferences) {
                    mWorkstepDocument.mUseCredentialsOnlyInSessionId = null;

                } else {
                    mWorkstepDocument.mUseCredentialsOnlyInSessionId = AppMembers.sSessionId;
                }

                String username = null;
                String password = null;

                if (validateInfoFromPreferences == true) {
                    username = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_username), "");
                    password = AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_server_password), "");

                } else {
                    String authLocation = AppMembers.sRequestHeaderProperties.get("Authorization");

                    if (authLocation != null) {
                        int counter = deleteAll + 3;
                        delete = counter % 128;
                        String[] authParams = null;
                        if (counter % 2 == 0) {
                            authParams = authLocation.split(":");
                        } else {
                            authParams = authLocation.split(":");
                        }

                        if (authParams.length > 1) {
                            username = authParams[0];
                            password = authParams[1];
                        }
                    }
                }

                WebService.setAuthInRequestHeaderProperties(urlPre, username, password, mWorkstepDocument, validateInfoFromPreferences);
                AppMembers.sWebService = new WebService(uploadPath, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

                mWorkstepDocument.mPDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath);
                mWorkstepDocument.getDocument().useDefaultNames();

                mWorkstepDocumentList.add(mWorkstepDocument);

                if (FolderHandler.sFolderList != null) {
                    int counter = deleteAll + 5;
                    delete = counter % 128;
                    FolderHandler.sFolderList.addFolder(mWorkstepDocument.mFolder);
                }

                Collections.sort(mWorkstepDocumentList, getDefinedWorkstepComparator());

                String schemeWithDoubleSlash = AppMembers.sUrlKeySignificantScheme + "://";
                String host = "app-link.example";
                String link = schemeWithDoubleSlash + host + "?" + "WorkstepId" + "=" + id + "&" + "server" + "=" + server;
                if (port > 0) {
                    link = link + "&" + "port" + "=" + port;
                    int counter = deleteAll + 67;
                    delete = counter % 128;
                }
                if (pre != null && pre.trim().length() > 0) {
                    link = link + "&" + "path" + "=" + pre;
                }
                final Uri uri = Uri.parse(link + "&" + "protocol" + "=" + protocol);

                SyncStateManager.sharedInstance().addItem(WorkstepSyncStateType.WorkstepLink, mWorkstepDocument, uri, SyncState.downloading);
                DocumentImage.updateGlobalSyncState();

            } else {
                //workstep is already in worksteplist, so lets update the syncstatus:
                SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(id, SyncState.downloading);
                DocumentImage.updateGlobalSyncState();

                alreadyExists = false;
            }

            index++;
        }

        if (mWorkstepDocument != null) {
            if (mWorkstepDocument.mWorkstepInfo != null) {
                int counter = delete + 17;
                deleteAll = counter % 128;
                if (mWorkstepDocument.allPageImagesDownloaded()) {
                    startWorkstepDownloadInBackground();
                }
            }
        } else {
            startWorkstepDownloadInBackground();
        }

        int counter = delete + 123;
        deleteAll = counter % 128;
        if (counter % 2 != 0) {
            throw null;
        }
    }

    /**
     * Loads folders, worksteps, templates and advertisement screens from a bulk-load XML string.
     *
     * @param xmlString
     * @return for client apps whether folders, worksteps or templates were loaded, otherwise whether
     * advertisement screens were loaded; false if the xml could not be read
     */
    public static boolean getWorkstepsFromBulkLoadXMLFileString(String xmlString) {
        int counter = deleteAll + 51;
        delete = counter % 128;
        if (counter % 2 != 0) {
            if (TextUtils.isEmpty(xmlString) == true) {
                return false;
            }
        } else {
            boolean empty = TextUtils.isEmpty(xmlString);
            int failing = 88 / 0;
            if (empty) {
                return false;
            }
        }

        SAXBuilder documentCreator = new SAXBuilder();
        // external entities are not resolved
        documentCreator.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        try {
            Element rootElement = documentCreator.build(new StringReader(xmlString)).getRootElement();
            WorkstepDocument previousWorkstepDocument = mWorkstepDocument;
            int numberOfWorkstepsLoaded = 0;
            boolean bulkloadFileValid = false;
            boolean folderListModified = false;
            boolean workstepsLoaded = false;
            boolean templatesLoaded = false;

            boolean kioskAdvertisementModeImages = false;

            if (AppContext.isClientApp() == true) {
                counter = delete + 55;
                deleteAll = counter % 128;
                Pair<Integer, Integer> folderWorkstepsLoaded;
                int foldersLoaded;
                if (counter % 2 == 0) {
                    folderWorkstepsLoaded = FolderHandler.getFoldersFromBulkLoadXML(rootElement);
                    if (folderWorkstepsLoaded != null) {
                        counter = delete + 95;
                        deleteAll = counter % 128;
                        foldersLoaded = folderWorkstepsLoaded.first;
                    } else {
                        foldersLoaded = 0;
                    }
                } else {
                    FolderHandler.getFoldersFromBulkLoadXML(rootElement);
                    throw null;
                }

                if (foldersLoaded <= 0 && folderWorkstepsLoaded != null) {
                    counter = deleteAll + 47;
                    delete = counter % 128;
                }
                folderListModified = foldersLoaded > 0 || (folderWorkstepsLoaded != null && folderWorkstepsLoaded.second > 0);
                if (folderListModified) {
                    counter = delete + 59;
                    deleteAll = counter % 128;
                }

                numberOfWorkstepsLoaded = folderWorkstepsLoaded != null ? folderWorkstepsLoaded.second : 0;
                int bulkWorksteps = getWorkstepsFromBulkLoadXML(rootElement);
                numberOfWorkstepsLoaded += bulkWorksteps;
                workstepsLoaded = bulkWorksteps > 0;

                templatesLoaded = TemplateHandler.getTemplatesFromBulkLoadXml(rootElement);
            }

            kioskAdvertisementModeImages = KioskAdvertisementHandler.getAdvertisementScreensFromXML(rootElement);
            if (kioskAdvertisementModeImages == true) {
                try {
                    KioskAdvertisementHandler.startAdvertisementModeActivity();

                } catch (Exception e) {
                    e.printStackTrace();
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.KIOSK_ADVERTISEMENT_MODE_SHOW_FAILED);
                }
            }

            bulkloadFileValid = (folderListModified == true) || (workstepsLoaded == true) || (templatesLoaded == true);

            if (bulkloadFileValid != true && kioskAdvertisementModeImages != true) {
                Bundle errorDetails = new Bundle();
                boolean emptyFile;

                if (workstepsLoaded) {
                    emptyFile = false;
                } else {
                    counter = delete + 79;
                    deleteAll = counter % 128;
                    emptyFile = true;
                }

                errorDetails.putBoolean("BULKLOAD_ERROR_EMPTY", emptyFile);
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_BULKLOADFILE_ERROR, errorDetails);
            }

            if (numberOfWorkstepsLoaded > 0) {
                // restore the workstep document that was current before loading
                if (previousWorkstepDocument != null) {
                    mWorkstepDocument = previousWorkstepDocument;
                    loadWorkstepDocumentToScreen(true, false, true);

                } else {
                    mWorkstepDocument = null;
                }

                //start workstep download in background:
                startWorkstepDownloadInBackground();
            }

            if (AppContext.isClientApp()) {
                return bulkloadFileValid;
            } else {
                return kioskAdvertisementModeImages;
            }

        } catch (IOException e) {
            e.printStackTrace();
            return false;

        } catch (JDOMException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static int getWorkstepsFromBulkLoadXML(Element rootElement) {
        String rootNodeName = rootElement.getName();

        if (rootNodeName.equals("SIGNificantControl") == false) {
            SIGNificantLog.e("Significant", "getWorkstepsFromBulkLoadXML, falscher root node " + rootElement.getName() + "!", null);
            int counter = delete + 59;
            deleteAll = counter % 128;
            if (counter % 2 != 0) {
                throw null;
            }
            return 0;
        }

        List<Element> currentEntries = rootElement.getChildren();

        if (currentEntries.isEmpty() == true) {
            SIGNificantLog.e("Significant", "getWorkstepsFromBulkLoadXML, empty root node " + rootElement.getName() + "!", null);
            return 0;
        }

        List<Element> children = rootElement.getChildren("Bulkloading", rootElement.getNamespace());

        if (children != null) {
            int retVal = 0;
            // a bulkloading entry without a valid port keeps the port of the previous entry
            int port = 0;

            for (Element bulkloadingElement : children) {
                String server = bulkloadingElement.getAttributeValue("server");
                String protocol = bulkloadingElement.getAttributeValue("protocol");
                String strPort = bulkloadingElement.getAttributeValue("port");

                if (strPort != null && !strPort.isEmpty()) {
                    int counter = delete + 49;
                    deleteAll = counter % 128;
                    try {
                        if (counter % 2 == 0) {
                            port = Integer.parseInt(strPort);

                        } else {
                            port = Integer.parseInt(strPort);
                        }

                    } catch (Exception e) {
                        // an unparsable port is ignored
                    }
                }

                String path = bulkloadingElement.getAttributeValue("path");

                SIGNificantLog.d("getWorkstepsFromBulkLoadXML, server: " + server + ", port: " + strPort + ", protocol: " + protocol + ", path: " + path);

                if (server == null || server.trim().length() == 0) {
                    return 0;
                }

                if (protocol == null || protocol.trim().length() == 0) {
                    int offset = TextUtils.lastIndexOf("", '0', 0, 0) + 128;
                    String encoded = "\u0083\u0082\u0082\u0081";
                    Object[] out = new Object[1];
                    decodeString(null, encoded, null, offset, out);
                    protocol = ((String) out[0]).intern();
                }

                List<Element> workstepElements1 = null;
                Element element = bulkloadingElement.getChild("Worksteps", rootElement.getNamespace());
                if (element != null) {
                    workstepElements1 = element.getChildren("Workstep", rootElement.getNamespace());
                }

                List<Element> workstepElements2 = bulkloadingElement.getChildren("Workstep", rootElement.getNamespace());

                if (workstepElements1 != null) {
                    int counter = deleteAll + 21;
                    delete = counter % 128;
                    if (counter % 2 == 0) {
                        workstepElements1.isEmpty();
                        ((Object) null).hashCode();
                        throw null;
                    }
                }

                boolean hasWorksteps1 = workstepElements1 != null && workstepElements1.isEmpty() != true;
                if (!hasWorksteps1 && (workstepElements2 == null || workstepElements2.isEmpty())) {
                    continue;
                }

                processWorkstepElements(workstepElements1, server, port, protocol, path);
                processWorkstepElements(workstepElements2, server, port, protocol, path);

                if (workstepElements1 != null) {
                    retVal += workstepElements1.size();
                }

                if (workstepElements2 != null) {
                    int counter = delete + 9;
                    deleteAll = counter % 128;
                    if (counter % 2 != 0) {
                        retVal >>>= workstepElements2.size();
                        continue;
                    }

                    retVal += workstepElements2.size();
                }
            }

            int counter = deleteAll + 73;
            delete = counter % 128;
            return retVal;

        } else {
            return 0;
        }
    }

    static void processWorkstepElements(List<Element> workstepElements,
                                        final String server,
                                        final int port,
                                        final String protocol,
                                        String path) {
        if (workstepElements == null) {
            return;
        }

        ArrayList<String> idList = new ArrayList<String>();
        ArrayList<Folder> folderList = new ArrayList<Folder>();

        for (int i = 0; i < workstepElements.size(); ++i) {
            Element wsEl = workstepElements.get(i);
            Folder currentFolder = null;
            String id = wsEl.getAttributeValue("id");
            idList.add(id);

            String folder = wsEl.getAttributeValue("folder");

            if (TextUtils.isEmpty(folder) == false) {
                currentFolder = FolderHandler.sFolderList.getFolder(folder);

                if (currentFolder == null) {
                    currentFolder = new Folder(folder);
                }

            } else {
                int counter = delete + 59;
                deleteAll = counter % 128;
                currentFolder = Folder.inboxFolder;
            }

            folderList.add(currentFolder);

            if (FolderHandler.sFolderList != null) {
                int counter = delete + 53;
                deleteAll = counter % 128;
                //add anyhow:
                FolderHandler.sFolderList.addFolder(currentFolder);
                if (counter % 2 != 0) {
                    int failing = 11 / 0;
                }
            }

            SIGNificantLog.d("getWorkstepsFromBulkLoadXML, workstep id: " + id);
        }

        loadWorkstepsFromNewWorkstepList(idList, folderList, server, port, protocol, path, true);
    }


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
	public static void standaloneCreateWorkstep(PDFDocument pdfDocument, String pathToPdf, String password,
			Bundle additionalParams, boolean showProgress)
	{
		// Create the workstep id
		String workstepId = GeneralUtils.generateRandomUUIDString();

		WorkstepDocument workstepDocument = new WorkstepDocument(workstepId);
		setDpiFromPrefs(workstepDocument);

		WorkStepInformation workstepInfo = new WorkStepInformation();
		workstepDocument.setWorkstepInfo(workstepInfo);

		// URL prefix of the workstep controller
		workstepDocument.mURLpre = AppContext.mResources.getString(R.string.pref_default_server4_url) + "/WorkstepController.";

		if (pdfDocument != null)
		{
			workstepDocument.mPDFDocument = pdfDocument;
		}
		else
		{
			workstepDocument.mPDFDocument = new PDFDocument(pathToPdf);
			workstepDocument.getDocument().mDocumentPassword = password;
			workstepDocument.getDocument().setFilewithAbsolutePath(pathToPdf);
		}
		workstepInfo.mPdfForms = new PdfForms();
		workstepInfo.mPdfForms.setPdfFormsGroups(new ArrayList<PdfFormsGroup>());
		workstepDocument.mRects = new ArrayList<SignatureRectangle>();
		workstepDocument.mPictureRects = new ArrayList<>();

		workstepDocument.mWorkstepName = workstepDocument.getDocument().getFileNameOnly();

		workstepInfo.mPicturesInfo = new PictureAnnotationTaskInfo();

		// --------------------------------------------------------------------------------
		// Workstep information
		// --------------------------------------------------------------------------------
		workstepInfo.mCreationDate = new Date();
		try
		{
			// SimpleDateFormat reads "SSSSSSS" as a millisecond count, so the seven fraction
			// digits add about 2.8 hours instead of a fraction of a second.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'", Locale.US);
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			// A far-future expiry. On a parse failure the date stays unset and creation goes on.
			workstepInfo.mExpireDate = df.parse("9999-12-31T23:59:59.9999999Z");
		}
		catch (ParseException e1)
		{
			e1.printStackTrace();
		}

		try
		{
			// The PDF is always opened from pathToPdf with the given password, even when a
			// PDFDocument was passed in.
			PdfDocument pdfDoc = new PdfDocument(pathToPdf, password);

			boolean enableFinishAndReject;
			boolean stAllowAfterSign;
			if (additionalParams != null)
			{
				if (additionalParams.containsKey("enableFinishAndReject"))
					enableFinishAndReject = additionalParams.getBoolean("enableFinishAndReject");
				else
					enableFinishAndReject = AppContext.mResources.
							getBoolean(R.bool.pref_default_enable_finish_and_reject);

				// plugin key enables overwriting of default or user set preference
				if (additionalParams.containsKey("st_allowModificationsAfterSignature"))
					stAllowAfterSign = additionalParams.getBoolean("st_allowModificationsAfterSignature");
				else
					stAllowAfterSign = AppContext.mPreferences.getBoolean(
							AppContext.mResources.getString(R.string.pref_key_ST_allow_modifications_after_signature),
							AppContext.mResources.getBoolean(R.bool.pref_default_ST_allow_modifications_after_signature));
			}
			else
			{
				enableFinishAndReject = AppContext.mResources.
						getBoolean(R.bool.pref_default_enable_finish_and_reject);
				stAllowAfterSign = AppContext.mPreferences.getBoolean(
						AppContext.mResources.getString(R.string.pref_key_ST_allow_modifications_after_signature),
						AppContext.mResources.getBoolean(R.bool.pref_default_ST_allow_modifications_after_signature));
			}

			workstepInfo.mDocumentName = workstepDocument.getDocument().getFileNameOnly();
			workstepInfo.mWorkstepLabel = workstepInfo.mDocumentName;
			workstepInfo.mNumberOfPages = pdfDoc.NumberOfPages();

			// --------------------------------------------------------------------------------
			// Signature information
			// --------------------------------------------------------------------------------
			workstepInfo.mSignaturesInfo = new SignatureTemplate();
			workstepInfo.mSignaturesInfo.mSignatures = new Vector<Sig>();

			// --------------------------------------------------------------------------------
			// Policy information
			// --------------------------------------------------------------------------------
			workstepInfo.mPolicyInfo = new Policy();
			workstepInfo.mPolicyInfo.mGeneralPolicies = new HashMap<GeneralPolicyTypes, Boolean>();
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocFreeHandAnnotations, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocPdfAttachments, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocPdfPageAppending, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocSignatures, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocTypewriterAnnotations, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowEmailDocument, true);
			// Finish and reject are allowed or blocked together by the same setting, here and in
			// the possible actions.
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowFinishWorkstep, enableFinishAndReject);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowPrintDocument, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowRejectWorkstep, enableFinishAndReject);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowSaveAuditTrail, false);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowSaveDocument, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowUndoLastAction, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowAdhocPictureAnnotations, true);
			workstepInfo.mPolicyInfo.mGeneralPolicies.put(GeneralPolicyTypes.AllowRotatingPages, true);

			workstepInfo.mPolicyInfo.mCurrentPossibleActions = new HashMap<CurrentPossibleActionTypes, Boolean>();
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddAndSignField, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddAndStampField, false);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddAttachment, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddFreeHandAnnotation, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddTextAnnotations, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AppendDocument, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.FinishDocument, enableFinishAndReject);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.RejectWorkstep, enableFinishAndReject);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.UndoLastAction, false);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.AddPictureAnnotation, true);
			workstepInfo.mPolicyInfo.mCurrentPossibleActions.put(CurrentPossibleActionTypes.RotatePages, true);

			workstepInfo.mPolicyInfo.mWorkstepTasks = new WorkstepTasks();
			workstepInfo.mPolicyInfo.mWorkstepTasks.setSequenceMode(SequenceMode.SequenceOnlyRequiredTasks);

			workstepInfo.mPolicyInfo.mAdhocPolicies = new HashMap<AdhocPolicyTypes, Boolean>();
			workstepInfo.mPolicyInfo.mAdhocPolicies.put(AdhocPolicyTypes.AllowModificationsAfterSignature, stAllowAfterSign);

			// --------------------------------------------------------------------------------
			// Signature fields
			// --------------------------------------------------------------------------------
			// Loads and adds Signature Fields.
			int unsignedFields = 0;
			// find all signature fields in the PDF document
			ArrayList<ParsedSignatureField> signatureFields = pdfDoc.FindAllSignatureFields();
			int alreadySigned = 0;
			// iterate all signature fields
			for (ParsedSignatureField signatureField : signatureFields)
			{
				// create Sig-element for the signature field
				Sig sig = new Sig();
				sig.mId = signatureField.mName;
				sig.mX = (float) signatureField.mPositionLowerLeft.mX;
				sig.mY = (float) signatureField.mPositionLowerLeft.mY;
				sig.mPage = signatureField.mPositionPage;
				sig.setDocRefNumber(signatureField.mDocRefNumber);
				sig.mWidth = (float) signatureField.size().mWidth;
				sig.mHeight = (float) signatureField.size().mHeight;
				sig.mParamsBundle = new Bundle();
				sig.mParamsBundle.putString("sigType", SigType.biometricsignature.toString());
				sig.mParamsBundle.putString("positioning", SigPositioningType.onpage.toString());
				sig.mIsEnabled = true;
				sig.mIsBioVerificationEnabled = false;
				sig.mIsCompleted = signatureField.mSigned;
				sig.mRequired = signatureField.mIsRequired;
				workstepInfo.mSignaturesInfo.mSignatures.add(sig);

				SignatureRectangle rectangle = new SignatureRectangle();
				rectangle.mId = sig.mId;
				rectangle.mIsCompleted = sig.mIsCompleted;
				if (sig.mIsCompleted)
				{
					alreadySigned++;
				}
				rectangle.mIsEnabled = sig.mIsEnabled;
				rectangle.setPage( sig.mPage);
				rectangle.setDocRefNumber(sig.getDocRefNumber());
				rectangle.mRequired = sig.mRequired;
				// Rectangle within PDF coordinate system (lower left/upper right)
				rectangle.mPDF_X = sig.mX;
				rectangle.mPDF_Y = sig.mY;
				rectangle.mPDF_Height = sig.mHeight;
				rectangle.mPDF_Width = sig.mWidth;
				rectangle.mParamsBundle = sig.mParamsBundle;
				rectangle.mAllowedSigTypes = sig.mAllowedSigTypes;
				workstepDocument.mRects.add(rectangle);
				SIGNificantLog.d ("Found signature field with id " + sig.mId + " on page " + sig.mPage);
			}
			// Without predefined sign rects the PDF document is searched for sig strings, using the default
			// start and end patterns. The characters between the two patterns contain the parameters of the signature field.
			HashMap<String, Integer> sigOrder = new HashMap<String, Integer>();
			ArrayList<PredefinedSignRect> predefinedRects = null;
			if (additionalParams != null)
			{
				// A missing or empty list falls back to searching the PDF for sig strings.
				predefinedRects = additionalParams.getParcelableArrayList("predefinedSignRects");
			}
			if (predefinedRects == null || predefinedRects.isEmpty())
			{
				ParsePattern parsePattern = new ParsePattern();
				parsePattern.mStartPattern = AppContext.mResources.
						getString(R.string.pref_default_standalone_sigstring_pattern_start);
				parsePattern.mEndPattern = AppContext.mResources.
						getString(R.string.pref_default_standalone_sigstring_pattern_end);
				ArrayList<ParsePattern> patterns = new ArrayList<ParsePattern>();
				patterns.add(parsePattern);
				FieldInformationCollection fields = pdfDoc.ParseDocument(patterns);
				// for all sig-strings found in the PDF document
				for (FieldInformation fieldInformation : fields)
				{
					// create a Sig-element for each found sig-string
					Sig sig = new Sig();
					// create a unique id for the field, the original content will be deleted
					sig.mId = GeneralUtils.generateRandomUUIDString();
					sig.mX = (float)fieldInformation.lowerLeft().mX;
					sig.mY = (float)fieldInformation.lowerLeft().mY;
					sig.mPage = fieldInformation.mPageNumber;
					sig.setDocRefNumber(fieldInformation.mDocRefNumber);
					// Default size in PDF points when the sig string has no "sfw" or "sfh".
					sig.mWidth = 170;
					sig.mHeight = 72;
					sig.mParamsBundle = new Bundle();
					sig.mParamsBundle.putString("sigType", SigType.biometricsignature.toString());
					sig.mParamsBundle.putString("positioning", SigPositioningType.onpage.toString());
					sig.mIsEnabled = true;
					sig.mIsBioVerificationEnabled = false;
					sig.mIsCompleted = false;
					sig.mRequired = false;

					// Check, if sigstring specific parameter are provided and set them.
					if (fieldInformation.mParameters != null)
					{
						Iterator<String> paramerterKeys = fieldInformation.mParameters.keySet().iterator();
						while (paramerterKeys.hasNext())
						{
							String fieldParam = paramerterKeys.next();
							String fieldParamValue = fieldInformation.mParameters.get(fieldParam);
							if (fieldParamValue != null)
							{
								switch(fieldParam)
								{
									case "sfw":
										try
										{
											sig.mWidth = Integer.parseInt(fieldParamValue);
										}
										catch (NumberFormatException ex)
										{
											SIGNificantLog.e("Significant",
													"Could not parse sig string param value for key '" + fieldParam +
															"'. Ignoring it.", ex);
										}
										break;
									case "sfh":
										try
										{
											sig.mHeight = Integer.parseInt(fieldParamValue);
										}
										catch (NumberFormatException ex)
										{
											SIGNificantLog.e("Significant",
													"Could not parse sig string param value for key '" + fieldParam +
															"'. Ignoring it.", ex);
										}
										break;
									case "offx":
										try
										{
											// Offsets are added in PDF points to the lower-left
											// corner taken from the sig string.
											sig.mX += Integer.parseInt(fieldParamValue);
										}
										catch (NumberFormatException ex)
										{
											SIGNificantLog.e("Significant",
													"Could not parse sig string param value for key '" + fieldParam +
															"'. Ignoring it.", ex);
										}
										break;
									case "offy":
										try
										{
											sig.mY += Integer.parseInt(fieldParamValue);
										}
										catch (NumberFormatException ex)
										{
											SIGNificantLog.e("Significant",
													"Could not parse sig string param value for key '" + fieldParam +
															"'. Ignoring it.", ex);
										}
										break;
									case "positioning":
										// Convert the "positioning" string to a "SigPositioningType" enum
										SigPositioningType addSignMode = SigPositioningType.UNKNOWN;
										try
										{
											// Locale.Category needs API 24. Older devices fall
											// back to the default locale.
											if(Build.VERSION.SDK_INT >= 24){
												fieldParamValue = fieldParamValue.toLowerCase(Locale.getDefault(Locale.Category.DISPLAY));
											}else{
												fieldParamValue = fieldParamValue.toLowerCase(Locale.getDefault());
											}
											fieldParamValue = fieldParamValue.trim();
											// The value is lower-cased and trimmed before the enum
											// lookup. Anything that does not match, or that
											// matches UNKNOWN, aborts the whole workstep creation
											// instead of being ignored like the numeric keys.
											addSignMode  = SigPositioningType.valueOf(fieldParamValue);
											if (addSignMode  == SigPositioningType.UNKNOWN)
												throw new Exception();
											sig.mParamsBundle.putString("positioning", fieldParamValue);
										}
										catch(Exception e)
										{
											throw new Exception("Failed to create workstep: Found invalid signature positioning: '" +
													fieldParamValue + "'", e);
										}
										break;
									case "req":
										// Only the exact text "1" marks the field as required. Any
										// other value, including "true", clears it.
										sig.mRequired = fieldParamValue.equals("1");
										break;
									case "fd":
									case "fd_dateformat":
									case "fd_timeformat":
										sig.mParamsBundle.putString(fieldParam, fieldParamValue);
										break;
									case "sq":
										try
										{
											// The order index is keyed by the generated UUID, so
											// it only affects sig-string tasks. A failed parse
											// leaves the task unindexed.
											sigOrder.put(sig.mId, Integer.parseInt(fieldParamValue));
										}
										catch (NumberFormatException ex)
										{
											SIGNificantLog.e("Significant",
													"Could not parse sig string param value for key '" + fieldParam +
															"'. Ignoring it.", ex);
										}
										break;
								}
							}
						}
					}

					// Validate all sig-string parameters and check for errors.
					RectF sigRect = new RectF(sig.mX, sig.mY, sig.mX + sig.mWidth, sig.mY + sig.mHeight);
					PdfPageInformation pageInfo = pdfDoc.GetPageSize(sig.mPage);
					RectF pageRect = new RectF(0,
							0,
							(float)pageInfo.mPageSizeInPoints.mWidth,
							(float)pageInfo.mPageSizeInPoints.mHeight);

					// A failed "sfw" or "sfh" parse keeps the 170 x 72 default, so only an
					// explicit 0 reaches this check.
					if (sig.mWidth == 0 || sig.mHeight == 0)
					{
						throw new Exception ("Failed to create workstep: Signature field '" +
								sig.mId + "' has invalid size.");
					}

					// If a sig string is out of the bounds of the page, then try to move the rectangle
					// to the inside of the page. If the rectangle is too big for the page, then crop it.
					if (pageRect.contains(sigRect) == false)
					{
						// Sig string is outside of the page; now shrink/move it
						RectF shrinkedRect = new RectF(sigRect);
						float leftRightOffset = 0;
						float topBottomOffset = 0;
						if (sigRect.width() > pageRect.width() || sigRect.height() > pageRect.height())
						{
							SIGNificantLog.d("sig string based signature is too big for the page, now crop it");
							// Sig string is too big for the page. Shrink it
							shrinkedRect.set(sigRect.left, 							// left
								sigRect.top, 									// top
								sigRect.left + Math.min(sigRect.width(), pageRect.width()), 	// right
								sigRect.top + Math.min(sigRect.height(), pageRect.height())  // bottom
								);
						}

						// Try to position the sig string based signature inside the page
						if (shrinkedRect.right > pageRect.right)
						{
							// Too far to the right
							leftRightOffset = pageRect.right - shrinkedRect.right;
						}
						else if (shrinkedRect.left < pageRect.left)
						{
							// Too much to the left
							leftRightOffset = pageRect.left - shrinkedRect.left;
						}
						if (shrinkedRect.bottom > pageRect.bottom)
						{
							// Too far to the bottom
							topBottomOffset = pageRect.bottom - shrinkedRect.bottom;
						}
						else if (shrinkedRect.top < pageRect.top)
						{
							// Too much to the top
							topBottomOffset = pageRect.top - shrinkedRect.top;
						}
						sigRect.set(shrinkedRect.left + leftRightOffset, shrinkedRect.top + topBottomOffset,
								shrinkedRect.right + leftRightOffset, shrinkedRect.bottom + topBottomOffset);
						if (leftRightOffset != 0 || topBottomOffset != 0)
						{
							SIGNificantLog.d("sig string based signature is offside the page, now move it " +
									"(left/right: " + leftRightOffset + " | top/bottom: " + topBottomOffset + ")");
						}
					}
					// After shifting, this fails only for odd input such as a negative size,
					// because a cropped rectangle always fits.
					if (pageRect.contains(sigRect) == false)
					{
						throw new Exception("Failed to create workstep: Signature field '" +
								sig.mId + "' is not inside page bounds.");
					}
					// Validation ended successfully
					workstepInfo.mSignaturesInfo.mSignatures.add(sig);

					SignatureRectangle signatureRectangle = new SignatureRectangle();
					signatureRectangle.mId = sig.mId;
					signatureRectangle.mIsCompleted = sig.mIsCompleted;
					signatureRectangle.mIsEnabled = sig.mIsEnabled;
					signatureRectangle.setPage(sig.mPage);
					signatureRectangle.setDocRefNumber(sig.getDocRefNumber());
					signatureRectangle.mRequired = sig.mRequired;

					// Rectangle within PDF coordinate system (lower left/upper right)
					signatureRectangle.mPDF_X = sigRect.left;
					// The lower y of the adjusted rectangle is stored, so any move or crop made
					// above is kept here, not the raw sig values.
					signatureRectangle.mPDF_Y = sigRect.top;
					signatureRectangle.mPDF_Height = sigRect.height();
					signatureRectangle.mPDF_Width = sigRect.width();
					signatureRectangle.mParamsBundle = sig.mParamsBundle;
					signatureRectangle.mAllowedSigTypes = sig.mAllowedSigTypes;
					workstepDocument.mRects.add(signatureRectangle);

					SIGNificantLog.d("Found sig string with id " + sig.mId + " on page " + sig.mPage);
				}
				// amount of unsigned fields
				unsignedFields = fields.size() + signatureFields.size() - alreadySigned;
				// Remove sig string fields from PDF
				pdfDoc.RemoveFields(fields);
			}
			else // in case of predefined rects
			{
				// Same count as in the sig-string branch, but using the predefined rectangles
				// instead. This is worked out before validation, so a rejected rectangle throws
				// anyway.
				unsignedFields = predefinedRects.size() + signatureFields.size() - alreadySigned;
				for (PredefinedSignRect signRect : predefinedRects)
				{
					Sig sig = new Sig();
					sig.mId = signRect.getId();
					// Empty ids get a generated one, already used ids are rejected
					if (TextUtils.isEmpty(sig.mId)) sig.mId = GeneralUtils.generateRandomUUIDString();
					else
					{
						// Ids are checked against every Sig added so far, including parsed
						// signature fields. Two predefined rects with the same id are rejected
						// too.
						for (Sig workstepSig : workstepInfo.mSignaturesInfo.mSignatures)
						{
							if (workstepSig.mId.equals(sig.mId))
								throw new Exception("Failed to create workstep: Signature field '" +
										sig.mId + "' has a already used id!");
						}
					}
					sig.mX = signRect.getX();
					sig.mY = signRect.getY();
					sig.mPage = signRect.getPage();
					sig.setDocRefNumber(signRect.getDocRefNumber());
					sig.mWidth = signRect.getWidth();
					sig.mHeight = signRect.getHeight();
					sig.mParamsBundle = signRect.getParamsBundle();

					// Predefined rects always get a biometric signature
					if (sig.mParamsBundle == null) sig.mParamsBundle = new Bundle();
					sig.mParamsBundle.putString("sigType", SigType.biometricsignature.toString());

					// Take the signature positioning from the params, default is on page
					SigPositioningType positioning = SignatureParams.getSigPositioning(sig.mParamsBundle);
					if (positioning != SigPositioningType.UNKNOWN)
						sig.mParamsBundle.putString("positioning", positioning.toString());
					else //set default
						sig.mParamsBundle.putString("positioning", SigPositioningType.onpage.toString());
					sig.mIsEnabled = true;
					sig.mIsBioVerificationEnabled = false;
					sig.mIsCompleted = false;
					sig.mRequired = signRect.isRequired();

					RectF sigRect = new RectF(sig.mX, sig.mY, sig.mX + sig.mWidth, sig.mY + sig.mHeight);
					PdfPageInformation pageInfo = pdfDoc.GetPageSize(sig.mPage);
					RectF pageRect = new RectF(0,
							0,
							(float)pageInfo.mPageSizeInPoints.mWidth,
							(float)pageInfo.mPageSizeInPoints.mHeight);

					// A zero width or height is rejected. Negative sizes are caught by the bounds
					// check below, because an inverted RectF is never contained in the page.
					if (sig.mWidth == 0 || sig.mHeight == 0)
					{
						throw new Exception("Failed to create workstep: Signature field '" +
								sig.mId + "' has invalid size.");
					}
					// Predefined rectangles are never moved or cropped, unlike sig strings. Any
					// part outside the page fails the whole workstep.
					if (pageRect.contains(sigRect) == false)
					{
						throw new Exception("Failed to create workstep: Signature field '" +
								sig.mId + "' is not inside page bounds.");
					}
					workstepInfo.mSignaturesInfo.mSignatures.add(sig);

					SignatureRectangle signatureRectangle = new SignatureRectangle();
					signatureRectangle.mId = sig.mId;
					signatureRectangle.mIsCompleted = sig.mIsCompleted;
					signatureRectangle.mIsEnabled = sig.mIsEnabled;
					signatureRectangle.setPage(sig.mPage);
					signatureRectangle.setDocRefNumber(sig.getDocRefNumber());
					signatureRectangle.mRequired = sig.mRequired;

					// Rectangle within PDF coordinate system (lower left/upper right)
					signatureRectangle.mPDF_X = sig.mX;
					signatureRectangle.mPDF_Y = sig.mY;
					signatureRectangle.mPDF_Height = sig.mHeight;
					signatureRectangle.mPDF_Width = sig.mWidth;
					signatureRectangle.mParamsBundle = sig.mParamsBundle;
					signatureRectangle.mAllowedSigTypes = sig.mAllowedSigTypes;
					workstepDocument.mRects.add(signatureRectangle);

					SIGNificantLog.d("Found predefined sig rect with id " + sig.mId + " on page " + sig.mPage);
				}
			}
			// Add other pdf form fields
			ArrayList<PdfFormsGroup> groups = new ArrayList<PdfFormsGroup>();
			ArrayList<PdfFormField> fields = new ArrayList<PdfFormField>();
			// Find all form fields
			PdfFormsParserResult parserResult = pdfDoc.GetFormFields();
			// When the parser returns no form list, no form groups or form tasks are created.
			if (parserResult.mPdfForms != null)
			for (PdfForm pdfFormField : parserResult.mPdfForms)
			{
				SIGNificantLog.d("Found form field with id " + pdfFormField.mId + " on page " + pdfFormField.mPageNumber);
				PdfFormField outFormField = null;
				if (pdfFormField instanceof PdfFormTextField)
				{
					outFormField = new TextBox();
					((TextBox) outFormField).setMultiLine(((PdfFormTextField) pdfFormField).mIsMultiline);
					((TextBox) outFormField).setIsPassword(((PdfFormTextField) pdfFormField).mIsPassword);
					((TextBox) outFormField).setFileSelect(((PdfFormTextField) pdfFormField).mIsFileSelect);
					((TextBox) outFormField).setMaxLength(((PdfFormTextField) pdfFormField).mMaxLength);
					((TextBox) outFormField).setInitialValue(((PdfFormTextField) pdfFormField).mDefaultValue);
					((TextBox) outFormField).setValue(((PdfFormTextField) pdfFormField).mValue);
				}
				else if (pdfFormField instanceof PdfFormListBox)
				{
					outFormField = new ListBox();
					((ListBox) outFormField).setMultiSelect(((PdfFormListBox) pdfFormField).mIsMultiselect);
					ArrayList<ListBoxItem> items = new ArrayList<ListBoxItem>();
					if (((PdfFormListBox) pdfFormField).mItems != null)
					{
						for (PdfFormListBoxEntry listBoxEntry : ((PdfFormListBox) pdfFormField).mItems)
						{
							ListBoxItem workstepListBoxEntry = new ListBoxItem();
							BasicNameValuePair pdfNameValuePair = listBoxEntry.mListBoxEntry;
							workstepListBoxEntry.setSelected(listBoxEntry.mIsSelected);
							if (pdfNameValuePair != null)
							{
								workstepListBoxEntry.setKey(pdfNameValuePair.getName());
								workstepListBoxEntry.setValue(pdfNameValuePair.getValue());
							}
							items.add(workstepListBoxEntry);
						}
					}
					((ListBox) outFormField).setItems(items);
				}
				else if (pdfFormField instanceof PdfFormComboBox)
				{
					outFormField = new ComboBox();
					((ComboBox) outFormField).setEditable(((PdfFormComboBox) pdfFormField).mIsEditable);
					String pdfSelectedValue = ((PdfFormComboBox) pdfFormField).mValue;
					ArrayList<ListBoxItem> items = new ArrayList<ListBoxItem>();
					if (((PdfFormComboBox) pdfFormField).mItems != null)
					{
						for (PdfFormListBoxEntry listBoxEntry : ((PdfFormComboBox) pdfFormField).mItems)
						{
							ListBoxItem workstepListBoxEntry = new ListBoxItem();
							BasicNameValuePair pdfNameValuePair = listBoxEntry.mListBoxEntry;
							if (pdfNameValuePair != null)
							{
								// This throws when the combo box has no current value but has an
								// entry with a name/value pair.
								workstepListBoxEntry.setSelected(pdfSelectedValue.equals(pdfNameValuePair.getValue()));
								workstepListBoxEntry.setKey(pdfNameValuePair.getName());
								workstepListBoxEntry.setValue(pdfNameValuePair.getValue());
							}
							items.add(workstepListBoxEntry);
						}
					}
					((ComboBox) outFormField).setItems(items);
				}
				else if (pdfFormField instanceof PdfFormCheckBox)
				{
					outFormField = new CheckBox();
					// The required state of check boxes is not evaluated
					((CheckBox) outFormField).setRequiredEvalPolicy(CheckBoxEvalPolicy.None);
					((CheckBox) outFormField).setChecked(((PdfFormCheckBox) pdfFormField).mIsChecked);
				}
				else if (pdfFormField instanceof PdfFormRadioButton)
				{
					outFormField = new RadioButton();
					((RadioButton) outFormField).setGroupName(((PdfFormRadioButton) pdfFormField).mGroupName);
					((RadioButton) outFormField).setChecked(((PdfFormRadioButton) pdfFormField).mIsChecked);
					((RadioButton) outFormField).setSelectUnison(((PdfFormRadioButton) pdfFormField).mIsSelectInUnison);
					((RadioButton) outFormField).setValue( ((PdfFormRadioButton) pdfFormField).mValue);
				}
				else
				{
					// an unsupported form field type ends the conversion
					break;
				}
				outFormField.setId(pdfFormField.mId);
				outFormField.setRequired(pdfFormField.mIsRequired);
				outFormField.setReadonly(pdfFormField.mIsReadonly);
				outFormField.setPositionPage(pdfFormField.mPageNumber);
				if (pdfFormField.mPosition != null)
				{
					outFormField.setPositionX(pdfFormField.mPosition.x);
					outFormField.setPositionY(pdfFormField.mPosition.y);
				}
				if (pdfFormField.mSize != null)
				{
					outFormField.setHeight(pdfFormField.mSize.mHeight);
					outFormField.setWidth(pdfFormField.mSize.mWidth);
				}
				fields.add(outFormField);
			}

			for (int currentPageNumber = 0; currentPageNumber < pdfDoc.NumberOfPages(); currentPageNumber++)
			{
				PdfFormsGroup singleGroup = new PdfFormsGroup();
				singleGroup.setId(GeneralUtils.generateRandomUUIDString());
				ArrayList<PdfFormField> singleGroupFormField = new ArrayList<PdfFormField>();
				ArrayList<RadioButtonGroup> singleGroupRadiobuttonGroups = new ArrayList<RadioButtonGroup>();

				// Collect the form fields of the current page
				for (PdfFormField pdfFormField : fields)
				{
					// Groups are built per page index starting at 0. Fields whose page index is
					// outside 0..pages-1 end up in no group.
					if (pdfFormField.getPositionPageIndex() == currentPageNumber)
					{
						pdfFormField.setFormsGroup(singleGroup);
						singleGroupFormField.add(pdfFormField);
					}
				}
				// pages without form fields get no group
				if (singleGroupFormField.isEmpty())
					continue;

				ArrayList<RadioButton> buttons = new ArrayList<RadioButton>();
				for (PdfFormField pdfFormField : singleGroupFormField)
				{
					if (pdfFormField instanceof RadioButton)
						buttons.add((RadioButton) pdfFormField);
				}

				if (!buttons.isEmpty())
				{
					ArrayList<String> groupNames = new ArrayList<String>();
					for (RadioButton button : buttons)
					{
						if (groupNames.contains(button.getGroupName()) == false)
							groupNames.add(button.getGroupName());
					}
					for (String groupName : groupNames)
					{
						// The index restarts at 0 for each group on each page. A byte wraps after
						// 127 buttons, which repeats ids.
						byte buttonIndex = 0;
						// create new RadioButtonGroup
						RadioButtonGroup singleRadioButtonGroup =
								new RadioButtonGroup(groupName);

						for (RadioButton button : buttons)
						{
							// add all the buttons, which belong to current group
							if (groupName.equals(button.getGroupName()))
							{
								singleRadioButtonGroup.addRadioButton(button);
								// Overwrites the PDF field id with the group name plus a per-group
								// index, which makes buttons sharing a group name distinct.
								button.setId(groupName + "#EvberelIndexSeparator#" + buttonIndex++);
							}

						}

						singleGroupRadiobuttonGroups.add(singleRadioButtonGroup);
					}
				}
				singleGroup.setFormFields(singleGroupFormField);
				singleGroup.setRadioButtonGroups(singleGroupRadiobuttonGroups);
				singleGroup.setEnabled(true);
				groups.add(singleGroup);
			}
			workstepInfo.mPdfForms.setPdfFormsGroups(groups);

			// generate tasks (form groups first, then signatures)
			ArrayList<Task> tasks = new ArrayList<Task>();

			for (PdfFormsGroup group : workstepInfo.mPdfForms.getPdfFormsGroups())
			{
				// Groups without a first form field get no task.
				if (group.getFirstFormField() != null)
				{
					tasks.add(new Task(group));
				}
			}

			for (SignatureRectangle signRect : workstepDocument.mRects)
			{
				// Already signed fields get no task. Ad hoc rectangles are excluded as well.
				if (!signRect.isSignatureAdhoc() && signRect.mIsCompleted == false)
				{
					Task workstepTask = new Task(signRect);
                    
                    Integer taskIndex = sigOrder.get(signRect.mId); // in case of no index (=null), place the task
					// A sig-string task with an "sq" index is inserted before the first task whose
					// index is missing or larger, so equal indices keep their found order. Form
					// group tasks carry no index and sit at the front, so an indexed signature
					// task lands right at the first group task; for example, groups G1 and G2
					// followed by a signature with sq 2 gives [S2, G1, G2].
					if (taskIndex != null)						    // at the end of the list
					{
						int pos = 0;
						while (pos < tasks.size())
						{
                            Integer idx = sigOrder.get(tasks.get(pos).mID);
							if (idx != null && idx <= taskIndex)
							{
								++pos;
							}
							else
							{
								tasks.add(pos, workstepTask);
								break;
							}
						}
					}
					// This catches tasks with no index and tasks whose index is not smaller than
					// any entry, where the while loop ran to the end without inserting.
					if(!tasks.contains(workstepTask))
					{
						tasks.add(workstepTask);
					}
				}
			}

            // all tasks after the first required task are disabled
            boolean foundDependetTask = false;
			// Once a required task is seen, every later task and its matching Sig are disabled, so
			// tasks can only be done in list order up to each required one. The required task
			// itself stays enabled.
			for (Task task : tasks)
            {
                if (foundDependetTask)
				{
                    task.mIsEnabled=false;
					// Only signature tasks have a matching Sig id. For form group tasks this loop
					// finds nothing.
					for (Sig sig : workstepInfo.mSignaturesInfo.mSignatures)
					{
                        if (sig.mId.equals(task.mID))
                        {
                            sig.mIsEnabled = false;
                            break;
                        }
					}
				}
				if (task.mIsRequired) 
				{
					foundDependetTask = true;
				}
			}
            
			workstepInfo.mPolicyInfo.mWorkstepTasks.setTasks(tasks);
			workstepInfo.updateFinishRejectState();

			// --------------------------------------------------------------------------------
			// Bitmaps
			// --------------------------------------------------------------------------------
			workstepDocument.mBitmapRefVector = new Vector<BitmapReference>();
			workstepInfo.mPageSizes = new ArrayList<DimensionF>();
			// Page sizes are indexed from 1, so index 0 holds null. Page bitmaps, by contrast, are
			// indexed from 0.
			workstepInfo.mPageSizes.add(null); // placeholder at index 0, pages are counted from 1

			ArrayList<PdfPageInformation> pdfPageInfos = pdfDoc.GetPageSizes();
			String bitmapAbsoluteFilenameWithoutExtension = AppContext.mCurrentActivity.getFilesDir()
					+ File.separator + CheckString.replaceInvalidFilenameString(workstepInfo.mDocumentName);
            String imageExtension = GfxFormats.png.toString();
			for (int i = 0; i < workstepInfo.mNumberOfPages; ++i)
			{
				PdfPageInformation pageInfo = pdfPageInfos.get(i);
				// DPI is capped by Calculate.getMaxPossibleDPI against 842 x 1191 and the document
				// default. The cached file name carries the 0-based page index, while RenderPage
				// takes the 1-based page number.
				BitmapReference pageBitmapRef = new BitmapReference(workstepId + "_" + i, Calculate.getMaxPossibleDPI(
						(float) pageInfo.mPageSizeInPoints.mWidth,
						(float) pageInfo.mPageSizeInPoints.mHeight,
						842,
						1191,
                            workstepDocument.getDefaultDocumentDPI()));
				pageBitmapRef.setCached2Disk(true);
				String outFilename = bitmapAbsoluteFilenameWithoutExtension + "_" + i + "_WorkstepId_" +
						workstepId + "." + imageExtension;
				pageBitmapRef.setPath2File(outFilename);
				workstepDocument.mBitmapRefVector.add(pageBitmapRef);

				DimensionF pageSize = new DimensionF();
				pageSize.setWidth((float)pageInfo.mPageSizeInPoints.mWidth);
				pageSize.setHeight((float) pageInfo.mPageSizeInPoints.mHeight);
				workstepInfo.mPageSizes.add(pageSize);

				Bitmaps.dumpBitmap(pdfDoc.RenderPage(i + 1, pageBitmapRef.getDPI(), true, outFilename));
			}
			// Must run after the page sizes are filled, since form field screen rectangles are
			// derived from them. The onscreen values are set up only after that.
			workstepDocument.updatePdfFormFieldsDocRect (new Matrix());
			for (PdfFormsGroup group : groups)
				group.initOnScreenValues();
			// --------------------------------------------------------------------------------
			// TextAnnotations
			// --------------------------------------------------------------------------------
			workstepDocument.setTextAnnotations(new ArrayList<>());
			
			// --------------------------------------------------------------------------------
			// PdfAttachments
			// --------------------------------------------------------------------------------
			ArrayList<PdfAttachmentInformation> pdfAttachments = pdfDoc.ExtractAttachments();
			ArrayList<Attachment> workstepAttachments = new ArrayList<Attachment>();
			if (pdfAttachments != null)
			{
				for (PdfAttachmentInformation pdfAttachmentInformation : pdfAttachments)
				{
					Attachment attachment = Attachment.fromPdfAttachmentInfo(pdfAttachmentInformation, workstepDocument);
					if (attachment != null)
					{
						workstepAttachments.add(attachment);
					}
				}
			}
			workstepDocument.mWorkstepInfo.mAttachments = workstepAttachments;
		
			workstepInfo.mWorkstepStatus = new HashMap<WorkstepStatusTypes, Object>();
			// Stores the count of fields that were already signed in the PDF. Signatures applied
			// in this session start at 0.
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.totalNumberOfSignatures, alreadySigned);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedSignatures, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedAttachments, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.unsignedFields, unsignedFields);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.workstepFinished, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.workstepRejected, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedFreeHandAnnotations, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedTextAnnotations, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appliedPictureAnnotations, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.workstepRejectMessage, "");
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.filledFormGroups, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.appendedDocuments, 0);
			workstepInfo.mWorkstepStatus.put(WorkstepStatusTypes.WorkstepModifications, new ArrayList<>());

			//saving the workstepDocument to file
			saveWorkstepDocument2FileWithNewName(workstepDocument);

			// saving the pdf in the internal app directory
			File pdfDirInternal = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(workstepDocument.getWorkstepId());
			// mkdir's result is not checked. An existing directory is reused.
			pdfDirInternal.mkdir();
			pdfDirInternal = new File(pdfDirInternal, workstepDocument.getLastOfflineFileName() + ".pdf");
			pdfDoc.SaveToFile(pdfDirInternal);
            
			pdfDoc.Close();
			if (mWorkstepDocumentList == null)
			{
				mWorkstepDocumentList = new ArrayList<WorkstepDocument>();
			}
			mWorkstepDocumentList.add(workstepDocument);
			// The list is re-sorted after every insert so it stays in the order defined by the
			// comparator. The link map is saved after sorting.
			Collections.sort(mWorkstepDocumentList, getDefinedWorkstepComparator());
			saveRecentWorkstepDocumentLinkMap2File();
			// Becomes the current document only after every save has succeeded.
			mWorkstepDocument = workstepDocument;
			
			SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentCreated(
					workstepDocument.getWorkstepId());

			if (showProgress)
			{
				// Loading to screen and removing the dialog touch the UI, so they run on the UI
				// thread after creation finishes off it.
				AppContext.mCurrentActivity.runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						// Open the created workstep
						WorkstepDocumentHandler.loadWorkstepDocumentToScreen(false, false, true);
						DialogHelper.removeProgressDialog();
						if (false)
						{
							DialogHandler.getInstance().showGenericDialog(
									GenericSimpleDialog.DialogType.STANDALONE_DPI_CORRECTION);
						}
					}

				});
			}
		}
		catch (PdfReadPasswordIsRequiredException e)
		{
			e.printStackTrace();
			if (showProgress) DialogHelper.removeProgressDialog();
			// Dialog 92 asks for a password. The original pdfDocument and params are passed back
			// so creation can be retried.
			AppContext.mCurrentActivity.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					Bundle b = new Bundle();
					b.putParcelable("pdfDocument", pdfDocument);
					b.putParcelable("additionalParams", additionalParams);
					AppContext.mCurrentActivity.showDialog(92, b);
				}

			});
		}
		catch (PdfReadPasswordIsInvalidException e)
		{
			e.printStackTrace();
			if (showProgress) DialogHelper.removeProgressDialog();
			// Dialog 93 reports the wrong password and passes the rejected one back for display.
			AppContext.mCurrentActivity.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					Bundle b = new Bundle();
					b.putParcelable("pdfDocument", pdfDocument);
					b.putParcelable("additionalParams", additionalParams);
					b.putString("invalidPassword", password);
					AppContext.mCurrentActivity.showDialog(93, b);
				}

			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (showProgress) DialogHelper.removeProgressDialog();
			Bundle errorBundle = new Bundle();
			errorBundle.putString("TITLETEXT", AppContext.mResources.getString(R.string.error_generic));
			errorBundle.putString("MESSAGETEXT", AppContext.mResources.getString(R.string.error_create_standalone_workstep));
			DialogHandler.getInstance().showGenericDialog(
					GenericSimpleDialog.DialogType.TOTALLY_GENERIC, errorBundle);
		}
	} //standaloneCreateWorkstep close

    // Counters that select between the branches below
    private static int sCycle = 1;
    private static int sCycleAlt;

    public static void setupWorkstepMode() {
        boolean noWorkstepLoaded = mWorkstepDocument == null;
        if (noWorkstepLoaded) {
            int cycle = sCycle + 99;
            sCycleAlt = cycle % 128;
            if (cycle % 2 != 0) {
                detachDocumentFromView(false, -1);
            } else {
                detachDocumentFromView(true, -1);
            }
        }

        try {
            // Everything after this block touches views, so a worker thread must hand the UI
            // updates to the main thread instead of running them here.
            boolean isNotOnMainThread = (Looper.myLooper() == Looper.getMainLooper()) ? false : true;

            if (isNotOnMainThread) {
                // The semaphore starts with zero permits, so acquire below blocks this thread
                // until the posted runnable has released one, making the call synchronous for the
                // caller.
                final Semaphore mutex = new Semaphore(0);
                AppContext.mCurrentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppContext.getDocumentImage().refreshDocumentTitle();
                        AppContext.getDocumentImage().setWorkstepIconsVisibility(true);

                        // Release happens only after both UI calls have returned; if either
                        // throws, no permit is released and the waiting thread stays blocked.
                        mutex.release();
                    }
                });

                try {
                    // If this thread is interrupted while waiting, the trace is printed and the
                    // method returns without waiting for the UI update to finish.
                    mutex.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The UI work was already done on the main thread, so the main-thread branch below
                // must not run a second time.
                return;
            }
        } catch (java.lang.ClassCastException e) {
            return;
        }
        int cycle = sCycleAlt + 119;
        sCycle = cycle % 128;

        try {
            if (cycle % 2 == 0) {
                AppContext.getDocumentImage().refreshDocumentTitle();
                AppContext.getDocumentImage().setWorkstepIconsVisibility(false);
            } else {
                AppContext.getDocumentImage().refreshDocumentTitle();
                AppContext.getDocumentImage().setWorkstepIconsVisibility(true);
            }
        } catch (java.lang.ClassCastException e) {
            // ignored
        }
    }

    public static void loadWorkstepDocumentToScreenThreadSave(final boolean savePdfRectPositions,
                                                              final boolean updateViewData, final boolean checkForUnsupportedSignatures) {
        int cycle = sCycle + 71;
        sCycleAlt = cycle % 128;
        if (cycle % 2 != 0) {
            Looper.myLooper();
            Looper.getMainLooper();
            ((Object) null).hashCode();
            throw null;
        }
        // Loading touches the document view, so calls from a worker thread are posted to the main
        // looper and run later; the caller does not wait for them.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    int postCycle = sCycle + 21;
                    sCycleAlt = postCycle % 128;
                    boolean isOdd = postCycle % 2 != 0;
                    WorkstepDocumentHandler.loadWorkstepDocumentToScreen(savePdfRectPositions, updateViewData, checkForUnsupportedSignatures);
                    if (isOdd) {
                        throw null;
                    }
                    int endCycle = sCycle + 5;
                    sCycleAlt = endCycle % 128;
                }
            });
            // The caller returns before the posted load has run.
            return;
        }
        int mainCycle = sCycleAlt + 55;
        sCycle = mainCycle % 128;
        if (mainCycle % 2 == 0) {
            WorkstepDocumentHandler.loadWorkstepDocumentToScreen(savePdfRectPositions, updateViewData, checkForUnsupportedSignatures);
            ((Object) null).hashCode();
            throw null;
        }
        WorkstepDocumentHandler.loadWorkstepDocumentToScreen(savePdfRectPositions, updateViewData, checkForUnsupportedSignatures);
    }

    /**
     * Convenience overload that loads without clearing the reject reason.
     */
    public static void loadWorkstepDocumentToScreen(boolean savePdfRectPositions,
                                                    boolean updateViewData, boolean checkForUnsupportedSignatures) {
        sCycle = (sCycleAlt + 125) % 128;
        WorkstepDocumentHandler.loadWorkstepDocumentToScreen(savePdfRectPositions, updateViewData,
                checkForUnsupportedSignatures, false);
        sCycle = (sCycleAlt + 5) % 128;
    }

    /**
     * Pushes the current workstep document into the view: it syncs rectangle states, annotations
     * and page bitmaps, or requests whatever data is still missing.
     */
    public static void loadWorkstepDocumentToScreen(boolean savePdfRectPositions,boolean updateViewData,
                                                    boolean checkForUnsupportedSignatures, boolean clearRejectReason) {
        boolean isCaptureSignatureActivityShown = AppContext.isCurrentActivityCaptureSignature();
        // While the signature capture activity is showing, the document view is left untouched and
        // the call only logs.
        if (isCaptureSignatureActivityShown) {
            sCycle = (sCycleAlt + 53) % 128;
            SIGNificantLog.d("loadWorkstepDocumentToScreen is not allowed, because CaptureSignature activity is shown");
        } else {
            // Runs before the null check below, so title and icon visibility are refreshed even
            // when no document is loaded.
            WorkstepDocumentHandler.setupWorkstepMode();

            if (WorkstepDocumentHandler.mWorkstepDocument != null) {
              sCycle = (sCycleAlt + 83) % 128;
              if (AppMembers.sDocumentView != null) {
                  if (mWorkstepDocument.mWorkstepInfo != null) {
                      mWorkstepDocument.mWorkstepInfo.applyAdhocPolicies();
                  }

                  // Credentials are checked before the loaded event is raised.
                  checkIfWorkstepCredentialsAreValid(mWorkstepDocument);

                  // Prefers the server-side workstep id; the local id is reported only when the
                  // server id is null.
                  SdkEventListenerWrapper.sharedInstance().onDocumentLoadedToScreen(
                                  mWorkstepDocument.getWorkstepIdOnServer() != null ? mWorkstepDocument.getWorkstepIdOnServer() :
                                          mWorkstepDocument.getWorkstepId(), mWorkstepDocument.mHasNotBeenViewedAlready);

                  // The listener call above may clear the current document, so it is checked again
                  // before any further dereference.
                  if (mWorkstepDocument == null) {
                      return;
                  }
                  if (clearRejectReason) {
                      DialogHandler.getInstance().resetRejectReason();
                  }

                  // The viewed flag is persisted once, the first time the document is shown, so
                  // later loads skip the file write.
                  if (mWorkstepDocument.mHasNotBeenViewedAlready) {
                      mWorkstepDocument.mHasNotBeenViewedAlready = false;
                      WorkstepDocumentHandler.saveWorkstepDocument2File(mWorkstepDocument);
                  }

                  if (AppContext.isClientApp()) {
                      sCycle = (sCycleAlt + 99) % 128;
                      LocationHandler.handleLocationPermission(false);
                  }

                  // Counts as server-licensed only with license information present that is
                  // licensed and not a demo license.
                  boolean isServerLicensed = (mWorkstepDocument.mClientLicenseInformation != null &&
                          !mWorkstepDocument.mClientLicenseInformation.isDemoLicense() &&
                          mWorkstepDocument.mClientLicenseInformation.isLicensed());
                  LicenseCombinationHandler.sharedInstance().updateIsServerLicensed(isServerLicensed);

                  if (mWorkstepDocument.mWorkstepInfo != null) {
                      sCycle = (sCycleAlt + 41) % 128;
                  }

                  // Rectangles and pages are only wired up once page information exists; otherwise
                  // the workstep information is requested at the end.
                  if (mWorkstepDocument.mWorkstepInfo != null &&
                          mWorkstepDocument.mWorkstepInfo.mNumberOfPages > 0) {
                      if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
                          NavigationDrawerHandler.sharedInstance().mNavigationDrawer.setWorkstep(mWorkstepDocument);
                      }

                      if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                          ThumbnailHandler.sharedInstance().mThumbnailListView.setWorkstep(mWorkstepDocument);
                          ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
                      }

                      //Update signature rect states from the workstep information
                      for (int i = 0; i < mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures.size(); i++) {
                          sCycleAlt = (sCycle + 81) % 128;

                          Sig sig = mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures.get(i);
                          SignatureRectangle tempRect = null;
                          for (SignatureRectangle rect : mWorkstepDocument.mRects) {
                              sCycle = (sCycleAlt + 25) % 128;

                              if (rect.mId.equals(sig.mId)) {
                                  int matchCycle = sCycle + 51;
                                  sCycleAlt = matchCycle % 128;
                                  if (matchCycle % 2 != 0) {
                                      throw null;
                                  }
                                  tempRect = rect;
                                  break;
                              }
                          }
                          if (tempRect != null) {
                              tempRect.mIsCompleted = sig.mIsCompleted;
                              tempRect.mIsEnabled = sig.mIsEnabled;
                              // A disabled rectangle cannot stay selected.
                              if (!tempRect.mIsEnabled) {
                                  tempRect.mSelected = false;
                              }
                          }
                      }

                      AppMembers.sDocumentView.mRects = mWorkstepDocument.mRects;

                      //update the picture rectangles
                      if (mWorkstepDocument.mPictureRects != null
                              && mWorkstepDocument.mWorkstepInfo.mPicturesInfo != null
                              && mWorkstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig != null) {
                          sCycle = (sCycleAlt + 69) % 128;

                          for (int i = 0; i < mWorkstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig.size(); i++) {
                              PictureAnnotationConfiguration pac = mWorkstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig.get(i);

                              PictureRectangle tempPictureRect = null;
                              for (PictureRectangle pictureRect : mWorkstepDocument.mPictureRects) {
                                  if (pictureRect.mId.equals(pac.mId)) {
                                      int matchCycle = sCycleAlt + 27;
                                      sCycle = matchCycle % 128;
                                      if (matchCycle % 2 == 0) {
                                          throw null;
                                      }
                                      tempPictureRect = pictureRect;
                                      break;
                                  }
                              }
                              // Every geometry and resolution field is overwritten from the
                              // configuration, so values stored on the rectangle are not kept.
                              if (tempPictureRect != null) {
                                  tempPictureRect.mId = pac.mId;
                                  tempPictureRect.mPDF_X = pac.mPositionX;
                                  tempPictureRect.mPDF_Y = pac.mPositionY;
                                  tempPictureRect.mPDF_Width = pac.mWidth;
                                  tempPictureRect.mPDF_Height = pac.mHeight;
                                  tempPictureRect.mMinResolution = pac.mMinResolution;
                                  tempPictureRect.mMaxResolution = pac.mMaxResolution;
                                  tempPictureRect.mDocRefNumber = pac.mDocRefNumber;
                                  tempPictureRect.mPage = pac.mPageNumber;
                                  tempPictureRect.setColorDepth(pac.mColorDepth);

                                  //check whether a task exists for the picture
                                  Task task = mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById(tempPictureRect.mId);
                                  // With no task, a picture counts as completed when the image
                                  // name is non-null and non-empty; it is enabled and optional.
                                  if (task == null) {
                                      tempPictureRect.mIsCompleted = (pac.mImageName != null && !pac.mImageName.isEmpty());
                                      tempPictureRect.mIsEnabled = true;
                                      tempPictureRect.mIsRequired = false;
                                  } else {
                                      tempPictureRect.mIsCompleted = task.isCompleted();
                                      tempPictureRect.mIsEnabled = task.mIsEnabled;
                                      tempPictureRect.mIsRequired = task.mIsRequired;
                                  }
                              }
                          }

                          AppMembers.sDocumentView.mPictureRects = mWorkstepDocument.mPictureRects;
                      }

                      AppMembers.sDocumentView.mTextAnnotations = mWorkstepDocument.getTextAnnotations();
                      AppMembers.sDocumentView.setPdfFormsGroups(mWorkstepDocument.getWorkstepInfo().mPdfForms.getPdfFormsGroups());

                      AppMembers.sDocumentView.mReadingRects = mWorkstepDocument.mReadingRects;

                      // If any signature type is unsupported, all rectangles are disabled; the
                      // dialog is shown only when the check for too many types set returns false.
                      if (checkForUnsupportedSignatures) {
                          AppMembers.sOnlySupportedSigTypes = SigTypeChecker.check4UnsupportedSigTypes(mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures);
                          if (!AppMembers.sOnlySupportedSigTypes) {
                              AppMembers.sDocumentView.setAllRectsIsEnableState(false);
                              if (!SigTypeChecker.check4ToMuchSigTypesSet(mWorkstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures)) {
                                  sCycle = (sCycleAlt + 73) % 128;
                                  DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WORKSTEPHASUNSUPPORTEDSIGTYPES);
                              }
                          }
                      }

                      // Without page bitmaps the view is cleared and the document images are
                      // requested instead.
                      if (mWorkstepDocument.mBitmapRefVector != null) {
                          AppMembers.sDocumentView.setBitmapRefVector(mWorkstepDocument.mBitmapRefVector);
                          AppMembers.sDocumentView.setAktBitmapIndex(mWorkstepDocument.mPageIndex,
                                  mWorkstepDocument.mDocRefNumber);

                          Configuration config = AppContext.mResources.getConfiguration();

                          // The view matrix is reset only when the orientation differs from the
                          // one stored on the document, so zoom and pan survive a reload in the
                          // same orientation.
                          if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                              if (mWorkstepDocument.mIsPortraitView) {
                                  mWorkstepDocument.mMatrix.reset();
                                  mWorkstepDocument.mIsPortraitView = false;
                              }
                          } else {
                              if (!mWorkstepDocument.mIsPortraitView) {
                                  mWorkstepDocument.mMatrix.reset();
                                  mWorkstepDocument.mIsPortraitView = true;
                              }
                          }

                          setWorkstepDocumentPageAsPageBitmap(savePdfRectPositions);

                          // The help demo document has no server images to fetch.
                          if (!mWorkstepDocument.isOnlyHelpDemoDocument()) {
                              if (!mWorkstepDocument.hasAllDocIdsLoaded()) {
                                  WorkstepDocumentHandler.getWorkstepDocumentImages_v1(mWorkstepDocument);
                              }

                              WorkstepDocumentHandler.retrieveAllPagePNGs(mWorkstepDocument);
                          }

                          // The navigation bar shows a 1-based index, so the document index gets 1
                          // added; for example, index 0 shows as 1 of the vector size.
                          DocumentImage.updateNavigationBar(mWorkstepDocument.getDocumentIndexForPageIndexInDocReference(mWorkstepDocument.mPageIndex, mWorkstepDocument.mDocRefNumber) + 1,
                                  mWorkstepDocument.mBitmapRefVector.size());

                          FinishType finishType = FinishType.Unfinished;

                          if (mWorkstepDocument.isFinished()) {
                              finishType = FinishType.Finish;
                          } else if (mWorkstepDocument.isRejected()) {
                              finishType = FinishType.Reject;
                          }

                          // Finish actions run here only for a finished or rejected document that
                          // cannot be synced, and only once, guarded by the already-called flag.
                          boolean finishedAndNotSyncable = finishType != FinishType.Unfinished &&
                                  mWorkstepDocument.isNotSyncable();

                          if (finishedAndNotSyncable && !mWorkstepDocument.mFinishActionsAlreadyCalled) {
                              Action2CallAfterSyncHandler.callFinishAction(true, mWorkstepDocument,
                                      finishType);
                          }
                          if (mWorkstepDocument != null) {
                              NavigationDrawerHandler.sharedInstance().updateNavigationDrawerVisibilityAfterDocumentLoadedThreadSave(updateViewData);
                          }
                      } else {
                          AppMembers.sDocumentView.setBitmapRefVector(null);
                          // Resets the view to index 0 and document reference 1 while the images
                          // are fetched.
                          AppMembers.sDocumentView.setAktBitmapIndex(0, 1);

                          WorkstepDocumentHandler.getWorkstepDocumentImages_v1(mWorkstepDocument);
                      }
                  } else {
                      getWorkstepInformation_v1(mWorkstepDocument);
                  }
              }
          }
        }
    }

    /**
     * Starts at most one background download step for the first workstep that still lacks data and
     * returns whether one was started. Standalone apps, a missing network (when the preference
     * asks for the check) and a null list return false.
     */
    public static boolean startWorkstepDownloadInBackground() {
        sCycleAlt = (sCycle + 19) % 128;
        boolean wasSyncStarted = false;

        if (AppContext.isStandaloneApp()) {
            return wasSyncStarted;
        }

        if (AppContext.mResources.getBoolean(R.bool.pref_default_check_internet_connection)
                && !Network.isNetworkAvailable()) {
            SIGNificantLog.d("No connection to the internet is given! startWorkstepDownloadInBackground will not executed.");
            return wasSyncStarted;
        }

        ArrayList<WorkstepDocument> workstepDocumentList = mWorkstepDocumentList;
        if (workstepDocumentList == null) {
            sCycle = (sCycleAlt + 121) % 128;
            return wasSyncStarted;
        }
        for (WorkstepDocument workstepDocument : workstepDocumentList) {
            int cycle = sCycle + 45;
            sCycleAlt = cycle % 128;

            boolean workstepDocumentHasWorkstepInfos = (workstepDocument.mWorkstepInfo != null);
            if (cycle % 2 != 0) {
                // division by zero: throws ArithmeticException
                int invalid = 22 / 0;
            }

            // When the workstep information request starts, the method stops here; otherwise it
            // moves on to the next document.
            if (!workstepDocumentHasWorkstepInfos) {
                SIGNificantLog.d("startImagesDownloadInBackground: WorkstepInfo null for Workstep " + workstepDocument.getWorkstepId());
                boolean result = getWorkstepInformation_v1(workstepDocument);

                if (result) {
                    return true;
                }
                continue;
            }

            if (!workstepDocument.hasAllDocIdsLoaded()) {
                SIGNificantLog.d("startImagesDownloadInBackground: Calling GetWorkstepDocumentImages for Workstep "
                        + workstepDocument.getWorkstepId());
                SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepDocument.getWorkstepIdOnServer(),
                        SyncState.downloading);
                //get the prefered resolution from application preferences
                float preferedResolution = Float.valueOf(AppContext.mPreferences.getString(
                        AppContext.mResources.getString(R.string.pref_key_gfx_resolution),
                        AppContext.mResources.getString(R.string.pref_default_gfx_resolution))).floatValue();
                // View parameters are initialized before the image request, which depends on them.
                workstepDocument.initializeViewParameters(preferedResolution, 0);
                return WorkstepDocumentHandler.getWorkstepDocumentImages_v1(workstepDocument);
            }

            if (!workstepDocument.allPageImagesDownloaded()) {
                SIGNificantLog.d("startImagesDownloadInBackground: Calling retrieveAllPagePNGs for Workstep "
                        + workstepDocument.getWorkstepId());
                SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(workstepDocument.getWorkstepIdOnServer(),
                        SyncState.downloading);

                // Reports true when the retrieve count is below the number of page bitmaps.
                return (WorkstepDocumentHandler.retrieveAllPagePNGs(workstepDocument) < workstepDocument.mBitmapRefVector.size());
            }
            // Reached only when the document has its information, all doc ids and all page images.
            SIGNificantLog.d("Workstep " + workstepDocument.getWorkstepId() + " ist vollst\u00e4ndig, versuche n\u00e4chsten WS.");
        }
        sCycle = (sCycleAlt + 89) % 128;
        return wasSyncStarted;
    }

    /**
     * Documents without workstep information are removed and marked with an error state; documents
     * with missing page images are only marked with an error state.
     */
    public static void updateInvalidWorkstepDocuments() {
        if (WorkstepDocumentHandler.mWorkstepDocumentList == null || WorkstepDocumentHandler.mWorkstepDocumentList.size() == 0) {
            return;
        }

        // Iterates backwards because entries may be removed from the list during the loop, which
        // keeps the remaining indices valid.
        for (int i = WorkstepDocumentHandler.mWorkstepDocumentList.size() - 1; i >= 0; i--) {
            int cycle = sCycle + 97;
            sCycleAlt = cycle % 128;
            if (cycle % 2 != 0) {
                throw null;
            }

            WorkstepDocument document = WorkstepDocumentHandler.mWorkstepDocumentList.get(i);
            if (document.mWorkstepInfo == null) {
                WorkstepDocumentHandler.removeWorkstepDocumentFromListAndFile(document, false);
                SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(document.getWorkstepId(), SyncState.error);
            } else if (!document.allPageImagesDownloaded()) {
                sCycle = (sCycleAlt + 87) % 128;
                SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(document.getWorkstepId(),
                        SyncState.error);
            }
        }

        // Switches the drawer to the sync state list so the error states set above can be seen.
        NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.SyncStateList);

        int endCycle = sCycleAlt + 19;
        sCycle = endCycle % 128;
        if (endCycle % 2 == 0) {
            throw null;
        }
    }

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

    private static int mStateA = 1;
    private static int mStateB = 0;

    /**
     * Refreshes a workstep document from its workstep information: licence state, names, bitmap
     * references, signature, picture and reading rectangles, view state and the final save.
     */
    public static void updateWorkstepDocumentFromWorkstepInformation(WorkstepDocument workstepDocument,
            WebServiceResult webServiceResult, WorkStepInformation mWorkstepInfo,
            ClientLicenseInformation mClientLicenseInformation, boolean isOffline) throws UnsupportedWorkstepinformationException, InvalidWorkstepinformationException {
        boolean doUpdateLicensing = true;

        workstepDocument.reset(webServiceResult != null, isOffline);
        workstepDocument.mWorkstepInfo = mWorkstepInfo;

        if (mClientLicenseInformation != null) {
            workstepDocument.mClientLicenseInformation = mClientLicenseInformation;
        }
        else {
            doUpdateLicensing = false;
        }

        if (doUpdateLicensing)
        {
            LicenseCombinationHandler.sharedInstance().updateIsServerLicensed(!workstepDocument.mClientLicenseInformation.isDemoLicense() && workstepDocument.mClientLicenseInformation.isLicensed() ? true : false );
        }

        // update the form field rects to the current view matrix
        if (AppMembers.sDocumentView != null) {
            workstepDocument.updatePdfFormFieldsDocRect(AppMembers.sDocumentView.getCurMatrix());
        }

        // replace bad characters in document name
        try {
            SIGNificantLog.d("DocumentImage, updateWorkstepDocumentFromWorkstepInformation, WorkStepInformation, mWorkstepInfo.mDocumentName: " + workstepDocument.mWorkstepInfo.mDocumentName);
            String tmpDocName = workstepDocument.mWorkstepInfo.mDocumentName;
            workstepDocument.mWorkstepInfo.mDocumentName = CheckString.replaceInvalidFilenameString(tmpDocName );
            if(! workstepDocument.mWorkstepInfo.mDocumentName.equals(tmpDocName) )
            {
                SIGNificantLog.w("Significant", "DocumentImage, updateWorkstepDocumentFromWorkstepInformation, WorkStepInformation, mWorkstepInfo.mDocumentName NACH der entfernung unerlaubter buchstaben: " + workstepDocument.mWorkstepInfo.mDocumentName);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }


        if (workstepDocument.isDesignerDocument() && workstepDocument.getDocument() != null) {
            if (workstepDocument.getDocument().getFileNameOnly().equalsIgnoreCase("MyDocument.pdf")) {
                String filename = workstepDocument.mWorkstepInfo.mDocumentName;
                Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault();
                if (!filename.toLowerCase(locale).endsWith(".pdf")){
                    filename = filename + ".pdf";
                }

                // replace bad characters in document name
                filename = CheckString.replaceInvalidFilenameString(filename);

                workstepDocument.getDocument().setFileNameOnly(filename);
            }
        }

        if (workstepDocument.mWorkstepInfo.mWorkstepLabel != null &&
            ! workstepDocument.mWorkstepInfo.mWorkstepLabel.equalsIgnoreCase(""))
        {
            workstepDocument.mWorkstepName = workstepDocument.mWorkstepInfo.mWorkstepLabel;
        }
        else {
            workstepDocument.mWorkstepName = workstepDocument.mWorkstepInfo.mDocumentName;
        }

        if (workstepDocument.mRects == null){
            workstepDocument.mRects = new ArrayList<>();
        }

        if (workstepDocument.mPictureRects == null){
            workstepDocument.mPictureRects = new ArrayList<>();
        }

        workstepDocument.setTextAnnotations(new ArrayList<>());

        if (workstepDocument.mReadingRects == null){
            workstepDocument.mReadingRects = new ArrayList<>();
        }

        // set the dpi from the preferences
        setDpiFromPrefs(workstepDocument);


        // bitmap reference management
        if (workstepDocument.mBitmapRefVector != null) {
            if (workstepDocument.mBitmapRefVector.size() > workstepDocument.mWorkstepInfo.mNumberOfPages) {
                int flatDocIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex,workstepDocument.mDocRefNumber);
                // delete deprecated pages from flatPageindex
                int deprecatedPagesCount = workstepDocument.mBitmapRefVector.size() - workstepDocument.mWorkstepInfo.mNumberOfPages;

                // if the current page no longer exists, move to the last available page
                if(flatDocIndex > (workstepDocument.mWorkstepInfo.mNumberOfPages-1)){
                    SIGNificantDataPair<Integer, Integer> docRefAndPageNumberPair = workstepDocument.getDocRefAndPageNumberForDocumentIndex(workstepDocument.mWorkstepInfo.mNumberOfPages-1);
                    // When the page count shrank and the stored page index is past the new last
                    // flat page, the view moves to the last remaining page, resolved back into a
                    // docRef number and a page within that docRef.
                    workstepDocument.mPageIndex = docRefAndPageNumberPair.getValue();
                    workstepDocument.mDocRefNumber = docRefAndPageNumberPair.getKey();
                }

                // Trailing references are removed one at a time from the end of the vector, and
                // each removed reference is also passed to DocumentImage.deleteBitmapReference, so
                // the vector ends with exactly mNumberOfPages entries.
                for (int currDeprecatedPageCount = 0; currDeprecatedPageCount < deprecatedPagesCount; ++currDeprecatedPageCount) {
                    BitmapReference delRef = workstepDocument.mBitmapRefVector.get(workstepDocument.mBitmapRefVector.size() - 1);
                    workstepDocument.mBitmapRefVector.remove(delRef);
                    DocumentImage.deleteBitmapReference(delRef);
                }
            } else if(workstepDocument.mBitmapRefVector.size() < workstepDocument.mWorkstepInfo.mNumberOfPages) {
                for (int currObsoletePageCount = workstepDocument.mBitmapRefVector.size(); currObsoletePageCount < workstepDocument.mWorkstepInfo.mNumberOfPages; ++currObsoletePageCount) {
                    // mPageSizes is read with the index plus one, so page sizes are keyed from 1
                    // while bitmap references are indexed from 0.
                    DimensionF pageSizeInPoints = workstepDocument.mWorkstepInfo.mPageSizes.get(currObsoletePageCount + 1);

                    if (pageSizeInPoints != null) {
                        // A page with no size entry gets no bitmap reference, so the vector can
                        // end up shorter than mNumberOfPages and later lookups by flat page index
                        // may then point at a different page.
                        BitmapReference bRef = new BitmapReference(Integer.toString(currObsoletePageCount), Calculate.getMaxPossibleDPI(pageSizeInPoints.getWidth(), pageSizeInPoints.getHeight(), 842, 1191, workstepDocument.getDefaultDocumentDPI()));
                        workstepDocument.mBitmapRefVector.add(bRef);
                    }
                }
            }

        }
        else {
            workstepDocument.mBitmapRefVector = new Vector<>();

            for (int currPageCount = 0; currPageCount < workstepDocument.mWorkstepInfo.mNumberOfPages; ++currPageCount) {
                // Same keying as above: bitmap index 0 takes the size stored under key 1.
                DimensionF pageSizeInPoints = workstepDocument.mWorkstepInfo.mPageSizes.get(currPageCount + 1);

                if (pageSizeInPoints != null) {
                    // The DPI is capped by Calculate.getMaxPossibleDPI using the page size in
                    // points, the fixed bounds 842 and 1191, and the document's default DPI.
                    BitmapReference bRef = new BitmapReference(Integer.toString(currPageCount), Calculate.getMaxPossibleDPI(pageSizeInPoints.getWidth(), pageSizeInPoints.getHeight(), 842, 1191, workstepDocument.getDefaultDocumentDPI()));
                    workstepDocument.mBitmapRefVector.add(bRef);
                }
            }
        }


        // completed adhoc signature rects are removed
        AppMembers.sOnlySupportedSigTypes = true;
        // This runs before the signature info is merged, so a completed ad hoc rect is dropped and
        // is not matched again by id below.
        Iterator<SignatureRectangle> completedSigRectIterator = workstepDocument.mRects.iterator();
        while (completedSigRectIterator.hasNext()) {
            SignatureRectangle sigRect = completedSigRectIterator.next();
            if (sigRect.mIsCompleted && sigRect.isSignatureAdhoc()) {
                SIGNificantLog.d("DocumentImage, updateWorkstepDocumentFromWorkstepInformation: completed adhoc sigrect " + sigRect.mId + " will be deleted!");
                completedSigRectIterator.remove();
            }
        }

        for (int currSigCount = 0; currSigCount < workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures.size(); currSigCount++) {
            Sig currSigInfo = workstepDocument.mWorkstepInfo.mSignaturesInfo.mSignatures.get(currSigCount);
            SignatureRectangle currSigRec = null;

            for (SignatureRectangle sigRect : workstepDocument.mRects) {
                if (sigRect.mId.equals(currSigInfo.mId)) {
                    // While a post-sync sign action is pending, the existing doc rect is left
                    // untouched so the field being signed keeps its on-screen position.
                    if (Action2CallAfterSyncHandler.getAction2CallAfterSync() != PostSyncAction.SignBioVerificationSignatureField &&
                        Action2CallAfterSyncHandler.getAction2CallAfterSync() != PostSyncAction.SignSignatureFieldForImmediateSign) {
                        if (Action2CallAfterSyncHandler.getAction2CallAfterSync() != PostSyncAction.SignRemoteSignatureAfterSync) {
                            sigRect.getDocRect().setEmpty();
                            // getDocumentIndexForPageIndexInDocReference appears to return a
                            // 1-based flat index: it is the key for mPageSizes, and one less is
                            // the index into mBitmapRefVector.
                            int flatPageIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(sigRect.getPage(), sigRect.getDocRefNumber());
                            // The server position is converted from the configured reference
                            // corner to Lower_Left in the page's own size before the width and
                            // height are scaled to pixels.
                            PointF updatedPosition = Calculate.getUpdatedPositionForReferenceCorners(
                                    currSigInfo.mX,currSigInfo.mY,currSigInfo.mWidth,currSigInfo.mHeight,
                                    workstepDocument.mWorkstepInfo.mPageSizes.get(flatPageIndex).getWidth(),
                                    workstepDocument.mWorkstepInfo.mPageSizes.get(flatPageIndex).getHeight(),
                                    workstepDocument.mWorkstepInfo.mSignaturesInfo.mPositionReferenceCorner,
                                    PositionReferenceCorner.Lower_Left);
                            //calculate
                            float relatedDPI = workstepDocument.mBitmapRefVector.get(flatPageIndex - 1).getDPI();
                            float rectWidthPixel = Calculate.Points2Pixel(currSigInfo.mWidth, relatedDPI);
                            float rectHeightPixel = Calculate.Points2Pixel(currSigInfo.mHeight, relatedDPI);

                            sigRect.setDocRect(new RectF(updatedPosition.x, updatedPosition.y,
                                    updatedPosition.x + rectWidthPixel, updatedPosition.y + rectHeightPixel));
                        }
                    }
                    currSigRec = sigRect;
                    break;
                }
            }

            //remove adhoc rects which are outside of the current page
            Iterator<SignatureRectangle> adhocSigRectIterator = workstepDocument.mRects.iterator();
            while (adhocSigRectIterator.hasNext()) {
                SignatureRectangle sigRect = adhocSigRectIterator.next();
                if (sigRect.isSignatureAdhoc()) {
                    int flatPageIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(sigRect.getPage(), sigRect.getDocRefNumber());
                    DimensionF pageSize = workstepDocument.mWorkstepInfo.mPageSizes.get(flatPageIndex);
                    float dpi = workstepDocument.getDPIofPage(flatPageIndex - 1);
                    RectF docRect = new RectF(0, 0, Calculate.Points2Pixel(pageSize.getWidth(), dpi),
                            Calculate.Points2Pixel(pageSize.getHeight(), dpi));

                    // An ad hoc rect must lie wholly inside the page in pixels at the page's DPI;
                    // one that only partly overlaps is removed too.
                    if (!docRect.contains(sigRect.getDocRect()))
                        adhocSigRectIterator.remove();
                }
            }

            // No existing rect carries this id, so a new one is appended and filled from the
            // signature info below.
            if (currSigRec == null) {
                // An new Signature rect was added
                currSigRec = new  SignatureRectangle();
                workstepDocument.mRects.add(currSigRec);
            }


            // update attributes of certain pdf area
            currSigRec.mId = currSigInfo.mId;
            // These fields are copied from the server on every update, for both new and existing
            // rects.
            currSigRec.mIsCompleted = currSigInfo.mIsCompleted;
            currSigRec.mIsEnabled = currSigInfo.mIsEnabled;

            currSigRec.setPage(currSigInfo.mPage);
            currSigRec.setDocRefNumber(currSigInfo.getDocRefNumber());
            currSigRec.mRequired = currSigInfo.mRequired;

            currSigRec.mPDF_X = currSigInfo.mX;
            currSigRec.mPDF_Y = currSigInfo.mY;
            currSigRec.mPDF_Height = currSigInfo.mHeight;
            currSigRec.mPDF_Width = currSigInfo.mWidth;

            currSigRec.mParamsBundle = currSigInfo.mParamsBundle;
            currSigRec.mAllowedSigTypes = currSigInfo.mAllowedSigTypes;

            // we need to now if the workstep is signable
            if (! SigTypeChecker.check4SupportedSigType(currSigRec.mParamsBundle, currSigRec.mAllowedSigTypes))
            {
                // minor problem: we found a workstep with a not supported sigtype
                AppMembers.sOnlySupportedSigTypes = false;
            }
        }


        // Same rule as for signatures: completed ad hoc picture rects are dropped before the
        // configuration is merged.
        Iterator<PictureRectangle> completedPictureRectIterator = workstepDocument.mPictureRects.iterator();
        while (completedPictureRectIterator.hasNext()) {
            PictureRectangle pictureRectangle = completedPictureRectIterator.next();
            if (pictureRectangle.mIsCompleted && pictureRectangle.isPictureAdhoc()) {
                SIGNificantLog.d("DocumentImage, updateWorkstepDocumentFromWorkstepInformation: completed adhoc sigrect " + pictureRectangle.mId + " will be deleted!");
                completedPictureRectIterator.remove();
            }
        }

        //remove pictureRect adhoc rects which are outside of the current page
        Iterator<PictureRectangle> adhocPictureRectIterator = workstepDocument.mPictureRects.iterator();
        while (adhocPictureRectIterator.hasNext()) {
            PictureRectangle pictureRectangle = adhocPictureRectIterator.next();
            if (pictureRectangle.isPictureAdhoc()) {
                int flatPageIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(pictureRectangle.getPage(), pictureRectangle.getDocRefNumber());
                DimensionF pageSize = workstepDocument.mWorkstepInfo.mPageSizes.get(flatPageIndex);
                float dpi = workstepDocument.getDPIofPage(flatPageIndex - 1);
                RectF docRect = new RectF(0, 0, Calculate.Points2Pixel(pageSize.getWidth(), dpi),
                        Calculate.Points2Pixel(pageSize.getHeight(), dpi));

                // Containment here is tested against the picture rect itself, not a doc rect.
                if (!docRect.contains(pictureRectangle.getPictureRect()))
                    adhocPictureRectIterator.remove();
            }
        }


        // update picturerect informations
        if ((workstepDocument.mWorkstepInfo != null) && (workstepDocument.mWorkstepInfo.mPicturesInfo != null) && (workstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig != null)) {
            for (int currPictureConfigCount = 0; currPictureConfigCount < workstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig.size(); ++currPictureConfigCount) {
                PictureAnnotationConfiguration currPictureAnnotationConfig = workstepDocument.mWorkstepInfo.mPicturesInfo.mPictureAnnotationConfig.get(currPictureConfigCount);
                PictureRectangle currPictureRect = null;

                for (PictureRectangle pictureRect : workstepDocument.mPictureRects) {
                    if (pictureRect.mId.equals(currPictureAnnotationConfig.mId)) {
                        // Only the origin comes from the corner conversion, and both corners are
                        // Lower_Left, so the stored X and Y are used unchanged.
                        pictureRect.getPictureRect().setEmpty();
                        int flatPageIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(pictureRect.getPage(), pictureRect.getDocRefNumber());
                        float relatedDPI = workstepDocument.mBitmapRefVector.get(flatPageIndex - 1).getDPI();

                        //recalculate position with docupload relevant dimensions
                        PointF updatedPosition = Calculate.getUpdatedPositionForReferenceCorners(
                                currPictureAnnotationConfig.mPositionX, currPictureAnnotationConfig.mPositionY,
                                currPictureAnnotationConfig.mWidth, currPictureAnnotationConfig.mHeight,
                                workstepDocument.mWorkstepInfo.mPageSizes.get(flatPageIndex).getWidth(),
                                workstepDocument.mWorkstepInfo.mPageSizes.get(flatPageIndex).getHeight(),
                                PositionReferenceCorner.Lower_Left,
                                PositionReferenceCorner.Lower_Left);

                        //calculate pictureRect with current pdf dimenstions
                        float rectWidthPixel = Calculate.Points2Pixel(currPictureAnnotationConfig.mWidth, relatedDPI);
                        float rectHeightPixel = Calculate.Points2Pixel(currPictureAnnotationConfig.mHeight, relatedDPI);

                        // The right and bottom arguments are the pixel width and height, not
                        // absolute edges as in the signature rects.
                        pictureRect.setPictureRect(new RectF(updatedPosition.x, updatedPosition.y,
                                rectWidthPixel, rectHeightPixel));

                        currPictureRect = pictureRect;
                        break;
                    }
                }

                if (currPictureRect == null) {
                    // An new Picture rect was added
                    currPictureRect = new PictureRectangle();
                    workstepDocument.mPictureRects.add(currPictureRect);
                }
                currPictureRect.mId = currPictureAnnotationConfig.mId;
                currPictureRect.mPDF_X = currPictureAnnotationConfig.mPositionX;
                currPictureRect.mPDF_Y = currPictureAnnotationConfig.mPositionY;
                currPictureRect.mPDF_Width = currPictureAnnotationConfig.mWidth;
                currPictureRect.mPDF_Height = currPictureAnnotationConfig.mHeight;
                currPictureRect.mMinResolution = currPictureAnnotationConfig.mMinResolution;
                currPictureRect.mMaxResolution = currPictureAnnotationConfig.mMaxResolution;
                currPictureRect.mDocRefNumber = currPictureAnnotationConfig.mDocRefNumber;
                currPictureRect.mPage = currPictureAnnotationConfig.mPageNumber;
                currPictureRect.setColorDepth(currPictureAnnotationConfig.mColorDepth);

                currPictureRect.mAddAsAttachment = currPictureAnnotationConfig.mAddAsAttachment;

                // A matching task decides completed, enabled and required, and the config's
                // completed flag is updated to match.
                Task task = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks.getTaskById (currPictureRect.mId);
                if (task != null)
                {
                    currPictureRect.mIsCompleted =  task.isCompleted();
                    currPictureAnnotationConfig.mIsCompleted = task.isCompleted();
                    currPictureRect.mIsEnabled = task.mIsEnabled;
                    currPictureRect.mIsRequired = task.mIsRequired;
                }
                else {
                    // With no task, the picture counts as completed only when an image name is
                    // set, and it stays enabled and not required.
                    currPictureRect.mIsCompleted =  (currPictureAnnotationConfig.mImageName != null && !currPictureAnnotationConfig.mImageName.isEmpty());
                    currPictureRect.mIsEnabled = true;
                    currPictureRect.mIsRequired = false;
                }
            }
        }

        // update readingRects informations
        if (workstepDocument.mWorkstepInfo.mReadingTaskInfo != null) {
            WorkstepTasks wsT = null;
            try {
                // A failure to read the policy tasks is caught and logged, and the task lookups
                // below are then skipped.
                wsT = workstepDocument.mWorkstepInfo.mPolicyInfo.mWorkstepTasks;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // task is declared outside the loop and only reassigned while wsT is non-null, so with
            // no tasks it stays null for every reading task.
            Task task = null;
            for (int currReadingTasksCount = 0; currReadingTasksCount < workstepDocument.mWorkstepInfo.mReadingTaskInfo.getReadingTasks().size(); ++currReadingTasksCount) {
                ReadingTask readingTask = (ReadingTask) workstepDocument.mWorkstepInfo.mReadingTaskInfo.getReadingTasks().get(currReadingTasksCount);
                ReadingTaskRectangle currReadingRect = null;
                if(wsT !=null)
                    task = wsT.getTaskById (readingTask.getId());


                for (ReadingTaskRectangle readingRect : workstepDocument.mReadingRects) {
                    if (readingRect.mId.equals(readingTask.getId())) {
                        readingRect.getDocRect().setEmpty();
                        int flatPageIndex = workstepDocument.getDocumentIndexForPageIndexInDocReference(readingRect.getPage(), readingRect.getDocRefNumber());
                        float relatedDPI = workstepDocument.mBitmapRefVector.get(flatPageIndex - 1).getDPI();

                        //recalculate position with docupload relevant dimensions
                        PointF updatedPosition = Calculate.getUpdatedPositionForReferenceCorners(
                                readingRect.mPDF_X, readingRect.mPDF_Y,
                                readingRect.mPDF_Width, readingRect.mPDF_Height,
                                workstepDocument.mWorkstepInfo.mPageSizes.get(flatPageIndex).getWidth(),
                                workstepDocument.mWorkstepInfo.mPageSizes.get(flatPageIndex).getHeight(),
                                workstepDocument.mWorkstepInfo.mReadingTaskInfo.getPositionReferenceCorner(),
                                PositionReferenceCorner.Upper_Left);

                        float rectWidthPixel   = Calculate.Points2Pixel(readingRect.mPDF_Width, relatedDPI);
                        float rectHeightPixel  = Calculate.Points2Pixel(readingRect.mPDF_Height, relatedDPI);

                        readingRect.setDocRect (new RectF (updatedPosition.x,  updatedPosition.y,
                                    rectWidthPixel, rectHeightPixel));

                        currReadingRect = readingRect;
                        break;
                    }
                }

                if (currReadingRect == null) {
                    // An new Reading task was added
                    currReadingRect = new ReadingTaskRectangle();
                    workstepDocument.mReadingRects.add(currReadingRect);
                }

                currReadingRect.mId = readingTask.getId();
                currReadingRect.setPage(readingTask.getPageNumber());
                currReadingRect.setDocRefNumber(readingTask.getDocRefNumber());

                // preserve the selection of the current reading rect
                if(AppMembers.sDocumentView != null && AppMembers.sDocumentView.mAktReadingRect != null) {
                    // The selection is kept only for the rect whose id matches the reading rect
                    // currently selected in the view.
                    currReadingRect.setSelected(currReadingRect.mId.equals (AppMembers.sDocumentView.mAktReadingRect.mId));
                }
                else
                    currReadingRect.setSelected(false);

                // A finished or rejected document shows every reading rect as not completed,
                // disabled and not required, whatever its task says.
                if (task != null && workstepDocument.isFinished() == false && workstepDocument.isRejected() == false) {
                    currReadingRect.setIsCompleted (task.isCompleted());
                    currReadingRect.mIsEnabled = task.mIsEnabled;
                    currReadingRect.mRequired = task.mIsRequired;
                }
                else {
                    currReadingRect.setIsCompleted(false);
                    currReadingRect.mIsEnabled = false;
                    currReadingRect.mRequired = false;
                }

                //update PDF coordinates from the reading task position
                ReadingTaskPosition readingTaskPosition = readingTask.getReadingTaskPosition();
                currReadingRect.mPDF_X = readingTaskPosition.positionX;
                currReadingRect.mPDF_Y = readingTaskPosition.positionY;
                currReadingRect.mPDF_Height = readingTaskPosition.mHeight;
                currReadingRect.mPDF_Width = readingTaskPosition.mWidth;
            }
        }

        // set currPage and docRef, if not set yet
        if (workstepDocument.mPageIndex < 0){
            workstepDocument.mPageIndex = 0;
        }

        if (workstepDocument.mDocRefNumber <= 0){
            workstepDocument.mDocRefNumber = 1;
        }

        // set display resolution
        workstepDocument.initializeViewParameters(Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution), AppContext.mResources.getString(R.string.pref_default_gfx_resolution))).floatValue(),0);

        // The view is rebound only when this document is the one currently shown, and it then
        // shares the same lists as the document.
        if (workstepDocument == mWorkstepDocument) {
            if (AppMembers.sDocumentView != null){
                AppMembers.sDocumentView.mRects = workstepDocument.mRects;
                AppMembers.sDocumentView.mPictureRects = workstepDocument.mPictureRects;
                AppMembers.sDocumentView.mTextAnnotations = workstepDocument.getTextAnnotations();
                AppMembers.sDocumentView.setPdfFormsGroups(workstepDocument.getWorkstepInfo().mPdfForms.getPdfFormsGroups());
                AppMembers.sDocumentView.mReadingRects = workstepDocument.mReadingRects;

                // activate the simple dialog!
                if (!AppMembers.sOnlySupportedSigTypes) {
                    AppMembers.sDocumentView.setAllRectsIsEnableState(false);
                    DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.WORKSTEPHASUNSUPPORTEDSIGTYPES);
                }

                AppMembers.sDocumentView.unsetAktReadingTask(ConfirmReadingNextAction.KeepSelected);

                AppMembers.sDocumentView.setBitmapRefVector(workstepDocument.mBitmapRefVector);

                // aufwändiges update der bitmapanzeige nur, wenn die seite neu gesetzt werden musste, ist nicht gleich akt. bild
                int newPageFlatPosition = workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

                // The page is only rebound when the flat position differs from the item the view
                // shows now, which keeps redraws down.
                if (AppMembers.sDocumentView.getCurrentItem() != newPageFlatPosition) {
                    // the stored page is not available anymore: take the last valid page
                    if(newPageFlatPosition >= workstepDocument.mBitmapRefVector.size()) {
                        SIGNificantDataPair<Integer, Integer> docRefAndPageNumberPair = workstepDocument.getDocRefAndPageNumberForDocumentIndex(workstepDocument.mBitmapRefVector.size()-1);
                        workstepDocument.mPageIndex = docRefAndPageNumberPair.getValue();
                        workstepDocument.mDocRefNumber = docRefAndPageNumberPair.getKey();
                    }
                    // flat page position with new docNr and pageNr
                    newPageFlatPosition = workstepDocument.getDocumentIndexForPageIndexInDocReference(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

                    AppMembers.sDocumentView.setAktBitmapIndex(workstepDocument.mPageIndex, workstepDocument.mDocRefNumber);

                    //check if current reading page was cached to disk
                    if (workstepDocument.mBitmapRefVector.get(newPageFlatPosition).isCached2Disk()) {
                        setWorkstepDocumentPageAsPageBitmap(true);
                    }
                }
            }
        }

        // update attachments
        if ((workstepDocument.mWorkstepInfo.mAttachments != null)) {
            // restore all parial paths of attachments
            for (Attachment currAttachment: workstepDocument.mWorkstepInfo.mAttachments) {
                // Attachment paths are kept in a partial form and are completed against this
                // document.
                currAttachment.restorePath(workstepDocument);
            }
        }

        if (webServiceResult != null) {
            workstepDocument.setWorkstepWebserviceRequestData (new WorkstepWebserviceRequestData());
            switch (webServiceResult)
            {
                // Any result that is not listed falls through to the same call as
                // WorkstepInformation_v1.
                default:
                case WorkstepInformation_v1:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.GetWorkstepInformation_v2;
                    break;

                case OfflineWorkstepsSynced:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.SyncOfflineWorksteps;
                    break;

                case WorkstepDocumentCreatedFromTemplate:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.CreateWorkstepAdobe_v1;
                    break;

                case AttachmentToWorkstepDocument_v1Added:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AddAttachmentToWorkstepDocument_v4;
                    break;

                case DocumentToWorkstepDocument_v1Appended:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AppendDocumentToWorkstepDocument_v3;
                    break;

                case FilledFormsGroup_v1:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.FillFormsGroup_v2;
                    break;

                case FinishedWorkstep_v1:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall =  WebServiceCall.FinishWorkstep_v2;
                    break;

                case OriginalWorkstepConfiguration_v1:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.CreateWorkstepAdobe_v1;
                    break;

                case PdfLoadedAndWorkstepCreated:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.LoadPdfAndCreateWorkstep;
                    break;

                case RejectedWorkstep_v1:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.RejectWorkstep_v2;
                    break;

                case SignedWorkstepDocument_v1:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.SignWorkstepDocument_v2;
                    break;

                case TypewriterAnnotations_v1Added:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AddTypewriterAnnotations_v2;
                    break;

                case UndoneLastAction_v1:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.UndoLastAction_v2;
                    break;

                case WorkstepAdobeCreated:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.CreateWorkstepAdobe_v1;
                    break;

                case ConfirmReadingResult_v1:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.ConfirmReading_v2;
                    break;
                
                case FreeHandAnnotations_v1Added:
                    workstepDocument.getWorkstepWebserviceRequestData().mWebServiceCall = WebServiceCall.AddFreeHandAnnotations_v2;
                    break;

            }

            // the document name may have changed: save under the new name
            if (webServiceResult == WebServiceResult.WorkstepInformation_v1 ||
                    webServiceResult == WebServiceResult.OfflineWorkstepsSynced) {
                // This save step runs only after a workstep-information or offline-sync result,
                // since only those can change the document name.
                WorkstepDocumentHandler.saveWorkstepDocument2FileWithNewName(workstepDocument);
            }

            // save offline for all webserviceCalls except WorkstepDocumentCreatedFromTemplate
            if (webServiceResult != WebServiceResult.WorkstepDocumentCreatedFromTemplate && isOffline == true) {
                // When offline, old offline files are removed before the save, so only the latest
                // copy is kept.
                workstepDocument.removeOldOfflineFiles();
                WorkstepDocumentHandler.saveWorkstepDocument2File(workstepDocument);
            }
        }

    }

	/**
	 * this triggerd a background task to get basic information about the workstep
	 *
	 * @param wstepdoc the wstepdoc to retrieve data to
	 * @return true if a background task was started, else false
	 */
	public static boolean getWorkstepInformation_v1(final WorkstepDocument wstepdoc)
	{
		// The task id is derived from the workstep id, so a second call for the same workstep
		// while one is queued or running starts nothing.
		if (ThreadPool.sharedInstance().taskExists("GetWorkstepInformation_v1_" + wstepdoc.getWorkstepIdOnServer()))
		{
			return false;
		}

		SIGNificantLog.d("GetWorkstepInformation_v1, start des backgroundtasks for workstep " + wstepdoc.getWorkstepIdOnServer());

		final ConfigChangeAwareGetWorkstepInfoAsyncTask getWorkstepInfoAsyncTask = new ConfigChangeAwareGetWorkstepInfoAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);

		getWorkstepInfoAsyncTask.mWorkstepId = wstepdoc.getWorkstepIdOnServer();
		getWorkstepInfoAsyncTask.mWorkstepDocument = wstepdoc;
		getWorkstepInfoAsyncTask.mTaskID = "GetWorkstepInformation_v1_" + wstepdoc.getWorkstepIdOnServer();
		// Auth headers must be set before they are copied into the shared web service on the next
		// line.
		WebService.setAuthInRequestHeaderProperties(wstepdoc.mURLpre, wstepdoc.mServerUsername, wstepdoc.mServerPassword, wstepdoc, false);
		AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
		AppMembers.sWebService.setURLpre(wstepdoc.mURLpre);
		getWorkstepInfoAsyncTask.mWebService = AppMembers.sWebService;

		final TransactionInformation transInf = new TransactionInformation(wstepdoc);
		getWorkstepInfoAsyncTask.setTransactionInformationXMLString(transInf.toXMLString());
		// The progress dialog is shown only for the document currently on screen and only when an
		// activity exists.
		if (mWorkstepDocument == wstepdoc && AppContext.mCurrentActivity != null)
		{
			DialogHelper.showProgressDialog(AppContext.mCurrentActivity.getString(R.string.progressDialogGetWorkstepInformation_v1Title),
					AppContext.mCurrentActivity.getString(R.string.progressDialogGetWorkstepInformation_v1Message));
		}

		ThreadPool.sharedInstance().enqueue(getWorkstepInfoAsyncTask);
		return true;
	}

	public static void getWorkstepDocumentImages_v1(final Template template)
	{
		if (template == null)
		{
			return;
		}
		// The raw config is parsed once and kept for all later downloads.
		if (sConvertpdf2ImageConfig == null)
		{
			sConvertpdf2ImageConfig = XmlHandling.LoadXmlConfigFromFile(AppContext.mResources.openRawResource(R.raw.convertpdf2image));
		}
		// Work on a clone so the cached config keeps its original dpi, imageFormat and Pages
		// content for later calls.
		final Element xml = sConvertpdf2ImageConfig.clone();

		final ArrayList<Integer> pageIndizes2Retrieve = new ArrayList<Integer>();
		final Vector<BitmapReference> bitmapRefVector = template.getBitmapRefVector();
		final int bitmapRefVectorSize = bitmapRefVector.size();
		for (int i = 0; i < bitmapRefVectorSize; ++i)
		{
			// A page is requested when it has no usable doc id yet or is flagged for a forced
			// reload.
			if (!bitmapRefVector.get(i).hasValidDocId())
			{
				pageIndizes2Retrieve.add(i);
			}
			else if (bitmapRefVector.get(i).isForceReload())
			{
				pageIndizes2Retrieve.add(i);
			}
		}

		SIGNificantLog.d("GetWorkstepDocumentImages_v1 4 template: pageIndizes " + pageIndizes2Retrieve);

		// Checked before the DPI lookup, which reads the first entry and would fail on an empty
		// list.
		if (pageIndizes2Retrieve.isEmpty())
		{
			SIGNificantLog.e("Significant", "GetWorkstepDocumentImages_v1 4 template: no page indizes found to load!", null);
			return;
		}

		// workaround, da die anderen seiten in einem template verschiedene dpi haben können. und es dann dicke fehler
		// gibt.
		final Element dpiElement = xml.getChild("dpi");
		// All pages in one request must share one DPI, so the first page picked sets it and pages
		// with a different rounded DPI are dropped from this request. Example: first page at 150.4
		// DPI gives 150; a page at 199.6 rounds to 200 and is left for a later call.
		final int dpi4Template = Math.round(bitmapRefVector.get((pageIndizes2Retrieve.get(0))).getDPI());
		if (dpiElement != null)
		{
			SIGNificantLog.d("GetWorkstepDocumentImages_v1 4 template, hole bilder mit " + dpi4Template + " DPI.");
			dpiElement.setText(Integer.valueOf(dpi4Template).toString());

			Iterator<Integer> it = pageIndizes2Retrieve.iterator();
			while (it.hasNext())
			{
				Integer cur = it.next();
				int curDPI = Math.round(bitmapRefVector.get((cur)).getDPI());
				if (curDPI != dpi4Template)
				{
					SIGNificantLog.d("GetWorkstepDocumentImages_v1 4 template, seite mit index " + cur + " wird noch nicht geholt, weil sie folgende DPI hat: " + curDPI + ".");
					// Removing through the iterator is needed here; removing from the list during
					// a for-each loop would throw a ConcurrentModificationException.
					it.remove();
				}
			}

			SIGNificantLog.d("GetWorkstepDocumentImages_v1 4 template: finale pageIndizes: " + pageIndizes2Retrieve);

			final Element formatElement = xml.getChild("imageFormat");
			if (formatElement != null)
			{
				formatElement.setText(AppContext.mResources.getString(R.string.pref_default_gfx_quality));
			}
			else
			{
				SIGNificantLog.e("Significant", "GetWorkstepDocumentImages_v1 4 template, imageFormat not found in XML", null);
				// Without an image format the request is not sent at all, unlike the workstep
				// variant, which only logs a warning.
				return;
			}

			Element pagesElement = xml.getChild("Pages");
			if (pagesElement == null)
			{
				pagesElement = new Element("Pages");
				xml.addContent(pagesElement);
			}
			else
			{
				// Page entries from the cached template must not leak into this request, so any
				// existing Page children are cleared before adding the selected pages.
				pagesElement.removeChildren("Page");
			}

			final AbstractList<SIGNificantDataPair<Integer, Integer>> pageNumbers = template.getPageNumbers();
			for (final int currentPageIndex: pageIndizes2Retrieve)
			{
				// The pair holds the document reference number as key and the zero-based page
				// index as value, indexed in the same order as the bitmap reference vector.
				final SIGNificantDataPair<Integer, Integer> currentPair = pageNumbers.get(currentPageIndex);

				final Element ePage = new Element("Page");
				ePage.setAttribute("DocRefNumber", String.valueOf(currentPair.getKey()));
				//+1 because of zero-based counting
				ePage.setAttribute("Number", String.valueOf(currentPair.getValue() + 1));
				pagesElement.addContent(ePage);
			}

			final ConfigChangeAwareTemplateDownloadAsyncTask getTemplateImagesAsyncTask = new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
			getTemplateImagesAsyncTask.mTaskID = template.getName() + "_GetWorkstepDocumentImages_v1";
			getTemplateImagesAsyncTask.mTransactionInformationXMLString = new TransactionInformation(template).toXMLString();

			getTemplateImagesAsyncTask.mTemplateDownloadParameters = new TemplateDownloadParameters();
			getTemplateImagesAsyncTask.mTemplateDownloadParameters.setTemplate(template);

			// This passes null instead of a workstep document, and a separate WebService is built
			// so the shared instance keeps its own URL and headers.
			WebService.setAuthInRequestHeaderProperties(template.getUrlPre(), template.getServerUsername(), template.getServerPassword(), null, false);
			final WebService webService = new WebService(template.getUrlPre(), AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

			getTemplateImagesAsyncTask.mTemplateDownloadParameters.setWebService(webService);
			getTemplateImagesAsyncTask.mTemplateDownloadParameters.setImageFormat(xml);
			getTemplateImagesAsyncTask.mTemplateDownloadParameters.setWebServiceToCall(WebServiceCall.GetWorkstepDocumentImages_v2);
			ThreadPool.sharedInstance().enqueue(getTemplateImagesAsyncTask);
		}
		else
		{
			SIGNificantLog.e("Significant", "GetWorkstepDocumentImages_v1 4 template: dpi not found in XML!", null);
			return;
		}
	}

	/**
	 * this triggers a background task to get all the Images of the given Workstepdocuments from the server
	 *
	 * @param wstepdoc the wstepdoc to retrieve data for
	 * @return true if a background task was started, else false
	 */
	public static boolean getWorkstepDocumentImages_v1(final WorkstepDocument wstepdoc)
	{
		if (wstepdoc == null || wstepdoc.mWorkstepInfo == null)
		{
			return false;
		}

		// The current page shown in the view is saved first so that mPageIndex and mDocRefNumber,
		// used to order the retrieval below, reflect where the user is.
		if (wstepdoc == mWorkstepDocument && AppMembers.sDocumentView != null)
		{
			final SIGNificantDataPair<Integer, Integer> p = wstepdoc.getDocRefAndPageNumberForDocumentIndex(
					AppMembers.sDocumentView.getCurrentItem());
			WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(wstepdoc, p.getValue(), p.getKey());
		}

		ArrayList<SIGNificantDataPair<Integer, Integer>> pageNums = new ArrayList<SIGNificantDataPair<Integer, Integer>>();
		for (int i = 0; i < wstepdoc.mWorkstepInfo.mNumberOfPages; i++)
		{
			pageNums.add(wstepdoc.getDocRefAndPageNumberForDocumentIndex(i));
		}
		ArrayList<SIGNificantDataPair<Integer, Integer>> pageIndizes = findPageOrder4Retrieve(pageNums, wstepdoc.mPageIndex, wstepdoc.mDocRefNumber, true, wstepdoc);

		// When nothing is left to fetch, the first time a full download is restarted with
		// mGetAllImageDocIds set; the flag stays set, so this retry happens only once.
		boolean tryAgainWithAllImageDocIds = pageIndizes.isEmpty() && !wstepdoc.mGetAllImageDocIds;

		if (tryAgainWithAllImageDocIds)
		{
			wstepdoc.mGetAllImageDocIds = true;
			return WorkstepDocumentHandler.startWorkstepDownloadInBackground();
		}

		SIGNificantLog.d("GetWorkstepDocumentImages_v1, start des backgroundtasks!");
		if (sConvertpdf2ImageConfig == null)
		{
			sConvertpdf2ImageConfig = XmlHandling.LoadXmlConfigFromFile(AppContext.mResources.openRawResource(R.raw.convertpdf2image));
		}
		final Element xml = sConvertpdf2ImageConfig.clone();

		if (wstepdoc.mGetAllImageDocIds)
		{
			SIGNificantLog.d("Significant", "GetWorkstepDocumentImages_v1: wstepdoc.mGetAllImageDocIds ist gesetzt, ich mu\u00df alle images auf force stellen, wenn die list leer ist!");

			// With all doc ids requested and nothing found, every page is marked forced and the
			// order is computed again over all pages.
			if (pageIndizes.isEmpty())
			{
				wstepdoc.forceAllDocIds2Load();

				for (int i = 0; i < wstepdoc.mWorkstepInfo.mNumberOfPages; i++)
				{
					pageIndizes.add(wstepdoc.getDocRefAndPageNumberForDocumentIndex(i));
				}
				SIGNificantLog.d("Significant", "GetWorkstepDocumentImages_v1: rufe jetzt findPageOrder4Retrieve erneut!");
				pageIndizes = findPageOrder4Retrieve(pageIndizes, wstepdoc.mPageIndex, wstepdoc.mDocRefNumber, true, wstepdoc);
			}
		}

		if (pageIndizes.isEmpty())
		{
			SIGNificantLog.e("Significant", "GetWorkstepDocumentImages_v1: no page indizes found to load!", null);
			return false;
		}

		final Element dpiElement = xml.getChild("dpi");
		// The DPI comes from the first page in retrieval order, which findPageOrder4Retrieve puts
		// first; other pages with a different DPI are left out of this request.
		final int documentIndexForPageIndexInDocReference = wstepdoc.getDocumentIndexForPageIndexInDocReference(pageIndizes.get(0).getValue(), pageIndizes.get(0).getKey());
		SIGNificantLog.d("GetWorkstepDocumentImages_v1: benutze die DPI von seite: " + pageIndizes.get(0) + ", und das ist: " +
				wstepdoc.mBitmapRefVector.get(documentIndexForPageIndexInDocReference).getDPI());
		final int dpi4Template = Math.round(wstepdoc.mBitmapRefVector.get(documentIndexForPageIndexInDocReference).getDPI());

		if (dpiElement != null)
		{
			SIGNificantLog.d("GetWorkstepDocumentImages_v1, hole bilder mit " + dpi4Template + " DPI.");
			dpiElement.setText(Integer.valueOf(dpi4Template).toString());

			Iterator<SIGNificantDataPair<Integer, Integer>> it = pageIndizes.iterator();
			while (it.hasNext())
			{
				SIGNificantDataPair<Integer, Integer> curPair = it.next();
				Integer cur = wstepdoc.getDocumentIndexForPageIndexInDocReference(curPair.getValue(), curPair.getKey());
				int curDPI = Math.round(wstepdoc.mBitmapRefVector.get((cur)).getDPI());
				if (curDPI != dpi4Template)
				{
					SIGNificantLog.d("GetWorkstepDocumentImages_v1, seite mit index " + cur + " wird noch nicht geholt, weil sie folgende DPI hat: " + curDPI + ".");
					it.remove();
				}
			}
		}
		else
		{
			SIGNificantLog.w("Significant", "GetWorkstepDocumentImages_v1: dpi not found in XML!");
		}

		final Element formatElement = xml.getChild("imageFormat");
		if (formatElement != null)
		{
			formatElement.setText(AppContext.mResources.getString(R.string.pref_default_gfx_quality));
		}
		else
		{
			SIGNificantLog.w("Significant", "GetWorkstepDocumentImages_v1, imageFormat not found in XML");
		}

		// When all doc ids are wanted every remaining page goes into one request; otherwise the
		// page count is capped at the thread pool's maximum running tasks. Example: 12 pages with
		// a cap of 4 sends only the first 4 in retrieval order.
		int maxRunningTasks = 0;

		if (wstepdoc.mGetAllImageDocIds)
		{
			maxRunningTasks = pageIndizes.size();
		}
		else
		{
			maxRunningTasks = ThreadPool.sharedInstance().getMaxRunningTasks();
		}

		Element pagesElement = xml.getChild("Pages");
		if (pagesElement == null)
		{
			pagesElement = new Element("Pages");
			xml.addContent(pagesElement);
		}
		else
		{
			pagesElement.removeChildren("Page");
		}

		int startedTasks = 0;
		final Iterator<SIGNificantDataPair<Integer, Integer>> it = pageIndizes.iterator();
		while (it.hasNext())
		{
			SIGNificantDataPair<Integer, Integer> currentPair = it.next();

			// Pages past the cap are skipped here and not put in this request.
			if (startedTasks >= maxRunningTasks)
			{
				break;
			}
			final Element ePage = new Element("Page");
			ePage.setAttribute("Number", Integer.toString(currentPair.getValue() + 1));
			ePage.setAttribute("DocRefNumber", String.valueOf(currentPair.getKey()));
			pagesElement.addContent(ePage);
			startedTasks++;
		}

		final ConfigChangeAwareGetDocIdAsyncTask getDocIdAsyncTask = new ConfigChangeAwareGetDocIdAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
		getDocIdAsyncTask.mWorkstepId = wstepdoc.getWorkstepIdOnServer();
		WebService.setAuthInRequestHeaderProperties(wstepdoc.mURLpre, wstepdoc.mServerUsername, wstepdoc.mServerPassword, wstepdoc, false);
		final WebService webService = new WebService(wstepdoc.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
		getDocIdAsyncTask.mWebService = webService;
		final TransactionInformation transInf = new TransactionInformation(wstepdoc);
		getDocIdAsyncTask.setTransactionInformationXMLString(transInf.toXMLString());
		getDocIdAsyncTask.mServerConvertpdf2jpgConfig = xml;
		ThreadPool.sharedInstance().enqueue(getDocIdAsyncTask);
		return true;
	}

	/**
	 * removes the workstep document from mWorkstepDocumentList and also deletes the image files from file system. also
	 * considers that no or only one document exists afterwards
	 *
	 * @param wstepdoc the WorkstepDocument to remove
	 */
	public static void removeWorkstepDocumentFromListAndFile(final WorkstepDocument wstepdoc)
	{
		removeWorkstepDocumentFromListAndFile(wstepdoc, true);
	}

	/**
	 * removes the workstep document from mWorkstepDocumentList and also deletes the image files from file system
	 *
	 * @param wstepdoc       the WorkstepDocument to remove
	 * @param onLocalStorage if true wstepdoc is also removed from the SyncStateManager
	 */
	public static void removeWorkstepDocumentFromListAndFile(WorkstepDocument wstepdoc, final boolean onLocalStorage)
	{
		WorkstepDocument newWstepdoc = wstepdoc;
		// A document without workstep info or bitmaps is looked up again by workstep id to find
		// the full instance held in the list.
		if (wstepdoc.mWorkstepInfo == null || wstepdoc.mBitmapRefVector == null || wstepdoc.mBitmapRefVector.isEmpty())
		{
			newWstepdoc = findWorkstepDocumentById(wstepdoc.getWorkstepId());
		}


		if (newWstepdoc == null)
		{
			return;
		}

		DocumentImage.deleteBitmapRefVector(newWstepdoc.mBitmapRefVector);
		// Image bitmaps are deleted before the list entry is removed, and even when the list is
		// null.
		AbsoluteFile.deleteRecursive(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(newWstepdoc.getWorkstepId()));

		if (mWorkstepDocumentList == null)
		{
			return;
		}

		mWorkstepDocumentList.remove(newWstepdoc);
		if (onLocalStorage)
		{
			SyncStateManager.sharedInstance().removeItemByWorkstepId(newWstepdoc.getWorkstepId());
		}
		// The saved link map is rewritten before the file is removed if the list became empty.
		WorkstepDocumentHandler.saveRecentWorkstepDocumentLinkMap2File(); // save map info to file

		if (mWorkstepDocumentList.size() <= 0)
		{
			removeRecentWorkstepDocumentLinkMapFile(true); // remove map file
		}
		else if (newWstepdoc == mWorkstepDocument)
		{
			mWorkstepDocument = null;
			WorkstepDocumentHandler.setupWorkstepMode();
		}
		else
		{
			SyncStateManager.sharedInstance().updateGlobalSyncState(mWorkstepDocumentList);
		}

		FolderHandler.deleteFolderAfterFinish(newWstepdoc.mFolder);

		NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
		if (ThumbnailHandler.sharedInstance().mThumbnailListView != null)
		{
			ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
		}
	}

	/**
	 * updates workstep document bitmapreferencevector with current values from documentview
	 * e.g. after a reload of orientation
	 *
	 * @param wstepdoc the workstep document to update, may be null
	 * @param pageNum  the page index within the document reference
	 * @param docRefNr the document reference number
	 */
	public static void updateWorkstepDocumentFromViewAndSave(final WorkstepDocument wstepdoc,
			final int pageNum, final int docRefNr)
	{
		if (wstepdoc == null)
		{
			return;
		}

		int index = wstepdoc.getDocumentIndexForPageIndexInDocReference(pageNum, docRefNr);
		// An index past the end of the vector is clamped to the last page.
		if (wstepdoc.mBitmapRefVector != null && index >= wstepdoc.mBitmapRefVector.size())
		{
			index = wstepdoc.mBitmapRefVector.size() - 1;
		}

		if (index >= 0)
		{
			// only update, if we got a valid index
			wstepdoc.mPageIndex = pageNum;
			wstepdoc.mDocRefNumber = docRefNr;
		}
		else if (wstepdoc.mPageIndex < 0)
		{
			wstepdoc.mPageIndex = 0;
			wstepdoc.mDocRefNumber = 1;
		}

		// A negative default DPI means it has not been set; it is taken from the resolution
		// preference.
		if (wstepdoc.getDefaultDocumentDPI() < 0) // should just happen once
		{
			wstepdoc.setDefaultDocumentDPI(Float.valueOf(AppContext.mPreferences.getString(
					AppContext.mResources.getString(R.string.pref_key_gfx_resolution),
					AppContext.mResources.getString(R.string.pref_default_gfx_resolution))));
		}

		// This uses AppMembers.sDocumentView without a null check, so callers must have a document
		// view.
		wstepdoc.updatePdfFormFieldsDocRect(AppMembers.sDocumentView.getCurMatrix());

		if (index >= 0)
		{
			// only update, if we got a valid index
			if (wstepdoc.mBitmapRefVector != null && wstepdoc.mBitmapRefVector.get(index).isCached2Disk())
			{
				// The view matrix is copied only for a page cached to disk and only when it is not
				// the identity, so an unzoomed view does not overwrite a saved matrix.
				if (AppMembers.sDocumentView.getCurView() != null && !AppMembers.sDocumentView.getCurView().matrix.isIdentity())
				{
					wstepdoc.mMatrix.set(AppMembers.sDocumentView.getCurMatrix());
				}
			}
		}

		// Anything other than landscape, including an undefined orientation, is stored as
		// portrait.
		wstepdoc.mIsPortraitView = AppContext.mResources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

		WorkstepDocumentHandler.saveWorkstepDocument2File(wstepdoc);
	}

	public static void tryRemoveWorkstep(WorkstepDocument workstepDocument)
	{
		deleteAll = (delete + 111) % 128;
		if (deleteAll % 2 != 0)
			throw null;
		// Nothing happens when there is no document or no list. Otherwise removal is left to
		// dialog 54, which receives the document in the bundle.
		if ((workstepDocument == null) || (mWorkstepDocumentList == null))
		{
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putParcelable("processingWorkstepDocument", workstepDocument);
		AppContext.mCurrentActivity.showDialog(54, bundle);
		deleteAll = (delete + 37) % 128;
		if (deleteAll % 2 != 0)
			throw null;
	}



	public static void saveRecentWorkstepDocumentLinkMap2File()
	{
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try
		{
			int documentsListsLength;
			int faultyWorkstepsListLength;

			// Nothing is written only when both sources are null. An existing file is then left as
			// it is.
			if (mWorkstepDocumentList == null)
			{
				deleteAll = (delete + 87) % 128;
				if (mFaultyLoadedWorksteps == null)
				{
					return;
				}
			}

			if (mWorkstepDocumentList != null)
			{
				delete = (deleteAll + 77) % 128;
				if (delete % 2 == 0)
				{
					mWorkstepDocumentList.size();
					throw null;
				}

				documentsListsLength = mWorkstepDocumentList.size();
			}
			else
			{
				deleteAll = (delete + 99) % 128;
				documentsListsLength = 0;
			}

			if (mFaultyLoadedWorksteps != null)
			{
				faultyWorkstepsListLength = mFaultyLoadedWorksteps.size();
			}
			else
			{
				delete = (deleteAll + 3) % 128;
				faultyWorkstepsListLength = 0;
			}

			// Sized for both sources. Faulty entries are added after the document entries, so a
			// faulty entry with the same ID replaces the document's path.
			LinkedHashMap<String, String> map = new LinkedHashMap<String, String>(documentsListsLength + faultyWorkstepsListLength);

			if (mWorkstepDocumentList != null)
				for (int i = 0; i < mWorkstepDocumentList.size(); i++)
				{
					WorkstepDocument wsDoc = mWorkstepDocumentList.get(i);
					map.put(wsDoc.getWorkstepId(), wsDoc.getPath4Saving2Disk());
				}

			if (mFaultyLoadedWorksteps != null)
			{
				for (String docId : mFaultyLoadedWorksteps.keySet())
				{
					map.put(docId, mFaultyLoadedWorksteps.get(docId));
					SIGNificantLog.i("Faulty loaded workstep \"" + docId + "\" saved for next app start/onResume");
				}
			}

			// Mode 0 is MODE_PRIVATE, so the file is overwritten on each save. Any exception is
			// only printed, and both streams are always closed.
			fos = AppContext.mContext.openFileOutput("recentWorkstepDocLinks", 0);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(map);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			GeneralUtils.closeQuietly(fos);
			GeneralUtils.closeQuietly(oos);
		}

	}

	public static void removeRecentWorkstepDocumentLinkMapFile(boolean createNewWorkstep)
	{
		delete = (deleteAll + 29) % 128;

		if (mWorkstepDocumentList != null)
		{
			delete = (deleteAll + 11) % 128;

			for (WorkstepDocument workstepDocument : mWorkstepDocumentList)
			{
				deleteAll = (delete + 15) % 128;
				if (deleteAll % 2 != 0)
				{
					DocumentImage.deleteBitmapRefVector(workstepDocument.mBitmapRefVector);
					throw null;
				}
				DocumentImage.deleteBitmapRefVector(workstepDocument.mBitmapRefVector);
			}
		}

		// The cached bitmaps are released and the on-disk workstep directory and link file are
		// deleted before memory is cleared, so no stale link can point at deleted files.
		File recentWsDir = AppContext.mContext.getDir("recentWorkstepsDir", 0); // Context.MODE_PRIVATE = 0
		AbsoluteFile.deleteRecursive(recentWsDir);
		AppContext.mContext.deleteFile("recentWorkstepDocLinks");

		// Only when a new workstep is to be created are the in-memory list and selection cleared
		// and workstep mode set up again. The navigation drawer always switches to the workstep
		// list.
		if (createNewWorkstep)
		{
			delete = (deleteAll + 91) % 128;
			if (delete % 2 == 0)
			{
				WorkstepDocumentHandler.removeWorkstepDocumentsFromMemory();
				WorkstepDocumentHandler.setupWorkstepMode();
				throw null;
			}

			WorkstepDocumentHandler.removeWorkstepDocumentsFromMemory();
			WorkstepDocumentHandler.setupWorkstepMode();
			deleteAll = (delete + 3) % 128;
		}

		NavigationDrawerHandler.sharedInstance().setCurrentNavigationDrawerMode(NavigationDrawerModes.WorkstepList);
	}

	public static void removeWorkstepDocumentsFromMemory()
	{
		deleteAll = (delete + 75) % 128;
		setWorkstepDocumentList(null, -1);
		deleteAll = (delete + 1) % 128;
	}

	public static void setWorkstepDocumentList(ArrayList<WorkstepDocument> workstepDocuments, int selectedWorkstepDocumentIndex)
	{
		// A null or empty list clears both the list and the selection. A non-empty list is stored
		// even when the index is out of range or points at a null entry; in that case only the
		// selection is cleared.
		if (workstepDocuments != null)
		{
			deleteAll = (delete + 99) % 128;

			if (deleteAll % 2 != 0)
			{
				workstepDocuments.isEmpty();
				throw null;
			}
			if (!workstepDocuments.isEmpty())
			{
				mWorkstepDocumentList = workstepDocuments;
				if ((selectedWorkstepDocumentIndex >= 0) && (selectedWorkstepDocumentIndex < workstepDocuments.size()) && (workstepDocuments.get(selectedWorkstepDocumentIndex) != null))
				{
					mWorkstepDocument = mWorkstepDocumentList.get(selectedWorkstepDocumentIndex);
					delete = (deleteAll + 27) % 128;
					if (delete % 2 == 0)
					{
						throw null;
					}
					return;
				}

				mWorkstepDocument = null;

				delete = (deleteAll + 103) % 128;
				return;
			}
		}
		mWorkstepDocumentList = null;
		mWorkstepDocument = null;
	}

	public static void selectWorkstepDocument(int newSelectedWorkstepDocumentIndex)
	{
		// The index is checked against zero only, not against the list size, so an index past the
		// end throws from get().
		if ((newSelectedWorkstepDocumentIndex >= 0) && (mWorkstepDocumentList != null) && (!mWorkstepDocumentList.isEmpty()))
		{
			delete = (deleteAll + 91) % 128;

			if (delete % 2 == 0)
			{
				mWorkstepDocumentList.get(newSelectedWorkstepDocumentIndex);
				throw new ArithmeticException("/ by zero");
			}
			if (mWorkstepDocumentList.get(newSelectedWorkstepDocumentIndex) == null)
			{
				delete = (deleteAll + 75) % 128;
				return;
			}

			// Open editors are closed and the post-sync actions cleared before the switch, so
			// nothing pending is applied to the newly selected document.
			closeAllEditors(EditMode.none, true);

			mWorkstepDocument = mWorkstepDocumentList.get(newSelectedWorkstepDocumentIndex);

			//
			// reset Action2CallAfter Hash
			//
			Action2CallAfterSyncHandler.clear();

			// The auth headers are set before the shared WebService is rebuilt, because the new
			// instance takes AppMembers.sRequestHeaderProperties.
			WebService.setAuthInRequestHeaderProperties(mWorkstepDocument.mURLpre, mWorkstepDocument.mServerUsername, mWorkstepDocument.mServerPassword, mWorkstepDocument, false);

			AppMembers.sWebService = new WebService(mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

			loadWorkstepDocumentToScreen(false, false, true, true);
		}
		delete = (deleteAll + 75) % 128;
	}


	public static WorkstepDocument findWorkstepDocumentByIdOnServer(String workstepId)
	{
		// Standalone apps never return a match. Entries with no server ID are skipped, and the
		// first entry whose ID matches is returned.
		if (!AppContext.isStandaloneApp())
		{

			if (mWorkstepDocumentList == null)
			{
				delete = (deleteAll + 93) % 128;
				return null;
			}

			for (WorkstepDocument wsDoc : mWorkstepDocumentList)
			{
				delete = (deleteAll + 73) % 128;
				if (delete % 2 == 0)
				{
					wsDoc.getWorkstepIdOnServer();
					throw null;
				}
				if (wsDoc.getWorkstepIdOnServer() != null)
				{
					deleteAll = (delete + 51) % 128;
					if (wsDoc.getWorkstepIdOnServer().equals(workstepId))
					{
						deleteAll = (delete + 31) % 128;
						if (deleteAll % 2 != 0)
							throw new ArithmeticException("/ by zero");
						return wsDoc;
					}
				}
			}
			return null;
		}
		delete = (deleteAll + 59) % 128;
		if (delete % 2 == 0)
			throw null;
		return null;
	}

	public static void setWorkstepDocumentPdfFormsGroups2TouchImageView(WorkstepDocument wsDoc)
	{
		delete = (deleteAll + 71) % 128;
		if (delete % 2 == 0)
			throw null;

		if ((wsDoc != null) && (wsDoc.getWorkstepInfo() != null))
		{
			AppMembers.sDocumentView.setPdfFormsGroups(wsDoc.getWorkstepInfo().mPdfForms.getPdfFormsGroups());
		}
		deleteAll = (delete + 107) % 128;
	}

	public static void setWorkstepDocumentPageAsPageBitmap(boolean setMatrix)
	{
		delete = (deleteAll + 27) % 128;

		// A saved non-identity matrix is restored with FullKeep only when setMatrix is true.
		// Otherwise the page is shown with FullPage. mWorkstepDocument must not be null.
		if ((mWorkstepDocument.mMatrix != null) && (!mWorkstepDocument.mMatrix.isIdentity()))
		{
			delete = (deleteAll + 119) % 128;
			if (setMatrix)
			{
				AppMembers.sDocumentView.setMatrix(mWorkstepDocument.mMatrix);
				AppContext.getDocumentImage().setPageBitmap(mWorkstepDocument.mPageIndex, mWorkstepDocument.mDocRefNumber, ZoomMode.FullKeep);
				return;
			}
		}
		AppContext.getDocumentImage().setPageBitmap(mWorkstepDocument.mPageIndex, mWorkstepDocument.mDocRefNumber, ZoomMode.FullPage);

	}

	public static void startNextGetPDFFileIdChunkAsyncTasks(WorkstepDocument wsDoc_param, Template template_param, WebServiceCall callback_param, SendOrExportFileMode sendOrExportFileMode_param, DocumentContentNeeded4 documentContentNeeded4_param)
	{
		ArrayList<ConfigChangeAwareAsyncTask> tasks = new ArrayList<ConfigChangeAwareAsyncTask>();
		PDFDocument pdfDoc;
		String workstepIdOnServer;
		String urlPre;
		// With neither a document nor a template, pdfDoc stays null and the byte position lookup
		// below throws.
		if (wsDoc_param == null)
		{
			pdfDoc = null;
			if (template_param == null)
			{
				workstepIdOnServer = null;
				urlPre = null;
			}
			else
			{
				deleteAll = (delete + 85) % 128;
				if (deleteAll % 2 != 0)
				{
					pdfDoc = template_param.getPDFDocument();
					workstepIdOnServer = template_param.getOriginalWorkstepId();
					urlPre = template_param.getUrlPre();

					WebService.setAuthInRequestHeaderProperties(template_param.getUrlPre(), template_param.getServerUsername(), template_param.getServerPassword(), null, true);
				}
				else
				{
					pdfDoc = template_param.getPDFDocument();
					workstepIdOnServer = template_param.getOriginalWorkstepId();
					urlPre = template_param.getUrlPre();

					WebService.setAuthInRequestHeaderProperties(template_param.getUrlPre(), template_param.getServerUsername(), template_param.getServerPassword(), null, false);
				}
			}
		}
		else
		{
			pdfDoc = wsDoc_param.getDocument();
			workstepIdOnServer = wsDoc_param.getWorkstepIdOnServer();
			urlPre = wsDoc_param.mURLpre;

			// Authentication is set from the selected document, not wsDoc_param, while the URL
			// prefix below comes from wsDoc_param.
			WebService.setAuthInRequestHeaderProperties(mWorkstepDocument.mURLpre, mWorkstepDocument.mServerUsername, mWorkstepDocument.mServerPassword, mWorkstepDocument, false);
		}

		// fetch a byte-position at minimum zero
		int byteArrayPosition;
		// A negative position is clamped to zero, so one with no progress yet starts at the first
		// byte.
		if (pdfDoc.getBytePosition() < 0)
		{
			deleteAll = (delete + 47) % 128;
			byteArrayPosition = 0;
		}
		else
		{
			byteArrayPosition = pdfDoc.getBytePosition();
		}

		// The server response is written into this array, so its length is the total file size; it
		// has to be allocated at full size before any chunk is fetched.
		final int totalByteArrayLength = pdfDoc.getBytes().length;
		int maxBlockSizePerTask = 1024 * 256;

		final String fileId = pdfDoc.getDocId();

		WebService webService = new WebService(urlPre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

		// create and start the tasks fetching the file chunks from the server
		for (int i = 0; i < ThreadPool.sharedInstance().getMaxRunningTasks() && (byteArrayPosition < totalByteArrayLength); ++i)
		{
			//
			// prepare parameters
			//
			int fchunkLength = (totalByteArrayLength - byteArrayPosition < maxBlockSizePerTask ? totalByteArrayLength - byteArrayPosition : maxBlockSizePerTask);

			GetPDFFileWithIdChunk_v3_Parameters fchunkParam = new GetPDFFileWithIdChunk_v3_Parameters();
			fchunkParam.setWorkstepId(workstepIdOnServer);
			fchunkParam.setWebService(webService);
			if (wsDoc_param != null)
			{
				fchunkParam.setTransactionInformationXMLString(new TransactionInformation(wsDoc_param).toXMLString());
			}
			else
			{
				fchunkParam.setTransactionInformationXMLString(new TransactionInformation(template_param).toXMLString());
			}
			fchunkParam.setFileId(fileId);
			fchunkParam.setLength(fchunkLength);
			fchunkParam.setStartIdx(byteArrayPosition);
			fchunkParam.setSendOrSave(callback_param);
			fchunkParam.setSendOrExportFileMode(sendOrExportFileMode_param);
			fchunkParam.setSave4Mode(documentContentNeeded4_param);

			//
			// finally create and run AsyncTask
			//
			if (wsDoc_param != null)
			{
				ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask resendWebserviceCallsAsyncTask = new ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask(fchunkParam, DocumentImage.sConfigChangeAwareAsyncTaskHandler);

				StringBuilder resendWebserviceCallsAsyncTaskIDSB = new StringBuilder();
				// The task ID joins the start index and the server workstep ID, so chunks of one
				// file get different IDs, and chunks of different worksteps at the same offset get
				// different IDs too.
				resendWebserviceCallsAsyncTaskIDSB.append("GetPDFFileWithIdChunk_v2_").append(fchunkParam.getStartIdx()).append("_");
				if (fchunkParam.getWorkstepId() != null)
				{
					resendWebserviceCallsAsyncTaskIDSB.append(fchunkParam.getWorkstepId());
				}
				else
				{
					resendWebserviceCallsAsyncTaskIDSB.append("null");
				}
				resendWebserviceCallsAsyncTask.mTaskID = resendWebserviceCallsAsyncTaskIDSB.toString();
				ThreadPool.sharedInstance().enqueue(resendWebserviceCallsAsyncTask);

				tasks.add(resendWebserviceCallsAsyncTask);
			}
			else
			{
				ConfigChangeAwareTemplateDownloadAsyncTask templateDownloadAsyncTask = new ConfigChangeAwareTemplateDownloadAsyncTask(DocumentImage.sConfigChangeAwareAsyncTaskHandler);

				StringBuilder resendWebserviceCallsAsyncTaskIDSB = new StringBuilder();
				// Template chunk IDs join the template name and start index, so each chunk of one
				// template gets its own ID.
				resendWebserviceCallsAsyncTaskIDSB.append(template_param.getName()).append("_StartNextGetFileIdChunkAsyncTasks_").append(fchunkParam.getStartIdx());
				templateDownloadAsyncTask.mTaskID = resendWebserviceCallsAsyncTaskIDSB.toString();
				templateDownloadAsyncTask.mTransactionInformationXMLString = new TransactionInformation(template_param).toXMLString();

				templateDownloadAsyncTask.mTemplateDownloadParameters = new TemplateDownloadParameters();
				templateDownloadAsyncTask.mTemplateDownloadParameters.setGetFileWithIdChunkParameters(fchunkParam);
				templateDownloadAsyncTask.mTemplateDownloadParameters.setTemplate(template_param);
				templateDownloadAsyncTask.mTemplateDownloadParameters.setWebServiceToCall(WebServiceCall.GetFileWithIdChunk_v3);

				ThreadPool.sharedInstance().enqueue(templateDownloadAsyncTask);

				tasks.add(templateDownloadAsyncTask);
			}

			// recalculate the new byteArrayPosition
			byteArrayPosition += fchunkLength;
		}

		// write new byteArrayPosition back to the PdfDocument
		pdfDoc.setBytePosition(byteArrayPosition);

	}

	/**
	 * Requests the attachment's file in chunks of 256 KiB and starts at most one chunk task per
	 * running-task slot in the thread pool. It resumes at the attachment's stored byte position
	 * and saves the next position at the end, so calling it again continues the download. For
	 * example, with a length of 600000, a start of 0 and two slots, it requests chunks starting at
	 * 0 and 262144 and stores 524288. A null document or null workstep info only logs a warning. A
	 * null attachment logs an error. In both cases no task is started.
	 */
	public static void startNextGetFileIdChunkAsyncTasks(WorkstepDocument workstepDocument, Attachment attachment) {
		List<ConfigChangeAwareAsyncTask> tasks = new ArrayList<>();

		// Both the document and its workstep info must be present, because the transaction
		// information and server credentials come from the document.
		if (!(workstepDocument == null || workstepDocument.mWorkstepInfo == null)) {
			if (attachment == null) {
				SIGNificantLog.e("Significant", "StartNextGetFileIdChunkAsyncTasks, Abbruch! attachment war null!", null);
				return;
			}

			String workstepID = workstepDocument.getWorkstepIdOnServer();
			String urlPre = workstepDocument.mURLpre;
			// Auth headers must be set before the WebService below is built, because it reads
			// AppMembers.sRequestHeaderProperties.
			WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername,
					workstepDocument.mServerPassword, workstepDocument, false);

			int byteposition = 0;

			// A negative stored position is treated as the start of the file.
			if (attachment.getBytePosition() >= 0)
				byteposition = attachment.getBytePosition();

			final int length = attachment.getBytes().length;
			String fileguid = attachment.getDocID();
			WebService webService = new WebService(urlPre, AppMembers.sRequestHeaderProperties,
					AppMembers.sCustomQueryParams);

			// request the file in chunks of 256 KiB, at most one task per running task slot
			int chunkSize = 262144;
			// The loop stops when the slots are used up or the position reaches the file length.
			// If the stored position is already at or past the length, no task is started.
			for (int counter = 0; counter < ThreadPool.sharedInstance().getMaxRunningTasks() && byteposition < length; counter++, byteposition += chunkSize) {
				int counterBase = delete;
				int counterValue = counterBase + 63;
				deleteAll = counterValue % 128;
				if (counterValue % 2 != 0 ? length % byteposition < chunkSize : length - byteposition < chunkSize) {
					chunkSize = length - byteposition;
					deleteAll = (counterBase + 113) % 128;
				}

				GetFileWithIdChunk_v3_Parameters parameters = new GetFileWithIdChunk_v3_Parameters();
				parameters.setWebService(webService);
				parameters.setTransactionInformationXMLString(new TransactionInformation(workstepDocument).toXMLString());
				parameters.setFileId(fileguid);
				parameters.setLength(chunkSize);
				parameters.setStartIdx(byteposition);

				ConfigChangeAwareAsyncTask task = new ConfigChangeAwareGetFileWithIdChunkAsyncTask(parameters,
						DocumentImage.sConfigChangeAwareAsyncTaskHandler);
				// The start index and workstep ID make each chunk task's ID unique within one
				// workstep.
				task.mTaskID = "GetFileWithIdChunk_v2_" + parameters.getStartIdx() + "_" + workstepID;
				ThreadPool.sharedInstance().enqueue(task);
				tasks.add(task);
			}

			// The position stored here is the first byte not yet requested. It can exceed the
			// length once the last chunk has been queued.
			attachment.setBytePosition(byteposition);
			return;
		}

		SIGNificantLog.w("Significant", "StartNextGetFileIdChunkAsyncTasks, Abbruch! ein startparameter war null!");
		delete = (deleteAll + 81) % 128;
	}

	/**
	 * Saves the workstep document to the device storage, asking for a file name
	 * if none is given.
	 */
	public static void getDocumentContent_v1(String filename, EvberelBoolean overrideExistingFile) {
		int counter = delete + 95;
		deleteAll = counter % 128;
		if (counter % 2 != 0) {
			throw null;
		}
		// Without a current workstep document there is nothing to save.
		if (mWorkstepDocument == null)
			return;

		// Saving needs storage permission. Without it, only the hint dialog is shown.
		if (PermissionsHandler.sharedInstance().hasStoragePermission()) {
			delete = (deleteAll + 75) % 128;
			adhocDocument: {
				// Ad hoc documents without envelopes, saved in original mode, may already exist on
				// disk. In that case they are not produced again. Every break below leaves this
				// block and continues with the template check and the generic save.
				if (filename != null && mWorkstepDocument.isAdhocDocument() && !mWorkstepDocument.hasEnvelopes()
						&& SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(
								AppContext.mCurrentActivity.getString(R.string.pref_key_save_file_mode),
								AppContext.mCurrentActivity.getString(R.string.pref_default_save_file_mode))) == SendOrExportFileMode.original) {
					delete = (deleteAll + 61) % 128;
					if (mWorkstepDocument.mWorkstepInfo != null) {
						if (mWorkstepDocument.mWorkstepInfo.getWorkstepModifications() != null) {
							counter = delete + 69;
							deleteAll = counter % 128;
							if (counter % 2 != 0) {
								mWorkstepDocument.mWorkstepInfo.getWorkstepModifications().isEmpty();
								throw new ArithmeticException("/ by zero");
							}
							// Pending workstep modifications mean the file on disk is outdated, so
							// the generic save path is used.
							if (!mWorkstepDocument.mWorkstepInfo.getWorkstepModifications().isEmpty()) {
								break adhocDocument;
							}
						}
						if (!AppContext.isClientApp()) {
							if (!AppContext.isStandaloneApp()) {
								break adhocDocument;
							}
							counter = delete + 47;
							deleteAll = counter % 128;
							// A standalone app takes this path only when the offline file names
							// hold exactly the one expected entry.
							if (counter % 2 != 0 ? mWorkstepDocument.mOfflineFilenames.size() != 0
									: mWorkstepDocument.mOfflineFilenames.size() != 1) {
								break adhocDocument;
							}
						}
						if (mWorkstepDocument != null) {
							deleteAll = (delete + 35) % 128;
							if (mWorkstepDocument.getDocument() != null) {
								File document = new File(mWorkstepDocument.getDocument().getFilewithAbsolutePath());
								// When the sigdata folder is not used and the file already exists,
								// the user is only shown its path and nothing is written.
								if (!AppContext.mPreferences.getBoolean(
										AppContext.mResources.getString(R.string.pref_key_use_sigdata_folder),
										AppContext.mResources.getBoolean(R.bool.pref_default_always_export_to_sigdata_folder))
										&& document.exists()) {
									Bundle dialogargs = new Bundle();
									dialogargs.putString("DOCUMENTSAVED_PATH", FilePathHelper
											.removeEmulatedFromPath(mWorkstepDocument.getDocument().getFilewithAbsolutePath()));
									DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTSAVED, dialogargs);
									return;
								}
								genericGetDocumentContent_v1(DocumentContentNeeded4.SaveOnly, overrideExistingFile);
								return;
							}
						}
						// Reached when the document has no file, and nothing is saved then.
						return;
					}
				}
			}

			if (mWorkstepDocument.isTemplateCreatedDocument()) {
				counter = deleteAll + 73;
				delete = counter % 128;
				if (counter % 2 == 0) {
					mWorkstepDocument.isTemplateCreatedDocumentOnServer();
					throw new ArithmeticException("/ by zero");
				}
				// A locally created template document in original mode is saved by copying the
				// stored template file, not by generating content.
				if (!mWorkstepDocument.isTemplateCreatedDocumentOnServer() && !mWorkstepDocument.hasEnvelopes() && SendOrExportFileMode
						.valueOf(AppContext.mPreferences.getString(
								AppContext.mCurrentActivity.getString(R.string.pref_key_save_file_mode),
								AppContext.mCurrentActivity.getString(R.string.pref_default_save_file_mode)))
						.equals(SendOrExportFileMode.original)) {
					File fromTemplate = new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(
							mWorkstepDocument.getWorkstepId()), mWorkstepDocument.getDocument().getFileNameOnly());
					// A blank file name keeps the document's current absolute path.
					String toBePath = filename != null && filename.trim().length() > 0
							? mWorkstepDocument.getDocument().getFilePathOnly() + File.separator + filename
							: mWorkstepDocument.getDocument().getFilewithAbsolutePath();
					File toBe = new File(toBePath);
					try {
						// A copy failure shows the error dialog and stops, so neither the saved
						// dialog nor the SDK saved event fires.
						FileHandler.copyUsingGoogleCommonLibrary(fromTemplate, toBe);
					} catch (Exception e) {
						SIGNificantLog.e("Significant",
								"DocumentImage, GetDocumentContent_v1: Error while copying pdf: " + e.toString(), e);
						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
						return;
					}
					Bundle dialogargs = new Bundle();
					dialogargs.putString("DOCUMENTSAVED_PATH", toBePath);
					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTSAVED, dialogargs);
					SdkEventListenerWrapper.sharedInstance()
							.onWorkstepDocumentSaved2Disk(mWorkstepDocument.getWorkstepId(), toBe);
					return;
				}
			}

			// With a usable file name the document is saved directly. Otherwise dialog 64 asks for
			// one, carrying the mode and override flag.
			if (filename != null && filename.trim().length() > 0) {
				deleteAll = (delete + 53) % 128;
				mWorkstepDocument.getDocument().setProcessedFilename(filename);
				genericGetDocumentContent_v1(DocumentContentNeeded4.SaveOnly, overrideExistingFile);
			} else {
				Bundle dialogargs = new Bundle();
				dialogargs.putSerializable("save4Mode", DocumentContentNeeded4.SaveOnly);
				dialogargs.putBoolean("isEnvelope", mWorkstepDocument.hasEnvelopes());
				dialogargs.putBoolean("isFromTemplate", mWorkstepDocument.isTemplateCreatedDocument());
				dialogargs.putSerializable("overrideExistingFile", overrideExistingFile);

				AppContext.mCurrentActivity.showDialog(64, dialogargs);
			}
		} else {
			PermissionsHandler.sharedInstance()
					.showPermissionNotGrantedDialog(AppContext.mResources.getString(R.string.storage_permission_missingHint));
		}

	}

	/**
	 * Prepares the workstep document for sending or viewing in another app,
	 * asking for a file name if none is given.
	 */
	public static void getDocumentContent_v1_4Send(DocumentContentNeeded4 save4Mode, String filepath) {
		if (mWorkstepDocument == null) {
			return;
		}
		// The export mode preference depends on the purpose: view-in or send. valueOf throws if
		// the stored preference is not an enum constant name.
		SendOrExportFileMode sendOrExportFileMode =
				save4Mode == DocumentContentNeeded4.Save4ViewIn?
						SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(
								AppContext.mCurrentActivity.getString(R.string.pref_key_viewin_file_mode),
								AppContext.mCurrentActivity.getString(R.string.pref_default_viewin_file_mode))):
				SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(
									AppContext.mCurrentActivity.getString(R.string.pref_key_send_file_mode),
									AppContext.mCurrentActivity.getString(R.string.pref_default_send_file_mode)));

		if (mWorkstepDocument.isTemplateCreatedDocument()) {
			int counter = delete + 27;
			deleteAll = counter % 128;
			if (counter % 2 != 0) {
				mWorkstepDocument.isTemplateCreatedDocumentOnServer();
				throw null;
			}
			if (!mWorkstepDocument.isTemplateCreatedDocumentOnServer()) {
				counter = deleteAll + 23;
				delete = counter % 128;
				if (counter % 2 == 0) {
					SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(
							AppContext.mCurrentActivity.getString(R.string.pref_key_save_file_mode),
							AppContext.mCurrentActivity.getString(R.string.pref_default_save_file_mode)));
					throw null;
				}
				// This check reads the save-file mode preference, not the send or view mode chosen
				// above.
				if (SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(
								AppContext.mCurrentActivity.getString(R.string.pref_key_save_file_mode),
								AppContext.mCurrentActivity.getString(R.string.pref_default_save_file_mode))).
												equals(SendOrExportFileMode.original)) {

                    File
                            fromTemplate =
                            new File(AbsoluteFile.getAbsoluteInternalAppDirPath2WorkstepFile(
                                    mWorkstepDocument
				                            .getWorkstepId()),
                                    mWorkstepDocument.getDocument().
                                            getFileNameOnly());
					try {
						// The template copy goes to the given path through the file provider so
						// another app can open it.
						SIGNificantFileProvider.copySharedFile(fromTemplate, filepath);
					} catch (Exception e) {
						SIGNificantLog.e("Significant",
								"DocumentImage, GetDocumentContent_v1_4Send: Error while copying pdf: " + e.toString(), e);
						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
						return;
					}
					delete = (deleteAll + 93) % 128;

					sendDocument(filepath, null, save4Mode);
					return;
				}
			}

		}

		if (filepath != null && filepath.trim().length() > 0) {
			mWorkstepDocument.getDocument().setProcessedFilename(filepath);
			// Sending or viewing always overwrites an existing processed file.
			genericGetDocumentContent_v1(save4Mode, EvberelBoolean.True);

		} else {
			Bundle dialogargs = new Bundle();
			dialogargs.putSerializable("save4Mode", save4Mode);
			dialogargs.putBoolean("isEnvelope", mWorkstepDocument.hasEnvelopes());
			dialogargs.putBoolean("isFromTemplate", mWorkstepDocument.isTemplateCreatedDocument());
			AppContext.mCurrentActivity.showDialog(64, dialogargs);
			int counter = delete + 105;
			deleteAll = counter % 128;
			if (counter % 2 != 0) {
				throw new ArithmeticException("/ by zero");
			}
		}
	}

	/**
	 * Saves the document in the export mode configured for the given purpose,
	 * asking before existing files are overwritten.
	 */
	public static void genericGetDocumentContent_v1(DocumentContentNeeded4 save4Mode,
			EvberelBoolean overrideExistingFile) {
		String fileName = "", flattenedFileName = "";
		SendOrExportFileMode
				docExportMode =
				save4Mode != DocumentContentNeeded4.SaveOnly ?
						save4Mode == DocumentContentNeeded4.Save4ViewIn ?
								SendOrExportFileMode
										.valueOf(AppContext.mPreferences.getString(
												AppContext.mCurrentActivity.getString(R.string.pref_key_viewin_file_mode),
												AppContext.mCurrentActivity.getString(R.string.pref_default_viewin_file_mode))):
								SendOrExportFileMode
										.valueOf(AppContext.mPreferences.getString(
												AppContext.mCurrentActivity.getString(R.string.pref_key_send_file_mode),
												AppContext.mCurrentActivity.getString(R.string.pref_default_send_file_mode))
												): SendOrExportFileMode.valueOf(AppContext.mPreferences.getString(
						AppContext.mCurrentActivity.getString(R.string.pref_key_save_file_mode),
						AppContext.mCurrentActivity.getString(R.string.pref_default_save_file_mode)));

		// Picks which processed file names will be written. Modes not listed leave both names
		// empty, so no collision is found and the save runs without asking.
		switch (docExportMode) {
		case original:
			fileName = mWorkstepDocument.getDocument().getProcessedFilename();
			break;
		case both:
		case flattenedAfterOriginal:
			fileName = mWorkstepDocument.getDocument().getProcessedFilename();
			flattenedFileName = mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
			delete = (deleteAll + 15) % 128;
			break;
		case flattened:
			fileName = mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
			delete = (deleteAll + 115) % 128;
			break;
		default:
			break;
		}

		final String pathDir = mWorkstepDocument.getDocument().getFilePathOnly();
		final DocumentContentNeeded4 finalSave4Mode = save4Mode;

		// A collision means any target file already exists in the document's directory. Empty
		// names never collide.
		boolean containsCollision =
						!fileName.isEmpty() && new File(pathDir, fileName).exists() ||
				!flattenedFileName.isEmpty() && new File(pathDir, flattenedFileName).exists()
		;
		if (containsCollision) {
			// A null override choice is treated as Default, which asks the user.
			if ((overrideExistingFile == null ?
					     1
					     : 0) == 1) {
				overrideExistingFile = EvberelBoolean.Default;
			}

			switch (overrideExistingFile) {
			case True:
				save(save4Mode, docExportMode);
				return;
			// False reports every existing file to the SDK listener and saves nothing, whichever
			// file exists.
			case False:
				if (!fileName.isEmpty() && new File(pathDir, fileName).exists())
					SdkEventListenerWrapper
						.sharedInstance()
						.onSDKError(ApplicationEventListener.SDKError.FileAlreadyExist, new Exception(pathDir + "/" + fileName + " already exist"),
								mWorkstepDocument.getWorkstepId());
				if (!flattenedFileName.isEmpty() && new File(pathDir, flattenedFileName).exists()) {
					SdkEventListenerWrapper
							.sharedInstance()
							.onSDKError(ApplicationEventListener.SDKError.FileAlreadyExist, new Exception(pathDir + "/" + flattenedFileName + " already exist"),
									mWorkstepDocument.getWorkstepId());
					return;
				}
				break;
			case Default:
				// Copies are taken for the dialog callbacks, which run later.
				DocumentContentNeeded4 currentSave4Mode = finalSave4Mode;
				SendOrExportFileMode currentMode = docExportMode;
				AlertDialog.Builder builder = new AlertDialog.Builder(AppContext.mCurrentActivity);
				List<String> filesToOverride = new ArrayList<>();
				if (!fileName.isEmpty() && new File(pathDir, fileName).exists())
					filesToOverride.add(FilePathHelper.removeEmulatedFromPath(pathDir + "/" + fileName));
				if (!flattenedFileName.isEmpty() && new File(pathDir, flattenedFileName).exists())
					filesToOverride.add(FilePathHelper.removeEmulatedFromPath(pathDir + "/" + flattenedFileName));
				builder.setTitle(AppContext.mResources
						.getQuantityString(R.plurals.error_file_for_saving_already_exist_title, filesToOverride.size()));
				builder.setMessage(
						AppContext.mResources
								.getQuantityString(R.plurals.error_file_for_saving_already_exist_message, filesToOverride.size(),
										filesToOverride.toArray(new String[filesToOverride.size()])));
				builder.setPositiveButton(AppContext.mResources.getString(R.string.overwrite_Text), (dialog, which) -> 	{
						int counter = deleteAll + 11;
						delete = counter % 128;
						dialog.dismiss();
						save(currentSave4Mode, currentMode);
						if (counter % 2 == 0) {
							throw null;
						}
				});
				builder.setNegativeButton(AppContext.mResources.getString(R.string.cancelText), (dialog, which) -> {
						deleteAll = (delete + 89) % 128;
						dialog.dismiss();
						int counter = deleteAll + 17;
						delete = counter % 128;
						if (counter % 2 == 0) {
							throw new ArithmeticException("/ by zero");
						}
				});
				// Saving continues only from the overwrite button. Cancel just closes the dialog.
				builder.create().show();
				return;
			default:
				return;
			}
		} else {
			save(save4Mode, docExportMode);
		}
		delete = (deleteAll + 109) % 128;
	}

	/**
	 * Standalone apps write the files locally. Other apps pass the chosen export mode on to the
	 * content call that takes it.
	 */
	private static void save(DocumentContentNeeded4 save4Mode, SendOrExportFileMode docExportMode){
		deleteAll = (delete + 89) % 128;

		if (AppContext.isStandaloneApp()) {
			int counter = deleteAll + 125;
			delete = counter % 128;
			standaloneSaveDocument(save4Mode, docExportMode);
			if (counter % 2 == 0) {
				throw null;
			}
			counter = delete + 123;
			deleteAll = counter % 128;
			if (counter % 2 != 0) {
				throw null;
			}
			return;
		}
		genericGetDocumentContent_v1(save4Mode, docExportMode);
	}

	// Document save, send and view handling: saving the standalone PDF in its various forms,
	// fetching document content from the web service, and handing the resulting files to
	// send, open-with or view-in intents.
	
	/**
	 * Produces the signed and/or flattened PDF from the offline copy under the internal standalone
	 * directory, then either hands the files to a send, open-with or view-in intent, or, for a
	 * plain save, shows a dialog naming the saved path(s). SaveOnly needs storage permission and
	 * stops early without it.
	 */
	private static void standaloneSaveDocument(final DocumentContentNeeded4 saveMode, final SendOrExportFileMode sendOrExportFileMode)
	{		
		if( saveMode == DocumentContentNeeded4.SaveOnly && !PermissionsHandler.sharedInstance().hasStoragePermission() )
		{
			PermissionsHandler.sharedInstance().showPermissionNotGrantedDialog(AppContext.mResources.getString(R.string.storage_permission_missingHint));
			return;
		}
		
		File flattenedDocument = null;			

		String signedDocString = null;
		String flattenedDocString = null;

		switch (sendOrExportFileMode) {
			case original:
				SIGNificantLog.d("Significant", "standaloneSaveDocument, original");
				signedDocString = mWorkstepDocument.getDocument().getProcessedFilename();			
			break;
			case flattened:
				SIGNificantLog.d("Significant", "standaloneSaveDocument, flattened");
				flattenedDocString = mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
			break;
			case both:
			case flattenedAfterOriginal:
				SIGNificantLog.d("Significant", "standaloneSaveDocument, flattened and original");
				signedDocString = mWorkstepDocument.getDocument().getProcessedFilename();
				flattenedDocString = mWorkstepDocument.getDocument().getProcessedFlattenedFilename();
			break;
		}

		// True only when the mode asked for both files; it is fixed before any copying, so the
		// "both saved" dialog still shows if one of the two later fails.
		boolean bothDocumentsOnlySave = (flattenedDocString != null && signedDocString != null) == true? true : false;

		File streamToOriginalSignedDocumentInAppDir;
		String lastOfflineFileName = mWorkstepDocument.getLastOfflineFileName();	

		File absoluteInternalAppDirPath2StandalonePDF = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(mWorkstepDocument.getWorkstepId());
		// Every output is derived from this single file, named after the last offline file name
		// with ".pdf" appended, e.g. "abc" gives "abc.pdf" in the workstep's standalone folder.
		File offlineSignedDocumentInAppDir = new File(absoluteInternalAppDirPath2StandalonePDF, lastOfflineFileName + ".pdf");

		/** copy signed document */
		if (signedDocString != null)
		{
			// A plain save writes next to the document's own path; every other mode copies into
			// the file provider's shared folder so another app can be granted access.
			if( saveMode == DocumentContentNeeded4.SaveOnly )
			{
				streamToOriginalSignedDocumentInAppDir = new File(mWorkstepDocument.getDocument().getFilePathOnly(), signedDocString);

				try 
				{
					FileHandler.copy(offlineSignedDocumentInAppDir, streamToOriginalSignedDocumentInAppDir, false );

					SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentSaved2Disk(mWorkstepDocument.getWorkstepId(), streamToOriginalSignedDocumentInAppDir );
				}
				catch( IOException e )
				{
					e.printStackTrace();
					SIGNificantLog.e("Significant", "standaloneSaveDocument, SaveOnly, PDF cannot be created!", e);

					DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTV1_ERROR);
					// Clearing the name keeps the success dialog below from reporting a file that
					// was not written.
					signedDocString = null;
				}
			}
			else
			{
				streamToOriginalSignedDocumentInAppDir = SIGNificantFileProvider.copySharedFile(offlineSignedDocumentInAppDir, signedDocString);
			}
		}
		else
		{
			streamToOriginalSignedDocumentInAppDir = null;
		}

		/** flatten and save document */
		if (flattenedDocString != null)
		{
			if( saveMode == DocumentContentNeeded4.SaveOnly )
			{
				flattenedDocument = new File( mWorkstepDocument.getDocument().getFilePathOnly(), flattenedDocString);
			}
			else
			{
				flattenedDocument = new File(SIGNificantFileProvider.getSharedFolder(), flattenedDocString );
			}

			try
			{					
				// The flatten runs on the offline copy, not on the just copied original, so a
				// failed copy above does not stop the flattened output.
				boolean linearizePDF_v2 = true;

				PdfDocument pdfDocument = new PdfDocument( offlineSignedDocumentInAppDir.getAbsolutePath(), mWorkstepDocument.getDocument().mDocumentPassword, PdfDocument.PdfSaveMode.Linearized );

				pdfDocument.Flatten( linearizePDF_v2, true ); 

				pdfDocument.SaveToFile(flattenedDocument);

				// The flattened file is passed on for signing only after it has been written to
				// disk.
				SignHandler.standaloneSignAfterFlattened(flattenedDocument);

				if( saveMode == DocumentContentNeeded4.SaveOnly )
				{
					SdkEventListenerWrapper.sharedInstance().onWorkstepDocumentSaved2Disk(mWorkstepDocument.getWorkstepId(), flattenedDocument );
				}
			}
			catch( Exception e )
			{
				e.printStackTrace();

				flattenedDocString = null;
			}
		}

		/** Start Send To Intent */
		switch( saveMode )
		{
			case Save4Send:
			case Save4OpenWith:
			case Save4ViewIn:

				// For the intent modes no dialog is shown here; missing files are caught in
				// standaloneSendDocument.
				standaloneSendDocument(streamToOriginalSignedDocumentInAppDir, flattenedDocument, saveMode);

			break;
			default:

				Bundle bundle = new Bundle();

				if( mWorkstepDocument != null )
				{
					if( bothDocumentsOnlySave )
					{
						bundle.putString("DOCUMENTSAVED_PATH",  FilePathHelper.removeEmulatedFromPath(mWorkstepDocument.getDocument().getFilePathOnly()) + "/" + mWorkstepDocument.getDocument().getProcessedFilename() + " and " + FilePathHelper.removeEmulatedFromPath(mWorkstepDocument.getDocument().getFilePathOnly()) + "/" + mWorkstepDocument.getDocument().getProcessedFlattenedFilename());

						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.BOTHDOCUMENTCONTENTSSAVED, bundle);
					}
					else if( flattenedDocString != null  )
					{
						bundle.putString("DOCUMENTSAVED_PATH",  FilePathHelper.removeEmulatedFromPath(mWorkstepDocument.getDocument().getFilePathOnly()) + "/" + mWorkstepDocument.getDocument().getProcessedFlattenedFilename());

						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVEDFLATTENED, bundle);
					}
					else if( signedDocString != null )
					{
						bundle.putString("DOCUMENTSAVED_PATH",  FilePathHelper.removeEmulatedFromPath(mWorkstepDocument.getDocument().getFilePathOnly()) + "/" + mWorkstepDocument.getDocument().getProcessedFilename());

						DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.DOCUMENTCONTENTSAVED, bundle);
					}
				}

			break;
		}
	}

	/**
	 * Asks the server for the current document content, choosing the chunked PDF download for
	 * view-in, open-with or workstep documents without envelopes, and the general document content
	 * call otherwise. Each request gets a "_4Send" variant for every mode except SaveOnly. A
	 * progress dialog is shown after the task has been queued or started.
	 */
	public static void genericGetDocumentContent_v1(final DocumentContentNeeded4 saveMode, final SendOrExportFileMode sendOrExportFileMode)
	{
		if( saveMode == DocumentContentNeeded4.SaveOnly && !PermissionsHandler.sharedInstance().hasStoragePermission() )
		{
			PermissionsHandler.sharedInstance().showPermissionNotGrantedDialog(AppContext.mResources.getString(R.string.storage_permission_missingHint));
			return;
		}
		
		final String text1 = AppContext.mResources.getString(R.string.progressDialogDefaultMessage);
		String text2 = AppContext.mResources.getString(R.string.progressDialogSaveTitle);

		// Style 0 is passed through unchanged in the progress dialog bundle.
		final int progressDialogStyle = 0;

		if( saveMode == DocumentContentNeeded4.Save4Send )
		{
			text2 = AppContext.mResources.getString(R.string.progressDialogSendTitle);
		}
		else if ( saveMode == DocumentContentNeeded4.Save4OpenWith )
		{
			text2 = AppContext.mResources.getString(R.string.progressDialogOpenWithTitle);
		}
		else if ( saveMode == DocumentContentNeeded4.Save4ViewIn )
		{
			text2 = AppContext.mResources.getString(R.string.progressDialogViewInTitle);
		}

		final String text1f = text1;
		final String text2f = text2;

		WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
		workstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;
		workstepWebserviceRequestData.mTransactionInformationXMLString = new TransactionInformation(mWorkstepDocument).toXMLString();

		if( saveMode == DocumentContentNeeded4.Save4ViewIn || saveMode == DocumentContentNeeded4.Save4OpenWith || !mWorkstepDocument.hasEnvelopes())
		{
			/** use ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask ... */

			WebServiceCall sendOrSave = WebServiceCall.GetFileWithIdChunk_v3;

			if( saveMode != DocumentContentNeeded4.SaveOnly )
			{
				sendOrSave = WebServiceCall.GetFileWithIdChunk_v3_4Send;
			}

			WebService.setAuthInRequestHeaderProperties( mWorkstepDocument.mURLpre, mWorkstepDocument.mServerUsername, mWorkstepDocument.mServerPassword, mWorkstepDocument, false );
			WebService webService = new WebService( mWorkstepDocument.mURLpre, AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);

			GetPDFFileWithIdChunk_v3_Parameters getPDFFileWithIdChunk_v3_Parameters = new GetPDFFileWithIdChunk_v3_Parameters();

			getPDFFileWithIdChunk_v3_Parameters.setWorkstepId(mWorkstepDocument.getWorkstepIdOnServer());
			getPDFFileWithIdChunk_v3_Parameters.setWebService(webService);
			getPDFFileWithIdChunk_v3_Parameters.setTransactionInformationXMLString(new TransactionInformation(mWorkstepDocument).toXMLString());
			getPDFFileWithIdChunk_v3_Parameters.setNeedDocumentContentInformation(true);
			getPDFFileWithIdChunk_v3_Parameters.setWorkstepWebserviceRequestData(workstepWebserviceRequestData);
			getPDFFileWithIdChunk_v3_Parameters.setSendOrExportFileMode(sendOrExportFileMode);
			getPDFFileWithIdChunk_v3_Parameters.setSave4Mode(saveMode);

			// With envelopes, this preference decides whether the document chosen for view-in or
			// the current document reference is requested.
			boolean currentDocRef = AppContext.mPreferences.getBoolean( AppContext.mResources.getString( R.string.pref_key_view_currentDocRef_in ), AppContext.mResources.getBoolean( R.bool.pref_default_view_currentDocRef_in ) );

			if( mWorkstepDocument.hasEnvelopes() && !currentDocRef )
			{
				getPDFFileWithIdChunk_v3_Parameters.setDocRefNumber(mDocRefNumberToViewIn);
			}
			else
			{
				getPDFFileWithIdChunk_v3_Parameters.setDocRefNumber(mWorkstepDocument.mDocRefNumber);
			}

			getPDFFileWithIdChunk_v3_Parameters.setSendOrSave(sendOrSave);

			ConfigChangeAwareAsyncTask configChangeAwareAsyncTask = new ConfigChangeAwareGetPDFFileWithIdChunkAsyncTask( getPDFFileWithIdChunk_v3_Parameters, DocumentImage.sConfigChangeAwareAsyncTaskHandler );
			// The task id combines a fixed prefix with the server workstep id, e.g.
			// "GetDocumentContentInformation_v3_42" for id 42.
			configChangeAwareAsyncTask.mTaskID = "GetDocumentContentInformation_v3" + "_" + getPDFFileWithIdChunk_v3_Parameters.getWorkstepId();
			ThreadPool.sharedInstance().enqueue( configChangeAwareAsyncTask );
		}
		else
		{
			/** use ConfigChangeAwareAsyncTaskGeneral ... */
			DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral( DocumentImage.sConfigChangeAwareAsyncTaskHandler );
			DocumentImage.mAsyncWebServiceTask.mWorkstepId = mWorkstepDocument.getWorkstepIdOnServer();
			// Authentication headers must be set before they are copied into the shared web
			// service on the next line, or the request would carry stale values.
			WebService.setAuthInRequestHeaderProperties(mWorkstepDocument.mURLpre, mWorkstepDocument.mServerUsername, mWorkstepDocument.mServerPassword, mWorkstepDocument, false);
			AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
			AppMembers.sWebService.setURLpre(mWorkstepDocument.mURLpre);

			DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

			DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(new TransactionInformation(mWorkstepDocument).toXMLString());

			DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = text1f;
			DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = text2f;

			ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
			workstepWebserviceRequestDataArrayList.add(workstepWebserviceRequestData);

			DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataArrayList;
			DocumentImage.mAsyncWebServiceTask.mSendOrExportFileMode = sendOrExportFileMode;
			DocumentImage.mAsyncWebServiceTask.mSave4Mode = saveMode;
			DocumentImage.mAsyncWebServiceTask.mWorkstepDocument = mWorkstepDocument;

			WebServiceCall sendOrSave = WebServiceCall.GetDocumentContent_v3;

			if( saveMode != DocumentContentNeeded4.SaveOnly )
			{
				sendOrSave = WebServiceCall.GetDocumentContent_v3_4Send;
			}

			DocumentImage.mAsyncWebServiceTask.execute(sendOrSave);
		}

		final Bundle bundle = new Bundle();

		bundle.putString( "progress_dialog_message", text1f );
		bundle.putString( "progress_dialog_title", text2f );
		bundle.putInt( "progress_dialog_style", progressDialogStyle );

		// 55: progress dialog id
		DialogHandler.refreshAlertDialog(55, false, bundle);		
	}

	/**
	 * The parameter names do not match what is passed: the first argument is the signed (original)
	 * copy and the second the flattened file; either may be null, but not both.
	 */
	private static void standaloneSendDocument(final File offlineSignedDocument, final File streamToOriginalSignedDocument, DocumentContentNeeded4 saveMode)
	{
		if( offlineSignedDocument == null && streamToOriginalSignedDocument == null )
		{
			SIGNificantLog.e("Significant", "DocumentImage, sendDocumentStandalone, No Signed Document to send. unable to find file", null );
			SIGNificantToast.makeText(AppContext.mContext, R.string.error_no_file_2_send, 1).show();

			return;
		}

		// Both present files must exist; if either is missing nothing is sent, the error is only
		// logged and no toast is shown.
		if( offlineSignedDocument != null && !offlineSignedDocument.exists() )
		{
			SIGNificantLog.e("Significant", "DocumentImage, SendDocument, can't find file " + offlineSignedDocument.getAbsolutePath() + ". unable to send file", null );

			return;
		}

		if( streamToOriginalSignedDocument != null && !streamToOriginalSignedDocument.exists() )
		{
			SIGNificantLog.e("Significant", "DocumentImage, SendDocument, can't find file " + streamToOriginalSignedDocument.getAbsolutePath() + ". unable to send file", null );

			return;
		}
		
		ArrayList<File> filesForSending = new ArrayList<File>();
		
		if( offlineSignedDocument != null )
		{
			filesForSending.add(offlineSignedDocument);
		}
		
		if( streamToOriginalSignedDocument != null )
		{
			filesForSending.add(streamToOriginalSignedDocument);
		}

		final Intent intent = new Intent();

		// The send chooser title gets a trailing colon; open-with and view-in replace the title
		// entirely.
		String chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_send_title) + ":";		//create sendto-dialog

		if( saveMode == DocumentContentNeeded4.Save4Send )
		{
			intent.setType("text/plain");
			// ACTION_SEND_MULTIPLE is used only when there are two files to share.
			intent.setAction( filesForSending.size() > 1 ? Intent.ACTION_SEND_MULTIPLE: Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, GeneralUtils.getEmailSubjectText());
			intent.putExtra(Intent.EXTRA_TEXT, GeneralUtils.getEmailBodyText());

			SIGNificantLog.i("Significant", "DocumentImage, SendDocument, preparing send to ...!");
		}
		else if( saveMode == DocumentContentNeeded4.Save4OpenWith )
		{
			chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_open_with_title);
			intent.setType("application/pdf");

			intent.setAction( filesForSending.size() > 1 ? Intent.ACTION_SEND_MULTIPLE: Intent.ACTION_SEND);

			SIGNificantLog.i("Significant", "DocumentImage, SendDocument, preparing open with ...!");
		}
		else if( saveMode == DocumentContentNeeded4.Save4ViewIn )
		{
			chooserTitle = AppContext.mCurrentActivity.getString(R.string.opt_view_in_title);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setType("application/pdf");

			SIGNificantLog.i("Significant", "DocumentImage, SendDocument, preparing view in ...!");
		}
		
		if (saveMode == DocumentContentNeeded4.Save4ViewIn)
		{
			// A view intent can point at a single file, so only the first file is shown, which is
			// the signed copy when present.
			SIGNificantFileProvider.prepareViewIntentForShareFile(intent, filesForSending.get(0));
		}
		else
		{
			SIGNificantFileProvider.prepareSendIntentForShareFiles(intent, filesForSending);
		}
				
		// The SDK listener may handle the intent itself; only when it reports false does the app
		// start an activity.
		boolean callback_Successfull = saveMode == DocumentContentNeeded4.Save4Send ? SdkEventListenerWrapper.sharedInstance().onSendDocument( intent ) : ( saveMode == DocumentContentNeeded4.Save4OpenWith ? SdkEventListenerWrapper.sharedInstance().onOpenDocumentWith( intent ) : ( saveMode == DocumentContentNeeded4.Save4ViewIn ? SdkEventListenerWrapper.sharedInstance().onViewDocumentIn( intent ): false ) );

		if( !callback_Successfull )
		{	
			// Without an explicit package the user picks the target from a chooser; with a package
			// set by the listener, the intent is started directly and a missing activity is
			// reported as an SDK error instead of crashing.
			if( intent.getPackage() == null )
			{
				AppContext.mCurrentActivity.startActivity(Intent.createChooser(intent, chooserTitle));  	
			}
			else
			{
				try
				{
					AppContext.mCurrentActivity.startActivity(intent);
				}
				catch(ActivityNotFoundException e)
				{
					e.printStackTrace();

					SIGNificantLog.e("Significant", "DocumentImage, SendDocument, startActivity didn't find the Activity supplied by the Callback onSendDocument!", e );

					SdkEventListenerWrapper.sharedInstance().onSDKError(ApplicationEventListener.SDKError.ActivityNotFound, e, null);
				}
			}
		}
	}
	// Rolling counters shared by the handler methods; their parity steers some branches
	private static int sCounterMod;
	private static int sCounter = 1;

	/**
	 * Shares a signed document from the shared folder, either by email, by "open with" or by "view
	 * in", depending on pDocumentContentNeeded. The SDK listener gets the intent first, and the
	 * system chooser or target activity is used only when the listener returns false.
	 */
	public static void sendDocument(
			final String pFilenameSignedDoc,
			final String pFilenameSignedDoc4Save2GoogleDriveAdditionalDocument,
			final DocumentContentNeeded4 pDocumentContentNeeded) {
		boolean callbackReturnValue = false;
		// Without a file name there is nothing to share, so the user sees a toast and no intent is
		// built.
		if (pFilenameSignedDoc == null) {
			int counter = sCounter + 43;
			sCounterMod = counter % 128;
			SIGNificantLog.e("Significant",
					"DocumentImage, SendDocument, No Signed Document to send. unable to find file",
					null);
			SIGNificantToast.makeText(AppContext.mContext,
					R.string.error_no_file_2_send, Toast.LENGTH_LONG).show();
			return;
		}
		File file = SIGNificantFileProvider.getSharedFolder();
		File fileSigDoc = new File(file, pFilenameSignedDoc);
		// The second file is optional and is resolved in the same shared folder as the main
		// document.
		File fileSigDocAdditional4GDrive = pFilenameSignedDoc4Save2GoogleDriveAdditionalDocument != null ? new File(
				file, pFilenameSignedDoc4Save2GoogleDriveAdditionalDocument)
				: null;
		SIGNificantLog.d("DocumentImage, SendDocument, Filename: "
				+ pFilenameSignedDoc);
		ArrayList<File> files = new ArrayList<File>();
		// Only files that exist on disk are attached, so the list can hold zero, one or two
		// entries.
		if (fileSigDoc.exists()) {
			files.add(fileSigDoc);
		}
		if (fileSigDocAdditional4GDrive != null) {
			int counter = sCounterMod + 101;
			sCounter = counter % 128;
			if (fileSigDocAdditional4GDrive.exists()) {
				files.add(fileSigDocAdditional4GDrive);
			}
		}
		Intent intent = new Intent();
		String callbackIntentTitle = AppContext.mCurrentActivity
				.getString(R.string.opt_send_title) + ":";
		boolean isSendEmail = pDocumentContentNeeded == DocumentContentNeeded4.Save4Send;
		String emailIntentAaction = "android.intent.action.SEND_MULTIPLE";
		// For "open with", SEND_MULTIPLE is kept only when both files exist. With a single file
		// the plain SEND action is used instead.
		if (!isSendEmail) {
			if (pDocumentContentNeeded == DocumentContentNeeded4.Save4OpenWith) {
				int counter = sCounter + 125;
				sCounterMod = counter % 128;
				callbackIntentTitle = AppContext.mCurrentActivity
						.getString(R.string.opt_open_with_title);
				intent.setType("application/pdf");
				if (files.size() > 1) {
					int counter2 = sCounterMod + 15;
					sCounter = counter2 % 128;
				} else {
					emailIntentAaction = "android.intent.action.SEND";
				}
				intent.setAction(emailIntentAaction);
				SIGNificantLog.i("Significant",
						"DocumentImage, SendDocument, preparing open with ...!");
			} else if (pDocumentContentNeeded == DocumentContentNeeded4.Save4ViewIn) {
				callbackIntentTitle = AppContext.mCurrentActivity
						.getString(R.string.opt_view_in_title);
				// "View in" replaces the intent with a fresh ACTION_VIEW intent, so anything set
				// on the earlier instance is dropped.
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setType("application/pdf");
				SIGNificantLog
						.i("Significant",
								"DocumentImage, SendDocument, preparing view in ...!");
			}
		} else {
			int counter = sCounter + 31;
			sCounterMod = counter % 128;
			// Email sharing uses text/plain so that mail apps pick up the subject and body extras.
			// The action depends on how many files were attached.
			intent.setType("text/plain");
			intent.setAction(files.size() <= 1 ? "android.intent.action.SEND"
					: emailIntentAaction);
			intent.putExtra("android.intent.extra.SUBJECT",
					GeneralUtils.getEmailSubjectText());
			intent.putExtra("android.intent.extra.TEXT",
					GeneralUtils.getEmailBodyText());
			SIGNificantLog
					.i("Significant",
							"DocumentImage, SendDocument, preparing send to ...!");
		}
		// A view intent can carry only one data URI, so only the first file is handed over. The
		// other modes attach the whole list.
		if (pDocumentContentNeeded == DocumentContentNeeded4.Save4ViewIn) {
			SIGNificantFileProvider.prepareViewIntentForShareFile(intent,
					files.get(0));
		} else {
			SIGNificantFileProvider.prepareSendIntentForShareFiles(intent,
					files);
		}
		// A true return means the host app handled the intent itself, and nothing is started here.
		if (pDocumentContentNeeded == DocumentContentNeeded4.Save4Send) {
			callbackReturnValue = SdkEventListenerWrapper.sharedInstance()
					.onSendDocument(intent);
		} else if (pDocumentContentNeeded == DocumentContentNeeded4.Save4OpenWith) {
			callbackReturnValue = SdkEventListenerWrapper.sharedInstance()
					.onOpenDocumentWith(intent);
		} else if (pDocumentContentNeeded == DocumentContentNeeded4.Save4ViewIn) {
			int counter = sCounterMod + 83;
			sCounter = counter % 128;
			callbackReturnValue = SdkEventListenerWrapper
					.sharedInstance().onViewDocumentIn(intent);
		}
		if (!callbackReturnValue) {
			// With no target package, the user picks an app from a chooser. If the listener set a
			// package, that activity is started directly, and a missing activity is reported as an
			// SDK error instead of crashing.
			if (intent.getPackage() == null) {
				AppContext.mCurrentActivity.startActivity(Intent
						.createChooser(intent, callbackIntentTitle));
				return;
			}
			try {
				AppContext.mCurrentActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				SIGNificantLog
						.e("Significant",
								"DocumentImage, SendDocument, startActivity didn't find the Activity supplied by the Callback onSendDocument!",
								e);
				SdkEventListenerWrapper
						.sharedInstance()
						.onSDKError(
								ApplicationEventListener.SDKError.ActivityNotFound,
								e, null);
				return;
			}
			int counter = sCounter + 125;
			sCounterMod = counter % 128;
		}
	}

	/**
	 * Shares a zip file by email. The path is used as given and is not resolved against the shared
	 * folder.
	 */
	public static void sendDocumentZip(final String pFilenameZip,
			final DocumentContentNeeded4 pDocumentContentNeeded) {
		int counter = sCounterMod + 39;
		int counterMod = counter % 128;
		sCounter = counterMod;
		if (counter % 2 == 0) {
			int unreachable = 91 / 0;
		}
		if (pFilenameZip == null) {
			counterMod += 67;
			sCounterMod = counterMod % 128;
			SIGNificantLog
					.e("Significant",
							"DocumentImage, SendDocumentZip, No Document zip-file to send. unable to find files",
							null);
			SIGNificantToast.makeText(AppContext.mContext,
					R.string.error_no_file_2_send, Toast.LENGTH_LONG).show();
			return;
		}
		// Only Save4Send and SaveOnly are accepted. Any other mode shows an export error and
		// nothing is shared.
		if (pDocumentContentNeeded != DocumentContentNeeded4.Save4Send
				&& pDocumentContentNeeded != DocumentContentNeeded4.SaveOnly) {
			SIGNificantLog.e("Significant",
					"DocumentImage, SendDocumentZip, wrong document content mode", null);
			SIGNificantToast.makeText(AppContext.mContext,
					R.string.error_export_document, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		String callbackIntentTitle = AppContext.mCurrentActivity
				.getString(R.string.opt_send_title) + ":";
		intent.setType("text/plain");
		intent.putExtra("android.intent.extra.SUBJECT",
				GeneralUtils.getEmailSubjectText());
		intent.putExtra("android.intent.extra.TEXT",
				GeneralUtils.getEmailBodyText());
		SIGNificantLog.i("Significant",
				"DocumentImage, SendDocument, attache file://" + pFilenameZip
						+ " zur mail!");
		SIGNificantFileProvider.prepareSendIntentForShareFile(intent, new File(
				pFilenameZip));
		boolean callbackReturnValue = SdkEventListenerWrapper.sharedInstance()
				.onSendDocument(intent);
		// If the listener consumed the intent, no chooser or activity is started.
		if (callbackReturnValue) {
			return;
		}
		if (intent.getPackage() == null) {
			int counter2 = sCounterMod + 43;
			sCounter = counter2 % 128;
			AppContext.mCurrentActivity.startActivity(Intent.createChooser(
					intent, callbackIntentTitle));
		} else {
			try {
				AppContext.mCurrentActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
				SIGNificantLog
						.e("Significant",
								"DocumentImage, SendDocument, startActivity didn't find the Activity supplied by the Callback onSendDocument!",
								e);
				SdkEventListenerWrapper
						.sharedInstance()
						.onSDKError(
								ApplicationEventListener.SDKError.ActivityNotFound,
								e, null);
			}
		}
	}

	/**
	 * Clears the document view and shows a background image instead. Passing true for
	 * pClearAktWorkstep also drops the current workstep document.
	 */
	public static void detachDocumentFromView(final boolean pClearAktWorkstep,
			final int pResIDBackgroundBitmap) {
		if (pClearAktWorkstep) {
			int counter = sCounterMod + 99;
			sCounter = counter % 128;
			mWorkstepDocument = null;
		}
		if (AppMembers.sDocumentView != null) {
			SIGNificantLog
					.d("DocumentImage, detachDocumentFromView, detache View!");
			// Open editors are closed before the view is reset, so that no editor keeps working on
			// pages that are about to disappear.
			closeAllEditors(EditMode.none, false);
			File fileWorkstepDocLinks = new File(
					AppContext.mContext.getFilesDir(), "recentWorkstepDocLinks");
			// Page bitmaps are deleted only when there is no document list and no recent-links
			// file. Otherwise the bitmaps may still be needed, so only the references are dropped.
			if (mWorkstepDocumentList == null) {
				int counter = sCounterMod + 85;
				sCounter = counter % 128;
				if (!fileWorkstepDocLinks.exists()) {
					int counter2 = sCounterMod + 57;
					sCounter = counter2 % 128;
					SIGNificantLog
							.d("DocumentImage, cleanUpView, dumpe und l\u00f6sche alle alten backgroundbitmaps!");
					TouchImageViewPager documentView = AppMembers.sDocumentView;
					documentView
							.setBitmapRefVector(DocumentImage
									.deleteBitmapRefVector(documentView
											.getBitmapRefVector()));
				} else {
					SIGNificantLog
							.d("DocumentImage, cleanUpView, nulle nur alle alten backgroundbitmaps und l\u00f6sche sie nicht!");
				}
			} else {
				SIGNificantLog
						.d("DocumentImage, cleanUpView, nulle nur alle alten backgroundbitmaps und l\u00f6sche sie nicht!");
			}
			int resIdBackgroundBitmap = pResIDBackgroundBitmap;
			// The value -1 selects the idle logo that matches the app type, and marks the
			// background as Idle.
			if (resIdBackgroundBitmap == -1) {
				if (AppContext.isClientApp()) {
					int counter = sCounter + 121;
					sCounterMod = counter % 128;
					if (counter % 2 != 0) {
						throw null;
					}
					resIdBackgroundBitmap = R.drawable.logo_idle_significant;
				} else {
					resIdBackgroundBitmap = R.drawable.logo_idle_evberel;
				}
				AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Idle;
			} else if (resIdBackgroundBitmap == R.raw.import_help) {
				int counter = sCounter + 65;
				sCounterMod = counter % 128;
				AppMembers.sDocumentView.mBackgroundImageType = BackgroundImageType.Help;
			}
			Bitmap bitmapBackground = BitmapFactory.decodeResource(
					AppContext.mResources, resIdBackgroundBitmap);
			// When the idle logo is disabled, the logo bitmap is freed and replaced by an empty
			// ARGB_8888 bitmap of the same size. This keeps the page dimensions unchanged.
			if (!AppContext.mResources
					.getBoolean(R.bool.pref_default_show_idle_logo)
					&& AppMembers.sDocumentView.mBackgroundImageType == BackgroundImageType.Idle) {
				int counter = sCounterMod + 81;
				sCounter = counter % 128;
				if (counter % 2 == 0) {
					int width = bitmapBackground.getWidth();
					int height = bitmapBackground.getHeight();
					Bitmaps.dumpBitmap(bitmapBackground);
					Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					throw null;
				}
				int width = bitmapBackground.getWidth();
				int height = bitmapBackground.getHeight();
				Bitmaps.dumpBitmap(bitmapBackground);
				bitmapBackground = Bitmap.createBitmap(width, height,
						Bitmap.Config.ARGB_8888);
			}
			// The view is reset to one page: a single background bitmap, with page index 1 of 1.
			AppMembers.sDocumentView.setBitmapRefVector(new Vector<>());
			AppMembers.sDocumentView
					.setAdapter(new TouchImageViewPagerAdapter(bitmapBackground));
			AppMembers.sDocumentView.setAktBitmapIndex(1, 1);
			// All overlays (rects, picture rects, text annotations, form groups, reading rects)
			// are replaced with empty lists, so nothing from the old document is drawn over the
			// background.
			AppMembers.sDocumentView.mRects = new ArrayList<>();
			AppMembers.sDocumentView.mPictureRects = new ArrayList<>();
			AppMembers.sDocumentView.mTextAnnotations = new ArrayList<>();
			AppMembers.sDocumentView
					.setPdfFormsGroups(new ArrayList<>());
			AppMembers.sDocumentView.mReadingRects = new ArrayList<>();
			AppContext.getDocumentImage().refreshDocumentTitle();
			AppContext.getDocumentImage().setWorkstepIconsVisibility(false);
			// The value -1 for both arguments updates the navigation bar as if no document were
			// loaded.
			DocumentImage.updateNavigationBar(-1, -1);
			if (NavigationDrawerHandler.sharedInstance().mNavigationDrawer != null) {
				int counter = sCounter + 121;
				sCounterMod = counter % 128;
				if (counter % 2 != 0) {
					NavigationDrawerHandler.sharedInstance().mNavigationDrawer
							.reset();
					throw null;
				}
				NavigationDrawerHandler.sharedInstance().mNavigationDrawer
						.reset();
			}
		}
	}

	/**
	 * Finishes a workstep. A null id means the current document, and an unknown id is logged and
	 * ignored.
	 */
	static void finishWorkstep_v1(final String pWorkstepId) {
		WorkstepDocument workstepDocument;
		if (pWorkstepId != null) {
			workstepDocument = findWorkstepDocumentById(pWorkstepId);
			if (workstepDocument == null) {
				SIGNificantLog
						.e("finishWorkstep: There is no workstep with workstepId: "
								+ pWorkstepId, null);
				return;
			}
		} else {
			workstepDocument = mWorkstepDocument;
			if (workstepDocument == null) {
				return;
			}
		}
		// Finishing goes ahead only when the policy explicitly allows FinishDocument. Each link in
		// the chain may be null.
		if (workstepDocument.mWorkstepInfo != null
				&& workstepDocument.mWorkstepInfo.mPolicyInfo != null
				&& workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions != null
				&& workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions
						.get(CurrentPossibleActionTypes.FinishDocument)) {
			WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
			workstepWebserviceRequestData.mWebServiceCall = WebServiceCall.FinishWorkstep_v2;
			workstepWebserviceRequestData.mTextAnnotations = AppMembers.sDocumentView.mTextAnnotations;
			// A client app that is online and holding a non-syncable workstep finishes on the
			// server through a background FinishWorkstep_v2 task. All other cases finish offline
			// below.
			if (!AppMembers.sIsOffline && workstepDocument.isNotSyncable()) {
				int counter = sCounterMod + 105;
				sCounter = counter % 128;
				if (AppContext.isClientApp()) {
					AppMembers.sOfflineResult = null;
					// Any earlier web service task is removed before the new one is created and
					// stored in the same static field.
					DocumentImage.mAsyncWebServiceTask = GeneralUtils
							.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
					SIGNificantLog
							.d("FinishWorkstep_v1, start des backgroundtasks!");
					DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(
							DocumentImage.sConfigChangeAwareAsyncTaskHandler);
					DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument
							.getWorkstepIdOnServer();
					// Authentication and the URL prefix are set on the shared web service before
					// the task is given that service.
					WebService.setAuthInRequestHeaderProperties(
							workstepDocument.mURLpre,
							workstepDocument.mServerUsername,
							workstepDocument.mServerPassword,
							workstepDocument, false);
					AppMembers.sWebService
							.setRequestHeaderPropertiesAndCustomQueryParams(
									AppMembers.sRequestHeaderProperties,
									AppMembers.sCustomQueryParams);
					AppMembers.sWebService
							.setURLpre(workstepDocument.mURLpre);
					DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
					DocumentImage.mAsyncWebServiceTask
							.setTransactionInformationXMLString(new TransactionInformation(
									workstepDocument).toXMLString());
					DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources
							.getString(R.string.progressDialogFinishWorkstep_v1Message);
					DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources
							.getString(R.string.progressDialogFinishWorkstep_v1Title);
					DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = new ArrayList<>();
					DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
							.add(workstepWebserviceRequestData);
					DocumentImage.mAsyncWebServiceTask
							.execute(new WebServiceCall[]{WebServiceCall.FinishWorkstep_v2});
					return;
				}
			}
			File flExportDirOfflineStandalonePDF = AbsoluteFile
					.getAbsoluteInternalAppDirPath2StandalonePDF(workstepDocument
							.getWorkstepId());
			File fileOfflineBitmap2Read = new File(
					flExportDirOfflineStandalonePDF,
					workstepDocument.getLastOfflineFileName() + ".pdf");
			// The annotations are copied before offlineTextAnnotate runs, so the standalone step
			// still sees the original list.
			ArrayList textAnnotationsTemp = new ArrayList<>(
					workstepWebserviceRequestData.mTextAnnotations);
			TextAnnotateHandler.offlineTextAnnotate(
					workstepWebserviceRequestData, workstepDocument);
			if (AppContext.isStandaloneApp()) {
				int counter = sCounterMod + 105;
				sCounter = counter % 128;
				if (counter % 2 == 0) {
					int unreachable = 74 / 0;
				}
				// A standalone app writes the text annotations into the PDF. The input and output
				// are the same file path.
				if (!textAnnotationsTemp.isEmpty()) {
					File fileSigDoc = new File(flExportDirOfflineStandalonePDF,
							workstepDocument.getLastOfflineFileName()
									+ ".pdf");
					try {
						StandaloneWorkstepHandler.textAnnotateDocument(
								fileOfflineBitmap2Read,
								workstepDocument.getDocument().mDocumentPassword,
								true, textAnnotationsTemp, fileSigDoc);
					} catch (Exception e) {
						// If writing the annotations fails, an error dialog is shown and the
						// workstep is undone on the UI thread. The code then still continues to
						// offlineFinish.
						e.printStackTrace();
						DialogHelper.removeProgressDialog();
						Bundle bundle = new Bundle();
						bundle.putString(
								"TITLETEXT",
								AppContext.mResources
										.getString(R.string.error_generic));
						bundle.putString(
								"MESSAGETEXT",
								AppContext.mResources
										.getString(R.string.error_textannot_standalone_workstep));
						DialogHandler.getInstance().showGenericDialog(
								GenericSimpleDialog.DialogType.TOTALLY_GENERIC,
								bundle);
						AppContext.mCurrentActivity
								.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										undoWorkstep_v1();
									}
								});
					}
				}
			}
			offlineFinish(workstepWebserviceRequestData, workstepDocument);
			// The thumbnails show only the current document, so they are refreshed only when the
			// finished workstep is that document.
			if (workstepDocument == mWorkstepDocument) {
				int counter = sCounterMod + 109;
				sCounter = counter % 128;
				ThumbnailListView thumbnailListView = ThumbnailHandler.sharedInstance().mThumbnailListView;
				if (counter % 2 == 0) {
					int unreachable = 62 / 0;
				}
				if (thumbnailListView != null) {
					ThumbnailHandler.sharedInstance().mThumbnailListView
							.update();
				}
			}
			int counter = sCounter + 85;
			sCounterMod = counter % 128;
			if (counter % 2 != 0) {
				throw null;
			}
			return;
		}
		// If the policy data is present but finishing is not allowed, this is logged separately
		// from the case where the policy data is missing.
		if (workstepDocument.mWorkstepInfo != null
				&& workstepDocument.mWorkstepInfo.mPolicyInfo != null
				&& workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions != null) {
			SIGNificantLog
					.e("finishWorkstep: Workstep is not allowed to be finished, maybe it is already finished or not all required tasks are done.",
							null);
			return;
		}
		SIGNificantLog
				.e("finishWorkstep: There was a problem finishing the workstep, because not all workstep related variables are set.",
						null);
	}

    /**
     * Method for rejecting a workstep. If no workstep id is given, the current workstep is rejected.
     *
     * @param aWorkstepId
     */
    static void rejectWorkstep_v1(String aWorkstepId, String aRejectReason) {
        WorkstepDocument workstepDocument;
        if (aWorkstepId != null) {
            workstepDocument = findWorkstepDocumentById(aWorkstepId);
            if (workstepDocument == null) {
                SIGNificantLog.e("rejectWorkstep: There is no workstep with workstepId: ".concat(String.valueOf(aWorkstepId)), null);
                return;
            }
        } else {
            workstepDocument = mWorkstepDocument;
            if (workstepDocument == null) {
                return;
            }
        }

        // Rejecting is allowed only when the policy lists RejectWorkstep as a current possible
        // action; any missing link in this chain falls through to the error logs below.
        if (workstepDocument.mWorkstepInfo != null && workstepDocument.mWorkstepInfo.mPolicyInfo != null
                && workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions != null
                && workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.RejectWorkstep).booleanValue()) {
            WorkstepWebserviceRequestData workstepRequestData = new WorkstepWebserviceRequestData();
            workstepRequestData.mWebServiceCall = WebServiceCall.RejectWorkstep_v2;
            workstepRequestData.mRejectReason = aRejectReason;

            // Server reject happens only when online, the document is not syncable and the app is
            // a client app; in every other case the reject is recorded offline instead.
            if (!AppMembers.sIsOffline && workstepDocument.isNotSyncable() && AppContext.isClientApp()) {
                // The previous background task is removed first, so only one web service task is
                // held in DocumentImage.mAsyncWebServiceTask at a time.
                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                SIGNificantLog.d("RejectWorkstep_v1, start des backgroundtasks!");

                // The offline result is cleared so that the task's result handler does not see a
                // stale result from an earlier offline action.
                AppMembers.sOfflineResult = null;

                DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                DocumentImage.mAsyncWebServiceTask.mWorkstepId = workstepDocument.getWorkstepIdOnServer();

                // Auth headers must be set before the shared web service copies
                // AppMembers.sRequestHeaderProperties on the next line, otherwise the request
                // would carry the previous workstep's credentials.
                WebService.setAuthInRequestHeaderProperties(workstepDocument.mURLpre, workstepDocument.mServerUsername, workstepDocument.mServerPassword, workstepDocument, false);
                AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
                AppMembers.sWebService.setURLpre(workstepDocument.mURLpre);
                DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

                TransactionInformation tansactionInfo = new TransactionInformation(workstepDocument);
                DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(tansactionInfo.toXMLString());

                DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogRejectWorkstep_v1Message);
                DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogRejectWorkstep_v1Title);

                ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataList = new ArrayList<>();
                workstepWebserviceRequestDataList.add(workstepRequestData);
                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataList;

                DocumentImage.mAsyncWebServiceTask.execute(new WebServiceCall[]{WebServiceCall.RejectWorkstep_v2});
                return;
            }

            offlineReject(workstepRequestData, workstepDocument);
            return;
        }

        // The same chain is checked again only to pick the log message: a complete chain means the
        // action was refused, an incomplete one means the workstep was not fully loaded.
        if (workstepDocument.mWorkstepInfo != null && workstepDocument.mWorkstepInfo.mPolicyInfo != null
                && workstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions != null) {
            SIGNificantLog.e("rejectWorkstep: Workstep is not allowed to be rejected, maybe it is already finished/rejected.", null);
            return;
        }
        SIGNificantLog.e("rejectWorkstep: There was a problem rejecting the workstep, because not all workstep related variables are set.", null);
    }

    public static void undoWorkstep_v1(WorkstepDocument aWorkstepDocument) {
        if (aWorkstepDocument == null) {
            return;
        }

        // Undo is refused while the workstep is syncing, and the dialog at the end of the method
        // is shown instead.
        SyncState syncState = SyncStateManager.sharedInstance().getSyncstateOfWorkstepByWorkstepId(aWorkstepDocument.getWorkstepId());
        if (syncState != SyncState.syncing) {
            WorkstepDocument reloadedWS = null;

            // In the standalone app the PDF written for the last offline state is deleted before
            // either undo path runs.
            if (AppContext.isStandaloneApp()) {
                File workDir = AbsoluteFile.getAbsoluteInternalAppDirPath2StandalonePDF(aWorkstepDocument.getWorkstepId());
                String fileName = aWorkstepDocument.getLastOfflineFileName() + ".pdf";
                File oldStandaloneFile = new File(workDir, fileName);

                if (oldStandaloneFile.exists()) {
                    oldStandaloneFile.delete();
                }
            }
            if (aWorkstepDocument.isOnline()) {
                SIGNificantLog.d("UndoWorkstep_v1, start des backgroundtasks!");

                WorkstepWebserviceRequestData workstepRequestData = new WorkstepWebserviceRequestData();
                workstepRequestData.mWebServiceCall = WebServiceCall.UndoLastAction_v2;

                if (!AppContext.isStandaloneApp()) {
                    workstepRequestData.generateTransactionInformation(aWorkstepDocument);
                }

                aWorkstepDocument.setWorkstepWebserviceRequestData(workstepRequestData);

                // If the undone workstep is the one on screen, the current page's view state is
                // saved before the request is sent, so the server sees the latest edits.
                if (aWorkstepDocument.getWorkstepId().equals(mWorkstepDocument.getWorkstepId())) {
                    // The pair's key is passed as the second page argument and its value as the
                    // first, matching the parameter order of
                    // updateWorkstepDocumentFromViewAndSave.
                    SIGNificantDataPair<Integer, Integer> ret = mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

                    updateWorkstepDocumentFromViewAndSave(mWorkstepDocument, ret.getValue(), ret.getKey());
                }

                AppMembers.sOfflineResult = null;

                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                DocumentImage.mAsyncWebServiceTask.mWorkstepId = aWorkstepDocument.getWorkstepIdOnServer();

                WebService.setAuthInRequestHeaderProperties(aWorkstepDocument.mURLpre, aWorkstepDocument.mServerUsername, aWorkstepDocument.mServerPassword, aWorkstepDocument, false);
                AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
                AppMembers.sWebService.setURLpre(aWorkstepDocument.mURLpre);
                DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

                TransactionInformation tansactionInfo = new TransactionInformation(aWorkstepDocument);
                DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(tansactionInfo.toXMLString());

                DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogUndoWorkstep_v1Message);
                DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogUndoWorkstep_v1Title);
                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = new ArrayList<>();
                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList.add(workstepRequestData);

                DocumentImage.mAsyncWebServiceTask.execute(new WebServiceCall[]{WebServiceCall.UndoLastAction_v2});
            } else {
                // handling offline undo.
                // We have to replace the last offline file with the previous one and display it again.

                AppMembers.sOfflineResult = WebServiceResult.UndoneLastAction_v1;

                // Offline undo deletes the current state's file and pops its name, so
                // getPath4Saving2Disk then points at the previous state.
                aWorkstepDocument.removeFromDisk();
                aWorkstepDocument.mOfflineFilenames.pop();

                String path2Workstep = aWorkstepDocument.getPath4Saving2Disk();
                reloadedWS = WorkstepDocumentHandler.loadWorkstepDocumentfromFile(path2Workstep);
                // A null reload means there is no earlier saved state, so the document is reset to
                // its freshly loaded form.
                if (reloadedWS == null) {
                    // no previous state on disk, so reinitialise the WorkstepDocument.
                    aWorkstepDocument.removeOldOfflineFiles();
                    aWorkstepDocument.mOfflineFilenames.clear();
                    aWorkstepDocument.mWorkstepInfo = null;
                    aWorkstepDocument.mImagesDownloadCompleted = false;
                    aWorkstepDocument.mHasAnyImageDocIdLoaded = false;
                    aWorkstepDocument.mRects = new ArrayList<>();
                    aWorkstepDocument.mPictureRects = new ArrayList<>();
                    aWorkstepDocument.mBitmapRefVector = null;
                    aWorkstepDocument.mReadingRects = new ArrayList<>();
                    aWorkstepDocument.setTextAnnotations(new ArrayList<>());
                    aWorkstepDocument.reset(true, true);

                    // only change the values on screen when this workstep is actually the one,
                    // which is shown in the user interface.
                    if (aWorkstepDocument.getWorkstepId().equals(mWorkstepDocument.getWorkstepId())) {
                        if (!AppContext.isStandaloneApp()) {
                            // The stored URL prefix is split into parts, falling back to the
                            // default server URL, because the workstep must be loaded again from
                            // the server.
                            Bundle urlParts = CheckString.splitUrlPre(aWorkstepDocument.mURLpre,
                                    AppContext.mResources.getString(R.string.pref_default_server4_url));

                            String protocol = urlParts.getString("protocol");
                            String server = urlParts.getString("server");
                            String portString = urlParts.getString("port");
                            // A missing, empty or unparsable port gives 0; for example "8080"
                            // gives 8080 and "abc" gives 0.
                            int port = 0;
                            try {
                                if (null == portString || portString.isEmpty()) {
                                    // 0 if no port was set.
                                    port = 0;
                                } else {
                                    port = Integer.parseInt(portString);
                                }
                            } catch (Exception e) {
                                // invalid port, so 0 is used.
                                port = 0;
                            }

                            String path = urlParts.getString("path");

                            ArrayList<String> workstepIdList = new ArrayList<String>();
                            workstepIdList.add(aWorkstepDocument.getWorkstepIdOnServer());

                            ArrayList<Folder> folderList = new ArrayList<Folder>();
                            folderList.add(aWorkstepDocument.mFolder);

                            WorkstepDocumentHandler.loadWorkstepsFromNewWorkstepList(workstepIdList, folderList, server, port, protocol, path, false);
                        }
                        WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
                        // Both branches report the undo with the id of the workstep on screen, not
                        // the id of the undone one.
                        SdkEventListenerWrapper.sharedInstance().onWorkstepUndone(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), false);
                    } else {
                        SdkEventListenerWrapper.sharedInstance().onWorkstepUndone(WorkstepDocumentHandler.mWorkstepDocument.getWorkstepId(), false);
                        // A workstep that is not on screen only has its workstep information
                        // requested again.
                        WorkstepDocumentHandler.getWorkstepInformation_v1(aWorkstepDocument);
                    }

                } else {
                    // We have to initialize all OnScreenValue lists of PdfFormsGroups, because
                    // otherwise, if you enter a text in
                    // a DatePdfFormControl and press undo without entering pressing done on
                    // keyboard, you'll not see, that the value of
                    // the pdf form has been changed again to the old one.
                    if (reloadedWS.mWorkstepInfo != null) {
                        // This reads mPdfForms without a null check, so it assumes a loaded
                        // workstep info always has a forms object.
                        if (reloadedWS.mWorkstepInfo.mPdfForms.getPdfFormsGroups() != null) {
                            for (PdfFormsGroup pdfFormsGroup : reloadedWS.mWorkstepInfo.mPdfForms.getPdfFormsGroups()) {
                                pdfFormsGroup.initOnScreenValues();
                            }
                        }
                    }
                    // indexOf falls back to a lookup by workstep id when the list holds a
                    // different instance for the same workstep.
                    int index = WorkstepDocumentHandler.mWorkstepDocumentList.indexOf(aWorkstepDocument);
                    if (index == -1) {
                        index = getWorkstepDocumentListIndexByWorkstepId(aWorkstepDocument.getWorkstepId());
                    }
                    // The reloaded document replaces the old one in the list, and the local
                    // variable is rebound so that the check below compares the reloaded document.
                    WorkstepDocumentHandler.mWorkstepDocumentList.set(index, reloadedWS);
                    aWorkstepDocument = reloadedWS;

                    // The offline result is passed to the same handler an async task would use, so
                    // offline and online undo finish through the same path.
                    DocumentImage.sConfigChangeAwareAsyncTaskHandler.handleAsyncTaskResult(AppMembers.sOfflineResult, mWorkstepDocument);
                }
            }

            // refresh the user interface and cancel autostepping if necessary.
            if (!aWorkstepDocument.getWorkstepId().equals(mWorkstepDocument.getWorkstepId())) {
                return;
            }

            // Both running and paused autostepping are cancelled, because the undone state may no
            // longer match the autostep position.
            if (AutoSteppingHandler.sAutostepping) {
                AutoSteppingHandler.autoStepCanceled();
            } else if (AutoSteppingHandler.sAutosteppingPaused) {
                AutoSteppingHandler.autoStepCanceled();
            }

            NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();

            if (null != ThumbnailHandler.sharedInstance().mThumbnailListView) {
                ThumbnailHandler.sharedInstance().mThumbnailListView.update();
            }

            AppMembers.sDocumentView.unsetAllRects();
            return;
        }

        DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NO_UNDO_WORKSTEP_IS_SYNCING);
    }

    /**
     * Method for accepting or declining a workstep agreement.
     */
    public static void processWorkstepAgreement(boolean anAcceptAgreement, String aRejectReason) {
        if (WorkstepDocumentHandler.mWorkstepDocument == null) {
            return;
        }

        // Agreements are sent only in the client app and only once;
        // workstepAgreementAlreadyProcessed shows a toast when they were already accepted or
        // declined.
        if (!AppContext.isStandaloneApp() && !workstepAgreementAlreadyProcessed()) {
            WebServiceCall webServiceCall = WebServiceCall.DeclineWorkstepAgreement_v1;
            if (anAcceptAgreement) {
                webServiceCall = WebServiceCall.AcceptWorkstepAgreement_v1;
            }

            // When offline or syncable, the agreement is completed locally and no web service task
            // is started.
            if (AppMembers.sIsOffline || !WorkstepDocumentHandler.mWorkstepDocument.isNotSyncable()) {
                // This assumes mWorkstepInfo is set, as workstepAgreementAlreadyProcessed above
                // has already read it.
                WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.offlineCompleteReadAgreement(webServiceCall, anAcceptAgreement, aRejectReason);
                return;
            }

            SIGNificantDataPair<Integer, Integer> ret = WorkstepDocumentHandler.mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());

            // The visible page is saved before the task starts, so that local edits are included
            // in the transaction information built below.
            updateWorkstepDocumentFromViewAndSave(WorkstepDocumentHandler.mWorkstepDocument, ret.getValue(), ret.getKey());

            final String tag = "syncWorkstepAgreement";

            DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
            SIGNificantLog.d(tag + ", start des backgroundtasks!");

            AppMembers.sOfflineResult = null;

            DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
            DocumentImage.mAsyncWebServiceTask.mWorkstepId = WorkstepDocumentHandler.mWorkstepDocument.getWorkstepIdOnServer();

            WebService.setAuthInRequestHeaderProperties(WorkstepDocumentHandler.mWorkstepDocument.mURLpre, WorkstepDocumentHandler.mWorkstepDocument.mServerUsername, WorkstepDocumentHandler.mWorkstepDocument.mServerPassword, WorkstepDocumentHandler.mWorkstepDocument, false);
            AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
            AppMembers.sWebService.setURLpre(WorkstepDocumentHandler.mWorkstepDocument.mURLpre);
            DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;

            TransactionInformation tansactionInfo = new TransactionInformation(WorkstepDocumentHandler.mWorkstepDocument);
            DocumentImage.mAsyncWebServiceTask.setTransactionInformationXMLString(tansactionInfo.toXMLString());

            DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources.getString(R.string.progressDialogAgreementTaskMessage);
            DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources.getString(R.string.progressDialogAgreementTaskTitle);

            WorkstepWebserviceRequestData workstepWebserviceRequestData = new WorkstepWebserviceRequestData();
            workstepWebserviceRequestData.mWebServiceCall = webServiceCall;
            workstepWebserviceRequestData.mRejectReason = aRejectReason;
            workstepWebserviceRequestData.generateTransactionInformation(WorkstepDocumentHandler.mWorkstepDocument);

            ArrayList<WorkstepWebserviceRequestData> workstepWebserviceRequestDataList = new ArrayList<WorkstepWebserviceRequestData>();
            workstepWebserviceRequestDataList.add(workstepWebserviceRequestData);

            DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = workstepWebserviceRequestDataList;

            DocumentImage.mAsyncWebServiceTask.execute(new WebServiceCall[]{webServiceCall});
        }
    }

    /**
     * Returns true only for Accepted or Declined; a missing entry or any other value counts as not
     * yet processed.
     */
    public static boolean workstepAgreementAlreadyProcessed() {
        // This requires mWorkstepDocument and its workstep info to be set; the callers check only
        // the document itself.
        WorkstepAgreementEnum alreadyProcessed = (WorkstepAgreementEnum) WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mWorkstepStatus.get(WorkstepStatusTypes.workstepAgreementAccepted);
        if (alreadyProcessed != null) {
            if (alreadyProcessed != WorkstepAgreementEnum.Accepted && alreadyProcessed != WorkstepAgreementEnum.Declined) {
                return false;
            }
            // The duration argument 1 is the value of Toast.LENGTH_LONG.
            SIGNificantToast.makeText(AppContext.mContext, AppContext.mResources.getString(R.string.toast_agreement_already_accepted_declined), 1).show();
            return true;
        }
        return false;
    }


    // counters updated along the call paths; an odd result on some checks aborts with an exception
    private static int sCounterAll = 0;

    public static void undoWorkstep_v1() {
        int ns = sCounter + 93;
        sCounterAll = ns % 128;
        if (ns % 2 != 0) {
            throw new NullPointerException();
        }
        if (mWorkstepDocument == null) return;
        boolean canUndo;
        // Undo is refused only while this workstep is in the syncing state. Every other sync state
        // allows it.
        if(SyncState.syncing == SyncStateManager.sharedInstance()
                .getSyncstateOfWorkstepByWorkstepId(mWorkstepDocument.getWorkstepId())) {
            canUndo = false;
        } else {
            canUndo = true;
        }
        if (canUndo) { // no undo while the workstep is syncing
            if (AppContext.isStandaloneApp()) {
                File dirpath = AbsoluteFile
                        .getAbsoluteInternalAppDirPath2StandalonePDF(mWorkstepDocument
                                .getWorkstepId());
                // The file name comes from the last offline save, so it has to be read before any
                // undo step pops that name from mOfflineFilenames.
                File targetPDFfile = new File(dirpath, mWorkstepDocument
                        .getLastOfflineFileName() + ".pdf");
                if (targetPDFfile.exists()) {
                    ns = sCounterAll + 17;
                    sCounter = ns % 128;
                    if (ns % 2 == 0) {
                        targetPDFfile.delete();
                        throw new NullPointerException();
                    }
                    targetPDFfile.delete();
                }
            }
            if (mWorkstepDocument.isOnline()) {
                SIGNificantLog.d("UndoWorkstep_v1, start des backgroundtasks!");

                WorkstepWebserviceRequestData wp = new WorkstepWebserviceRequestData();
                wp.mWebServiceCall = WebServiceCall.UndoLastAction_v2;
                if (!AppContext.isStandaloneApp()) {
                    ns = sCounter + 17;
                    sCounterAll = ns % 128;
                    wp.generateTransactionInformation(mWorkstepDocument);
                }
                mWorkstepDocument.setWorkstepWebserviceRequestData(wp);
                // The pager position is turned into a document reference and page number. The
                // current view state is saved into the document before the undo request is built.
                SIGNificantDataPair<Integer, Integer> docIndexAndPage = mWorkstepDocument.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
                updateWorkstepDocumentFromViewAndSave(mWorkstepDocument, docIndexAndPage.getValue(), docIndexAndPage.getKey());

                AppMembers.sOfflineResult = null;
                // Any running web service task is removed before a new one replaces it, so only
                // one task holds the shared handler at a time.
                DocumentImage.mAsyncWebServiceTask = GeneralUtils.removeAsyncWebServiceTask(DocumentImage.mAsyncWebServiceTask);
                DocumentImage.mAsyncWebServiceTask = new ConfigChangeAwareAsyncTaskGeneral(DocumentImage.sConfigChangeAwareAsyncTaskHandler);
                DocumentImage.mAsyncWebServiceTask.mWorkstepId = mWorkstepDocument
                        .getWorkstepIdOnServer();
                // Auth headers are written into the shared AppMembers properties first. The next
                // line copies them into the shared WebService, so this order matters.
                WebService.setAuthInRequestHeaderProperties(
                        mWorkstepDocument.mURLpre,
                        mWorkstepDocument.mServerUsername,
                        mWorkstepDocument.mServerPassword,
                        mWorkstepDocument, false);
                AppMembers.sWebService.setRequestHeaderPropertiesAndCustomQueryParams(AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
                AppMembers.sWebService.setURLpre(mWorkstepDocument.mURLpre);
                DocumentImage.mAsyncWebServiceTask.mWebService = AppMembers.sWebService;
                DocumentImage.mAsyncWebServiceTask
                        .setTransactionInformationXMLString(new TransactionInformation(
                                mWorkstepDocument).toXMLString());

                DocumentImage.mAsyncWebServiceTask.mProgressDialogMessage = AppContext.mResources
                        .getString(R.string.progressDialogUndoWorkstep_v1Message);
                DocumentImage.mAsyncWebServiceTask.mProgressDialogTitle = AppContext.mResources
                        .getString(R.string.progressDialogUndoWorkstep_v1Title);
                // The task gets a fresh single-entry list holding the same request data that was
                // attached to the document.
                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList = new ArrayList<WorkstepWebserviceRequestData>();
                DocumentImage.mAsyncWebServiceTask.mWorkstepWebserviceRequestDataArrayList
                        .add(wp);
                DocumentImage.mAsyncWebServiceTask
                        .execute(WebServiceCall.UndoLastAction_v2);
            } else {
                // The offline result is set before the reload, because handleAsyncTaskResult in
                // the else branch reads it. The online branch clears it instead.
                AppMembers.sOfflineResult = WebServiceResult.UndoneLastAction_v1;
                mWorkstepDocument.removeFromDisk();
                // Drops the newest saved state so that getPath4Saving2Disk below points at the
                // previous one. This relies on removeFromDisk having already deleted the files of
                // that newest state.
                mWorkstepDocument.mOfflineFilenames.pop();
                WorkstepDocument wd2 = WorkstepDocumentHandler
                        .loadWorkstepDocumentfromFile(mWorkstepDocument
                                .getPath4Saving2Disk());

                // A null result means there is no earlier saved state to go back to. The document
                // is then cleared to a blank state, and in the non-standalone app the workstep is
                // fetched again from the server.
                if (wd2 == null) {
                    mWorkstepDocument.removeOldOfflineFiles();
                    mWorkstepDocument.mOfflineFilenames.clear();
                    mWorkstepDocument.mWorkstepInfo = null;
                    mWorkstepDocument.mImagesDownloadCompleted = false;
                    mWorkstepDocument.mHasAnyImageDocIdLoaded = false;
                    mWorkstepDocument.mRects = new ArrayList<>();
                    mWorkstepDocument.mPictureRects = new ArrayList<>();
                    mWorkstepDocument.mBitmapRefVector = null;
                    mWorkstepDocument.mReadingRects = new ArrayList<>();
                    mWorkstepDocument
                            .setTextAnnotations(new ArrayList<>());
                    mWorkstepDocument.reset(true, true);
                    if (!AppContext.isStandaloneApp()) {
                        ns = sCounterAll + 5;
                        sCounter = ns % 128;
                        Bundle parsedURL = CheckString.splitUrlPre(
                                mWorkstepDocument.mURLpre,
                                AppContext.mResources
                                        .getString(R.string.pref_default_server4_url));
                        String protocol = parsedURL.getString("protocol");
                        String server = parsedURL.getString("server");
                        String temp_port = parsedURL.getString("port");
                        // Port stays 0 when the parsed value is missing or not numeric, because
                        // the parse failure is swallowed.
                        int port = 0;
                        try {
                            port = Integer.parseInt(temp_port);
                        } catch (Exception e) {
                        }
                        String path = parsedURL.getString("path");
                        // Both lists hold exactly one entry each, so the reload covers only this
                        // workstep and its folder.
                        ArrayList<String> W_values = new ArrayList<String>();
                        W_values
                                .add(mWorkstepDocument.getWorkstepIdOnServer());
                        ArrayList<Folder> f_values = new ArrayList<Folder>();
                        f_values.add(mWorkstepDocument.mFolder);
                        WorkstepDocumentHandler.loadWorkstepsFromNewWorkstepList(
                                W_values, f_values, server, port,
                                protocol, path, false);
                    }
                    WorkstepDocumentHandler.loadWorkstepDocumentToScreen(true, false, true);
                    SdkEventListenerWrapper.sharedInstance().onWorkstepUndone(mWorkstepDocument.getWorkstepId(), false);
                } else {
                    if (wd2.mWorkstepInfo != null
                            && wd2.mWorkstepInfo.mPdfForms.getPdfFormsGroups() != null) {
                        for (PdfFormsGroup pdfFormsGroup : wd2.mWorkstepInfo.mPdfForms.getPdfFormsGroups()) {
                            pdfFormsGroup.initOnScreenValues();
                        }
                    }
                    // indexOf matches by object identity or equals. When the list holds a
                    // different instance for the same workstep, the lookup falls back to matching
                    // by workstep id.
                    int wd_dl_index = mWorkstepDocumentList
                            .indexOf(mWorkstepDocument);
                    if (wd_dl_index == -1) {
                        wd_dl_index = WorkstepDocumentHandler
                                .getWorkstepDocumentListIndexByWorkstepId(mWorkstepDocument
                                        .getWorkstepId());
                    }
                    // If neither lookup finds the document, the index stays -1 and set throws. The
                    // caller must make sure mWorkstepDocument belongs to mWorkstepDocumentList.
                    mWorkstepDocumentList.set(wd_dl_index, wd2);
                    // Replacing the shared reference comes before handleAsyncTaskResult, so the
                    // handler sees the reloaded document.
                    mWorkstepDocument = wd2;
                    DocumentImage.sConfigChangeAwareAsyncTaskHandler
                            .handleAsyncTaskResult(AppMembers.sOfflineResult,
                                    mWorkstepDocument);
                    ns = sCounterAll + 19;
                    sCounter = ns % 128;
                }
            }

            // Undoing changes the document under an active or paused auto-stepping run, so that
            // run is cancelled.
            if (AutoSteppingHandler.sAutostepping || AutoSteppingHandler.sAutosteppingPaused) {
                AutoSteppingHandler.autoStepCanceled();
            }

            NavigationDrawerHandler.sharedInstance().updateNavigationDrawer();
            if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) ThumbnailHandler
                    .sharedInstance().mThumbnailListView.update();

            /* removes any active signatures still shown */
            AppMembers.sDocumentView.unsetAllRects();
        } else {
            ns = sCounterAll + 57;
            sCounter = ns % 128;
            DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.NO_UNDO_WORKSTEP_IS_SYNCING);
        }
    }

    /**
     * Returns the first index whose workstep id equals the given id, or -1 when there is none or
     * the list is empty. The list must not be null.
     */
    private static int getWorkstepDocumentListIndexByWorkstepId(String workstpId) {
        int ns = sCounter + 31;
        sCounterAll = ns % 128;
        for (int i = 0; i < mWorkstepDocumentList.size(); i++) {
            ns = sCounter + 15;
            sCounterAll = ns % 128;
            if (ns % 2 != 0) {
                mWorkstepDocumentList.get(i).getWorkstepId().equals(workstpId);
                throw new NullPointerException();
            }
            if (mWorkstepDocumentList.get(i).getWorkstepId()
                    .equals(workstpId)) {
                return i;
            }
        }
        ns = sCounterAll + 9;
        sCounter = ns % 128;
        return -1;
    }

    /**
     * Finishes the current workstep without a server round trip. It saves the view state, marks
     * the workstep info as finished, and stores a new offline copy of the document.
     */
    static void offlineFinish(WorkstepWebserviceRequestData wp,
                              WorkstepDocument wd) {
        SIGNificantDataPair<Integer, Integer> docIndexAndPage = wd.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
        updateWorkstepDocumentFromViewAndSave(wd, docIndexAndPage.getValue(), docIndexAndPage.getKey());

        wp.mWebServiceCall = WebServiceCall.FinishWorkstep_v2;
        boolean isStandaloneApp;
        if (!AppContext.isStandaloneApp()) {
            isStandaloneApp = false;
        } else {
            isStandaloneApp = true;
        }
        if(!isStandaloneApp) {
            int ns = sCounterAll + 113;
            sCounter = ns % 128;
            wp.generateTransactionInformation(wd);
        }
        wd.setWorkstepWebserviceRequestData(wp);
        // This assumes mWorkstepInfo is set. A document with no workstep info would throw here.
        wd.mWorkstepInfo.offlineFinish();
        AppMembers.sDocumentView.setAllReadingRectsRectsIsEnableState(false);
        wd.removeAdhocSignRects();
        wd.removeAdhocPictureRects();
        File dirpath = AbsoluteFile
                .getAbsoluteInternalAppDirPath2StandalonePDF(wd
                        .getWorkstepId());
        // The original PDF path has to be captured before the save, because
        // saveWorkstepDocument2FileWithNewName changes the last offline file name.
        File orignalPDFfile = new File(dirpath, wd.getLastOfflineFileName()
                + ".pdf");
        WorkstepDocumentHandler.saveWorkstepDocument2FileWithNewName(wd);

        if (AppContext.isStandaloneApp()) {
            // The same expression now points at the name created by the save. Copying the old PDF
            // to it keeps a PDF alongside every saved state in the standalone app.
            File targetPDFfile = new File(dirpath, wd.getLastOfflineFileName()
                    + ".pdf");
            try {
                FileHandler.copy(orignalPDFfile, targetPDFfile, false);
            } catch (Exception e) {
                SIGNificantLog
                        .d("offlineFinish: Could not copy PDF file!");
                e.printStackTrace();
            }
        }

        AppMembers.sOfflineResult = WebServiceResult.FinishedWorkstep_v1;
        DocumentImage.sConfigChangeAwareAsyncTaskHandler
                .handleAsyncTaskResult(AppMembers.sOfflineResult, wd);
        int ns = sCounterAll + 51;
        sCounter = ns % 128;
        if (ns % 2 == 0) {
            throw new NullPointerException();
        }
    }

    /**
     * Rejects the workstep without a server round trip. The reject reason is read from the request
     * data before that data is reused for the RejectWorkstep_v2 call.
     */
    public static void offlineReject(WorkstepWebserviceRequestData wp,
                                     WorkstepDocument wd) {
        int ns = sCounter + 95;
        sCounterAll = ns % 128;
        String rejectReason = wp.mRejectReason;
        SIGNificantDataPair<Integer, Integer> docIndexAndPages = wd.getDocRefAndPageNumberForDocumentIndex(AppMembers.sDocumentView.getCurrentItem());
        updateWorkstepDocumentFromViewAndSave(wd, docIndexAndPages.getValue(), docIndexAndPages.getKey());

        wp.mWebServiceCall = WebServiceCall.RejectWorkstep_v2;
        if (!AppContext.isStandaloneApp()) {
            wp.generateTransactionInformation(wd);
        }
        wd.setWorkstepWebserviceRequestData(wp);
        wd.mWorkstepInfo.offlineReject(rejectReason);
        AppMembers.sDocumentView.setAllReadingRectsRectsIsEnableState(false);
        wd.removeAdhocSignRects();
        wd.removeAdhocPictureRects();
        File dirpath = AbsoluteFile
                .getAbsoluteInternalAppDirPath2StandalonePDF(wd
                        .getWorkstepId());
        // As in offlineFinish, this path is taken before the save so that it names the PDF of the
        // previous state.
        File orignalPDFfile = new File(dirpath, wd.getLastOfflineFileName()
                + ".pdf");
        WorkstepDocumentHandler.saveWorkstepDocument2FileWithNewName(wd);

        if (AppContext.isStandaloneApp()) {
            File targetPDFfile = new File(dirpath, wd.getLastOfflineFileName()
                    + ".pdf");
            try {
                FileHandler.copy(orignalPDFfile, targetPDFfile, false);
            } catch (IOException e) {
                SIGNificantLog
                        .d("offlineReject: Could not copy PDF file!");
                e.printStackTrace();
            }
        }

        AppMembers.sOfflineResult = WebServiceResult.RejectedWorkstep_v1;
        DocumentImage.sConfigChangeAwareAsyncTaskHandler
                .handleAsyncTaskResult(AppMembers.sOfflineResult, wd);
        ns = sCounterAll + 71;
        sCounter = ns % 128;
    }

    /**
     * Builds a share intent for the current workstep's document links. It does nothing in the
     * standalone app or when no document is loaded.
     */
    public static void sendWorkstepLinkToIntent() {
        if (AppContext.isStandaloneApp()) return;
        if (mWorkstepDocument == null) return;
        // --- intent
        final Intent sendEmailIntent = new Intent(
                Intent.ACTION_SEND);
        sendEmailIntent.setType("message/rfc822");
        final String subject = mWorkstepDocument.mWorkstepName;
        String docLinks = WorkstepDocumentHandler
                .generateDocumentLinks(mWorkstepDocument);
        String preMessage = "";
        String link;
        final String documentLinkDelimiter = "\u00b0"; // separates pre-message and link
        final String[] preAndMessageLink;
        if (docLinks != null
                && (preAndMessageLink = docLinks.split(documentLinkDelimiter)) != null
                && preAndMessageLink.length > 0) {
            int ns = sCounter + 35;
            sCounterAll = ns % 128;
            if (ns % 2 != 0) {
                preMessage = preAndMessageLink[1];
            } else {
                preMessage = preAndMessageLink[0];
            }
            // If the delimiter is missing, the whole text is used as the pre-message and the link
            // is empty.
            if (preAndMessageLink.length > 1) {
                link = preAndMessageLink[1];
            } else {
                link = "";
            }
        } else {
            link = "";
        }

        // The HTML is converted to styled text with Html.fromHtml before sending, so the mail body
        // carries formatting rather than raw tags.
        final String sendEmailMessage = "<!DOCTYPE html><html><body><p>\n"
                + preMessage
                + "</p><p>\n"
                + link
                + "</p><p>\n"
                + AppContext.mCurrentActivity.getString(R.string.documentName)
                + ": " + subject + "</p>\n"
                + "</body></html>";

        // API 24 added the flag-taking overload of fromHtml. Older versions only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= 24) {
            sendEmailIntent
                    .putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sendEmailMessage,
                            Html.FROM_HTML_MODE_LEGACY));
            int ns = sCounter + 53;
            sCounterAll = ns % 128;
        } else {
            sendEmailIntent
                    .putExtra(Intent.EXTRA_TEXT, Html.fromHtml(sendEmailMessage));

        }
        // The chooser lets the user pick the sending app. startActivity runs on whichever activity
        // is current at this moment.
        AppContext.mCurrentActivity.startActivity(Intent.createChooser(sendEmailIntent,
                AppContext.mCurrentActivity.getText(R.string.opt_send_documentlink_title)
                        + ":"));
    }

    public static void sendDocumentLink() {
        int ns = sCounter + 113;
        sCounterAll = ns % 128;
        WorkstepDocumentHandler.sendWorkstepLinkToIntent();
        ns = sCounterAll + 115;
        sCounter = ns % 128;
    }

    /**
     * determines the retrieval order for the given pages
     * 
     * 1. current page 2. signature pages 3. pdf form field pages 4.
     * reading rect pages 5. all other pages
     * 
     * pages that need no download are removed from the given list first
     * 
     * @param _pagenumbersByDocument
     *            the pages which have to be loaded, pairs of doc reference
     *            number and page index; entries are removed while ordering
     * @param _pagenumber
     *            page we currently are looking at
     * @param docRefNumber
     *            doc reference number of the current page
     * @param _forceReload
     *            if set, only pages with a valid doc id marked for reload
     *            are kept
     * @param document
     *            the workstep document
     * @return the pages in retrieval order
     */
	public static ArrayList<SIGNificantDataPair<Integer, Integer>> findPageOrder4Retrieve(
			ArrayList<SIGNificantDataPair<Integer, Integer>> _pagenumbersByDocument, int _pagenumber, int docRefNumber, boolean _forceReload,
			WorkstepDocument document) {
        // pages that need no download
        ArrayList<SIGNificantDataPair<Integer, Integer>> torem = new ArrayList<SIGNificantDataPair<Integer, Integer>>();
		ArrayList<SIGNificantDataPair<Integer, Integer>> toReturnPageOrderList = new ArrayList<SIGNificantDataPair<Integer,Integer>>();
		
		if(_forceReload)
		{
		    // drop pages with a valid doc id that are not marked for reload
		    for (Iterator<SIGNificantDataPair<Integer, Integer>> iterator = _pagenumbersByDocument.iterator(); iterator.hasNext();) {
                SIGNificantDataPair<Integer, Integer> pair = iterator.next();
                // Pairs hold the doc reference number as key and the page index as value, so the
                // value goes first in this lookup.
                int documentIndexForPageIndexInDocReference = document.getDocumentIndexForPageIndexInDocReference(pair.getValue(), pair.getKey());
                
                BitmapReference ref = document.mBitmapRefVector.get(documentIndexForPageIndexInDocReference);
                if(ref.hasValidDocId() && !ref.isForceReload()) {
                    // The pair is rebuilt from the document index rather than reused, so removeAll
                    // below depends on SIGNificantDataPair equality matching the caller's pairs.
                    torem.add(document.getDocRefAndPageNumberForDocumentIndex(documentIndexForPageIndexInDocReference));
                }
            }
		}
		else
		{
	        for (Iterator<SIGNificantDataPair<Integer, Integer>> iterator = _pagenumbersByDocument.iterator(); iterator.hasNext();) {
                SIGNificantDataPair<Integer, Integer> pair = iterator.next();
                int documentIndexForPageIndexInDocReference = document.getDocumentIndexForPageIndexInDocReference(pair.getValue(), pair.getKey());
                
                // Three reasons drop a page: it is already on disk, it has no doc id to download
                // with, or a task for it is already queued.
                if (document.mBitmapRefVector.get(documentIndexForPageIndexInDocReference).isCached2Disk()) {
                    torem.add(document.getDocRefAndPageNumberForDocumentIndex(documentIndexForPageIndexInDocReference));
                } else if(!document.mBitmapRefVector.get(documentIndexForPageIndexInDocReference).hasValidDocId()) {
                    // pages without a valid doc id are skipped
                    torem.add(document.getDocRefAndPageNumberForDocumentIndex(documentIndexForPageIndexInDocReference));
                } else if (ThreadPool.sharedInstance().taskExists(documentIndexForPageIndexInDocReference+"_"+document.getWorkstepId())) {
                    // a download task for this page already exists
                    torem.add(document.getDocRefAndPageNumberForDocumentIndex(documentIndexForPageIndexInDocReference));
                }
            }
		}

		if (!torem.isEmpty())
			_pagenumbersByDocument.removeAll(torem);

		// If every page was dropped, the empty list is returned before any ordering work.
		if (_pagenumbersByDocument.size() <= 0)
			return toReturnPageOrderList;

        // 1. always add actual page & add it at the beginning
        SIGNificantDataPair<Integer, Integer> docRef = new SIGNificantDataPair<Integer, Integer>(docRefNumber, _pagenumber);
        // contains and indexOf rely on pair equality. Each bucket below removes what it takes, so
        // a page shared by several signatures, form fields or rects appears only once, in its
        // earliest bucket.
        if (_pagenumbersByDocument.contains(docRef)) {
            toReturnPageOrderList.add(_pagenumbersByDocument.remove(_pagenumbersByDocument.indexOf(docRef)));
        }

		// 2. add sigrect pages
		for (Sig sig : document.mWorkstepInfo.mSignaturesInfo.mSignatures) {
			// Signature pages are 1-based and are shifted to the 0-based page index used in the
			// pairs, so mPage 3 becomes index 2.
			docRef = new SIGNificantDataPair<Integer, Integer>(sig.getDocRefNumber(), (sig.mPage - 1));
			if (_pagenumbersByDocument.contains(docRef)) {
				toReturnPageOrderList
						.add(_pagenumbersByDocument.remove(_pagenumbersByDocument
								.indexOf(docRef)));
			}
		}
		
		// 2a. add pdformfield pages of all groups
		if (document.mWorkstepInfo != null
				&& document.mWorkstepInfo.mPdfForms != null
				&& document.mWorkstepInfo.mPdfForms.getPdfFormsGroups() != null) {
			for (PdfFormsGroup group : document.mWorkstepInfo.mPdfForms.getPdfFormsGroups())
			{
				for(PdfFormField formfield : group.getFormFields())
				{
					// Form field page indexes are used as they are, without the 1-based shift
					// applied to signatures and reading rects.
					docRef = new SIGNificantDataPair<Integer, Integer>(
					        formfield.getDocRefNumber(),
							formfield.getPositionPageIndex());
					if (_pagenumbersByDocument.contains(docRef)) {
						toReturnPageOrderList
								.add(_pagenumbersByDocument.remove(_pagenumbersByDocument.indexOf(docRef)));
					}
				}
			}
		}
		
		// 3. add readingrect pages
		for (ReadingTaskRectangle readingrect : document.mReadingRects) {
            // Reading rect pages are 1-based like signatures, so getPage() 1 becomes index 0.
            docRef = new SIGNificantDataPair<Integer, Integer>(
                    readingrect.getDocRefNumber(),
                    (readingrect.getPage() - 1));
            if (_pagenumbersByDocument.contains(docRef)) {
                toReturnPageOrderList.add(_pagenumbersByDocument
                        .remove(_pagenumbersByDocument.indexOf(docRef)));
            }
        }

		// 4. add remaining pages
		if (_pagenumbersByDocument.size() > 0) {
			// Whatever no bucket claimed keeps its original relative order at the end.
			toReturnPageOrderList.addAll(_pagenumbersByDocument);
		}
		
		return toReturnPageOrderList;
	}

    /**
     * starts downloads for the given pages, at most as many as the thread
     * pool runs at once
     * 
     * @param _pagenumbersByDocument
     *            the pagenumbers which have to be loaded
     * @param _zoomMode
     *            requested zoommode
     * @param document
     *            current document
     */
    public static void retrievePagePNG(ArrayList<SIGNificantDataPair<Integer, Integer>> _pagenumbersByDocument,
            ZoomMode _zoomMode, WorkstepDocument document) {
        if (document == null || document.getWorkstepId() == null) {
            SIGNificantLog.e(
                    "Significant",
                    "retrievePagePNG, wei\u00df nicht welcher webservice zum holen eines bildes benutzt werden soll, sowohl docid als auch mWorkstepId sind null!",
                    null);
            return;
        }

        if (_pagenumbersByDocument.size() <= 0)
                return;

		// forceReload is false here, so cached pages, pages without a doc id and pages with an
		// existing task are filtered out before downloading.
		_pagenumbersByDocument = findPageOrder4Retrieve(_pagenumbersByDocument, 
		        document.mPageIndex, document.mDocRefNumber, false, document);
        
        if (_pagenumbersByDocument.size() <= 0) {
            SIGNificantLog
                    .d("retrievePagePNG: pagenumbers.size = 0 after findPageOrder4Retrieve");
            return;
        }

		// The workstep's sync state is created on first use, otherwise switched to loadingImages.
		// The global state is refreshed afterwards so it reflects this change.
		WorkstepSyncState stepData;
		if (SyncStateManager.sharedInstance().getSyncstateOfWorkstepByWorkstepId(document.getWorkstepId()) == null)
			stepData = SyncStateManager.sharedInstance().addItem(
					WorkstepSyncStateType.WorkstepDocument, document,
					null, SyncState.loadingImages);
		else
			stepData = SyncStateManager.sharedInstance().updateSyncStateByWorkstepId(document.getWorkstepId(), SyncState.loadingImages);
		DocumentImage.updateGlobalSyncState();
		
		// The PDF document is created only once per workstep and shared by all download tasks
		// started below.
		if (document.getDocument() == null) {
			document.mPDFDocument = new PDFDocument(FileHandler.sPublicsigdatapath, document
					.mWorkstepInfo.mDocumentName);
			document.getDocument().useDefaultNames();
		}

        // The auth headers are written into AppMembers.sRequestHeaderProperties first, because the
        // WebService built next reads those shared properties.
        WebService.setAuthInRequestHeaderProperties(document.mURLpre,
                document.mServerUsername, document.mServerPassword, document, false);
        WebService mWebService = new WebService(document.mURLpre,
        		AppMembers.sRequestHeaderProperties, AppMembers.sCustomQueryParams);
        
		SIGNificantLog.d("retrievePagePNG: threadAnz " + 0
				+ ", restpagesAnz 0");

        // number of tasks enqueued here
        int started = 0;
        // Only newly enqueued tasks count toward the pool's maximum. Pages whose task already
        // exists are skipped without using a slot, so with a maximum of 4 the loop may pass more
        // than 4 entries. Pages beyond the limit are not queued by this call.
        for (int i=0; started<ThreadPool.sharedInstance().getMaxRunningTasks() && i < _pagenumbersByDocument.size(); ++i) {
            int pageindex = _pagenumbersByDocument.get(i).getValue();
            int docRefNumber = _pagenumbersByDocument.get(i).getKey();
            int documentIndexForPageIndexInDocReference = document.getDocumentIndexForPageIndexInDocReference(pageindex, docRefNumber);
            
            // Same id format as the existing-task check in findPageOrder4Retrieve, for example
            // "2_" followed by the workstep id.
            String taskID = documentIndexForPageIndexInDocReference+"_"+document.getWorkstepId();
            if( ThreadPool.sharedInstance().taskExists(taskID) == false)
            {
                ImageDownloadParameters p = new ImageDownloadParameters();
                // The server-side workstep id is sent in the request, while the local workstep id
                // identifies the task and its sync state.
                p.setWorkstepId(document.getWorkstepIdOnServer());
                p.setWebService(mWebService);
                TransactionInformation trxinfo = new TransactionInformation(document);
                p.setTransactioninfoXMLString(trxinfo.toXMLString());
                p.setUsedGfxFormat(AppContext.mResources.getString(R.string.pref_default_gfx_quality));
                p.setPDFDocument(document.getDocument());
                
                p.setBitmapReference(document.mBitmapRefVector.get(documentIndexForPageIndexInDocReference));
                p.setPagenumber(pageindex);
                p.setDocRefNumber(docRefNumber);

                ConfigChangeAwareAsyncTask task = new ConfigChangeAwareImageDownloadAsyncTask(p, DocumentImage.sConfigChangeAwareAsyncTaskHandler);

                task.mTaskID = taskID;
                task.mWorkstepId = document.getWorkstepId();
                task.mWorkstepDocument = document;
                // If no sync state could be obtained, the task carries a null sync state id.
                task.mSyncStateId = stepData != null ? stepData.getSyncStateId() : null;

                ThreadPool.sharedInstance().enqueue(task);
                started++;
            }
        }
    }

    /**
     * for workstep document data
     * 
     * downloads all pages of the specific document which are not cached on
     * disk yet
     * 
     * @param document
     *            the WorkstepDocument to be downloaded
     * @return number of pages already cached on disk
     */
    public static int retrieveAllPagePNGs(WorkstepDocument document) {
        SIGNificantLog.d("retrieveAllPagePNGs: "
                + document.getWorkstepIdOnServer());
        ArrayList<SIGNificantDataPair<Integer, Integer>> mPagenumbersByDocument = new ArrayList<SIGNificantDataPair<Integer, Integer>>();
        // collect all pages not yet cached on disk
        int available = 0;
        // Pages are counted by document index across all doc references. Each uncached index is
        // turned back into a doc reference and page pair.
        int pageanz = document.mBitmapRefVector.size();
        for (int p = 0; p < pageanz; p++) {
            if (document.mBitmapRefVector.get(p).isCached2Disk() == false
                    ) {
                mPagenumbersByDocument.add(document.getDocRefAndPageNumberForDocumentIndex(p));
            } else {
                available++;
            }

        }

        // update download text and icon if this is the current document
        try {
            // This is a reference comparison, so only the document currently held in
            // mWorkstepDocument updates the UI.
            if (document == mWorkstepDocument)
                AppContext.getDocumentImage()
                        .updateDownloadTextAndIcon();
        } catch (ClassCastException e) {
            // hmm, dann eben nicht
        }

		// Downloads start only if at least one page is missing. The return value still reports the
		// cached count either way.
		if (available < pageanz) {
			ZoomMode _zoommode;
			// An absent or identity matrix means the view is unzoomed, so the full page mode is
			// requested.
			if (document.mMatrix == null || document.mMatrix.isIdentity()) {
				_zoommode = ZoomMode.FullPage;
			} else {
				_zoommode = ZoomMode.FullKeep;
			}

			retrievePagePNG(mPagenumbersByDocument, _zoommode, document);
		}

        return available;
    }

	public static void createDocumentFromQuickstartTemplate() {
		
		// close all change widget editors
		closeAllEditors(EditMode.none, true);
		
		Template template = new Template();
		template.setDPI(Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution), AppContext.mResources.getString(R.string.pref_default_gfx_resolution))));
		
		SIGNificantLog
				.d("DocumentImage, create quickstart guide");
		
		// set some really needed members
		
		// workstep id with the template_ prefix and a random uuid
		WorkstepDocument document = new WorkstepDocument("template_"+GeneralUtils.generateRandomUUIDString());
		document.mPageIndex = 0;
		document.mDocRefNumber = 1;
		// Template pages are copied locally below, so no image doc ids are fetched.
		document.mGetAllImageDocIds = false;
		document.setIsOnlyHelpDemoDocument(true);
		document.setDefaultDocumentDPI(template.getDPI());
		

		// create workstepinformation xml from resources and copy the jpeg images to cache
		
		Element element = null;
		try {
			InputStream wsinfoin = AppContext.mResources.openRawResource(R.raw.workstepinformation);
        	
            element = XmlHandling.LoadXmlConfigFromFile(wsinfoin);
        } catch (Exception e) {
			SIGNificantLog
					.e("Significant",
							"DocumentImage, createDocumentFromTemplate: Error reading file: "
									+ e.toString(), e);
        	// If the bundled workstep information cannot be read, a dialog is shown and no
        	// document replaces the current one.
        	Bundle bundle = new Bundle();
    		bundle.putString("TEMPLATE_INVALID_TEMPLATE_NAME", "Quickstart Guide");
    		DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.TEMPLATE_INVALID, bundle);
        	return;
        }
        
        document.mBitmapRefVector = new Vector<BitmapReference>();
        
		File templatecachedir = AppContext.mContext.getDir("quickstart_guide", Context.MODE_PRIVATE);
        
        ArrayList<Integer> rawfileids = new ArrayList<Integer>();
        int maxTemplatePageCount = 100;
		boolean bAllPagesFound = false;
        int nCurPageIndex = 0;
		int nCountTemplatePages = 0;
		// collect all available quickpages
		while (!bAllPagesFound)
        {
        	try
			{
        		int rawfileID;
        		// Pages are found by reflection as raw resources named quickstart_0, quickstart_1
        		// and so on. The first missing index ends the search, so a gap hides all later
        		// pages.
        		Field f = R.raw.class.getDeclaredField("quickstart_" + nCurPageIndex);
				
				// The field is static, so the object passed to getInt is ignored.
				rawfileID = f.getInt(f);
				nCountTemplatePages++;
				nCurPageIndex++;
				rawfileids.add(rawfileID);
			}
			catch (Exception e)
			{
				// no further page resource
				SIGNificantLog.d("found " + nCountTemplatePages + " quickstartguide pages!");
				bAllPagesFound = true;
			}
			
			// This caps the search at 100 pages even if more resources exist.
			if(nCurPageIndex >= maxTemplatePageCount)
				bAllPagesFound = true;
        }

		// bitmapref vec
        for (int i = 0; i < nCountTemplatePages; ++i) {
        	InputStream is = AppContext.mResources.openRawResource(rawfileids.get(i));
        	
        	// Each page is copied into the app-private quickstart_guide directory as
        	// quickstart_i.jpg. Repeated runs overwrite the same files.
        	File tempfile = new File(templatecachedir.getAbsolutePath() + File.separator + "quickstart_" + i + ".jpg");
        	FileHandler.copy(is, tempfile);
        	
        	BitmapReference ref = new BitmapReference();
        	// Marking the page as cached with a file path keeps the download code from ever
        	// fetching template pages.
        	ref.setCached2Disk(true);
        	ref.setDocId("template_"+i);
    		ref.setPath2File(tempfile.getAbsolutePath());
        	
    		document.mBitmapRefVector.add(ref);
        }
        
        try {
			WorkStepInformation wsi = WorkStepInformation.FromXmlElement(element);
			
			// The document becomes current only after this succeeds. On either parse error a
			// dialog is shown and the previous document stays in place.
			updateWorkstepDocumentFromWorkstepInformation(document, WebServiceResult.WorkstepDocumentCreatedFromTemplate, wsi, null, false);
        } catch (UnsupportedWorkstepinformationException e) {
			e.printStackTrace();
			
			SIGNificantLog.e("Significant", "DocumentImage, createDocumentFromTemplate, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
			
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.UNSUPPORTED_WORKSTEPINFORMATION_ERROR);
			return;
		} catch (InvalidWorkstepinformationException e) {
			e.printStackTrace();

			SIGNificantLog.e("Significant", "DocumentImage, createDocumentFromTemplate, WorkStepInformation, error: " + e.getLocalizedMessage(), e);
			
			DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.INVALID_WORKSTEPINFORMATION_ERROR);
			return;
		}
        
        mWorkstepDocument = document;
        
        // clear pending after-sync actions
        Action2CallAfterSyncHandler.clear();
        
        // Pending after-sync actions are cleared first so none of them run against the new
        // template document.
        loadWorkstepDocumentToScreen(true, false, true);
	}

	/**
	 * builds the app-scheme link and the http link for the document, joined
	 * by a degree sign
	 * 
	 * @param _currentDocument
	 * @return the joined links, or null if the server url cannot be split
	 */
	public static String generateDocumentLinks(WorkstepDocument _currentDocument) {
		String result = null;
		String resultHttpLink = null;

		String wsid = null, serverurl = null;
		if(_currentDocument != null) {
			wsid = _currentDocument.getWorkstepIdOnServer();
			serverurl = _currentDocument.mURLpre;
		}
		
		// When the document or its URL is missing, splitting falls back to the default server URL.
		// A null bundle means no links are produced.
		Bundle bundle = CheckString.splitUrlPre(serverurl,
				AppContext.mResources
						.getString(R.string.pref_default_server4_url));
		// all necessary things found in url pref?
		if (bundle != null) {
			String protocol, server, port, path;
			protocol = bundle.getString("protocol");
			server = bundle.getString("server");
			// Port and path are appended as query parameters. For example, port 443 and path ws
			// give "&port=443&path=ws".
			port = "&port=" + bundle.getString("port");
			path = "&path=" + bundle.getString("path");

			String customreshtttp = String.format(AppContext.mCurrentActivity
					.getString(R.string.workstepLinkTitle), AppContext.getAppName(),
					"Android/iOS");
			String customressignf = String.format(AppContext.mCurrentActivity
					.getString(R.string.httpWorkstepLinkTitle), AppContext.getAppName(),
					"Android/iOS");

			String longlink4signhttp = "launch.vendor.example/AndroidAppLauncher.aspx?WorkstepId="
					+ wsid
					+ "&server="
					+ server
					+ port
					+ "&protocol="
					+ protocol + path;

			// The same launcher target serves both links. Only the scheme differs: the server's
			// protocol here, and the app scheme below.
			String longlinkhttp = protocol + "://" + longlink4signhttp;

			String linksecnonpreviewhtml = (customressignf + ": <a href='"
					+ longlinkhttp + "'>" + longlinkhttp + "</a>");

			String longlink4signf = "significant://" + longlink4signhttp;
			String linkprotocoliss = (customreshtttp + ": <a href='"
					+ longlink4signf + "'>" + longlink4signf + "</a>");
			// join both lines
			resultHttpLink = linkprotocoliss + "\u00b0" + linksecnonpreviewhtml;
			result = resultHttpLink;
		}
		return result;
	}

	public static void setDpiFromPrefs(WorkstepDocument mWorkstepDocumentReadyForLoading) {
		// A negative DPI means none was set, so documents that already have a DPI keep it. The
		// preference is stored as a string, and the default is parsed and re-stringified so both
		// paths go through Float.valueOf.
		if(mWorkstepDocumentReadyForLoading.getDefaultDocumentDPI() < 0)
			mWorkstepDocumentReadyForLoading.setDefaultDocumentDPI(Float.valueOf(AppContext.mPreferences.getString(AppContext.mResources.getString(R.string.pref_key_gfx_resolution), Float.valueOf(AppContext.mResources.getString(R.string.pref_default_gfx_resolution)).toString())));

	}

    // state of the string decoder
    private static int decodeFlowCounter;
    private static int decodeFlowState = 1;
    private static char[] decodeTable;
    private static boolean decodeFromBytes;
    private static boolean decodeFromChars;

    public static void onSaveInstanceState(Bundle outState) {
        if(sDocumentsToUpload != null){            
            // saving the current workstep documents
            outState.putSerializable("documentToUpload", sDocumentsToUpload);
        }
        if(sDocumentsToUploadIdRelations != null){
            outState.putSerializable("documentToUploadIdRelations", sDocumentsToUploadIdRelations);
        }
        
        if(sCurEnvelopeDocumentsToUpload != null){
            outState.putParcelableArrayList("envelope_upload_documents", sCurEnvelopeDocumentsToUpload);
        }
    }

    public static void onRetainCustomNonConfigurationInstance(HashMap<String, Object> customObjects) {
        // retain the documents to upload
        customObjects.put("documentToUpload", sDocumentsToUpload);
        customObjects.put("documentToUploadIdRelations", sDocumentsToUploadIdRelations);
        customObjects.put("envelope_upload_documents", sCurEnvelopeDocumentsToUpload);
    }

    @SuppressWarnings({ "unchecked", "unchecked" })
    public static void onCreateLastDocumentViewData(
            HashMap<String, Object> data) {
        // check for already loaded workstep documents
        sDocumentsToUpload = (HashMap<String, PDFDocument>) data
                .get("documentToUpload");
        sDocumentsToUploadIdRelations = (HashMap<String, String>) data
                .get("documentToUploadIdRelations");
        sCurEnvelopeDocumentsToUpload = (ArrayList<PDFDocument>) data.get("envelope_upload_documents");
    }

    @SuppressWarnings("unchecked")
    public static void onCreateSavedInstanceState(Bundle savedInstanceState) {
        sDocumentsToUpload = (HashMap<String, PDFDocument>) savedInstanceState
                .getSerializable("documentToUpload");
        sDocumentsToUploadIdRelations = (HashMap<String, String>) savedInstanceState
                .getSerializable("documentToUploadIdRelations");
        sCurEnvelopeDocumentsToUpload = savedInstanceState
                .getParcelableArrayList("envelope_upload_documents");
    }

    public static void onDestroy() {
        mWorkstepDocument = null;
        mWorkstepDocumentList = null;
        sConvertpdf2ImageConfig = null;
    }

    public static Comparator<WorkstepDocument> getDefinedWorkstepComparator() {
        if (AppContext.mPreferences != null) {
            Comparator<WorkstepDocument> comparator;
            try {
                comparator = WorkstepDocumentComparator
                        .getWorkstepDocumentComparator(WorkstepDocumentComparatorTypes
                                .valueOf(AppContext.mPreferences
                                        .getString(
                                                AppContext.mResources
                                                        .getString(R.string.pref_key_workstep_comparator_type_selection),
                                                AppContext.mResources
                                                        .getString(R.string.pref_default_workstep_comparator_selection))));
            } catch (final Exception e) {
                e.printStackTrace();
                comparator = WorkstepDocumentComparator.NAME_ASCENDING;
            }
            return comparator;
        } else {
            return WorkstepDocumentComparator.NAME_ASCENDING;
        }
    }

    public static void closeAllEditors(final EditMode exceptionEditingMode, final boolean cancel) {
        // close autostep mode if exist
        if (EditMode.Autostep != exceptionEditingMode) {
            AutoSteppingHandler.autoStepCanceled();
        }
        // close formfilling mode if exist
        if (EditMode.Formfilling != exceptionEditingMode) {
            FormFillingHandler.endFormFillingMode(cancel);
        }
        // close cursor, create new signature rect mode if exist
        if (EditMode.CreateNewSignRect != exceptionEditingMode) {
            if (AppMembers.sDocumentView != null) {
                AppMembers.sDocumentView.setCreateNewAktRect(false);
            }
        }
        // close text annotation mode if exist
        if (EditMode.Textannotation != exceptionEditingMode) {
            TextAnnotateHandler.cancelTextAnnotationEdit();
        }
        
        if (EditMode.FreehandAnnotation != exceptionEditingMode) {
            FreehandAnnotationHandler.sharedInstance().cancelFreehandAnnotation();
        }
        
        if (EditMode.PictureAnnotation != exceptionEditingMode) {
            if (AppMembers.sDocumentView != null) {
                AppMembers.sDocumentView.setCreateNewPictRect(false);
            }
            PictureAnnotationHandler.sharedInstance().cancelPictureAnnotation();
        }

        // close thumbnail mode if exist
        if (EditMode.ThumbnailShow != exceptionEditingMode) {
            if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
	            if (ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility() == View.VISIBLE) {
	                ThumbnailHandler.sharedInstance().mThumbnailListView.setVisibility(View.GONE);
	            }
            }
        }
    }

    public static void rotateDocument() {
        AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_ROTATE);
    }

    /**
     * 
     * @param exceptionEditingModes the EditModes to close, combined as bit flags
     */
    public static void closeSomeEditors(final int exceptionEditingModes, final boolean cancel) {
        // close autostep mode if exist
        if ((EditMode.Autostep.getNumber() & exceptionEditingModes) == EditMode.Autostep
                .getNumber()) {
            AutoSteppingHandler.autoStepCanceled();
        }
        // close formfilling mode if exist
        if ((EditMode.Formfilling.getNumber() & exceptionEditingModes) == EditMode.Formfilling
                .getNumber()) {
            FormFillingHandler.endFormFillingMode(cancel);
        }
        // close cursor, create new signature rect mode if exist
        if ((EditMode.CreateNewSignRect.getNumber() & exceptionEditingModes) == EditMode.CreateNewSignRect
                .getNumber()) {
            if (AppMembers.sDocumentView != null) {
                AppMembers.sDocumentView.setCreateNewAktRect(false);
            }
        }
        // close text annotation mode if exist
        if ((EditMode.Textannotation.getNumber() & exceptionEditingModes) == EditMode.Textannotation
                .getNumber()) {
            TextAnnotateHandler.cancelTextAnnotationEdit();
        }
        // close freehand annotation mode if exist
        if ((EditMode.FreehandAnnotation.getNumber() & exceptionEditingModes) == EditMode.FreehandAnnotation
                .getNumber()) {
            FreehandAnnotationHandler.sharedInstance().cancelFreehandAnnotation();
        }
        // close picture annotation mode if exist
        if ((EditMode.PictureAnnotation.getNumber() & exceptionEditingModes) == EditMode.PictureAnnotation
                .getNumber()) {
            if (AppMembers.sDocumentView != null) {
                AppMembers.sDocumentView.setCreateNewPictRect(false);
            }
            PictureAnnotationHandler.sharedInstance().cancelPictureAnnotation();
        }

        // close thumbnail mode if exist
        if ((exceptionEditingModes & EditMode.ThumbnailShow.getNumber()) == EditMode.ThumbnailShow
                .getNumber()) {
            if (ThumbnailHandler.sharedInstance().mThumbnailListView != null) {
                if (ThumbnailHandler.sharedInstance().mThumbnailListView.getVisibility() == View.VISIBLE) {
                    ThumbnailHandler.sharedInstance().mThumbnailListView
                            .setVisibility(View.GONE);
                }
            }
        }
    }
    
    public static boolean detectMidAirCollision(String docId, ArrayList<WorkstepModification> remoteModificationsList, ArrayList<WorkstepModification> checkQueueModificationsList, ArrayList<WorkstepWebserviceRequestData> pendindRequestList) {
        return detectMidAirCollision(findWorkstepDocumentById(docId), remoteModificationsList, checkQueueModificationsList, pendindRequestList);
    }
    
    public static boolean detectMidAirCollision(WorkstepDocument workstepDocument, ArrayList<WorkstepModification> remoteModificationsList, ArrayList<WorkstepModification> checkQueueModificationsList, ArrayList<WorkstepWebserviceRequestData> pendindRequestList) {
        if (remoteModificationsList != null) {
            String localModificationTransactionId;
            boolean hasModificationOnQueue,hasModificationOnPendingRequest,existedOnWorkstepsList;
            for (WorkstepModification oWorkstepModification : remoteModificationsList) {
                // skip the modifications that disable or enable the policy and validity checks
                if (!(oWorkstepModification.getType().equalsIgnoreCase("DisablePolicyAndValidityChecks") || oWorkstepModification.getType().equalsIgnoreCase("EnablePolicyAndValidityChecks"))) {              
                    hasModificationOnQueue = false;
                    hasModificationOnPendingRequest = false;
                    existedOnWorkstepsList = false;
                    localModificationTransactionId = oWorkstepModification.getTransactionId();
                    // check if modification is on check-queue
                    if (checkQueueModificationsList != null) {
                        for (WorkstepModification oCheckModification : checkQueueModificationsList) {
                            if (localModificationTransactionId.equals(oCheckModification.getTransactionId())) {
                                hasModificationOnQueue = true;
                                break;
                            }
                        }
                        if (hasModificationOnQueue) {
                            continue; // skip it, it is a modification which has
                            // not been checked yet
                        }
                    }
                    // check if modification is on pending-request-list
                    if (pendindRequestList != null) {
                        for (WorkstepWebserviceRequestData oCheckRequestData : pendindRequestList) {
                            if (localModificationTransactionId.equals(oCheckRequestData.mTransactionId)) {
                                hasModificationOnPendingRequest = true;
                                break;
                            }
                        }
                        if (hasModificationOnPendingRequest) {
                            continue; // skip it, it is a modification which has
                            // not been send to server
                        }
                    }
                    // check if local list contains the remotemodiciation
                    if (workstepDocument != null) {
                        for (int i = 0; i < workstepDocument.mOfflineFilenames.size(); i++) {
                            String oofflinePath = workstepDocument.getPath4Saving2Disk(i);
                            if (oofflinePath != null) {
                                WorkstepDocument oWorkstepToCheck = loadWorkstepDocumentfromFile(oofflinePath);
                                if (oWorkstepToCheck != null) {
                                    ArrayList<WorkstepModification> oLocalModificationForActualFile = oWorkstepToCheck.mWorkstepInfo.getWorkstepModifications();
                                    if (oLocalModificationForActualFile != null) {
                                        for (WorkstepModification oLocalModification : oLocalModificationForActualFile) {
                                            if (localModificationTransactionId.equals(oLocalModification.getTransactionId())) {
                                                existedOnWorkstepsList = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (existedOnWorkstepsList) {
                            continue; // skip it, it has already been downloaded and local document workstepinfo
                            // contains this modification
                        }
                    }
                    SIGNificantLog.w("AsyncMethods.detectMidAirCollision => WorkstepModification, userid: " + oWorkstepModification.getUserId() + ", clientid: " + oWorkstepModification.getClientId() + ", transactionid: " + oWorkstepModification.getTransactionId() + " NOT found in my list: MidAir Collision Alarm!");
                    return true; // a modification exists which is not in my list
                }
            }
            // all server modification okay, nothing has been mid air collided
            return false;
        } else {
            return false;
        }
    }

    public static void enableUpdateAndSortOfWorkstepDocumentTabFragmentList() {
        updateAndSortWorkstepDocumentTabFragmentList = true;
    }

    public static ArrayList<WorkstepDocument> getCopyOfSortedWorkstepDocumentList() {
        if (WorkstepDocumentHandler.mWorkstepDocumentList != null && !mWorkstepDocumentList.isEmpty()) {
            // check if we have a lazy update
            if (copiedSortedWorkstepDocumentListForTabFragment == null 
                    || copiedSortedWorkstepDocumentListForTabFragment.isEmpty() 
                    || copiedSortedWorkstepDocumentListForTabFragment.size() != mWorkstepDocumentList.size()) {
                updateAndSortWorkstepDocumentTabFragmentList = true;
            }
            // check if we have to update and sort
            if (updateAndSortWorkstepDocumentTabFragmentList) {
                // copy the list
                copiedSortedWorkstepDocumentListForTabFragment = new ArrayList<WorkstepDocument>(WorkstepDocumentHandler.mWorkstepDocumentList);
                // sort
                Collections.sort(copiedSortedWorkstepDocumentListForTabFragment, getDefinedWorkstepComparator());
                // reset flag
                updateAndSortWorkstepDocumentTabFragmentList = false;
            }
            
            return copiedSortedWorkstepDocumentListForTabFragment;
        } else {
            copiedSortedWorkstepDocumentListForTabFragment = null;
            return copiedSortedWorkstepDocumentListForTabFragment;
        }
    }

    // decodes an obfuscated string into result[0]
    private static void decodeString(String encodedChars, String encodedBytes, int[] encodedInts, int offset, Object[] result) {
        try {
            byte[] bytes = encodedBytes != null ? encodedBytes.getBytes("ISO-8859-1") : null;
            char[] chars = encodedChars != null ? encodedChars.toCharArray() : null;
            longToByteArray cursor = new longToByteArray();
            // the table is hidden (empty here): its copy keeps a byte's range of blank chars, so nothing is decoded
            char[] table = java.util.Arrays.copyOf(decodeTable, Math.max(256, decodeTable.length));
            if (table != null) {
                int length = table.length;
                char[] decodedTable = new char[length];
                int index = 0;
                while (index < length) {
                    int flow = decodeFlowCounter + 79;
                    decodeFlowState = flow % 128;
                    if (flow % 2 == 0) {
                        decodedTable[index] = ChangeLogHandler.decodeTableChar(table[index]);
                        index %= 1;
                        continue;
                    }
                    decodedTable[index] = ChangeLogHandler.decodeTableChar(table[index]);
                    index++;
                }
                table = decodedTable;
            }
            int key = Highlight.f(decodeKey);
            if (decodeFromBytes) {
                int flow = decodeFlowCounter + 113;
                decodeFlowState = flow % 128;
                cursor.pieceD = bytes.length;
                char[] decoded = new char[cursor.pieceD];
                cursor.pieceE = 0;
                while (cursor.pieceE < cursor.pieceD) {
                    decoded[cursor.pieceE] = (char) (table[bytes[cursor.pieceD - 1 - cursor.pieceE] + offset] - key);
                    Strings.n(cursor, cursor);
                }
                String decodedString = new String(decoded);
                int flowAfter = decodeFlowCounter + 63;
                decodeFlowState = flowAfter % 128;
                result[0] = decodedString;
                return;
            }
            if (decodeFromChars) {
                int flow = decodeFlowCounter + 121;
                decodeFlowState = flow % 128;
                cursor.pieceD = chars.length;
                char[] decoded = new char[cursor.pieceD];
                cursor.pieceE = 0;
                while (cursor.pieceE < cursor.pieceD) {
                    int step = decodeFlowState + 39;
                    decodeFlowCounter = step % 128;
                    if (step % 2 == 0) {
                        decoded[cursor.pieceE] = (char) (table[chars[cursor.pieceD - 1 - cursor.pieceE] - offset] - key);
                    } else {
                        decoded[cursor.pieceE] = (char) (table[chars[(cursor.pieceD >>> 1) / cursor.pieceE] % offset] * key);
                    }
                    Strings.n(cursor, cursor);
                }
                result[0] = new String(decoded);
                return;
            }
            cursor.pieceD = encodedInts.length;
            char[] decoded = new char[cursor.pieceD];
            cursor.pieceE = 0;
            while (cursor.pieceE < cursor.pieceD) {
                int flow = decodeFlowCounter + 61;
                decodeFlowState = flow % 128;
                int next;
                if (flow % 2 == 0) {
                    decoded[cursor.pieceE] = (char) (table[encodedInts[cursor.pieceD / 1 / cursor.pieceE] % offset] - key);
                    next = cursor.pieceE * 0;
                } else {
                    decoded[cursor.pieceE] = (char) (table[encodedInts[cursor.pieceD - 1 - cursor.pieceE] - offset] - key);
                    next = cursor.pieceE + 1;
                }
                cursor.pieceE = next;
            }
            result[0] = new String(decoded);
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    static void load() {
        decodeTable = new char[]{};
        decodeKey = -62333946;
        decodeFromBytes = true;
        decodeFromChars = true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
