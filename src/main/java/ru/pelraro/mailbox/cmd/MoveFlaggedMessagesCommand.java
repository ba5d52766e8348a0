/*
 * Looks up the folders that carry a move flag for the profile's login and queues one
 * MoveMessageToFolder per folder, passing moveFlag through unchanged. The group starts with an OK
 * result. Each move result then takes over only while the current result is null, NOT_EXECUTED, or
 * OK with a non-OK move result. The first failing move result therefore sticks, and later results
 * do not overwrite it.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.cmd.database.SelectFoldersWithMoveFlagCommand;
import ru.pelraro.mailbox.cmd.server.CommandGroup;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

public class MoveFlaggedMessagesCommand extends CommandGroup {

	private final static Log log = Log.getLog(MoveFlaggedMessagesCommand.class);
    /**
     * Kept so that onExecuteCommand can build move commands after construction.
     */
    private final Context context;
    private final MailboxContext mailboxContext;
    private final boolean moveFlag;

    public MoveFlaggedMessagesCommand(Context context, MailboxContext mailboxContext, boolean moveFlag) {
        super(context, mailboxContext);
        this.context = context;
        this.mailboxContext = mailboxContext;
        this.moveFlag = moveFlag;
        addCommand(new SelectFoldersWithMoveFlagCommand(context, mailboxContext.getProfile().getLogin()));
        // OK is the default, so an empty folder list or a failed select still reports success.
        setResult(new CommandStatus.OK<String>());
    }

	@SuppressWarnings("unchecked")
	@Nullable
    @Override
    protected <T> T onExecuteCommand(AsyncCommand<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);

        // The folder list is read only when the select reports an OK status; otherwise nothing is
        // queued.
        if (command instanceof SelectFoldersWithMoveFlagCommand && DatabaseCommandUtils.statusOK(result)) {
            List<MailBoxFolder> folders = (List<MailBoxFolder>) ((AsyncDbHandler.CommonResponse) result).getList();
            log.d("Get folders with move flag, " + folders);
            if (folders != null && !folders.isEmpty()) {
                for (MailBoxFolder folder : folders) {
                    addCommand(new MoveMessageToFolder(context, mailboxContext, folder, moveFlag));
                }
            }
        } else if (command instanceof MoveMessageToFolder) {
            // Example with move results OK, ERROR, OK: the first replaces OK with OK, the second
            // replaces it because the current result is OK and ERROR is not, and the third is
            // ignored because the current ERROR is not OK.
            boolean needSetResult = getResult() == null || getResult() instanceof CommandStatus.NOT_EXECUTED ||
                    (ServerCommand.statusOK(getResult()) && !ServerCommand.statusOK(result));
            if (needSetResult) setResult(result);
        }
        return result;
    }

}
