/*
 * Sends "mark" requests for the messages whose local changes carry the FLAG_UNFLAG bit, split by
 * each message's current flag.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends the messages flagged or unflagged locally ("mark").
 */
public class FlagSyncCommand extends SyncMessageChangesBase {

	public FlagSyncCommand(Context context, MailboxContext mailboxContext) {
		super(context, mailboxContext, ChangesBitmask.FLAG_UNFLAG);
	}

	@Override
	void addRequests(List<MailMessage> messages) {
		List<MailMessage> flagged = new ArrayList<>();
		List<MailMessage> unflagged = new ArrayList<>();
		for (MailMessage message : messages) {
			(message.isFlagged() ? flagged : unflagged).add(message);
		}
		addRequest("mark", flagged, "flagged", true);
		addRequest("mark", unflagged, "flagged", false);
	}
}
