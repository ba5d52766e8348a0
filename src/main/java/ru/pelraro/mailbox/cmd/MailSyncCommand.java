/*
 * Splits the messages with a local read or unread change by their current state and sends each
 * group with the unread value to set.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends the messages marked read or unread locally ("mark").
 */
public class MailSyncCommand extends SyncMessageChangesBase {

	public MailSyncCommand(Context context, MailboxContext mailboxContext) {
		super(context, mailboxContext, ChangesBitmask.READ_UNREAD);
	}

	@Override
	void addRequests(List<MailMessage> messages) {
		List<MailMessage> unread = new ArrayList<>();
		List<MailMessage> read = new ArrayList<>();
		// Each message goes into exactly one of the two lists, so the server gets its current
		// local state.
		for (MailMessage message : messages) {
			(message.isUnread() ? unread : read).add(message);
		}
		addRequest("mark", unread, "unread", true);
		addRequest("mark", read, "unread", false);
	}
}
