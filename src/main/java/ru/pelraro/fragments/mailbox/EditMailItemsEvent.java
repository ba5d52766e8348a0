package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.CompositeEditor;
import ru.pelraro.ui.RequestCode;

/**
 * Marks or moves messages and threads of the current folder in one edit. A move can be undone
 * until it is synced. Once the edit ends, the screen hears the result code, if there is one, with the
 * undo to offer.
 */
class EditMailItemsEvent extends FragmentAccessEvent<BaseMessagesFragment, DataManager.OnCompleteListener> {
	private static final long serialVersionUID = 1L;

	private final String[] mMessageIds;
	private final String[] mThreadIds;
	private final MarkOperation mOperation;
	private final long mFolderId;
	private final RequestCode mResultCode;

	/** With an operation the items are marked, else moved to the folder. */
	EditMailItemsEvent(BaseMessagesFragment owner, String[] messageIds, String[] threadIds, MarkOperation operation, long folderId,
					   RequestCode resultCode) {
		super(owner);
		mMessageIds = messageIds;
		mThreadIds = threadIds;
		mOperation = operation;
		mFolderId = folderId;
		mResultCode = resultCode;
	}

	@Override
	public void access(AccessCallBackHolder holder) throws AccessibilityException {
		CommonDataManager dataManager = getDataManagerOrThrow();
		CompositeEditor editor = new CompositeEditor(dataManager.getApplicationContext(), dataManager);
		if (mMessageIds.length > 0) {
			editor.addEditor(dataManager.getMailManager().getMailsEditor(mMessageIds));
		}
		if (mThreadIds.length > 0) {
			editor.addEditor(dataManager.getThreadManager().getThreadsEditor(dataManager.getCurrentFolderId(), mThreadIds));
		}
		editor.withAccessCallBack(holder).withCompleteListener(this);
		if (mOperation != null) {
			editor.mark(mOperation);
		} else {
			editor.withUndoListener(new KeepUndo()).move(mFolderId);
		}
	}

	@NonNull
	@Override
	protected DataManager.OnCompleteListener getCallHandler(@NonNull final BaseMessagesFragment owner) {
		return new DataManager.OnCompleteListener() {
			@Override
			public void onCompleted() {
				onEventComplete();
				if (mResultCode != null) {
					owner.onActivityResult(mResultCode, Activity.RESULT_OK, new Intent().putExtra("extra_undo", owner.getString(R.string.undo_moved)));
				}
			}
		};
	}

	/** Keeps the move's undo in the data manager's undo controller; the screen's result offers it. */
	private static class KeepUndo implements UndoPreparedListener {
		private static final long serialVersionUID = 1L;

		@Override
		public void onUndoPrepared() {
		}

		@Override
		public void onUndoCancelled() {
		}

		@Override
		public void onUndoRun(@NonNull Context context) {
		}
	}
}
