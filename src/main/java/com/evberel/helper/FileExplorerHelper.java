/*
 * Opens a document picker for PDF files and turns the chosen files into an ad hoc workstep.
 * executeFileExplorer first checks storage permission and, when it is missing, starts a permission
 * request or shows a dialog instead of opening anything. With permission it calls
 * startOpenFileIntent, which closes editors, saves the current workstep, and then either uses a
 * path offered by the SDK or starts an ACTION_GET_CONTENT picker. The host activity must forward
 * its results to onActivityResult, which loads the picked files under the size limit from the
 * settings and clears the in-progress flag.
 */
package com.evberel.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.evberel.enums.EditMode;
import com.evberel.handler.DialogHandler;
import com.evberel.handler.FileHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.identifier.StaticIdentifier;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.dialog.GenericSimpleDialog;

import java.io.File;
import java.util.ArrayList;

public class FileExplorerHelper
{
    /**
     * True from the start of startOpenFileIntent until the picker result arrives or the start is
     * abandoned; while it is true, further starts do nothing.
     */
    private boolean mIsFileExplorerExecuted = false;
    /**
     * Created lazily by getInstance, so every caller shares the same in-progress flag.
     */
    private static FileExplorerHelper mFileExplorer;

    public static FileExplorerHelper getInstance()
    {
        if(mFileExplorer == null)
        {
            mFileExplorer = new FileExplorerHelper();
        }
        return mFileExplorer;
    }

    /**
     * When storage permission is not yet held, this call only starts the matching permission flow
     * and never opens the picker.
     */
    public void executeFileExplorer()
    {
        if(!PermissionsHandler.sharedInstance().hasStoragePermission(AppContext.mContext, true))
        {
            // On devices that need all-files access, that system request takes the place of the
            // runtime read-permission request.
            if(PermissionsHandler.sharedInstance().needsAllFileAccessPermission())
            {
                PermissionsHandler.sharedInstance().requestAllFilesAccessPermission(true);
            }
            else
            {
                PermissionState storagePermission = PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.READ_EXTERNAL_STORAGE);
                // States where the system can still show the request lead to a new request,
                // DENIED_ALWAYS leads to a dialog, and any other state does nothing.
                if(storagePermission == PermissionState.DENIED_ONE_TIME || storagePermission == PermissionState.NOT_ASKED
                        || storagePermission == PermissionState.GRANTED_BUT_REQUIRES_ADDITIONAL_INFO)
                {
                    PermissionsHandler.sharedInstance().requestReadExternalStoragePermission(AppContext.mContext);
                }
                else if(storagePermission == PermissionState.DENIED_ALWAYS)
                {
                    AppContext.mCurrentActivity.showDialog(StaticIdentifier.DIALOG_EXTERNAL_STORAGE_PERMISSION);
                }
            }

            // Returning here leaves mIsFileExplorerExecuted untouched, because no picker was
            // started.
            return;
        }

        startOpenFileIntent();
    }

    private void startOpenFileIntent()
    {
        // Guard against double opening; the flag is reset in onActivityResult for request code 16,
        // or right away when the picker is not started.
        if(mIsFileExplorerExecuted == true) return;
        mIsFileExplorerExecuted = true;

        // Editors are closed and the current workstep is saved before any new document is
        // prepared, on both the SDK path and the picker path.
        WorkstepDocumentHandler.closeAllEditors(EditMode.none, true);

        // A non-null result is a file path to open in place of the picker; null means the picker
        // is shown.
        String additionalPathToOpen = SdkManager.sharedInstance().onStartOpenFileIntent();

        //check for changes on the workstep and save them
        if(WorkstepDocumentHandler.mWorkstepDocument != null)
        {
            WorkstepDocumentHandler.updateWorkstepDocumentFromViewAndSave(
                    WorkstepDocumentHandler.mWorkstepDocument,
                    WorkstepDocumentHandler.mWorkstepDocument.mPageIndex,
                    WorkstepDocumentHandler.mWorkstepDocument.mDocRefNumber);
        }

        //the sdk provided a file to open directly
        if(additionalPathToOpen != null)
        {
            // When the SDK supplies a path, the picker is skipped and the flag is cleared at once,
            // since no request code 16 result will arrive.
            mIsFileExplorerExecuted = false;
            WorkstepDocumentHandler.prepareAdhocWorkstepCreation(additionalPathToOpen, null, null);
            return;
        }

        // This class sets the shared flag here and clears it only when the start fails.
        if(!AppMembers.sIntentIsRunning)
        {
            AppMembers.sIntentIsRunning = true;

            // Before invoking the system's file explorer, try to find the public data folder.
            File file = new File(
                    Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
                            FileHandler.sPublicsigdatafolder
            );

            String path;
            // If the public data folder exists it becomes the picker's starting location;
            // otherwise the app-specific external files directory is used.
            if(file.exists())
            {
                path = file.getAbsolutePath();
            }
            else
            {
                path = AppContext.mContext.getExternalFilesDir(null).toString();
            }

            try
            {
                // The multi-selection extra uses the resource default when the preference has
                // never been set.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

                // Allow multi-selection for client-app only, if adhoc envelope creation
                // is enabled within the settings.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, AppContext.isClientApp()
                        && AppContext.mPreferences.getBoolean(
                                AppContext.mResources.getString(
                                        R.string.pref_key_allow_adhoc_envelope_creation
                                ),
                                AppContext.mResources.getBoolean(
                                        R.bool.pref_default_allow_adhoc_envelope_creation
                                )
                        ));

                // Data and type are set in one call because setData clears the type and setType
                // clears the data; the URI is built from a plain file path.
                intent.setDataAndType(
                        Uri.parse(path),
                        "application/pdf"
                );

                // The picker's result only reaches onActivityResult if the activity forwards it
                // with this request code.
                AppContext.mCurrentActivity.startActivityForResult(intent, StaticIdentifier.REQUESTCODENEWFILEEXLORER);
            }
            catch(Exception e)
            {
                SIGNificantLog.w("FileExplorerHelper", "failed to start file explorer", e);
                // No request code 16 result will arrive, so both flags are cleared here.
                mIsFileExplorerExecuted = false;
                AppMembers.sIntentIsRunning = false;
                // The user sees a generic error in place of the picker.
                DialogHandler.getInstance().showGenericDialog(GenericSimpleDialog.DialogType.GENERIC_ERROR_SIMPLIFIED);
            }
        }
        else
        {
            // Another intent is running and the picker is not opened, so no request code 16
            // result will arrive.
            mIsFileExplorerExecuted = false;
        }
    }

    /**
     * Results for other request codes are ignored and leave the flag as it is. On RESULT_OK each
     * selected item is turned into a local file path and handed to prepareAdhocWorkstepCreation,
     * and failures become dialogs.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        //result of the file explorer started in startOpenFileIntent?
        if(requestCode == StaticIdentifier.REQUESTCODENEWFILEEXLORER)
        {
            //onActivityResult corresponding to a prior startActivityForResult call;
            if(resultCode==Activity.RESULT_OK)
            {
                // Maximum allowed file size from the settings.
                int maximumFileSize = Integer.valueOf(
                        AppContext.mPreferences.getString(
                                AppContext.mResources.getString(R.string.pref_key_max_file_size),
                                AppContext.mResources.getString(R.string.pref_default_max_file_size)
                        )
                );

                // The limit is read before the try so that the catch can pass the same number to
                // the size-exceeded dialog.
                try
                {
                    // Multiple files were selected.
                    if(data.getClipData() != null)
                    {
                        // ClipData is present for a multi-selection. Each item is wrapped in its
                        // own Intent because loadFileFromLocalSystem takes an Intent. If any item
                        // fails, the catch runs and no workstep is prepared for the whole batch.
                        ArrayList<String> selectedItems = new ArrayList<>();

                        for(int i = 0; i < data.getClipData().getItemCount(); i++)
                        {
                            Intent intent = new Intent();
                            intent.setData(data.getClipData().getItemAt(i).getUri());

                            selectedItems.add(
                                    FileHandler.loadFileFromLocalSystem(
                                            intent,
                                            null,
                                            maximumFileSize
                                    ).getAbsolutePath()
                            );
                        }
                        // The list overload receives every path at once, in selection order.
                        WorkstepDocumentHandler.prepareAdhocWorkstepCreation(
                                selectedItems,
                                null,
                                null
                        );
                    }
                    else
                    {
                        // A single pick arrives through getData.
                        String path = data.getData().getPath();

                        // Paths from a com.android provider that begin with /document/primary: (18
                        // characters) are mapped straight onto primary storage without
                        // loadFileFromLocalSystem or its size limit. For example,
                        // /document/primary:Download/a.pdf becomes
                        // /storage/emulated/0/Download/a.pdf. The length check requires at least
                        // one character after the prefix.
                        if(data.getDataString().contains("content://com.android")
                                && path.length() > 18 && path.substring(0, 18).contains("/document/primary:"))
                        {
                            SIGNificantLog.d("Significant", "Load single file from local storage. Received path: " + data.getData().getPath());

                            WorkstepDocumentHandler.prepareAdhocWorkstepCreation(
                                    "/storage/emulated/0/" + path.substring(18),
                                    null,
                                    null
                            );
                        }
                        else
                        {
                            // Any other URI is loaded through FileHandler with the size limit, and
                            // the path of the resulting local file is used.
                            SIGNificantLog.d("Significant", "Load single file from external storage. data: " + data);

                            WorkstepDocumentHandler.prepareAdhocWorkstepCreation(
                                    FileHandler.loadFileFromLocalSystem(
                                            data,
                                            null,
                                            maximumFileSize
                                    ).getAbsolutePath(),
                                    null,
                                    null
                            );
                        }
                    }
                }
                catch(Exception e)
                {
                    // An exception whose message equals the FILE_SIZE_EXCEEDED name is treated as
                    // the size error and shows the limit. Every other failure, including one with
                    // a null message, shows the cannot-load dialog.
                    if(e.getMessage() != null
                            && e.getMessage().equals(GenericSimpleDialog.DialogType.FILE_SIZE_EXCEEDED.toString()))
                    {
                        Bundle bundle = new Bundle();
                        // The limit travels in the bundle under this key together with the dialog
                        // type.
                        bundle.putInt(
                                "DialogParameter_MaxFileSize",
                                maximumFileSize
                        );
                        DialogHandler.getInstance().showGenericDialog(
                                GenericSimpleDialog.DialogType.FILE_SIZE_EXCEEDED,
                                bundle
                        );
                    }
                    else
                    {
                        DialogHandler.getInstance().showGenericDialog(
                                GenericSimpleDialog.DialogType.FILE_CANNOT_BE_LOADED
                        );
                    }
                }
            }
            else if(resultCode == Activity.RESULT_CANCELED)
            {
                SIGNificantLog.i("Significant", "onActivityResult-FileExplorerHelper, Activity.RESULT_CANCELED");
            }

            // The flag is cleared for OK, CANCELED and any other result code, so the next call can
            // open the picker again; sIntentIsRunning is not reset here.
            mIsFileExplorerExecuted = false;
        }
    }
}
