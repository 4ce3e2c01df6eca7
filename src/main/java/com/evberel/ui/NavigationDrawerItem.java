/*
 * Holds the data for one navigation drawer row: id, display name, icon and progress-icon drawable
 * ids, a required flag and a byte type code, plus a link back to the object the row was built
 * from. Each constructor turns one source kind into a row: workstep document (type 0), template
 * (1), workstep sync state (2), task (3), attachment (4), or a placeholder "no entries" row (-1).
 * A progress icon of -1 means no progress icon. The setters let callers adjust a row after it is
 * built.
 */
package com.evberel.ui;

import com.evberel.enums.SigType;
import com.evberel.enums.SyncState;
import com.evberel.enums.TaskType;
import com.evberel.handler.WorkstepDocumentHandler;
import com.evberel.helper.AppContext;
import com.evberel.signature.SignatureRectangle;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.template.Template;
import com.evberel.workstepcontroller.Attachment;
import com.evberel.workstepcontroller.Task;

/**
 * An object that represents a Nav Drawer row.
 */
public class NavigationDrawerItem {
    private String mId;
    private int mIcon;
    private String mName;
    /**
     * Set to -1 by the constructors when the row has no progress indicator.
     */
    private int mProgressIcon;
    private boolean mRequired;
    /**
     * Set per source by the constructors: 0 workstep, 1 template, 2 sync state, 3 task, 4
     * attachment, -1 placeholder.
     */
    private byte mType;

    private WorkstepDocument mWorkstep;
    private WorkstepSyncState mSyncState;
    private Template mTemplate;
    private Attachment mAttachment;
    /**
     * Set only by the Task constructor and has no setter, so getTask is null for all other rows.
     */
    private Task mTask;

    public NavigationDrawerItem() {
        this((byte) -1);
    }

    public NavigationDrawerItem(byte inType) {
        // The placeholder text comes from AppContext.mResources, so that must be set before a
        // default row is created.
        this("", R.drawable.ic_workstep_list_rejected,
                AppContext.mResources.getString(R.string.no_entries),
                -1, false, inType);
    }

    public NavigationDrawerItem(String inId, int icon, String name, int progressIcon, boolean inRequired, byte inType) {
        mId = inId;
        mIcon = icon;
        mName = name;
        mProgressIcon = progressIcon;
        mRequired = inRequired;
        mType = inType;
    }

    public NavigationDrawerItem(Attachment attachment, WorkstepDocument inWorkstepDocument) {
        // Attachment rows use the attachment's document id and list filename, have no progress
        // icon and are never required.
        this(attachment.getDocID(),
                R.drawable.tab_attach,
                attachment.getFilenameForAttachmentList(),
                -1,
                false,
                (byte) 4);

        setAttachment(attachment);
        setWorkstep(inWorkstepDocument);
    }

    /**
     * Does not delegate to the main constructor. Every display field is set explicitly below,
     * while workstep, template, sync state and attachment stay null.
     */
    public NavigationDrawerItem(Task inTask) {
        mTask = inTask;
        setId(inTask.mID);
        // Falls back to the task's default name when the display name is empty. mDisplayName must
        // not be null, or isEmpty throws.
        setName((!inTask.mDisplayName.isEmpty()) ? inTask.mDisplayName : inTask.getDefaultName());

        int icon;
        int progressIcon;
        if (inTask.mType == TaskType.FillFormsGroup) {
            icon = R.drawable.btn_task_fillforms;
            // The progress icon follows the finish percentage. For example, 0 gives undone, 100
            // gives done and 40 gives in progress; any value above 0 other than exactly 100 counts
            // as in progress.
            progressIcon = (inTask.getFinishPercentage() <= 0) ? R.drawable.btn_task_fillforms_undone :
                    (inTask.getFinishPercentage() == 100) ? R.drawable.btn_task_fillforms_done : R.drawable.btn_task_fillforms_inprogress;
        } else if (inTask.mType == TaskType.SignField) {
            icon = R.drawable.btn_task_sign;

            if (inTask.isCompleted()) {
                progressIcon = R.drawable.btn_task_ok;
             } else {
                 // If the shared workstep document or its rect list is missing, the resulting
                 // exception is caught below and the row gets a transparent progress icon.
                 try {
                     // check if current signature rect is a transactionCode rect
                     SignatureRectangle rect = null;
                     // Finds the signature rectangle whose id matches the task id; the first match
                     // wins.
                     for (SignatureRectangle rectTemp : WorkstepDocumentHandler.mWorkstepDocument.mRects) {
                         if (inTask.mID.equals(rectTemp.mId)) {
                             rect = rectTemp;
                             break;
                         }
                     }

                     // Only an unfinished transaction-code signature field shows the send icon.
                     // Other unfinished signature fields show a transparent icon.
                     progressIcon = ((rect != null && rect.getSigType() == SigType.transactioncode)) ? R.drawable.ic_action_send_now
                             : R.drawable.icon_transparent;
                 } catch (Exception e) {
                     progressIcon = R.drawable.icon_transparent;
                 }
            }
        } else if (inTask.mType == TaskType.AddPictureAnnotation) {
            icon = R.drawable.btn_task_picture_annotation;
            progressIcon = inTask.isCompleted() ? R.drawable.btn_task_ok : -1;
        } else {
            // Task types not listed here get icon -1.
            icon = inTask.mType == TaskType.AddAttachment ? R.drawable.btn_task_attachment :
                   inTask.mType == TaskType.AppendPages ? R.drawable.btn_task_append :
                   inTask.mType == TaskType.ConfirmReading ? R.drawable.btn_task_confirm_read : -1;
            progressIcon = inTask.isCompleted() ? R.drawable.btn_task_ok : -1;
        }

        // Set icon
        setIcon(icon);

        // Progress icon
        setProgressIcon(progressIcon);

        // Required icon
        setRequired(inTask.mIsRequired);

        // Set type
        setType((byte) 3);
    }

    public NavigationDrawerItem(WorkstepDocument inWorkstepDocument) {
        // Workstep rows always start with the finished progress icon and a transparent main icon.
        this(inWorkstepDocument.getWorkstepId(),
                R.drawable.icon_transparent,
                inWorkstepDocument.mWorkstepName,
                R.drawable.ic_workstep_list_finished,
                false,
                (byte) 0);

        setWorkstep(inWorkstepDocument);

        // Check if workstepLabel has values
        if (inWorkstepDocument.mWorkstepInfo != null) {
            String workstepLabel = inWorkstepDocument.mWorkstepInfo.mWorkstepLabel;
            // The label replaces the workstep name only if it is not null, empty or a single
            // space. A label of two spaces would still be used.
            if (workstepLabel != null && !workstepLabel.equals("") && !workstepLabel.equals(" "))
                setName(workstepLabel);
        }
    }

    public NavigationDrawerItem(Template template) {
        // Template rows are keyed by the template's original workstep id, not a template-specific
        // id.
        this(template.getOriginalWorkstepId(),
                R.drawable.icon_transparent,
                template.getName(),
                -1,
                false,
                (byte) 1);

        setTemplate(template);
    }

    public NavigationDrawerItem(WorkstepSyncState inWorkstepSyncState) {
        // The sync state's getProgress value goes straight into the progress-icon slot.
        this(inWorkstepSyncState.getSyncStateId(),
                R.drawable.icon_transparent,
                inWorkstepSyncState.getTitle(),
                inWorkstepSyncState.getProgress(),
                false,
                (byte) 2);

        setWorkstep(inWorkstepSyncState.getWorkstepDocument());
        setSyncState(inWorkstepSyncState);

        // The error, unsynced, downloading or loading-images and syncing states each overwrite the
        // transparent main icon.
        if (inWorkstepSyncState.getSyncState() == SyncState.error) {
            setIcon(R.drawable.btn_sync_state_error);
        } else if (inWorkstepSyncState.getSyncState() == SyncState.unsynced) {
            setIcon(R.drawable.btn_sync_state_unsynced);
        } else if (inWorkstepSyncState.getSyncState() == SyncState.downloading ||
                   inWorkstepSyncState.getSyncState() == SyncState.loadingImages) {
            setIcon(R.drawable.btn_sync_more);
        } else if (inWorkstepSyncState.getSyncState() == SyncState.syncing) {
            setIcon(R.drawable.btn_sync_state_ok);
        } else {
            // do nothing here, progress icon will be used
        }
    }

    public String getId() {
        return mId;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public int getIcon() {
        return mIcon;
    }

    public void setIcon(int mIcon) {
        this.mIcon = mIcon;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public int getProgressIcon() {
        return mProgressIcon;
    }

    public void setProgressIcon(int mProgressIcon) {
        this.mProgressIcon = mProgressIcon;
    }

    public byte getType() {
        return mType;
    }

    public void setType(byte mType) {
        this.mType = mType;
    }

    public boolean isRequired() { return mRequired; }

    public void setRequired(boolean required) { this.mRequired = required; }

    @Override
    public String toString() {
        // Builds a two-line string with the id, the name and the numeric type code.
        return "ID: " + getId() + "\n"
                + "Name: " + getName() + " (Type: " + getType() + ")";
    }

    public WorkstepDocument getWorkstep() {
        return mWorkstep;
    }

    public void setWorkstep(WorkstepDocument mWorkstep) {
        this.mWorkstep = mWorkstep;
    }

    public WorkstepSyncState getSyncState() {
        return mSyncState;
    }

    public void setSyncState(WorkstepSyncState mSyncState) {
        this.mSyncState = mSyncState;
    }

    public Template getTemplate() {
        return mTemplate;
    }

    public void setTemplate(Template mTemplate) {
        this.mTemplate = mTemplate;
    }

    public Attachment getAttachment() {
        return mAttachment;
    }

    public void setAttachment(Attachment mAttachment) {
        this.mAttachment = mAttachment;
    }

    public Task getTask() {
        return mTask;
    }
}
