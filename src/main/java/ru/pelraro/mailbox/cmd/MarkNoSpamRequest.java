package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Reports the messages moved to Inbox locally as no spam ("spam" false), which brings them to Inbox.
 */
public class MarkNoSpamRequest extends SyncMessageChangesBase {

	public MarkNoSpamRequest(Context context, MailboxContext mailboxContext) {
		super(context, mailboxContext, ChangesBitmask.MOVE);
	}

	@Override
	boolean accepts(MailMessage message) {
		return MailBoxFolder.isIncoming(message.getFolderId());
	}

	@Override
	void addRequests(List<MailMessage> messages) {
		addRequest("spam", messages, "spam", false);
	}
}
