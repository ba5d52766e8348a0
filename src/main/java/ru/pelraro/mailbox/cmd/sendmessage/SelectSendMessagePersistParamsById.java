/*
 * Looks up one queued send entry by primary key with queryForId and wraps the result as the
 * response item without checking it.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * Reads a queued message by its id; the item is null when it is no longer queued.
 */
public class SelectSendMessagePersistParamsById extends DatabaseCommandUtils<Long, SendMessagePersistParamsImpl, Long> {

    public SelectSendMessagePersistParamsById(Context context, long id) {
        super(context, SendMessagePersistParamsImpl.class, id);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(
            Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
        // queryForId yields null for an id that has no row, so a caller must test the item before
        // using it.
        return new AsyncDbHandler.CommonResponse<>(dao.queryForId(getParams()));
    }
}
