/*
 * Runs a first command followed by a sync command, and drops the sync when the first command
 * reports stored rows. The first command's result must be an AsyncDbHandler.CommonResponse, and a
 * count above zero makes removeAllCommands discard whatever is still queued.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

public class RemoveAllOnCountCmd extends TypedCommandGroup {

    /**
     * Kept so the first command's completion can be recognised by identity.
     */
    private AsyncCommand<?, ?> command;

    public RemoveAllOnCountCmd(Context context, MailboxContext mailboxContext, AsyncCommand<?, ?> command, SyncMailItemsCommand<?, ?, ?> syncCommand) {
        super(context, mailboxContext, SyncMailItemsCommand.class);
        this.command = command;
        addCommand(command);
        addCommand(syncCommand);
    }

    @CheckForNull
    @Nullable
    @Override
    protected <V> V onExecuteCommand(AsyncCommand<?, V> c, CommandContext context) {
        V result = super.onExecuteCommand(c, context);
        // When the first command found stored rows, the remaining commands are dropped
        if (c == command
                && result != null
                && !((AsyncDbHandler.CommonResponse) result).isFailed()
                && ((AsyncDbHandler.CommonResponse) result).getCount() > 0) {
            removeAllCommands();
        }
        return result;
    }
}
