/*
 * Passes the given body row id up as the command's params, and request() matches it against the
 * content column in one equality query. Every matching transfer row comes back in a list response,
 * which is empty when none match.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachMoney;

/**
 * Reads the money transfers attached to a stored message body, by the body's row id.
 */
public class SelectAttachMoneyByMessageContent extends DatabaseCommandUtils<Integer, AttachMoney, Long> {

    public SelectAttachMoneyByMessageContent(Context context, Integer messageContentId) {
        super(context, AttachMoney.class, messageContentId);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<AttachMoney, Long> request(Dao<AttachMoney, Long> dao) throws SQLException {
        return AsyncDbHandler.CommonResponse.list(dao.queryForEq(AttachMoney.COL_NAME_CONTENT, getParams()));
    }
}
