/*
 * Bundles several undoable operations into one. The operation list is guarded by the object's
 * monitor. The listener list is copy-on-write, so listeners can be added or removed while others
 * are being notified.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Several changes undone as one. Its listeners hear when the undo ran or was given up.
 */
public class UndoableGroup implements UndoableOperation {
	private final List<UndoableOperation> mOperations = new ArrayList<>();
	private final List<UndoPreparedListener> mListeners = new CopyOnWriteArrayList<>();

	public UndoableGroup(Context context) {
	}

	public synchronized void addUndoable(UndoableOperation operation) {
		mOperations.add(operation);
	}

	public void addUndoListener(UndoPreparedListener listener) {
		mListeners.add(listener);
	}

	public void removeUndoListener(UndoPreparedListener listener) {
		mListeners.remove(listener);
	}

	/** The changes are reverted last first. */
	@Override
	public void undo(Context context) {
		List<UndoableOperation> operations;
		synchronized (this) {
			// The list is copied under the lock, so the operations run outside it while
			// addUndoable can proceed.
			operations = new ArrayList<>(mOperations);
		}
		// For example, operations A, B, C are undone as C, B, A; listeners are told only after
		// every operation has run.
		for (int i = operations.size() - 1; i >= 0; i--) {
			operations.get(i).undo(context);
		}
		for (UndoPreparedListener listener : mListeners) {
			listener.onUndoRun(context);
		}
	}

	@Override
	public void cancelUndo() {
		List<UndoableOperation> operations;
		synchronized (this) {
			operations = new ArrayList<>(mOperations);
		}
		for (UndoableOperation operation : operations) {
			operation.cancelUndo();
		}
		for (UndoPreparedListener listener : mListeners) {
			listener.onUndoCancelled();
		}
	}
}
