/*
 * Decides, each time a menu is prepared, which action bar and overflow items are shown and enabled
 * for one workstep document. applyPolicyToMenu is the entry point and runs four steps in a fixed
 * order. It first sets the lock and unlock items from the public mDocumentLockState. It then
 * derives a single "general options visible" flag, which is false only when spectator mode is on
 * and the document is LOCKED. Next it applies the general policies and the current possible
 * actions, and finally the remaining icons, passing that flag to each step. Inputs are the
 * document's policy maps, AppContext preferences, resources and screen width, and shared
 * singletons.
 */
package com.evberel.ui;

import android.Manifest;
import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.DocumentLockState;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.handler.AttachAndAppendHandler;
import com.evberel.handler.NavigationDrawerHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.inappbilling.InAppBillingHelper;
import com.evberel.permissions.PermissionState;
import com.evberel.permissions.PermissionsHandler;
import com.evberel.preference.EncryptedPreferenceDataStore;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.workstepcontroller.SyncStateManager;
import com.evberel.workstepcontroller.WorkStepInformation;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * An instance is bound to the document given to the constructor. Only the document list is
 * replaced by each applyPolicyToMenu call, and mDocumentLockState is written from outside. Menu
 * items missing from the passed menu are skipped, so one policy serves menus that contain only
 * some of the ids.
 */
public class ActionBarPolicy {

    /**
     * Width threshold in raw pixels from the display metrics. Both the sync-all item and the
     * per-document sync item require widthPixels >= 540. For example, a 480 px wide screen hides
     * them, while a 720 px screen lets the other conditions decide.
     */
    private static final int MIN_SCREEN_WIDTH_FOR_FULL_ICONBAR = 540;

    /**
     * Stays null when the constructor gets a null document. applyGeneralPolicies then falls back
     * to an all-false policy map, which hides the save and send items.
     */
    private WorkStepInformation mWorkstepInfo = null;

    private WorkstepDocument mWorkstepDocument = null;

    /**
     * Starts empty and is replaced by reference with the list passed to each applyPolicyToMenu
     * call, which may be null. It drives the sync-all check and whether the remove-recent-list
     * item can appear.
     */
    private ArrayList<WorkstepDocument> mWorkstepDocumentListe;

    /**
     * A null document leaves both fields null. The later null checks on mWorkstepDocument then
     * hide close, tasks and the lock items for that instance.
     */
    public ActionBarPolicy(WorkstepDocument workstepDocument) {
        if (workstepDocument != null) {
            mWorkstepInfo = workstepDocument.getWorkstepInfo();
            mWorkstepDocument = workstepDocument;
        }
        mWorkstepDocumentListe = new ArrayList<WorkstepDocument>();
    }

    /**
     * Public and set by callers before a menu is applied. Null means no known lock state: the lock
     * and unlock items stay hidden and the general options stay visible even in spectator mode.
     */
    public DocumentLockState mDocumentLockState;

    /**
     * The iconbar flag reaches only the lock items and the current-action items. The list argument
     * is stored first because applyGeneralPolicies and applyCurrentPossibleActions both read it.
     */
    public void applyPolicyToMenu(Menu menu, boolean isIconbarActive, ArrayList<WorkstepDocument> workstepDocumentListe) {
        mWorkstepDocumentListe = workstepDocumentListe;
        EncryptedPreferenceDataStore preferences = AppContext.mPreferences;
        Resources res = AppContext.mResources;

        // Read from the encrypted preferences, with the resource default when the key is unset.
        // The same lookup is repeated in applyCurrentDocumentLockToMenu.
        boolean isSpectatorModeEnabled = preferences.getBoolean(res.getString(R.string.pref_key_spectator_mode), res.getBoolean(R.bool.pref_default_spectator_mode));

        boolean areGeneralOptionsVisible = true;

        // The lock and unlock items ignore areGeneralOptionsVisible. In spectator mode with a
        // LOCKED document and an active iconbar, the unlock item is shown while the other options
        // are hidden, so the user can still unlock.
        applyCurrentDocumentLockToMenu(menu, isIconbarActive);

        // Worked example: spectator on and LOCKED gives false. Spectator on and UNLOCKED,
        // spectator off, or a null lock state all keep the flag true.
        if(mDocumentLockState != null) {
            if(isSpectatorModeEnabled) {
                if(mDocumentLockState == DocumentLockState.LOCKED) {
                    areGeneralOptionsVisible = false;
                }
            }
        }

        applyGeneralPolicies(menu, areGeneralOptionsVisible);

        applyCurrentPossibleActions(menu, isIconbarActive, areGeneralOptionsVisible);

        // This step receives areGeneralOptionsVisible rather than isIconbarActive, even though its
        // parameter is named isIconBarActive. Preferences, help, about and the sync state button
        // therefore follow the lock state, not the iconbar.
        applyVisibilityToRemainingIcons(menu, areGeneralOptionsVisible);
    }

    /**
     * Sets close, feedback, sync-all, the save and send items, the save/send submenu, the template
     * item and help. Several later blocks here overwrite what the policy loop set, so the order of
     * the blocks decides the final state.
     */
    private void applyGeneralPolicies(Menu menu, boolean areGeneralOptionsVisible) {
        Map<GeneralPolicyTypes, Boolean> generalPolicies;

        // With no workstep info, every policy is false. The loop below then hides send, open-with,
        // view-in, document link, save and template, apart from the later save and permission
        // overrides.
        if (mWorkstepInfo == null) {
            generalPolicies = generateGeneralPolicy(false);
        } else {
            generalPolicies = mWorkstepInfo.mPolicyInfo.mGeneralPolicies;
        }

        // Viewer-only mode comes from the navigation drawer singleton and hides the close item.
        boolean isDocViewerMode = NavigationDrawerHandler.sharedInstance().isDocumentViewerOnlyMode();

        Set<GeneralPolicyTypes> generalPolicyTypes  = generalPolicies.keySet();

        // CLOSE DOCUMENT
        MenuItem closeDocument = menu.findItem(R.id.opt_close);
        // Close needs a bound document, not viewer-only mode, and visible general options. Without
        // a document it is hidden regardless of the other flags.
        if(closeDocument != null){
            if (mWorkstepDocument != null) {
                closeDocument.setVisible(!isDocViewerMode && areGeneralOptionsVisible);
                closeDocument.setEnabled(!isDocViewerMode && areGeneralOptionsVisible);
            } else {
                closeDocument.setVisible(false);
                closeDocument.setEnabled(false);
            }
        }

        // SEND FEEDBACK
        MenuItem nfcDiagnostics = menu.findItem(R.id.opt_send_feedback);
        if (nfcDiagnostics != null) {
            nfcDiagnostics.setVisible(areGeneralOptionsVisible);
            nfcDiagnostics.setEnabled(areGeneralOptionsVisible);
        }

        // Sync-all requires all of the following: the show-sync preference, at least one unsynced
        // document in the list, the width threshold and the client app. Only then does it follow
        // areGeneralOptionsVisible. For example, with the preference on, one unsynced document,
        // 720 px width and the client app, it shows unless spectator lock hides the general
        // options.
        MenuItem opt_sync_all = menu.findItem(R.id.opt_sync_all);
        if(opt_sync_all != null) {
            EncryptedPreferenceDataStore preferences = AppContext.mPreferences;
            Resources res = AppContext.mResources;

            boolean show = preferences.getBoolean(
                    res.getString(R.string.pref_key_show_sync_button),
                    res.getBoolean(R.bool.pref_default_show_sync_button));

            int width = AppContext.mResources.getDisplayMetrics().widthPixels;

            boolean unsynced = false;

            // The loop stops at the first unsynced document. A null or empty list leaves unsynced
            // false, which hides sync-all.
            if(mWorkstepDocumentListe != null) {
                for(WorkstepDocument document : mWorkstepDocumentListe) {
                    if(document.isUnSynced()) {
                        unsynced = true;
                        break;
                    }
                }
            }

            if (show && unsynced && width >= MIN_SCREEN_WIDTH_FOR_FULL_ICONBAR && AppContext.isClientApp()) {
                opt_sync_all.setVisible(areGeneralOptionsVisible);
                opt_sync_all.setEnabled(areGeneralOptionsVisible);
            } else {
                opt_sync_all.setVisible(false);
                opt_sync_all.setEnabled(false);
            }
        }

        MenuItem send = null;
        MenuItem saveAs = null;
        MenuItem openWith = null;
        MenuItem viewIn = null;
        MenuItem sendDocumentLink = null;
        // Only AllowEmailDocument and AllowSaveDocument map to items; the other policy types leave
        // all five references null and change nothing. The two cases touch different item ids, so
        // the HashMap's unspecified key order does not change the result.
        for (GeneralPolicyTypes policyType : generalPolicyTypes) {
            // each policy only affects the items it finds in this iteration
            send = null;
            saveAs = null;
            openWith = null;
            viewIn = null;
            sendDocumentLink = null;

            switch (policyType) {
                case AllowEmailDocument:
                    send = menu.findItem(R.id.opt_send);
                    openWith = menu.findItem(R.id.opt_open_with);
                    sendDocumentLink = menu.findItem(R.id.opt_send_documentlink);
                    viewIn = menu.findItem(R.id.opt_view_in);
                    break;
                case AllowSaveDocument:
                    saveAs = menu.findItem(R.id.opt_save);
                    openWith = menu.findItem(R.id.opt_set_as_template);
                    break;
            }

            if (send != null) {
                // The policy value for this type is used, but hidden general options force it to
                // false. The same rule repeats for each item below.
                boolean setEnabled = generalPolicies.get(policyType);

                if (!areGeneralOptionsVisible) {
                    setEnabled = areGeneralOptionsVisible;
                }

                send.setVisible(setEnabled);
                send.setEnabled(setEnabled);
            }

            if (openWith != null) {
                boolean setEnabled = generalPolicies.get(policyType);

                if (!areGeneralOptionsVisible) {
                    setEnabled = areGeneralOptionsVisible;
                }

                // Under AllowSaveDocument this variable holds the template item rather than
                // open-with. The standalone app hides the template item whatever the policy says;
                // the submenu block further down sets the template item again.
                if(openWith.getItemId() == R.id.opt_set_as_template && AppContext.isStandaloneApp()) {
                    openWith.setVisible(false);
                    openWith.setEnabled(false);
                } else {
                    openWith.setVisible(setEnabled);
                    openWith.setEnabled(setEnabled);
                }
            }

            if(sendDocumentLink != null) {
                boolean setEnabled = generalPolicies.get(policyType);

                if (!areGeneralOptionsVisible) {
                    setEnabled = areGeneralOptionsVisible;
                }

                // The standalone app hides the document-link item regardless of
                // AllowEmailDocument. Elsewhere it follows that policy and the general-options
                // flag.
                if(sendDocumentLink.getItemId() == R.id.opt_send_documentlink && AppContext.isStandaloneApp()) {
                    sendDocumentLink.setVisible(false);
                    sendDocumentLink.setEnabled(false);
                } else {
                    sendDocumentLink.setVisible(setEnabled);
                    sendDocumentLink.setEnabled(setEnabled);
                }
            }

            if(viewIn != null) {
                boolean setEnabled = generalPolicies.get(policyType);

                if (!areGeneralOptionsVisible) {
                    setEnabled = areGeneralOptionsVisible;
                }

                viewIn.setVisible(setEnabled);
                viewIn.setEnabled(setEnabled);
            }

            if (saveAs != null) {
                boolean setEnabled = generalPolicies.get(policyType);

                if (!areGeneralOptionsVisible) {
                    setEnabled = areGeneralOptionsVisible;
                }

                saveAs.setVisible(setEnabled);
                saveAs.setEnabled(setEnabled);
            }
        }

        // Check Storage Permission to aktivate the SAVE button
        saveAs = menu.findItem(R.id.opt_save);
        if(saveAs != null) {
            if(!PermissionsHandler.sharedInstance().isAnyStoragePermissionActive()) {
                saveAs.setVisible(false);
                saveAs.setEnabled(false);
            }
            else if(PermissionsHandler.sharedInstance().hasStoragePermission()) {
                saveAs.setEnabled(true);
            } else {
                PermissionState writePermission = PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                PermissionState readPermission = PermissionsHandler.sharedInstance().getPermissionState(Manifest.permission.READ_EXTERNAL_STORAGE);

                saveAs.setEnabled(!(writePermission == PermissionState.DENIED_ALWAYS && readPermission == PermissionState.DENIED_ALWAYS));
            }
        }

        // IF NO OPTION ENABLED -> INVISIBLE
        MenuItem saveSendMenu = menu.findItem(R.id.opt_submenu_save_send);
        // The submenu's own visibility is taken from its children as they stand here, before the
        // block below changes the send, open-with, view-in and template children.
        if(saveSendMenu != null){
            SubMenu savesSendSub = saveSendMenu.getSubMenu();
            if(savesSendSub != null){
                saveSendMenu.setVisible(savesSendSub.hasVisibleItems());

                boolean enableSaveTemplate = true;

                // This check reads the document held by WorkstepDocumentHandler, not
                // mWorkstepDocument. Only an explicit false for AllowSaveDocument hides send,
                // open-with and view-in inside the submenu and blocks the template item. A missing
                // entry or true leaves them alone.
                if (WorkstepDocumentHandler.mWorkstepDocument != null &&
                        WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo != null &&
                        WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo != null &&
                        WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies != null &&
                        WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowSaveDocument) != null &&
                        !WorkstepDocumentHandler.mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowSaveDocument)) {

                    send = savesSendSub.findItem(R.id.opt_send);
                    if(send != null) {
                        send.setEnabled(false);
                        send.setVisible(false);
                    }

                    openWith = savesSendSub.findItem(R.id.opt_open_with);
                    if(openWith != null) {
                        openWith.setEnabled(false);
                        openWith.setVisible(false);
                    }

                    viewIn = savesSendSub.findItem(R.id.opt_view_in);
                    if(viewIn != null) {
                        viewIn.setEnabled(false);
                        viewIn.setVisible(false);
                    }

                    enableSaveTemplate = false;
                }

                // The closeDocument variable is reused here for the template item. Visibility
                // needs the template-usage resource, the client app and enableSaveTemplate.
                // Enabling additionally requires that the handler's document is neither rejected
                // nor finished, so a finished document shows the item greyed out.
                boolean isTemplateUsageEnabled = AppContext.mResources.getBoolean(R.bool.pref_default_enable_template_usage);
                closeDocument = savesSendSub.findItem(R.id.opt_set_as_template);
                if(closeDocument != null) {
                    if (WorkstepDocumentHandler.mWorkstepDocument != null &&
                            (WorkstepDocumentHandler.mWorkstepDocument.isRejected() || WorkstepDocumentHandler.mWorkstepDocument.isFinished())){
                        closeDocument.setEnabled(false);
                    } else {
                        closeDocument.setEnabled(isTemplateUsageEnabled && AppContext.isClientApp() && enableSaveTemplate);
                    }
                    closeDocument.setVisible(isTemplateUsageEnabled && AppContext.isClientApp() && enableSaveTemplate);
                }
            }
        }

        // HELP is hidden in the standalone app
        MenuItem openHelpMenu = menu.findItem(R.id.opt_open_help);
        // Only the standalone app changes help here. In other apps the item keeps its earlier
        // state; the separate help submenu id is handled in applyVisibilityToRemainingIcons.
        if(openHelpMenu != null) {
            if(AppContext.isStandaloneApp()) {
                openHelpMenu.setVisible(false);
                openHelpMenu.setEnabled(false);
            }
        }
    }

    /**
     * Builds a map with six policy types, all set to the same value. The only caller passes false,
     * for a document without workstep info.
     */
    private HashMap<GeneralPolicyTypes, Boolean> generateGeneralPolicy(boolean bool) {
        HashMap<GeneralPolicyTypes, Boolean> newPolicies = new HashMap<GeneralPolicyTypes, Boolean>();
        newPolicies.put(GeneralPolicyTypes.AllowSaveDocument, bool);
        newPolicies.put(GeneralPolicyTypes.AllowEmailDocument, bool);
        newPolicies.put(GeneralPolicyTypes.AllowPrintDocument, bool);
        newPolicies.put(GeneralPolicyTypes.AllowRejectWorkstep, bool);
        newPolicies.put(GeneralPolicyTypes.AllowUndoLastAction, bool);
        newPolicies.put(GeneralPolicyTypes.AllowFinishWorkstep, bool);

        return newPolicies;
    }

    /**
     * Sets tasks, attachments, sync, the editing tools, the category titles, the editing submenu,
     * finish, reject and remove-recent-list. Most tools are shown only when the action flag is
     * true and both the iconbar and general options are active.
     */
    private void applyCurrentPossibleActions(Menu menu, boolean isIconbarActive, boolean areGeneralOptionsVisible) {
        Map<CurrentPossibleActionTypes, Boolean> currentPossibleActions = null;

        EncryptedPreferenceDataStore preferences;
        Resources res;

        boolean hasWorkstepInfo = true;

        preferences = AppContext.mPreferences;
        res = AppContext.mResources;

        boolean useActionBarCategories = res.getBoolean(R.bool.pref_default_edit_document_submenu_use_titles);

        // hasWorkstepInfo needs the whole chain, including the general policies map, because the
        // finish, reject and rotate checks read it. When the chain breaks, isIconbarActive is
        // forced to false locally, so every item gated on it is hidden.
        if (mWorkstepDocument != null && mWorkstepDocument.mWorkstepInfo != null &&
                mWorkstepDocument.mWorkstepInfo.mPolicyInfo != null &&
                mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies != null &&
                mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions != null)
        {
            currentPossibleActions = mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions;
        } else {
            hasWorkstepInfo = false;
            isIconbarActive = false;
        }

        boolean isDocViewerMode = NavigationDrawerHandler.sharedInstance().isDocumentViewerOnlyMode();

        // The tasks item appears only when the document offers the task tab fragment. The
        // attachments item appears only when tasks is not visible and AttachAndAppendHandler
        // reports attachments. For example, a document with a task tab and an active iconbar shows
        // tasks and hides attachments; without a task tab, existing attachments show the
        // attachments item instead.
        MenuItem optTasks = menu.findItem(R.id.opt_tasks);
        MenuItem optAttachments = menu.findItem(R.id.opt_attachments);
        if(mWorkstepDocument != null && mWorkstepDocument.isNavigationDrawerTaskTabFragmentAvailable()) {
            if(optTasks != null) {
                optTasks.setVisible(isIconbarActive && !isDocViewerMode && areGeneralOptionsVisible);
                optTasks.setEnabled(isIconbarActive && !isDocViewerMode && areGeneralOptionsVisible);
                if(optAttachments != null) {
                    if(optTasks.isVisible()) {
                        optAttachments.setVisible(false);
                        optAttachments.setEnabled(false);
                    } else {
                        if(!AttachAndAppendHandler.hasAttachments()) {
                            optAttachments.setVisible(false);
                            optAttachments.setEnabled(false);
                        } else {
                            optAttachments.setVisible(isIconbarActive && !isDocViewerMode && areGeneralOptionsVisible);
                            optAttachments.setEnabled(isIconbarActive && !isDocViewerMode && areGeneralOptionsVisible);
                        }
                    }
                }
            } else {
                if(optAttachments != null) {
                    if(!AttachAndAppendHandler.hasAttachments()) {
                        optAttachments.setVisible(false);
                        optAttachments.setEnabled(false);
                    } else {
                        optAttachments.setVisible(isIconbarActive && !isDocViewerMode && areGeneralOptionsVisible);
                        optAttachments.setEnabled(isIconbarActive && !isDocViewerMode && areGeneralOptionsVisible);
                    }
                }
            }
        } else {
            if(optTasks != null){
                optTasks.setVisible(false);
                optTasks.setEnabled(false);
                if(optAttachments != null) {
                    if(!AttachAndAppendHandler.hasAttachments()) {
                        optAttachments.setVisible(false);
                        optAttachments.setEnabled(false);
                    } else {
                        optAttachments.setVisible(isIconbarActive && !isDocViewerMode && areGeneralOptionsVisible);
                        optAttachments.setEnabled(isIconbarActive && !isDocViewerMode && areGeneralOptionsVisible);
                    }
                }
            } else {
                if(optAttachments != null) {
                    if(!AttachAndAppendHandler.hasAttachments()) {
                        optAttachments.setVisible(false);
                        optAttachments.setEnabled(false);
                    } else {
                        optAttachments.setVisible(isIconbarActive && !isDocViewerMode && areGeneralOptionsVisible);
                        optAttachments.setEnabled(isIconbarActive && !isDocViewerMode && areGeneralOptionsVisible);
                    }
                }
            }
        }

        // Per-document sync needs the show-sync preference, workstep info, a syncable document,
        // the width threshold and the client app. It then follows the iconbar and general-options
        // flags.
        MenuItem itemSync = menu.findItem(R.id.opt_sync);
        if (itemSync != null) {
            boolean show = preferences.getBoolean(
                    res.getString(R.string.pref_key_show_sync_button),
                    res.getBoolean(R.bool.pref_default_show_sync_button));

            int width = AppContext.mResources.getDisplayMetrics().widthPixels;

            if (show && hasWorkstepInfo && mWorkstepDocument.isSyncable() && width >= MIN_SCREEN_WIDTH_FOR_FULL_ICONBAR && AppContext.isClientApp()) {
                itemSync.setVisible(isIconbarActive && areGeneralOptionsVisible);
                itemSync.setEnabled(isIconbarActive && areGeneralOptionsVisible);
            } else {
                itemSync.setVisible(false);
                itemSync.setEnabled(false);
            }
        }

        // With workstep info, undo follows UndoLastAction and the general-options flag but not the
        // iconbar. Without info, the else branch uses isIconbarActive, which was forced to false
        // above, so undo is hidden.
        MenuItem itemUndo = menu.findItem(R.id.opt_undo);
        boolean canUndo = false;
        if (hasWorkstepInfo) {
            canUndo = currentPossibleActions.get(CurrentPossibleActionTypes.UndoLastAction);
        }
        if (itemUndo != null) {
            if (hasWorkstepInfo && !canUndo) {
                itemUndo.setVisible(false);
                itemUndo.setEnabled(false);
            } else {
                if (hasWorkstepInfo) {
                    itemUndo.setVisible(areGeneralOptionsVisible);
                    itemUndo.setEnabled(areGeneralOptionsVisible);
                } else {
                    itemUndo.setVisible(isIconbarActive && areGeneralOptionsVisible);
                    itemUndo.setEnabled(isIconbarActive && areGeneralOptionsVisible);
                }
            }
        }

        // Annotation, sign and freehand share one pattern: the action flag must be true, and the
        // final value becomes iconbar && general options. The resulting can* flags feed the
        // category title below, so a hidden iconbar also hides that title.
        MenuItem itemAnnotation = menu.findItem(R.id.opt_annotation);
        boolean canAddAnnotation = false;
        if (itemAnnotation != null) {
            if (hasWorkstepInfo) {
                canAddAnnotation = currentPossibleActions.get(CurrentPossibleActionTypes.AddTextAnnotations);
            }
            if (hasWorkstepInfo && canAddAnnotation) {
                canAddAnnotation = isIconbarActive && areGeneralOptionsVisible;
                itemAnnotation.setVisible(canAddAnnotation);
                itemAnnotation.setEnabled(canAddAnnotation);
            } else {
                itemAnnotation.setVisible(false);
                itemAnnotation.setEnabled(false);
            }
        }

        MenuItem itemSign = menu.findItem(R.id.opt_sign);
        boolean canSign = false;
        if (itemSign != null) {
            if (hasWorkstepInfo) {
                canSign = currentPossibleActions.get(CurrentPossibleActionTypes.AddAndSignField);
            }
            if (hasWorkstepInfo && canSign) {
                canSign = isIconbarActive && areGeneralOptionsVisible;
                itemSign.setVisible(canSign);
                itemSign.setEnabled(canSign);
            } else {
                itemSign.setVisible(false);
                itemSign.setEnabled(false);
            }
        }

        MenuItem itemFreeHand = menu.findItem(R.id.opt_freehand_annotation);
        boolean canDoFreeHand = false;
        if (itemFreeHand != null) {
            if (hasWorkstepInfo) {
                canDoFreeHand = currentPossibleActions.get(CurrentPossibleActionTypes.AddFreeHandAnnotation);
            }
            if (hasWorkstepInfo && canDoFreeHand) {
                canDoFreeHand = isIconbarActive && areGeneralOptionsVisible;
                itemFreeHand.setVisible(canDoFreeHand);
                itemFreeHand.setEnabled(canDoFreeHand);
            } else {
                itemFreeHand.setVisible(false);
                itemFreeHand.setEnabled(false);
            }
        }

        // The freehand mark item mirrors the final freehand value, including the case where the
        // freehand item itself is absent, in which canDoFreeHand stays false.
        MenuItem itemFreeHandMark = menu.findItem(R.id.opt_freehand_annotation_mark);
        if (itemFreeHandMark != null) {
            itemFreeHandMark.setVisible(canDoFreeHand);
            itemFreeHandMark.setEnabled(canDoFreeHand);
        }

        MenuItem itemAddPictureAnnotation = menu.findItem(R.id.opt_add_picture_annotation);
        boolean canDoAddPictureAnnotation = false;
        if (itemAddPictureAnnotation != null) {
            // This entry is null-checked first, so a missing AddPictureAnnotation key counts as
            // false instead of being unboxed.
            if (hasWorkstepInfo && mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mCurrentPossibleActions.get(CurrentPossibleActionTypes.AddPictureAnnotation) != null) {
                canDoAddPictureAnnotation = currentPossibleActions.get(CurrentPossibleActionTypes.AddPictureAnnotation);
            }
            if (hasWorkstepInfo && canDoAddPictureAnnotation) {
                canDoAddPictureAnnotation = isIconbarActive && areGeneralOptionsVisible;
                itemAddPictureAnnotation.setVisible(canDoAddPictureAnnotation);
                itemAddPictureAnnotation.setEnabled(canDoAddPictureAnnotation);
            } else {
                itemAddPictureAnnotation.setVisible(false);
                itemAddPictureAnnotation.setEnabled(false);
            }
        }

        // An explicit RotatePages entry takes precedence. When that entry is absent, rotation is
        // allowed only if the bound document is neither finished nor rejected and
        // AllowRotatingPages is present and true.
        MenuItem itemRotate = menu.findItem(R.id.opt_rotate);
        boolean canRotatePages = false;
        if (itemRotate != null) {
            if (hasWorkstepInfo) {
                if (currentPossibleActions.get(CurrentPossibleActionTypes.RotatePages) != null) {
                    canRotatePages = currentPossibleActions.get(CurrentPossibleActionTypes.RotatePages);
                } else {
                    if (mWorkstepDocument != null && !mWorkstepDocument.isFinishedOrRejected() &&
                            mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowRotatingPages) != null &&
                            mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowRotatingPages)) {
                        canRotatePages = true;
                    }
                }
            }
            if (hasWorkstepInfo && canRotatePages) {
                itemRotate.setVisible(isIconbarActive && areGeneralOptionsVisible);
                itemRotate.setEnabled(isIconbarActive && areGeneralOptionsVisible);
            } else {
                itemRotate.setVisible(false);
                itemRotate.setEnabled(false);
            }
        }

        MenuItem itemAttachment = menu.findItem(R.id.opt_attachment);
        boolean canDoAttachment = false;
        if (itemAttachment != null) {
            if (hasWorkstepInfo) {
                // Either AddAttachment or AppendDocument being true is enough to offer the
                // attachment item.
                canDoAttachment = currentPossibleActions.get(CurrentPossibleActionTypes.AddAttachment) || currentPossibleActions.get(CurrentPossibleActionTypes.AppendDocument);
            }
            if (hasWorkstepInfo && canDoAttachment) {
                canDoAttachment = isIconbarActive && areGeneralOptionsVisible;
                itemAttachment.setVisible(canDoAttachment);
                itemAttachment.setEnabled(canDoAttachment);
            } else {
                itemAttachment.setVisible(false);
                itemAttachment.setEnabled(false);
            }
        }

        // These category titles are shown only when the resource flag for titles is set. The page
        // title needs at least one final page-tool flag, and the document title needs the final
        // attachment flag. Items set to invisible above therefore also hide their title.
        MenuItem itemEditPageTitle = menu.findItem(R.id.opt_edit_document_category_page);
        MenuItem itemEditDocumentTitle = menu.findItem(R.id.opt_edit_document_category_document);

        if(itemEditPageTitle != null) {
            itemEditPageTitle.setVisible(useActionBarCategories && (canAddAnnotation || canSign || canDoFreeHand || canDoAddPictureAnnotation));
        }
        if(itemEditDocumentTitle != null) {
            itemEditDocumentTitle.setVisible(useActionBarCategories && canDoAttachment);
        }

        // The editing submenu is visible only if at least one child is visible. It is computed
        // after the children above have been set.
        MenuItem itemEditDocumentEdinting = menu.findItem(R.id.opt_document_editing);
        if(itemEditDocumentEdinting != null) {
            SubMenu subSaveMenu = itemEditDocumentEdinting.getSubMenu();
            if (subSaveMenu != null) {
                itemEditDocumentEdinting.setVisible(subSaveMenu.hasVisibleItems());
            }
        }

        // Finish needs the shared finish/reject preference, the finish resource flag, the
        // AllowFinishWorkstep general policy and the FinishDocument current action. It then
        // follows the iconbar and general-options flags; a false anywhere hides it.
        MenuItem itemFinish = menu.findItem(R.id.opt_finish);
        if (itemFinish != null) {
            boolean showFinish = preferences.getBoolean(
                    res.getString(R.string.pref_key_actionbar_finish_reject_buttons),
                    res.getBoolean(R.bool.pref_default_actionbar_finish_reject_buttons));

            showFinish = showFinish && res.getBoolean(R.bool.pref_default_actionbar_finish);

            if (showFinish && hasWorkstepInfo && mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowFinishWorkstep)) {

                if (currentPossibleActions.get(CurrentPossibleActionTypes.FinishDocument)) {
                    itemFinish.setVisible(isIconbarActive && areGeneralOptionsVisible);
                    itemFinish.setEnabled(isIconbarActive && areGeneralOptionsVisible);
                } else {
                    itemFinish.setVisible(false);
                    itemFinish.setEnabled(false);
                }
            } else {
                itemFinish.setVisible(false);
                itemFinish.setEnabled(false);
            }
        }

        // Reject mirrors finish, using the reject resource flag, AllowRejectWorkstep and
        // RejectWorkstep.
        MenuItem itemReject = menu.findItem(R.id.opt_reject);
        if (itemReject != null) {
            boolean showReject = preferences.getBoolean(
                    res.getString(R.string.pref_key_actionbar_finish_reject_buttons),
                    res.getBoolean(R.bool.pref_default_actionbar_finish_reject_buttons));

            showReject = showReject && res.getBoolean(R.bool.pref_default_actionbar_reject);

            if (showReject && hasWorkstepInfo && mWorkstepDocument.mWorkstepInfo.mPolicyInfo.mGeneralPolicies.get(GeneralPolicyTypes.AllowRejectWorkstep)) {
                if (currentPossibleActions.get(CurrentPossibleActionTypes.RejectWorkstep)) {
                    itemReject.setVisible(isIconbarActive && areGeneralOptionsVisible);
                    itemReject.setEnabled(isIconbarActive && areGeneralOptionsVisible);
                } else {
                    itemReject.setVisible(false);
                    itemReject.setEnabled(false);
                }
            } else {
                itemReject.setVisible(false);
                itemReject.setEnabled(false);
            }
        }

        // The recent-links file counts as in use when it exists in the app's internal files
        // directory; its contents are not read here.
        boolean isLinkListUsed = false;
        File sd = AppContext.mContext.getFilesDir();

        String listName = "recentWorkstepDocLinks";
        File file = new File(sd, listName);

        if (file.exists()) {
            isLinkListUsed = true;
        }

        boolean isListEmpty = true;
        if(mWorkstepDocumentListe != null && !mWorkstepDocumentListe.isEmpty()) {
            isListEmpty = false;
        }

        MenuItem itemRemoveRecentList = menu.findItem(R.id.opt_remove_recentlist);
        if (itemRemoveRecentList != null) {
            // Remove-recent-list is hidden only when the document list is empty and the links file
            // is absent. Otherwise it follows viewer-only mode and the general-options flag.
            if (isListEmpty && isLinkListUsed == false) {
                itemRemoveRecentList.setEnabled(false);
                itemRemoveRecentList.setVisible(false);
            } else {
                itemRemoveRecentList.setEnabled(!isDocViewerMode && areGeneralOptionsVisible);
                itemRemoveRecentList.setVisible(!isDocViewerMode && areGeneralOptionsVisible);
            }
        }
    }

    /**
     * Both items stay hidden unless the iconbar is active, spectator mode is on and both a lock
     * state and a document are present. Then UNLOCKED shows only the lock item and LOCKED shows
     * only the unlock item; any other state shows neither.
     */
    private void applyCurrentDocumentLockToMenu(Menu menu, boolean isIconBarActive) {
        EncryptedPreferenceDataStore preferences = AppContext.mPreferences;
        Resources res = AppContext.mResources;

        boolean isSpectatorModeEnabled = preferences.getBoolean(res.getString(R.string.pref_key_spectator_mode), res.getBoolean(R.bool.pref_default_spectator_mode));

        boolean showLockDocument = false;
        boolean showUnlockDocument = false;

        if(isIconBarActive && isSpectatorModeEnabled ) {
            if (mDocumentLockState != null && mWorkstepDocument != null) {
                showLockDocument = mDocumentLockState == DocumentLockState.UNLOCKED;
                showUnlockDocument = mDocumentLockState == DocumentLockState.LOCKED;
            }
        }

        MenuItem itemLockDocument = menu.findItem(R.id.opt_lock_document);
        if(itemLockDocument != null){
            itemLockDocument.setEnabled(showLockDocument);
            itemLockDocument.setVisible(showLockDocument);
        }

        MenuItem itemUnlockDocument = menu.findItem(R.id.opt_unlock_document);
        if(itemUnlockDocument != null){
            itemUnlockDocument.setEnabled(showUnlockDocument);
            itemUnlockDocument.setVisible(showUnlockDocument);
        }
    }

    /**
     * The flag received here is areGeneralOptionsVisible from applyPolicyToMenu, despite the
     * parameter name.
     */
    private void applyVisibilityToRemainingIcons(Menu menu, boolean isIconBarActive) {
        MenuItem itemPrefs = menu.findItem(R.id.opt_prefs);
        if (itemPrefs != null) {
            itemPrefs.setVisible(isIconBarActive);
            itemPrefs.setEnabled(isIconBarActive);
        }

        // HELP
        MenuItem submenu_help = menu.findItem(R.id.opt_submenu_help);
        if (submenu_help != null) {
            submenu_help.setVisible(isIconBarActive);
            submenu_help.setEnabled(isIconBarActive);
        }

        // Inapp purchases
        MenuItem itemInappPurchases = menu.findItem(R.id.opt_inapp_purchase);
        if(itemInappPurchases != null) {
            // In-app purchases need billing to be enabled and the inventory to be available;
            // otherwise the item is hidden regardless of the flag.
            if(InAppBillingHelper.sharedInstance().enableInAppPurchases() && InAppBillingHelper.sharedInstance().isInventoryAvailable()) {
                itemInappPurchases.setVisible(isIconBarActive);
                itemInappPurchases.setEnabled(isIconBarActive);
            } else {
                itemInappPurchases.setVisible(false);
                itemInappPurchases.setEnabled(false);
            }
        }

        // License
        MenuItem itemLicense = menu.findItem(R.id.opt_license);
        if(itemLicense != null) {
            // The license item appears only in the standalone app.
            if(AppContext.isStandaloneApp()) {
                itemLicense.setVisible(isIconBarActive);
                itemLicense.setEnabled(isIconBarActive);
            } else {
                itemLicense.setVisible(false);
                itemLicense.setEnabled(false);
            }
        }

        // ABOUT
        MenuItem itemAbout = menu.findItem(R.id.opt_about);
        if (itemAbout != null) {
            itemAbout.setVisible(isIconBarActive);
            itemAbout.setEnabled(isIconBarActive);
        }

        // In the client app, the sync state button outside the menu is also toggled through the
        // SyncStateManager singleton. It is GONE when the flag is false and VISIBLE otherwise.
        if(AppContext.isClientApp()) {
            if (!isIconBarActive) {
                SyncStateManager.sharedInstance().setSyncStateButtonVisibility(View.GONE);
            } else {
                SyncStateManager.sharedInstance().setSyncStateButtonVisibility(View.VISIBLE);
            }
        }
    }
}
