package ru.pelraro.mailbox.cmd;

import android.content.Context;

/**
 * Keeps the operations that can still be undone: the last registered one. Registering another
 * gives up the undo of the one before.
 */
public class UndoController {
	private UndoableGroup mUndoable;

	public void registerUndoable(UndoableGroup undoable) {
		UndoableGroup previous;
		synchronized (this) {
			previous = mUndoable;
			mUndoable = undoable;
		}
		if (previous != null && previous != undoable) {
			previous.cancelUndo();
		}
	}

	/** Undoes the kept operation; false when there is none. */
	public boolean undo(Context context) {
		UndoableGroup undoable;
		synchronized (this) {
			undoable = mUndoable;
			mUndoable = null;
		}
		if (undoable == null) {
			return false;
		}
		undoable.undo(context);
		return true;
	}
}
