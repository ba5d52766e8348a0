/*
 * Subclasses fix which column identifies the rows. request() builds one UPDATE that sets the state
 * column to the Params state wherever that key column equals the Params id, and returns update()'s
 * row count. Zero means no row matched; several rows sharing the key all change.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.AttachMoney;

/**
 * Sets the state of the stored money transfers whose key column holds the given id; the count is
 * the number of rows changed.
 */
public abstract class UpdateAttachMoney<T> extends DatabaseCommandUtils<UpdateAttachMoney.Params<T>, AttachMoney, Long> {

    private final String mKeyColumn;

    protected UpdateAttachMoney(Context context, Params<T> params, String keyColumn) {
        super(context, AttachMoney.class, params);
        mKeyColumn = keyColumn;
    }

    @Override
    protected AsyncDbHandler.CommonResponse<AttachMoney, Long> request(Dao<AttachMoney, Long> dao) throws SQLException {
        UpdateBuilder<AttachMoney, Long> update = dao.updateBuilder();
        // T has to match the type stored in the subclass's key column, since mId goes to eq() as
        // it is.
        update.updateColumnValue(AttachMoney.COL_NAME_STATE, getParams().mState);
        update.where().eq(mKeyColumn, getParams().mId);
        return AsyncDbHandler.CommonResponse.count(update.update());
    }

    public static class Params<T> {
        private final T mId;
        private final AttachMoney.State mState;

        public Params(T id, AttachMoney.State state) {
            mId = id;
            mState = state;
        }
    }
}
