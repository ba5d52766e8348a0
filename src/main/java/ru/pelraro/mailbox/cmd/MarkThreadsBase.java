package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Arrays;

import ru.pelraro.MailPagingConfig;
import ru.pelraro.mailbox.cmd.database.SelectLocalChangedThreadsDbCmd;
import ru.pelraro.mailbox.cmd.server.CommandGroup;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Selects the account's threads with local changes of the mask's kinds first; a subclass hands
 * them to processItems, which sends them a page at a time through createCommand. The result stays
 * OK unless a command fails; then it is the first failure.
 */
public abstract class MarkThreadsBase extends CommandGroup {
	private final ChangesBitmask mChangesMask;

	public MarkThreadsBase(Context context, MailboxContext mailboxContext, ChangesBitmask changesMask) {
		super(context, mailboxContext);
		mChangesMask = changesMask;
		addCommand(new SelectLocalChangedThreadsDbCmd(context, getLogin(), changesMask));
		setResult(new CommandStatus.OK<>());
	}

	protected abstract AsyncCommand createCommand(Object[] items);

	/** Adds a command per page of items; each page keeps the array type of items. */
	protected void processItems(Object[] items) {
		int pageSize = MailPagingConfig.from(getContext()).getChunkSize();
		for (int from = 0; from < items.length; from += pageSize) {
			addCommand(createCommand(Arrays.copyOfRange(items, from, Math.min(items.length, from + pageSize))));
		}
	}

	public ChangesBitmask getChangesMask() {
		return mChangesMask;
	}

	public Context getAppContext() {
		return getContext();
	}

	@Override
	protected boolean takesStatusOf(AsyncCommand<?, ?> command, Object result) {
		return result instanceof CommandStatus && !ServerCommand.statusOK(result) && ServerCommand.statusOK(getResult());
	}
}
