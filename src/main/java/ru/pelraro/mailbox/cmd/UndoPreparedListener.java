package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * Told about an undoable change: it can be undone now, its undo was given up, or it was undone.
 */
public interface UndoPreparedListener extends Serializable {

	void onUndoPrepared();

	void onUndoCancelled();

	void onUndoRun(@NonNull Context context);
}
