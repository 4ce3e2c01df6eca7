/*
 * Callbacks from a sync-state list: sync a workstep with a PostSyncAction, remove an entry, or
 * reload an entry, optionally forcing the reload.
 */
package com.evberel.helper.listeners;

import com.evberel.enums.PostSyncAction;
import com.evberel.signature.WorkstepDocument;
import com.evberel.ui.WorkstepSyncState;

public interface WorkstepSyncStateListListener {
	void onSyncWorkstepSelected(WorkstepDocument workstep,
			PostSyncAction postSyncAction);

	void onRemoveWorkstepSelected(WorkstepSyncState workstepSyncState);

	void onReloadWorkstepSelected(WorkstepSyncState workstepSyncState,
			boolean forceReload);
}
