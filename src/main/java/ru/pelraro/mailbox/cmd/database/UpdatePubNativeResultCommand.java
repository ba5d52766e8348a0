package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Stores one ads item from the server in place of the one stored for its place; the item is the
 * response's item.
 */
public abstract class UpdatePubNativeResultCommand<T extends AdvertisingContent<?>> extends DatabaseCommandUtils<T, T, Integer> {

    protected UpdatePubNativeResultCommand(Context context, Class<T> entity, T item) {
        super(context, entity, item);
    }

    /** Deletes what is stored for the item's place. */
    protected abstract void deleteStored(Dao<T, Integer> dao, T item) throws SQLException;

    /** Stores the item and what belongs to it. */
    protected void create(Dao<T, Integer> dao, T item) throws SQLException {
        dao.create(item);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<T, Integer> request(Dao<T, Integer> dao) throws SQLException {
        deleteStored(dao, getParams());
        create(dao, getParams());
        return new AsyncDbHandler.CommonResponse<>(getParams());
    }
}
