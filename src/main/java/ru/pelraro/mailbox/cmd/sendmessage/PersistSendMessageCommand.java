/*
 * Runs as a command group whose Insert member stores the message params through the DAO and
 * answers them as the item. onExecuteCommand checks each finished command's result: the insert's
 * own result, or the first result that statusOK rejects, becomes the group's result and clears
 * every remaining command.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * Queues a message for sending: stores its params, after the commands put in front of it. Its
 * result is the stored params, or the first failed response, after which nothing more runs.
 */
public class PersistSendMessageCommand extends CommandGroup {

    private final Insert mInsert;

    public PersistSendMessageCommand(Context context, SendMessagePersistParamsImpl params) {
        mInsert = new Insert(context, params);
        addCommand(mInsert);
    }

    @Override
    protected <T> T onExecuteCommand(AsyncCommand<?, T> command, CommandContext context) {
        T result = super.onExecuteCommand(command, context);
        // Clearing after the insert stops anything queued behind it. Clearing after a failure also
        // drops the insert if the failed command ran first.
        if (command == mInsert || !DatabaseCommandUtils.statusOK(result)) {
            setResult(result);
            removeAllCommands();
        }
        return result;
    }

    private static class Insert extends DatabaseCommandUtils<SendMessagePersistParamsImpl, SendMessagePersistParamsImpl, Long> {

        Insert(Context context, SendMessagePersistParamsImpl params) {
            super(context, SendMessagePersistParamsImpl.class, params);
        }

        @Override
        protected AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(
                Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
            dao.create(getParams());
            // The response item is the same params object that was handed to create.
            return new AsyncDbHandler.CommonResponse<>(getParams());
        }
    }
}
