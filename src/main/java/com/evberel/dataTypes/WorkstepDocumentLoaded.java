package com.evberel.dataTypes;

import com.evberel.signature.WorkstepDocument;

/**
 * Pairs a loading outcome with the out of memory flag, so callers can tell a failure caused by
 * memory from other failures.
 */
public class WorkstepDocumentLoaded {
    private final WorkstepDocument mLoadedWorkstep;
    private final boolean mOutOfMemoryError;

    /**
     * Returns an WorkstepDocumentLoaded object, which contains the workstep and if an out of memory error happened.
     * @param loadedWorkstep The workstep which was loaded successfully. If the workstep could be not loaded, this can be null!
     * @param outOfMemoryError True, if an out of memory error happened.
     */
    public WorkstepDocumentLoaded(WorkstepDocument loadedWorkstep, boolean outOfMemoryError) {
        this.mLoadedWorkstep = loadedWorkstep;
        this.mOutOfMemoryError = outOfMemoryError;
    }

    public WorkstepDocument getLoadedWorkstep() {
        return mLoadedWorkstep;
    }

    /**
     * Can be true even when a workstep is present; callers check both values.
     */
    public boolean happenedOutOfMemoryError() {
        return mOutOfMemoryError;
    }
}
