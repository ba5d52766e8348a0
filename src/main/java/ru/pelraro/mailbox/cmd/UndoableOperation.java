package ru.pelraro.mailbox.cmd;

import android.content.Context;

/**
 * A change made on this device that can be reverted until the sync sends it.
 */
public interface UndoableOperation {

	/** Reverts the change locally. */
	void undo(Context context);

	/** The change stays; it can no longer be undone. */
	void cancelUndo();
}
