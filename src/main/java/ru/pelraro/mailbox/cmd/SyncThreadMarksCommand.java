/*
 * Sends locally changed thread flag and read marks to the server and clears them locally
 * afterwards. The base class is built with a change mask that has both the flag/unflag and the
 * read/unread bits set. The selected thread representations go to processItems, and the
 * createCommand override turns an item array into one MarkThreadCommand. Each mark command that
 * does not end in a final error is followed by a ClearThreadsMarksDbCmd for the same ids and mask.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.ClearThreadsMarksDbCmd;
import ru.pelraro.mailbox.cmd.database.SelectLocalChangedThreadsDbCmd;
import ru.pelraro.mailbox.cmd.server.MarkThreadCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

public class SyncThreadMarksCommand extends MarkThreadsBase {

	@Override
	protected AsyncCommand createCommand(Object[] items) {
		return createMarkCommand((MailThreadRepresentation[]) items);
	}

	public SyncThreadMarksCommand(Context context, MailboxContext mailboxContext) {
		// The mask starts from zero, so only these two change kinds are set.
		super(context, mailboxContext, new ChangesBitmask.Builder(0).setFlagUnflagChanged(true).setReadUnreadChanged(true).build());
	}

	@SuppressWarnings("unchecked")
	@Nullable
	@Override
	protected Object onExecuteCommand(AsyncCommand command, CommandContext commandContext) {
		final Object result = super.onExecuteCommand(command, commandContext);
		if (command instanceof SelectLocalChangedThreadsDbCmd) {
			final AsyncDbHandler.CommonResponse reps = (AsyncDbHandler.CommonResponse) result;
			// A null, failed or list-less response queues nothing, so no mark or clear commands
			// follow.
			if (reps != null && !reps.isFailed() && reps.getList() != null) {
				final List<MailThreadRepresentation> list = reps.getList();
				processItems(list.toArray(new MailThreadRepresentation[list.size()]));
			}
		} else if (command instanceof MarkThreadCommand) {
			final MarkThreadCommand markCommand = (MarkThreadCommand) command;
			// Only the statuses listed in isFinalError, or cancellation, keep the marks; a plain
			// ERROR status is not in that list, so it still leads to clearing.
			if (!SyncMailItemsCommand.isFinalError(markCommand)) {
				// The clear uses the exact ids sent in this mark command and the same mask the
				// base was built with, so only the marks just sent are reset.
				ClearThreadsMarksDbCmd.Params params = new ClearThreadsMarksDbCmd.Params(markCommand.getParams().getIds(), getChangesMask());
				addCommand(new ClearThreadsMarksDbCmd(getAppContext(), params));
			}
		}
		return result;
	}

	protected MarkThreadCommand createMarkCommand(MailThreadRepresentation... reps) {
		// All representations in one array go into a single request built against the current
		// mailbox context.
		MarkThreadCommand.Params.Builder markParams = new MarkThreadCommand.Params.Builder();
		for (MailThreadRepresentation representation : reps) {
			markParams.add(representation);
		}
		return new MarkThreadCommand(getAppContext(), markParams.build(getMailboxContext()));
	}
}
