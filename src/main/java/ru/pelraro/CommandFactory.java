/*
 * Builds the three list sync commands (folder, thread and search), each carrying this factory's
 * context and request initiator. A factory never changes: from starts with STANDARD, and
 * withInitiator returns a new factory, so one instance can be shared and given a different
 * initiator per caller.
 */
package ru.pelraro;

import android.content.Context;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.SyncMailItemsCommand;
import ru.pelraro.mailbox.cmd.SyncMessagesCommand;
import ru.pelraro.mailbox.cmd.SyncSearchCommand;
import ru.pelraro.mailbox.cmd.SyncThreadMessagesCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;

/**
 * Makes the sync commands of the mail lists, for the given initiator (STANDARD by default).
 */
public class CommandFactory {
	private final Context mContext;
	private final RequestInitiator mInitiator;

	private CommandFactory(Context context, RequestInitiator initiator) {
		mContext = context;
		mInitiator = initiator;
	}

	public static CommandFactory from(Context context) {
		return new CommandFactory(context, RequestInitiator.STANDARD);
	}

	/** A null initiator (a loader given none) keeps this one. */
	public CommandFactory withInitiator(RequestInitiator initiator) {
		return new CommandFactory(mContext, initiator == null ? mInitiator : initiator);
	}

	public SyncMessagesCommand createLoadMailsCommand(LoadMailsParams<Long> params) {
		// Only the folder command takes the extra trailing argument, and it is always null here.
		return new SyncMessagesCommand(mContext, params, mInitiator, null);
	}

	public SyncMailItemsCommand<?, ?, ?> createThreadMessagesCommand(LoadMailsParams<String> params) {
		return new SyncThreadMessagesCommand(mContext, params, mInitiator);
	}

	public SyncMailItemsCommand<?, ?, ?> createSearchCommand(LoadMailsParams<MailboxSearch> params) {
		return new SyncSearchCommand(mContext, params, mInitiator);
	}
}
