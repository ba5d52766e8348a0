package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Moves the messages moved into the folder locally to it on the server ("move"). With moveFlag the
 * local move flag is cleared once the server has them.
 */
public class MoveMessageToFolder extends SyncMessageChangesBase {
	private final MailBoxFolder mFolder;
	private final boolean mMoveFlag;

	public MoveMessageToFolder(Context context, MailboxContext mailboxContext, MailBoxFolder folder, boolean moveFlag) {
		super(context, mailboxContext, ChangesBitmask.MOVE);
		mFolder = folder;
		mMoveFlag = moveFlag;
	}

	@Override
	boolean accepts(MailMessage message) {
		return message.getFolderId() == mFolder.getId();
	}

	@Override
	boolean clearsChange() {
		return mMoveFlag;
	}

	@Override
	void addRequests(List<MailMessage> messages) {
		addRequest("move", messages, "to", mFolder.getId());
	}
}
