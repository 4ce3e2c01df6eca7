/*
 * Keeps one shared list of WorkstepSyncState entries, each holding a workstep document or URI with
 * its sync state and progress, and mirrors every change into an optional drawer list adapter and
 * action-bar widgets. Callers first register the UI pieces through the setters; the add, update
 * and remove methods then find an entry either by the workstep id of its document or by its
 * sync-state id, change it and notify the adapter. updateGlobalSyncState rebuilds the list from
 * failed documents, reports all states to the SDK event listener and picks the sync icon and
 * action-bar view. Each UI reference is checked for null before use, so registering them is
 * optional.
 */
package com.evberel.workstepcontroller;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import com.evberel.enums.SyncState;
import com.evberel.enums.WorkstepSyncStateType;
import com.evberel.helper.SIGNificantLog;
import com.evberel.sdk.SdkEventListenerWrapper;
import com.evberel.signature.WorkstepDocument;
import com.evberel.signature_sdk.R;
import com.evberel.ui.WorkstepSyncState;
import com.evberel.ui.adapters.NavigationDrawerSyncStateAdapter;

import java.util.ArrayList;

public class SyncStateManager{
    /**
     * Created on the first call to sharedInstance and then reused for the life of the process.
     */
    private static SyncStateManager mSharedInstance;

    /**
     * The private constructor means this is the only way to get an instance from outside the
     * class.
     */
    public static SyncStateManager sharedInstance(){
        if(SyncStateManager.mSharedInstance == null){
            SyncStateManager.mSharedInstance = new SyncStateManager();
        }

        return SyncStateManager.mSharedInstance;
    }

    /**
     * Returned directly by the getter, so a caller that changes it skips the adapter notification
     * the methods below send.
     */
    private ArrayList<WorkstepSyncState> mWorkstepSyncStateListe = new ArrayList<>();
    /**
     * Each of these four UI references stays null until its setter is called, and every method
     * that uses one skips it while null.
     */
    private NavigationDrawerSyncStateAdapter mListAdapter = null;
    private ImageButton mSyncStateButton = null;
    private ProgressBar mSyncStateActivityCircle = null;
    private ActionBar mActionBar = null;


    private SyncStateManager(){

    }

    public ArrayList<WorkstepSyncState> getWorkstepSyncStateListe() {
        return mWorkstepSyncStateListe;
    }

    /**
     * Replaces the list reference; a null list makes isEmpty true and the null-guarded lookups
     * return null.
     */
    public void setWorkstepSyncStateListe(ArrayList<WorkstepSyncState> workstepSyncStateListe) {
        this.mWorkstepSyncStateListe = workstepSyncStateListe;
    }

    public void setListAdapter(NavigationDrawerSyncStateAdapter aAdapter){
        this.mListAdapter = aAdapter;
    }

    public void setSyncStateButton(ImageButton aButton){
        this.mSyncStateButton = aButton;
    }

    public void setSyncStateButtonVisibility(final int aVisibility){
        if(mSyncStateButton != null){
            mSyncStateButton.setVisibility(aVisibility);
        }
    }

    public void setSyncStateActivityCircle(ProgressBar aActivityCircle){
        this.mSyncStateActivityCircle = aActivityCircle;
    }

    public void setSupportActionBar(ActionBar aActionBar){
        this.mActionBar = aActionBar;
    }

    /**
     * Acts as an upsert: with a document it reuses the first entry whose document has the same
     * workstep id, otherwise it appends a new entry of the given type. The type of a reused entry
     * is not changed. For example, two calls for document id "A" leave one entry, while two calls
     * with a null document and a URI leave two.
     */
    public WorkstepSyncState addItem(WorkstepSyncStateType aType, WorkstepDocument aDocument, Uri aWorkstepUri, SyncState aState){
        if(aDocument == null){
            SIGNificantLog.d("SyncStateManager addItem: type " + aType + ", " + aWorkstepUri + ", syncState " + aState);
        }else{
            SIGNificantLog.d("SyncStateManager addItem: type " + aType + ", " + aDocument.getWorkstepId() + ", " + aWorkstepUri + ", syncState " + aState);
        }

        WorkstepSyncState lCurrSyncState = null;
        if(aDocument != null){
            for(WorkstepSyncState item : mWorkstepSyncStateListe){
                if(item.getWorkstepDocument() != null
                        && item.getWorkstepDocument().getWorkstepId() != null
                        && item.getWorkstepDocument().getWorkstepId().equals(aDocument.getWorkstepId())){
                    lCurrSyncState = item;
                    break;
                }
            }
        }

        if(lCurrSyncState == null){
            lCurrSyncState = new WorkstepSyncState(aType);
            mWorkstepSyncStateListe.add(lCurrSyncState);
        }

        // Both branches set the same two fields, only in a different order.
        if(aDocument != null){
            lCurrSyncState.setWorkstepUri(aWorkstepUri);
            lCurrSyncState.setWorkstepDocument(aDocument);
        }else{
            lCurrSyncState.setWorkstepDocument(aDocument);
            lCurrSyncState.setWorkstepUri(aWorkstepUri);
        }
        lCurrSyncState.setSyncState(aState);

        // For loadingImages the progress counts downloaded page images against the page count,
        // e.g. 3 of 10; this branch reads aDocument, so that state needs a non-null document. Any
        // other state resets to 0 of 100.
        if(aState == SyncState.loadingImages){
            lCurrSyncState.setProgress(aDocument.pageImagesDownloaded());
            lCurrSyncState.setProgressMax(aDocument.getPageNumbers());
        }else{
            lCurrSyncState.setProgress(0);
            lCurrSyncState.setProgressMax(100);
        }

        if(mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }

        return lCurrSyncState;
    }

    /**
     * Removal is by object equality; if the entry is absent the list is unchanged but the adapter
     * is still notified.
     */
    public void removeItem(WorkstepSyncState aSyncState){
        mWorkstepSyncStateListe.remove(aSyncState);

        if(mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The position must be within the list, or ArrayList throws IndexOutOfBoundsException.
     */
    public void removeItem(int aPosition){
        mWorkstepSyncStateListe.remove(aPosition);

        if(mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Compares with getSyncStateId().equals without a null check, so every entry is expected to
     * carry a non-null sync-state id.
     */
    public WorkstepSyncState removeItemBySyncStateId(String aSyncStateId){
        if(aSyncStateId == null){
            return null;
        }
        SIGNificantLog.d("SyncStateManager removeItemBySyncStateId: " + aSyncStateId);
        WorkstepSyncState lCurrSyncState = null;
        for(WorkstepSyncState item : mWorkstepSyncStateListe){
            if(item.getSyncStateId().equals(aSyncStateId)){
                lCurrSyncState = item;
                break;
            }
        }
        // Removing after the loop, not inside it, avoids a ConcurrentModificationException from
        // changing the list during for-each iteration.
        if(lCurrSyncState != null){
            mWorkstepSyncStateListe.remove(lCurrSyncState);
        }
        if(mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
        return lCurrSyncState;
    }

    /**
     * Entries without a document or without a workstep id are skipped; only the first match is
     * removed.
     */
    public WorkstepSyncState removeItemByWorkstepId(String aWorkstepId){
        if(aWorkstepId == null){
            return null;
        }
        SIGNificantLog.d("SyncStateManager removeItemByWorkstepId: " + aWorkstepId);
        WorkstepSyncState lCurrSyncState = null;
        for(WorkstepSyncState item : mWorkstepSyncStateListe){
            if(item.getWorkstepDocument() != null
                    && item.getWorkstepDocument().getWorkstepId() != null
                    && aWorkstepId.equals(item.getWorkstepDocument().getWorkstepId())){
                lCurrSyncState = item;
                break;
            }
        }
        if(lCurrSyncState != null){
            mWorkstepSyncStateListe.remove(lCurrSyncState);
        }
        if(mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
        return lCurrSyncState;
    }

    /**
     * Changes only the state of the first matching entry; returns it, or null when nothing
     * matched, while the adapter is notified either way.
     */
    public WorkstepSyncState updateSyncStateBySyncStateId(String aSyncStateId, SyncState aNewSyncState){
        SIGNificantLog.d("SyncStateManager updateSyncStateBySyncStateId: " + aSyncStateId + ", state " + aNewSyncState);
        if(mWorkstepSyncStateListe == null || aSyncStateId == null){
            return null;
        }

        WorkstepSyncState lCurrSyncState = null;
        for(WorkstepSyncState item : mWorkstepSyncStateListe){
            if(item.getSyncStateId() != null
                    && item.getSyncStateId().equals(aSyncStateId)){
                lCurrSyncState = item;
                item.setSyncState(aNewSyncState);
                break;
            }
        }

        if(mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }

        return lCurrSyncState;
    }

    public WorkstepSyncState updateSyncStateByWorkstepId(String aWorkstepId, SyncState aNewSyncState){
        SIGNificantLog.d("SyncStateManager updateSyncStateByWorkstepId: " + aWorkstepId + ", state " + aNewSyncState);
        if(mWorkstepSyncStateListe == null || aWorkstepId == null){
            return null;
        }

        WorkstepSyncState lCurrSyncState = null;
        for(WorkstepSyncState item : mWorkstepSyncStateListe){
            if(item.getWorkstepDocument() != null
                    && item.getWorkstepDocument().getWorkstepId() != null
                    && item.getWorkstepDocument().getWorkstepId().equals(aWorkstepId)){
                lCurrSyncState = item;
                item.setSyncState(aNewSyncState);
                break;
            }
        }

        if(mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }

        return lCurrSyncState;
    }

    /**
     * Passes a maximum of 0, which the four-argument overload treats as "leave the maximum
     * unchanged".
     */
    public WorkstepSyncState updateProgressByWorkstepId(String aWorkstepId, int aProgress, boolean aAddProgress){
        return updateProgressByWorkstepId(aWorkstepId, aProgress, aAddProgress,0);
    }

    /**
     * With aAddProgress the value is a delta, so progress 40 plus 15 becomes 55; otherwise it
     * replaces the progress. The maximum changes only when aProgressMax is above 0, and progress
     * is not clamped to it.
     */
    public WorkstepSyncState updateProgressByWorkstepId(String aWorkstepId, int aProgress, boolean aAddProgress, int aProgressMax){
        SIGNificantLog.d("SyncStateManager updateProgressByWorkstepId: " + aWorkstepId + ", progress " + aProgress + ", addProgress " + aAddProgress);
        // Locks on the manager, so this method and updateProgressBySyncStateId run one at a time
        // and the read-then-write at the add step is not interleaved between them.
        synchronized (this) {
            if (mWorkstepSyncStateListe == null || aWorkstepId == null) {
                return null;
            }

            WorkstepSyncState lCurrSyncState = null;
            for (WorkstepSyncState item : mWorkstepSyncStateListe) {
                if (item.getWorkstepDocument() != null
                        && item.getWorkstepDocument().getWorkstepId() != null
                        && item.getWorkstepDocument().getWorkstepId().equals(aWorkstepId)) {
                    lCurrSyncState = item;
                    if (aProgressMax > 0) {
                        lCurrSyncState.setProgressMax(aProgressMax);
                    }
                    if (aAddProgress) {
                        SIGNificantLog.d("SyncStateManager updateProgressByWorkstepId: " + aWorkstepId + ", progress " + (item.getProgress() + aProgress));
                        item.setProgress(item.getProgress() + aProgress);
                    } else {
                        SIGNificantLog.d("SyncStateManager updateProgressByWorkstepId: " + aWorkstepId + ", progress " + aProgress);

                        item.setProgress(aProgress);
                    }
                    break;
                }
            }

            if (mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
            }

            return lCurrSyncState;
        }
    }

    /**
     * Sets an absolute progress value and leaves the maximum untouched.
     */
    public WorkstepSyncState updateProgressBySyncStateId(String aSyncStateId, int aProgress){
        SIGNificantLog.d("SyncStateManager updateProgressBySyncStateId: " + aSyncStateId + ", progress " + aProgress);
        synchronized (this) {
            if (mWorkstepSyncStateListe == null || aSyncStateId == null) {
                return null;
            }
            WorkstepSyncState lCurrSyncState = null;
            for (WorkstepSyncState item : mWorkstepSyncStateListe) {
                if (item.getSyncStateId() != null && item.getSyncStateId().equals(aSyncStateId)) {
                    item.setProgress(aProgress);
                    lCurrSyncState = item;
                    break;
                }
            }

            if (mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
            }

            return lCurrSyncState;
        }
    }

    /**
     * After the document is replaced, lookups by workstep id find this entry under the new
     * document's id. A null sync-state id never matches, so the result is null.
     */
    public WorkstepSyncState updateWorkstepDocumentBySyncStateId(WorkstepDocument aWorkstepDocument, String aSyncStateId){
        if(mWorkstepSyncStateListe == null || aWorkstepDocument == null){
            return null;
        }
        WorkstepSyncState lCurrSyncState = null;
        for(WorkstepSyncState item : mWorkstepSyncStateListe){
            if(item.getSyncStateId() != null
                    && item.getSyncStateId().equals(aSyncStateId)){
                lCurrSyncState = item;
                item.setWorkstepDocument(aWorkstepDocument);
                break;
            }
        }

        if(mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }

        return lCurrSyncState;
    }

    /**
     * A null list counts as empty.
     */
    public boolean isEmpty(){
        return mWorkstepSyncStateListe == null || mWorkstepSyncStateListe.isEmpty();
    }

    /**
     * Counts entries in the unsynced state, e.g. states unsynced, syncing, unsynced give 2.
     */
    public int getSyncableCount(){
        int lSyncables = 0;
        if(!isEmpty()){
            for(WorkstepSyncState lSyncState : mWorkstepSyncStateListe){
                if(lSyncState.getSyncState() == SyncState.unsynced){
                    ++lSyncables;
                }
            }
        }
        return lSyncables;
    }

    /**
     * Returns the state of the first entry whose document has this workstep id, or null if none
     * matches.
     */
    public SyncState getSyncstateOfWorkstepByWorkstepId(String aId){
        SIGNificantLog.d("SyncStateManager getSyncstateOfWorkstepByWorkstepId: " + aId);
        if(aId == null || mWorkstepSyncStateListe == null){
            return null;
        }

        for(WorkstepSyncState lCurrSyncState : mWorkstepSyncStateListe){
            if(lCurrSyncState.getWorkstepDocument() != null
                    && lCurrSyncState.getWorkstepDocument().getWorkstepId() != null
                    && lCurrSyncState.getWorkstepDocument().getWorkstepId().equals(aId)){
                return lCurrSyncState.getSyncState();
            }
        }
        return null;
    }

    public void updateGlobalSyncState(ArrayList<WorkstepDocument> aFailedWorkstepDocuments){
        // Every unsynced entry is dropped; clear and addAll refill the same list object, so anyone
        // holding it from the getter sees the result.
        ArrayList<WorkstepSyncState> lRemainingSyncStates = new ArrayList<>();
        for(WorkstepSyncState lCurrSyncState : mWorkstepSyncStateListe){
            if(lCurrSyncState.getSyncState() != SyncState.unsynced){
                lRemainingSyncStates.add(lCurrSyncState);
            }
        }
        SIGNificantLog.d("updateGlobalSyncState: List will be cleared");
        mWorkstepSyncStateListe.clear();
        mWorkstepSyncStateListe.addAll(lRemainingSyncStates);

        boolean lSyncables = false;

        // Each failed document that is still unsynced is added back as unsynced unless the entry
        // holding that same document object is syncing. Because addItem matches by workstep id, an
        // existing entry with that id is reused and set to unsynced rather than duplicated.
        if(aFailedWorkstepDocuments != null){
            for(WorkstepDocument lCurrDocument : aFailedWorkstepDocuments){
                if(lCurrDocument != null){
                    if(lCurrDocument.isUnSynced()){
                        boolean lCurrDocumentFree = true;
                        for (WorkstepSyncState lSyncState : mWorkstepSyncStateListe) {
                            // Compares object identity, not workstep ids, and stops at the first
                            // entry holding the document.
                            if (lSyncState.getWorkstepDocument() == lCurrDocument) {
                                if(lSyncState.getSyncState() == SyncState.syncing){
                                    lCurrDocumentFree = false;
                                }
                                break;
                            }
                        }
                        if(lCurrDocumentFree){
                            addItem(WorkstepSyncStateType.WorkstepDocument, lCurrDocument, null, SyncState.unsynced);
                            // This is the only place lSyncables becomes true, so the unsynced icon
                            // appears only when at least one failed document was added back.
                            lSyncables = true; //any Workstep needs to be "unsynced"
                        }
                    }
                }
            }
        }

        // Keys are workstep ids and values the states; entries without a document are left out,
        // and when two entries share an id the later one overwrites the earlier.
        Bundle lSyncStateBundle = new Bundle();
        for (WorkstepSyncState lSyncState : mWorkstepSyncStateListe) {
            if(lSyncState.getWorkstepDocument() != null) {
                lSyncStateBundle.putParcelable(lSyncState.getWorkstepDocument().getWorkstepId(), lSyncState.getSyncState());
            }
        }
        SdkEventListenerWrapper.sharedInstance().onSyncStateChange(lSyncStateBundle);

        // Busy if any entry is downloading, syncing or loadingImages; error if any entry is in the
        // error state.
        boolean lBusy = false;
        boolean lError = false;
        for (WorkstepSyncState lSyncState : mWorkstepSyncStateListe) {
            if(lSyncState.getSyncState() == SyncState.downloading
            || lSyncState.getSyncState() == SyncState.syncing
            || lSyncState.getSyncState() == SyncState.loadingImages){
                lBusy = true;
            }else if(lSyncState.getSyncState() == SyncState.error){
                lError = true;
            }
        }

        // Error wins over unsynced, which wins over ok: one errored entry plus one re-added
        // document gives the error icon.
        int lIconRessource;
        if(lError){
            lIconRessource = R.drawable.btn_sync_state_error;
        }else if(lSyncables){
            lIconRessource = R.drawable.btn_sync_state_unsynced;
        }else{
            lIconRessource = R.drawable.btn_sync_state_ok;
        }

        if(mSyncStateButton != null){
            mSyncStateButton.setImageResource(lIconRessource);
        }

        // While busy the activity circle is set only if it is not already the custom view; when
        // busy but no circle is registered the action bar is left as it is. When not busy the
        // button is set on every call.
        if(lBusy && mActionBar != null && mSyncStateActivityCircle != null && mActionBar.getCustomView() != mSyncStateActivityCircle){
            SIGNificantLog.d("generateSyncStateList: setting custom action bar view to activity circle!");
            mActionBar.setCustomView(mSyncStateActivityCircle);
        }else if(!lBusy && mActionBar != null && mSyncStateButton != null){
            SIGNificantLog.d("generateSyncStateList: setting custom action bar view to sync icon!");
            mActionBar.setCustomView(mSyncStateButton);
        }
    }
}
