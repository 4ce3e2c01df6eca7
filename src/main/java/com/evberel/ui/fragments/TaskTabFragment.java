/*
 * Shows the current workstep's tasks as a list in a navigation drawer tab, with a panel of finish
 * and reject buttons below. newInstance fixes the tab mode and an empty item list. onCreateView
 * wires the buttons and gives the top bar a setup listener that defers to a host listener from
 * SdkManager when there is one, and otherwise falls back to resource defaults and the state of
 * WorkstepDocumentHandler.mWorkstepDocument. update() rebuilds the items, refreshes the list,
 * recomputes the button panel and refreshes the top bar. A clicked item's task goes to
 * AppContext.mCurrentDocumentImage, and the two buttons forward finish or reject to SdkManager.
 */
package com.evberel.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.evberel.enums.CurrentPossibleActionTypes;
import com.evberel.enums.GeneralPolicyTypes;
import com.evberel.enums.NavigationDrawerModes;
import com.evberel.enums.TaskType;
import com.evberel.handler.AutoSteppingHandler;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.helper.SIGNificantLog;
import com.evberel.helper.listeners.NavigationDrawerTopBarButtonSetupListener;
import com.evberel.helper.listeners.NavigationDrawerTopBarSetupListener;
import com.evberel.picture.PictureRectangle;
import com.evberel.sdk.SdkManager;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.NavigationDrawer;
import com.evberel.ui.NavigationDrawerItem;
import com.evberel.ui.NavigationDrawerTopBar;
import com.evberel.ui.adapters.NavigationDrawerTaskAdapter;
import com.evberel.ui.dialog.GenericSimpleDialog;
import com.evberel.workstepcontroller.Policy;
import com.evberel.workstepcontroller.Task;
import com.evberel.workstepcontroller.WorkStepInformation;

public class TaskTabFragment extends NavigationDrawerTabFragment implements
        View.OnClickListener {

    /**
     * Stays null when the inflated layout has no view with this id; update() then skips the top
     * bar refresh.
     */
    private NavigationDrawerTopBar mNavTopBar;
    /**
     * Holds both buttons. It is set to GONE when the document is locked, when no workstep is open,
     * when neither button is shown, or when the visibility check throws.
     */
    private LinearLayout mFinishRejectButtonPanel;
    private Button mFinishButton;
    private Button mRejectButton;


    /**
     * The mode is written into the arguments bundle as a byte under "MODE", so it is stored
     * alongside the fragment's arguments rather than only in the field.
     */
    public static TaskTabFragment newInstance() {
        TaskTabFragment fragment = new TaskTabFragment();

        // mode of the task tab
        fragment.mCurMode = 3;
        // initialize array list for the tasks
        fragment.initializeArrayList();

        Bundle args = new Bundle();
        args.putByte("MODE", fragment.mCurMode);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater
                .inflate(R.layout.task_tab_fragment_custom_layout, container, false);

        // These views are looked up without null checks. updateFinishRejectButtons and onClick
        // rely on them existing in this layout.
        mFinishRejectButtonPanel = (LinearLayout) v.findViewById(R.id.task_fragment_finish_reject_button_panel);
        mFinishButton = (Button) v.findViewById(R.id.task_fragment_finish_button);
        mRejectButton = (Button) v.findViewById(R.id.task_fragment_reject_button);

        // listen for click events
        mFinishButton.setOnClickListener(this);
        mRejectButton.setOnClickListener(this);

        mNavTopBar = (NavigationDrawerTopBar) v.findViewById(R.id.file_tab_fragment_topbar);
        // The top bar is optional in the layout. Without it no setup listener is installed.
        if (mNavTopBar != null) {
            // get the view for the navigation drawers top bar and set the listener
            final NavigationDrawerTopBarSetupListener navigationDrawerTopBarSetupListener = SdkManager.sharedInstance().getNavigationDrawerTopBarSetupListenerForMode(NavigationDrawerModes.TaskList);
            // The host listener is fetched once and captured as final. Each callback below
            // re-checks it for null and then either delegates or uses its own built-in default,
            // method by method.
            mNavTopBar.setSetupListener(new NavigationDrawerTopBarSetupListener() {
                public boolean shouldTitleBarBeUsed() {
                    if (navigationDrawerTopBarSetupListener != null) {
                        return navigationDrawerTopBarSetupListener.shouldTitleBarBeUsed();
                    } else {

                        return AppContext.mResources.getBoolean(R.bool.pref_default_task_fragment_show_nav_title);
                    }
                }

                // Without a host listener, the title has up to two parts. The heading is the
                // tasklist title when required tasks are available, otherwise the generic tasks
                // label. A second line is added with a finished or rejected hint. Example: a
                // finished document with required tasks gives the tasklist title, a newline and
                // the already-finished hint. An open document without required tasks, or no loaded
                // document at all, gives only the tasks label.
                public String getTitleText() {
                    if (navigationDrawerTopBarSetupListener != null) {
                        return navigationDrawerTopBarSetupListener.getTitleText();
                    } else {
                        if (WorkstepDocumentHandler.mWorkstepDocument != null) {
                            boolean hasTasksAvail = WorkstepDocumentHandler.mWorkstepDocument.hasRequiredTasksAvailable();
                            // Finished is tested before rejected, so a document reporting both
                            // shows the finished hint.
                            if (WorkstepDocumentHandler.mWorkstepDocument.isFinished()) {
                                if (hasTasksAvail) {
                                    return AppContext.mResources.getString(R.string.dialog_tasklist_title)
                                            + "\n"
                                            + AppContext.mResources.getString(R.string.hint_workstep_already_finished);
                                } else {
                                    return AppContext.mResources.getString(R.string.opt_tasks)
                                            + "\n"
                                            + AppContext.mResources.getString(R.string.hint_workstep_already_finished);
                                }
                            } else if (WorkstepDocumentHandler.mWorkstepDocument.isRejected()) {
                                if (hasTasksAvail) {
                                    return AppContext.mResources.getString(R.string.dialog_tasklist_title)
                                            + "\n"
                                            + AppContext.mResources.getString(R.string.hint_workstep_already_rejected);
                                } else {
                                    return AppContext.mResources.getString(R.string.opt_tasks)
                                            + "\n"
                                            + AppContext.mResources.getString(R.string.hint_workstep_already_rejected);
                                }
                            }
                            // An open document gets no status line, only the heading chosen by
                            // hasRequiredTasksAvailable.
                            if (hasTasksAvail) return AppContext.mResources.getString(R.string.dialog_tasklist_title);
                        }

                        return AppContext.mResources.getString(R.string.opt_tasks);
                    }
                }

                public boolean shouldTitleBarDividerBeUsed() {
                    if (navigationDrawerTopBarSetupListener != null) {
                        return navigationDrawerTopBarSetupListener.shouldTitleBarDividerBeUsed();
                    } else {
                        return true;
                    }
                }

                // The default start button is hidden: it is not used, has no image (-1) and its
                // click does nothing.
                public NavigationDrawerTopBarButtonSetupListener getStartTitleButtonSetupListener() {
                    NavigationDrawerTopBarButtonSetupListener startTitleButtonSetupListener = (navigationDrawerTopBarSetupListener != null)
                            ? navigationDrawerTopBarSetupListener.getStartTitleButtonSetupListener()
                            : null;
                    if (startTitleButtonSetupListener != null) return startTitleButtonSetupListener;
                    else {
                        return new NavigationDrawerTopBarButtonSetupListener() {
                            public boolean shouldTitleButtonBeUsed() {
                                return false;
                            }

                            public int getTitleButtonImageResource() {
                                return -1;
                            }

                            public void executeTitleButtonClick() {
                            }
                        };
                    }
                }

                public NavigationDrawerTopBarButtonSetupListener getEndTitleButtonSetupListener() {
                    NavigationDrawerTopBarButtonSetupListener endTitleButtonSetupListener = (navigationDrawerTopBarSetupListener != null)
                            ? navigationDrawerTopBarSetupListener.getEndTitleButtonSetupListener()
                            : null;
                    if (endTitleButtonSetupListener != null) return endTitleButtonSetupListener;
                    else {
                        // The default end button is a play button that starts auto stepping.
                        return new NavigationDrawerTopBarButtonSetupListener() {
                            public boolean shouldTitleButtonBeUsed() {
                                // The button shows only when the autostepping resource flag is
                                // true and the current document has tasks available. It is hidden
                                // when the fragment has no activity or no document is loaded. Note
                                // that this uses hasTasksAvailable, not the required-tasks check
                                // used for the title.
                                boolean enableAutostepping = (getActivity() != null) ? getActivity().getResources().getBoolean(R.bool.pref_default_enable_autostepping) : false;
                                boolean hasTasksAvailable = (WorkstepDocumentHandler.mWorkstepDocument != null) ? WorkstepDocumentHandler.mWorkstepDocument.hasTasksAvailable() : false;
                                return enableAutostepping && hasTasksAvailable;
                            }

                            public int getTitleButtonImageResource() {
                                return R.drawable.ic_action_play_over_video;
                            }

                            public void executeTitleButtonClick() {
                                SIGNificantLog.d("Navigation Drawer -> Play-Button clicked.");
                                AutoSteppingHandler.startAutoStepping();
                            }
                        };
                    }
                }
            });
        }

        return v;
    }

    /**
     * Builds the list in a fixed order. First come the policy tasks, skipping ReadAgreement. Then,
     * only in the standalone app and only when the matching preference is on, come ad hoc picture
     * rectangles and then ad hoc signature rectangles, each wrapped in a new Task. With no current
     * workstep the list is left as initializeArrayList set it.
     */
    private void initializeTaskList() {
        // initialize array list for the tasks
        initializeArrayList();

        WorkstepDocument aktWorkstep = NavigationDrawer.getAktWorkstep();
        if (aktWorkstep != null) {
            WorkStepInformation workstepInfo = aktWorkstep.getWorkstepInfo();
            // Each link of this chain may be null, and an empty task set is skipped. Ad hoc fields
            // below are still considered in either case.
            if (workstepInfo != null &&
                    workstepInfo.mPolicyInfo != null &&
                    workstepInfo.mPolicyInfo.mWorkstepTasks != null &&
                    !workstepInfo.mPolicyInfo.mWorkstepTasks.isEmpty()) {
                for (Task task : workstepInfo.mPolicyInfo.mWorkstepTasks.getTasks()) {
                    // get only those tasks which are not read agreement tasks
                    if (task.mType != TaskType.ReadAgreement) {
                        mItems.add(new NavigationDrawerItem(task));
                    }
                }
            }

            if (AppContext.isStandaloneApp()) {
                // The preference value falls back to the resource default when the key has never
                // been stored.
                boolean showAdhocPictureFields = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_picture_asTask),
                        AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_picture_asTasks));
                if (showAdhocPictureFields && aktWorkstep.mPictureRects != null && !aktWorkstep.mPictureRects.isEmpty()) {
                    for (PictureRectangle picRect : aktWorkstep.mPictureRects) {
                        if (picRect.isPictureAdhoc()) {
                            mItems.add(new NavigationDrawerItem(new Task(picRect)));
                        }
                    }
                }
                // The signature toggle is read independently of the picture toggle, so either kind
                // can be listed without the other.
                boolean showAdhocSignatureFields = AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_standalone_adhoc_sign_asTask),
                        AppContext.mResources.getBoolean(R.bool.pref_default_standalone_adhoc_sign_asTasks));
                if (showAdhocSignatureFields && aktWorkstep.mRects != null && !aktWorkstep.mRects.isEmpty()) {
                    for (SignatureRectangle sigRect : aktWorkstep.mRects) {
                        if (sigRect.isSignatureAdhoc()) {
                            mItems.add(new NavigationDrawerItem(new Task(sigRect)));
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the items, signals that the list changed, recomputes the finish/reject panel, then
     * lets the top bar re-query its setup listener.
     */
    public void update() {
        // needed to catch cases when update() is only called without being fully initialized yet.
        // !!! DO NOT REMOVE !!!
        if (getListAdapter() == null) setListAdapter();

        // The item list is rebuilt on every call, unlike the template tab, which may keep its
        // items.
        initializeTaskList();
        listChanged();
        updateFinishRejectButtons();
        if (mNavTopBar != null) mNavTopBar.update();
    }

    /**
     * Returns null while AppContext.mResources is unset; otherwise returns the task tab icon.
     */
    public Drawable getDrawable() {
        if (AppContext.mResources == null) return null;

        return ContextCompat.getDrawable(AppContext.mContext, R.drawable.tab_task);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // pass the clicked task on to the current document image
        try {
            // The item is taken from the adapter by position, so the adapter must still be backed
            // by the list the view shows.
            NavigationDrawerItem navDrawerItem = (NavigationDrawerItem) getListAdapter().getItem(position);
            Task clickedTask = navDrawerItem.getTask();
            // automaticSigning is true only for SignField tasks, and only when the
            // enter-signature-on-click preference (with its resource default) is on. An item with
            // a null task passes null and false on to taskClicked.
            boolean automaticSigning = (clickedTask != null && clickedTask.mType == TaskType.SignField) ?
                    AppContext.mPreferences.getBoolean(AppContext.mResources.getString(R.string.pref_key_enter_signature_on_task_clicked),
                            AppContext.mResources.getBoolean(R.bool.pref_default_enter_signature_on_task_clicked)) : false;

            AppContext.mCurrentDocumentImage.taskClicked(clickedTask, automaticSigning);

        } catch (Exception e) {
            e.printStackTrace();
            SIGNificantLog.d("Faild loading task.");
        }
    }

    /**
     * Binds a new adapter over the current mItems. update() calls this when no adapter has been
     * set yet.
     */
    public void setListAdapter() {
        // set the Task list adapter
        setListAdapter(new NavigationDrawerTaskAdapter(mItems));
    }

    /**
     * Each button follows the same three-way rule. If its general policy disallows the action, it
     * is INVISIBLE and disabled. If the policy allows it, it is VISIBLE, and it is enabled only
     * when mCurrentPossibleActions exists and permits the action; otherwise it is visible but
     * disabled. Example: AllowRejectWorkstep true with null current actions gives a visible,
     * greyed-out reject button.
     */
    private void updateFinishRejectButtons() {
        // check whether the 'finish' button and the 'reject' button should be visible and should be enabled

        try {

            // check for lock
            boolean areFinishingRejectingButtonsHidden = SdkManager.sharedInstance().isDocumentLocked();

            // check whether the current workstep-document is open
            WorkstepDocument workstepDocument = NavigationDrawer.getAktWorkstep();
            // A locked document hides the whole panel even while a workstep is open.
            if (workstepDocument != null && !areFinishingRejectingButtonsHidden) {
                // layout visible
                mFinishRejectButtonPanel.setVisibility(View.VISIBLE);

                // A null workstep info or policy throws here and lands in the catch below, which
                // hides the panel.
                Policy tempPolicy = workstepDocument.mWorkstepInfo.mPolicyInfo;

                if (tempPolicy.mGeneralPolicies.get(GeneralPolicyTypes.AllowRejectWorkstep)) {
                    if (tempPolicy.mCurrentPossibleActions != null) {
                        if (tempPolicy.mCurrentPossibleActions.get(CurrentPossibleActionTypes.RejectWorkstep)) {
                            mRejectButton.setVisibility(View.VISIBLE);
                            mRejectButton.setEnabled(true);
                        } else {
                            mRejectButton.setVisibility(View.VISIBLE);
                            mRejectButton.setEnabled(false);
                        }
                    } else { // assume false (default)
                        mRejectButton.setVisibility(View.VISIBLE);
                        mRejectButton.setEnabled(false);
                    }
                } else {
                    mRejectButton.setVisibility(View.INVISIBLE);
                    mRejectButton.setEnabled(false);
                }

                if (tempPolicy.mGeneralPolicies.get(GeneralPolicyTypes.AllowFinishWorkstep)) {
                    if (tempPolicy.mCurrentPossibleActions != null) {
                        if (tempPolicy.mCurrentPossibleActions.get(CurrentPossibleActionTypes.FinishDocument)) {
                            mFinishButton.setVisibility(View.VISIBLE);
                            mFinishButton.setEnabled(true);
                        } else {
                            mFinishButton.setVisibility(View.VISIBLE);
                            mFinishButton.setEnabled(false);
                        }
                    } else { // assume false (default)
                        mFinishButton.setVisibility(View.VISIBLE);
                        mFinishButton.setEnabled(false);
                    }
                } else {
                    mFinishButton.setVisibility(View.INVISIBLE);
                    mFinishButton.setEnabled(false);
                }

                // if both are reject / finish buttons are non-visible, we can avoid showing the panel
                if (mFinishButton.getVisibility() == View.INVISIBLE && mRejectButton.getVisibility() == View.INVISIBLE) {
                    // INVISIBLE keeps a button's space, so the panel itself collapses with GONE
                    // only when neither button is shown. If one button is visible, the panel stays
                    // and the hidden one keeps its slot.
                    mFinishRejectButtonPanel.setVisibility(View.GONE);
                }
            } else {
                // layout invisible
                mFinishRejectButtonPanel.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // on any error show no finish/reject buttons at all
            if (mFinishRejectButtonPanel != null) {
                mFinishRejectButtonPanel.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Both actions need a current workstep; with none open, a click does nothing. Exceptions from
     * SdkManager are printed and not rethrown.
     */
    public void onClick(View view) {
        // check whether the 'finish' button was pressed
        WorkstepDocument workstepDocument = NavigationDrawer.getAktWorkstep();
        if (view.getId() == R.id.task_fragment_finish_button) {
            if (workstepDocument != null) {
                // finishWorkstep receives the negation of onShowDialog's result for the
                // confirm-finish dialog type, so a true result from onShowDialog passes false.
                try {
                    // the host can check whether the user wants to finish the current workstep
                    SdkManager.sharedInstance().finishWorkstep(!SdkManager.sharedInstance().onShowDialog(GenericSimpleDialog.DialogType.CONFIRM_FINISH_WORKSTEP));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // check whether the 'reject' button was pressed
        else if (view.getId() == R.id.task_fragment_reject_button) {
            if (workstepDocument != null) {
                try {
                    // rejectWorkstep is called with null rather than with any value gathered in
                    // this fragment.
                    SdkManager.sharedInstance().rejectWorkstep(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
