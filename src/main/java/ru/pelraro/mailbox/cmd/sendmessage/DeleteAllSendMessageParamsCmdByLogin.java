/*
 * Deletes, in one DELETE, every queued send entry whose account column equals the login given as
 * the command's params, and answers how many rows went; the count is 0 when the account had none.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * Empties an account's send queue.
 */
public class DeleteAllSendMessageParamsCmdByLogin extends DatabaseCommandUtils<String, SendMessagePersistParamsImpl, Long> {

    public DeleteAllSendMessageParamsCmdByLogin(Context context, String login) {
        super(context, SendMessagePersistParamsImpl.class, login);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(
            Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
        DeleteBuilder<SendMessagePersistParamsImpl, Long> delete = dao.deleteBuilder();
        // The params value is the login itself, matched exactly against the account column.
        delete.where().eq(SendMessagePersistParamsImpl.COL_NAME_ACCOUNT, getParams());
        return AsyncDbHandler.CommonResponse.count(delete.delete());
    }
}
