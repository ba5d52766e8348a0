package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachMoney;

/**
 * Stores a money transfer seen in a message. A transfer already stored keeps its row, so a state
 * set on the device (a pending cancel) survives opening the message again; the count is then 0.
 */
public class InsertAttachMoneyCmd extends DatabaseCommandUtils<AttachMoney, AttachMoney, Long> {

    public InsertAttachMoneyCmd(Context context, AttachMoney attachMoney) {
        super(context, AttachMoney.class, attachMoney);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<AttachMoney, Long> request(Dao<AttachMoney, Long> dao) throws SQLException {
        if (!dao.queryForEq(AttachMoney.COL_NAME_ID, getParams().getId()).isEmpty()) {
            return AsyncDbHandler.CommonResponse.count(0);
        }
        dao.create(getParams());
        return new AsyncDbHandler.CommonResponse<>(getParams());
    }
}
