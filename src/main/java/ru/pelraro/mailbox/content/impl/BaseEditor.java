package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.cmd.UndoableOperation;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorCommandSubmitter;

/**
 * The base of the editors: the options of ActionBuilderImpl plus the undo listener and the
 * submitter that runs the editor's commands.
 */
public abstract class BaseEditor<T extends BaseEditor<T>> extends ActionBuilderImpl<T> implements Editor<T> {

    private UndoPreparedListener mUndoListener;
    private EditorCommandSubmitter mSubmitter;

    public BaseEditor(Context context, CommonDataManager dataManager) {
        super(context, dataManager);
    }

    public UndoPreparedListener getUndoListener() {
        return mUndoListener;
    }

    /** Changes are held back from the sync for the undo delay only when someone may undo them. */
    public boolean shouldPerformUndoWaiting() {
        return mUndoListener != null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T withUndoListener(UndoPreparedListener listener) {
        mUndoListener = listener;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T withRequestSubmitter(EditorCommandSubmitter submitter) {
        mSubmitter = submitter;
        return (T) this;
    }

    /**
     * Runs an edit command through the submitter; its OK data, of dataClass, undoes it.
     */
    protected <D> UndoableOperation submit(AsyncCommand<?, ?> command, Class<D> dataClass) {
        if (mSubmitter == null) {
            throw new IllegalStateException(getClass().getSimpleName() + " has no request submitter");
        }
        return mSubmitter.submitRequest(command, dataClass);
    }
}
