package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.database.RestoreUndoDataCommand;
import ru.pelraro.mailbox.cmd.database.UndoData;

/**
 * The undo of one edit command: once the command has given its undo data (of the given class),
 * undo writes the rows it replaced back.
 */
public class SingleUndoableOperation<T> implements UndoableOperation {
	private final Context mContext;
	private volatile UndoData mUndoData;

	public SingleUndoableOperation(Context context, Class<T> dataClass) {
		mContext = context.getApplicationContext();
	}

	public void setUndoData(UndoData undoData) {
		mUndoData = undoData;
	}

	@Override
	public void undo(Context context) {
		UndoData undoData = mUndoData;
		mUndoData = null;
		if (undoData != null) {
			new RestoreUndoDataCommand(mContext, undoData).execute(RequestArbiter.from(mContext));
		}
	}

	@Override
	public void cancelUndo() {
		mUndoData = null;
	}
}
