/*
 * Callbacks from a workstep list: sync a workstep with a follow-up PostSyncAction, or remove it.
 */
package com.evberel.helper.listeners;

import com.evberel.enums.PostSyncAction;
import com.evberel.signature.WorkstepDocument;

public interface WorkstepListListener {
	void onSyncWorkstepSelected(WorkstepDocument workstep,
			PostSyncAction postSyncAction);

	void onRemoveWorkstepSelected(WorkstepDocument workstep);
}
