/*
 * Message-level variant of SyncMailItemsCommand whose sync plan is a MessagesSyncPlan, declared
 * with raw generic types. copy() and duplicate() both build a new instance with the same context,
 * params, initiator and cache, so a copy syncs the same range with the same cache.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.database.CacheTable;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logCategory = "SYNC", logTag = "SyncMessagesCommand")
public class SyncMessagesCommand extends SyncMailItemsCommand {

	@Override
	protected MailsSyncCommand createSyncCommand(Context context, LoadMailsParams params, RequestInitiator initiator) {
		// Called from the superclass constructor, so an override of createPlan runs before this
		// class's fields are set.
		return createPlan(context, params, initiator);
	}

	@Override
	public Object copy() {
		return duplicate();
	}

	public SyncMessagesCommand(Context context, LoadMailsParams<Long> params) {
		// STANDARD maps to MEDIUM priority in priorityFor; passing a null cache means plan results
		// are kept in syncData but never written to a table.
		this(context, params, RequestInitiator.STANDARD, null);
	}

	public SyncMessagesCommand(Context context, LoadMailsParams params, RequestInitiator initiator, CacheTable cache) {
		// The four-argument superclass constructor leaves fullSync false, and duplicate() keeps it
		// that way.
		super(context, params, initiator, cache);
	}

	@NonNull
	@Override
	protected CodeExecutor selectCodeExecutor(CommandContext context) {
		return context.getSingleCommandExecutor("SYNC");
	}

	protected MessagesSyncPlan createPlan(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
		return new MessagesSyncPlan(context, params, initiator);
	}

	public SyncMailItemsCommand duplicate() {
		return new SyncMessagesCommand(getContext(), (LoadMailsParams) getParams(), getInitiator(), getCache());
	}
}
