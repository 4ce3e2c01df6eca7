package com.evberel.dataTypes;

import com.evberel.signature.WorkstepDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This is a list of all loaded worksteps, also included all out of memory errors.
 */
public class WorkstepDocumentLoadedList {
    /** This list contains all successfully loaded worksteps. */
    private final List<WorkstepDocument> mLoadedWorksteps;
    /** This object contains all information about faulty loaded worksteps (all out of memory errors)*/
    private final FaultyLoadedWorksteps mFaultyLoadedWorksteps;

    /**
     * Starts empty: no loaded worksteps, no faulty entries and no out of memory flag.
     */
    public WorkstepDocumentLoadedList() {
        mLoadedWorksteps = new ArrayList<>();
        mFaultyLoadedWorksteps = new FaultyLoadedWorksteps();
    }

    public void addLoadedWorksteps(WorkstepDocument workstep) {
        // Duplicates and nulls are kept; hasLoadedWorksteps counts them as loaded.
        mLoadedWorksteps.add(workstep);
    }

    public List<WorkstepDocument> getLoadedWorksteps() {
        // Returns the live list, not a copy.
        return mLoadedWorksteps;
    }

    public boolean hasLoadedWorksteps() {
        return mLoadedWorksteps.size() > 0;
    }

    public void addFaultyLoadedWorkstep(String workstepDocumentPath, String errorMessage) {
        mFaultyLoadedWorksteps.addFaultyLoadedWorkstep(workstepDocumentPath, errorMessage);
    }

    public HashMap<String, String> getFaultyLoadedWorkstepsHashMap() {
        // Delegates to the shared holder, so it returns the same live map that
        // addFaultyLoadedWorkstep fills.
        return mFaultyLoadedWorksteps.getFaultyLoadedWorkstepsHashMap();
    }

    public void outOfMemoryHappened() {
        // Sets only the flag; it adds no map entry, so hasFaultyLoadedWorksteps can still be false
        // afterwards.
        mFaultyLoadedWorksteps.outOfMemoryHappened();
    }

    public boolean happenedOutOfMemoryError() {
        return mFaultyLoadedWorksteps.happenedOutOfMemoryError();
    }

    public boolean hasFaultyLoadedWorksteps(){
        // Counts distinct paths, because repeated paths overwrite each other in the map.
        return getFaultyLoadedWorkstepsHashMap().size() > 0;
    }
}
