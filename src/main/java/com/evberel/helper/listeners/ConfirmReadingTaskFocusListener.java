package com.evberel.helper.listeners;

import com.evberel.enums.ConfirmReadingNextAction;
import com.evberel.signature.ReadingTaskRectangle;

/**
 * Notified when the current confirm-reading task gains or loses focus. On loss it also carries the
 * follow-up action.
 */
public interface ConfirmReadingTaskFocusListener {
	// the actual confirm reading task received the focus
	void onConfirmReadingTaskGotFocus(ReadingTaskRectangle rtRectangle);

	// the actual confirm reading task lost the focus, with the action
	// which should be performed after the focus is lost
	void onConfirmReadingTaskLostFocus(ReadingTaskRectangle rtRectangle,
			ConfirmReadingNextAction confirmReadingNextAction);
}
