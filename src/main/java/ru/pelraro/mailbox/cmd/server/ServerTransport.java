package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Arrays;
import java.util.Collection;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.FlagSyncCommand;
import ru.pelraro.mailbox.cmd.FolderSyncCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MailSyncCommand;
import ru.pelraro.mailbox.cmd.MarkChangedMetaThreadsCommand;
import ru.pelraro.mailbox.cmd.MarkNoSpamRequest;
import ru.pelraro.mailbox.cmd.MarkSpamRequest;
import ru.pelraro.mailbox.cmd.MoveFlaggedMessagesCommand;
import ru.pelraro.mailbox.cmd.ResolveSearchSuggestionsCommand;
import ru.pelraro.mailbox.cmd.SyncThreadMarksCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The transport of the accounts of the app's mail server, which the commands reach over HTTP.
 */
public class ServerTransport implements Transport {

	@Override
	public AsyncCommand<?, ?> createLoadMessageContentCommand(Context context, MailboxContext mailboxContext, String messageId, RequestInitiator initiator) {
		return new LoadMessageContentCommand(context, mailboxContext, messageId);
	}

	@Override
	public AsyncCommand<?, ?> createSearchSuggestionsCommand(Context context, MailboxContext mailboxContext) {
		return new ResolveSearchSuggestionsCommand(context, mailboxContext);
	}

	@Override
	public AsyncCommand<?, ?> createSmartLoadCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
		return new SmartStatusCommand(context, params);
	}

	/**
	 * Thread marks, message marks and flags, spam reports, moves and meta thread marks, in that
	 * order (spam before moves, so that a move to Spam is reported as spam); then the folder
	 * counters are reloaded.
	 */
	@Override
	public Collection<AsyncCommand<?, ?>> createSyncChangesCommands(Context context, MailboxContext mailboxContext, boolean notifyAuthFailure) {
		return Arrays.<AsyncCommand<?, ?>>asList(new SyncThreadMarksCommand(context, mailboxContext),
				new MailSyncCommand(context, mailboxContext), new FlagSyncCommand(context, mailboxContext),
				new MarkSpamRequest(context, mailboxContext), new MarkNoSpamRequest(context, mailboxContext),
				new MoveFlaggedMessagesCommand(context, mailboxContext, true), new MarkChangedMetaThreadsCommand(context, mailboxContext),
				new FolderSyncCommand(context, mailboxContext));
	}
}
