/*
 * Applies one edit to several editors at once and treats the outcome as a single undoable action.
 * Each added editor sends its commands through this object's submitRequest, which starts one
 * shared undo-wait delay and counts completions. The undoables from all editors are collected into
 * one UndoableGroup, which every edit method returns. When the count reaches the number of
 * editors, the delay is cancelled if nothing succeeded; otherwise the undo listener is told the
 * group is ready, and the completion callback then fires. Editors must be added before the
 * configuration methods are called, because those methods reach only the editors already in the
 * list.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.Priority;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.cmd.UndoableGroup;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.DelayCommand;
import ru.pelraro.mailbox.cmd.database.UndoData;
import ru.pelraro.mailbox.cmd.UndoableOperation;
import ru.pelraro.mailbox.cmd.SingleUndoableOperation;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.Cancelable;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorCommandSubmitter;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "CompositeEditor")
public class CompositeEditor extends BaseEditor<CompositeEditor> implements EditorCommandSubmitter {
    private static final Log LOG = Log.getLog(CompositeEditor.class);

    /**
     * Edits are issued to the editors in the order they were added.
     */
    private final List<Editor<?>> mEditors = new ArrayList<>();

    /**
     * Created in the constructor and reused, so repeated edit calls accumulate into the same
     * group.
     */
    @NonNull
    private UndoableGroup mUndoableGroup;

    /**
     * Counts results reported through UndoPrepareCommandCompletedListener and is compared with the
     * number of editors, not with the number of submitted commands.
     */
    private int mCompletedCommandsCount;
    /**
     * Becomes true once any inner command succeeds and stays true from then on.
     */
    private boolean mShouldContinueUndo;
    /**
     * Created on first need by lazySyncDelay and shared by all submitted commands.
     */
    @Nullable
    private Cancelable mDelaySyncCancelable;

    public CompositeEditor(Context context, CommonDataManager manager) {
        super(context, manager);
        mUndoableGroup = new UndoableGroup(getContext());
        mUndoableGroup.addUndoListener(new UndoGroupListener());
    }

    public void addEditor(@NonNull Editor<? extends Editor<?>> editor) {
        // The editor gets this object as its request submitter, so its commands come back through
        // submitRequest.
        mEditors.add(editor.withRequestSubmitter(this));
    }

    @Override
    public UndoableOperation mark(MarkOperation markOperation) throws AccessibilityException {
        // Each editor's undoable joins the group, and the same group object is returned rather
        // than a new one per call.
        for (Editor<?> editor : mEditors) {
            mUndoableGroup.addUndoable(editor.mark(markOperation));
        }
        return mUndoableGroup;
    }

    @Override
    public UndoableOperation move(long newFolderId) throws AccessibilityException {
        for (Editor<?> editor : mEditors) {
            mUndoableGroup.addUndoable(editor.move(newFolderId));
        }
        return mUndoableGroup;
    }

    @Override
    public UndoableOperation remove() throws AccessibilityException {
        for (Editor<?> editor : mEditors) {
            mUndoableGroup.addUndoable(editor.remove());
        }
        return mUndoableGroup;
    }

    @Override
    public UndoableOperation spam() throws AccessibilityException {
        for (Editor<?> editor : mEditors) {
            mUndoableGroup.addUndoable(editor.spam());
        }
        return mUndoableGroup;
    }

    @Override
    public UndoableOperation unspam() throws AccessibilityException {
        for (Editor<?> editor : mEditors) {
            mUndoableGroup.addUndoable(editor.unspam());
        }
        return mUndoableGroup;
    }

    @Override
    public CompositeEditor unsubscribe() throws AccessibilityException {
        // unsubscribe yields no undoable, so nothing is added to the group.
        for (Editor<?> editor : mEditors) {
            editor.unsubscribe();
        }
        return this;
    }

    @Override
    public CompositeEditor withAccessCallBack(AccessCallBackHolder callback) {
        // The setting is applied to this editor first and then copied to every editor added so
        // far.
        super.withAccessCallBack(callback);

        for (Editor<?> editor : mEditors) {
            editor.withAccessCallBack(callback);
        }
        return this;
    }

    @Override
    public CompositeEditor withUndoListener(UndoPreparedListener listener) {
        // A null listener skips the delay and the registration and is only passed on to super.
        if (listener != null) {
            // если withUndoListener вызвали, то хотим, чтобы назад все вернули
            super.withUndoListener(listener);
            lazySyncDelay();
            // Registering the group lets the undo controller run or cancel all editors' undoables
            // as one action.
            getDataManager().getUndoController().registerUndoable(mUndoableGroup);
        }
        return super.withUndoListener(listener);
    }

    @Override
    public CompositeEditor withoutPinAccessCheck() {
        super.withoutPinAccessCheck();

        for (Editor<?> editor : mEditors) {
            editor.withoutPinAccessCheck();
        }
        return this;
    }

    @Override
    public CompositeEditor withoutAccessCheck(long folderId) {
        super.withoutAccessCheck(folderId);
        for (Editor<?> editor : mEditors) {
            editor.withoutAccessCheck(folderId);
        }
        return this;
    }

    @Override
    public CompositeEditor withCustomProfile(MailboxProfile customProfile) {
        super.withCustomProfile(customProfile);
        for (Editor<?> editor : mEditors) {
            editor.withCustomProfile(customProfile);
        }
        return this;
    }

    @Override
    public <T> UndoableOperation submitRequest(AsyncCommand<?, ?> command, Class<T> dataClass) {
        // The undoable starts without data; UndoPrepareCommandCompletedListener fills in its
        // UndoData when the command succeeds.
        SingleUndoableOperation<T> undoable = new SingleUndoableOperation<>(getContext(), dataClass);
        // The delay is started before the command is submitted, so it is already running when
        // results arrive.
        lazySyncDelay();
        getDataManager().submitRequest(command, createRequestCompleteListener(undoable));
        return undoable;
    }

    /**
     * Creates the delay at most once. When undo waiting applies, it is a DelayCommand using the
     * configured undo delay, run on the RequestArbiter at HIGH priority; otherwise it does
     * nothing. Either way, callers can always call cancel() on the result.
     */
    private Cancelable lazySyncDelay() {
        if (mDelaySyncCancelable == null) {
            if (shouldPerformUndoWaiting()) {
                mDelaySyncCancelable = new DelayCommand(BaseSettingsActivity.getUndoDelay(getContext()))
                        .execute(RequestArbiter.getInstance(getContext()), Priority.HIGH);
            } else {
                mDelaySyncCancelable = new EmptyCancelable();
            }
        }
        return mDelaySyncCancelable;
    }

    private void onInnerCommandCompleted(CompletionStatus status) {
        // Non-short-circuit OR. With three editors reporting FAILED, OK and FAILED, the flag
        // becomes true after the second result, and when the count reaches 3 the group is reported
        // as prepared.
        mShouldContinueUndo = status == CompletionStatus.OK | mShouldContinueUndo;
        ++mCompletedCommandsCount;
        if (mCompletedCommandsCount == mEditors.size()) {
            // If every command failed there is nothing to undo, so the pending delay is cancelled.
            if (!mShouldContinueUndo) {
                lazySyncDelay().cancel();
            } else {
                notifyUndoGroupPrepared();
            }

            notifyAllCommandsCompleted();
        }
    }

    private void notifyUndoGroupPrepared() {
        UndoPreparedListener listener = getUndoListener();
        if (listener != null) {
            listener.onUndoPrepared();
        }
    }

    private void notifyAllCommandsCompleted() {
        final DataManager.Callback<DataManager.OnCompleteListener> callback = getCmdCompleteListener();
        if (callback != null) {
            callback.handle(new DataManager.Call<DataManager.OnCompleteListener>() {
                @Override
                public void call(DataManager.OnCompleteListener listener) {
                    listener.onCompleted();
                }
            });
        }
    }

    private DefaultDataManagerImpl.OnAuthCommandCompletedWithListener createRequestCompleteListener(SingleUndoableOperation<?> undoable) {
        return new UndoPrepareCommandCompletedListener(getAccessCallBackHolder(), getMailboxContext().getProfile(), getDataManager(), undoable);
    }

    /**
     * Used when undo waiting does not apply, so cancel() has nothing to stop.
     */
    private static class EmptyCancelable implements Cancelable {

        @Override
        public void cancel() {

        }
    }

    private enum CompletionStatus {
        OK,
        FAILED
    }

    private class UndoGroupListener implements UndoPreparedListener {
        private static final long serialVersionUID = 4334801952315451904L;

        @Override
        public void onUndoPrepared() {
            LOG.d("onUndoPrepared");
        }

        /**
         * Cancelling the undo also cancels the shared delay and detaches this listener from the
         * group.
         */
        @Override
        public void onUndoCancelled() {
            LOG.d("onUndoCancelled");
            lazySyncDelay().cancel();
            mUndoableGroup.removeUndoListener(this);
        }

        @Override
        public void onUndoRun(@NonNull Context context) {
            LOG.d("onUndoRun");
        }
    }

    /**
     * Stores the undo data for one submitted command and counts its result; null is passed to
     * super as the wrapped listener.
     */
    private class UndoPrepareCommandCompletedListener extends DefaultDataManagerImpl.OnAuthCommandCompletedWithListener {
        private final SingleUndoableOperation<?> mUndoable;

        public UndoPrepareCommandCompletedListener(AccessCallBackHolder accessCallBackHolder, MailboxProfile profile, CommonDataManager manager, SingleUndoableOperation<?> undoable) {
            super(accessCallBackHolder, profile, manager, null);
            mUndoable = undoable;
        }

        @Override
        public void onCommandComplete(AsyncCommand command) {
            // The result is counted before super.onCommandComplete runs, so the composite may
            // report completion before the base listener finishes.
            CommandStatus<?> result = (CommandStatus<?>) command.getResult();
            if (result instanceof CommandStatus.OK) {
                mUndoable.setUndoData((UndoData) result.getData());
                onInnerCommandCompleted(CompletionStatus.OK);
            } else {
                onInnerCommandCompleted(CompletionStatus.FAILED);
            }
            super.onCommandComplete(command);
        }
    }
}
