/*
 * Selects the folders whose meta-thread marks changed locally, sends one mark-unread request per
 * folder, and then clears the change flags of the folders whose request succeeded. The constructor
 * queues only the select command. onExecuteCommand routes each finished child: the select result
 * queues the mark commands, and each mark result may record its folder id. Once no commands
 * remain, a single clear command is queued with the ids collected so far. The group's own result
 * is always OK, set in onExecutionComplete whatever the children returned.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.metathreads.ClearChangesFlagMetaThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.metathreads.SelectChangedMetaThreadsDbCmd;
import ru.pelraro.mailbox.cmd.server.CommandGroup;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MarkAllMessageCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

public class MarkChangedMetaThreadsCommand extends CommandGroup {

	/**
	 * Only ids whose mark request returned an OK status are added here, so a folder whose request
	 * failed is left out of the clear command and keeps its change flag.
	 */
	private final List<Long> changedFolderIds = new ArrayList<Long>();

	public MarkChangedMetaThreadsCommand(Context context, MailboxContext mailboxContext) {
		super(context, mailboxContext);
		selectChangedMetaThreads();
	}

	@SuppressWarnings("unchecked")
	private void selectChangedMetaThreads() {
		SelectChangedMetaThreadsDbCmd.Params params = new SelectChangedMetaThreadsDbCmd.Params(getMailboxContext().getProfile().getLogin(),
				SelectChangedMetaThreadsDbCmd.ChangeType.MARK);
		addCommand(new SelectChangedMetaThreadsDbCmd(getContext(), params));
	}

	@Nullable
	@Override
	@SuppressWarnings("unchecked")
	protected <R> R onExecuteCommand(AsyncCommand<?, R> command, CommandContext commandContext) {
		// The child's result is taken from the base class first so both handlers see it, and it is
		// returned unchanged.
		final R result = super.onExecuteCommand(command, commandContext);

		if (command instanceof SelectChangedMetaThreadsDbCmd) {
			onChangedMetaThreads((SelectChangedMetaThreadsDbCmd) command, result);
		} else if (command instanceof MarkAllMessageCommand) {
			onMessageMarked((MarkAllMessageCommand) command, result);
		}

		return result;
	}

	private <R> void onChangedMetaThreads(SelectChangedMetaThreadsDbCmd command, R result) {
		// If the select is cancelled or returns null, no mark commands are queued, so
		// clearChangeFlags is never reached and only the final OK remains.
		if (!command.isCancelled() && result != null) {
			final List<MailBoxFolder> changedFolders = ((AsyncDbHandler.CommonResponse<MailBoxFolder, ?>) result).getList();
			if (changedFolders != null) {
				markFolders(changedFolders);
			}
		}
	}

	private void markFolders(List<MailBoxFolder> folders) {
		for (final MailBoxFolder folder : folders) {
			// Each folder's own local mark time is sent along with its id.
			final MarkAllMessageCommand.Params markParams = MarkAllMessageCommand.Params.markUnread(getMailboxContext(), folder.getId(), folder.getLocalMarkTime());
			addCommand(new MarkAllMessageCommand(getContext(), markParams));
		}
	}

	@SuppressWarnings("unchecked")
	private <R> void onMessageMarked(MarkAllMessageCommand command, R result) {
		if (ServerCommand.statusOK(result)) {
			changedFolderIds.add(command.getParams().getFolderId());
		}
		// The clear is queued after the last mark result arrives, because hasMoreCommands is then
		// false. For example, with three folders where the second fails, the third result queues
		// the clear with two ids. It is queued even when every request failed and the id list is
		// empty.
		if (!hasMoreCommands()) {
			clearChangeFlags();
		}
	}

	private void clearChangeFlags() {
		ClearChangesFlagMetaThreadsDbCmd.Params params = new ClearChangesFlagMetaThreadsDbCmd.Params(getLogin(), changedFolderIds, ClearChangesFlagMetaThreadsDbCmd.ChangeType.MARK);
		addCommand(new ClearChangesFlagMetaThreadsDbCmd(getContext(), params));
	}

	@Override
	protected void onExecutionComplete() {
		super.onExecutionComplete();
		// Set after the base completion step, so it replaces whatever result a child left.
		setResult(new CommandStatus.OK<Object>());
	}

}
