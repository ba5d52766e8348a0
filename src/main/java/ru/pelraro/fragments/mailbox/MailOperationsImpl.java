/*
 * Turns thread actions from a list screen into events run on the owning BaseMessagesFragment.
 * Marking and moving both build an EditMailItemsEvent with the caller's ids: marking passes the
 * operation and no folder, and moving passes a target folder id and a RequestCode. Spam, delete
 * and the dialog move also log an action tagged with SOURCE. Choosing a folder is a separate event
 * that reads the account's folders, shows a dialog and, on a click, goes back through the same
 * moveTo.
 */
package ru.pelraro.fragments.mailbox;

import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EmptyCallHandler;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.ui.RequestCode;

/**
 * The actions on threads of the current folder. Moving asks for the folder in a dialog; a spam,
 * move or removal ends with its thread action code to the screen.
 */
public class MailOperationsImpl implements MailOperations {
	private static final String SOURCE = "ThreadHeader";
	/**
	 * Every EditMailItemsEvent built here gets this empty array as its first id list and the
	 * caller's ids as its second.
	 */
	private static final String[] NONE = {};

	private final BaseMessagesFragment mFragment;

	public MailOperationsImpl(BaseMessagesFragment fragment) {
		mFragment = fragment;
	}

	@Override
	public void mark(MarkOperation operation, String[] ids) {
		// A folder id of 0 and no result code, so only the mark operation applies.
		mFragment.runEvent(new EditMailItemsEvent(mFragment, NONE, ids, operation, 0, null));
	}

	@Override
	public void move(long fromFolderId, String[] ids) {
		mFragment.runEvent(new ChooseFolderEvent(mFragment, fromFolderId, ids));
	}

	@Override
	public void moveToFolders(List<?> folders, String[] ids) {
		if (folders.isEmpty()) {
			// An empty choice does not move anything; it calls undo on the data manager's undo
			// controller.
			mFragment.getDataManager().getUndoController().undo(mFragment.getActivity());
		} else {
			// Only the first folder is used, and the elements must be MailBoxFolder or the cast
			// throws ClassCastException.
			moveTo(((MailBoxFolder) folders.get(0)).getId(), ids, RequestCode.MOVE_THREAD);
		}
	}

	@Override
	public void markSpam(String id) {
		// The folder now shown decides the direction. From spam the thread goes to inbox and is
		// logged as not spam; from any other folder it goes to spam.
		boolean inSpam = mFragment.getDataManager().getCurrentFolderId() == MailBoxFolder.FOLDER_ID_SPAM;
		moveTo(inSpam ? MailBoxFolder.FOLDER_ID_INBOX : MailBoxFolder.FOLDER_ID_SPAM, new String[]{id}, RequestCode.SPAM_THREAD);
		if (inSpam) {
			mFragment.logMarkNoSpamAction(SOURCE);
		} else {
			mFragment.logMarkSpamAction(SOURCE);
		}
	}

	@Override
	public void delete(String id) {
		// The thread always goes to trash; only the logged action differs, a delete when already
		// in trash and a move to bin otherwise.
		moveTo(MailBoxFolder.FOLDER_ID_TRASH, new String[]{id}, RequestCode.REMOVE_THREAD);
		if (mFragment.getDataManager().getCurrentFolderId() == MailBoxFolder.FOLDER_ID_TRASH) {
			mFragment.logDeleteAction(SOURCE);
		} else {
			mFragment.logDeleteToBinAction(SOURCE);
		}
	}

	private void moveTo(long folderId, String[] ids, RequestCode resultCode) {
		mFragment.runEvent(new EditMailItemsEvent(mFragment, NONE, ids, null, folderId, resultCode));
	}

	/** Offers the account's folders but the one the threads are in, and moves them to the chosen one. */
	private static class ChooseFolderEvent extends FragmentAccessEvent<BaseMessagesFragment, EmptyCallHandler> {
		private static final long serialVersionUID = 1L;
		private final long mFromFolderId;
		private final String[] mIds;

		ChooseFolderEvent(BaseMessagesFragment owner, long fromFolderId, String[] ids) {
			super(owner);
			mFromFolderId = fromFolderId;
			mIds = ids;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			final List<MailBoxFolder> folders = new ArrayList<>();
			List<String> names = new ArrayList<>();
			for (MailBoxFolder folder : getDataManagerOrThrow().getRealFolders(holder)) {
				// The source folder and outbox folders are left out. folders and names are filled
				// together, so a dialog row index points at the same folder in both.
				if (folder.getId() != mFromFolderId && !MailBoxFolder.isOutbox(folder.getId())) {
					folders.add(folder);
					names.add(folder.getName());
				}
			}
			final BaseMessagesFragment owner = getOwnerOrThrow();
			new AlertDialog.Builder(owner.getActivity()).setTitle(R.string.action_move_to_folder)
					.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the clicked row index into names, and so into folders.
							new MailOperationsImpl(owner).moveTo(folders.get(which).getId(), mIds, RequestCode.MOVE_THREAD);
							owner.logMoveAction(SOURCE);
						}
					}).show();
			// The event completes as soon as the dialog is shown; the move itself runs later, from
			// the click, as its own event.
			onEventComplete();
		}

		@NonNull
		@Override
		protected EmptyCallHandler getCallHandler(@NonNull BaseMessagesFragment owner) {
			return new EmptyCallHandler();
		}
	}
}
