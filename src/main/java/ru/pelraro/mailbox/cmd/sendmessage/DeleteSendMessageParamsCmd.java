/*
 * Removes one queued send entry by primary key. The count is the number of rows deleted, which is
 * 0 when that id is no longer stored.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * Takes a message off the send queue by its id.
 */
public class DeleteSendMessageParamsCmd extends DatabaseCommandUtils<Long, SendMessagePersistParamsImpl, Long> {

    public DeleteSendMessageParamsCmd(Context context, long id) {
        super(context, SendMessagePersistParamsImpl.class, id);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(
            Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
        // getParams is the id passed to the constructor, boxed to Long.
        return AsyncDbHandler.CommonResponse.count(dao.deleteById(getParams()));
    }
}
