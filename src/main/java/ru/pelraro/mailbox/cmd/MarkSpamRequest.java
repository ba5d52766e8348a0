/*
 * Of the messages with a local move, takes those now in the Spam folder and sends them in one
 * "spam" request with spam set to true.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Reports the messages moved to Spam locally as spam ("spam").
 */
public class MarkSpamRequest extends SyncMessageChangesBase {

	public MarkSpamRequest(Context context, MailboxContext mailboxContext) {
		super(context, mailboxContext, ChangesBitmask.MOVE);
	}

	@Override
	boolean accepts(MailMessage message) {
		// Messages moved to any other folder are not sent by this command.
		return message.getFolderId() == MailBoxFolder.FOLDER_ID_SPAM;
	}

	@Override
	void addRequests(List<MailMessage> messages) {
		addRequest("spam", messages, "spam", true);
	}
}
