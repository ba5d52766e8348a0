package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Reads the ads stored for a place; the item is null when there are none.
 */
public abstract class SelectAdsContentCommand<T extends AdvertisingContent<?>>
        extends DatabaseCommandUtils<AdsLocationParams, T, Integer> {

    /** The location column, the same name in every ads table. */
    static final String COL_NAME_LOCATION = "mLocation";

    protected SelectAdsContentCommand(Context context, Class<T> entity, AdsLocationParams params) {
        super(context, entity, params);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<T, Integer> request(Dao<T, Integer> dao) throws SQLException {
        return AsyncDbHandler.CommonResponse.list(filter(dao.queryForEq(COL_NAME_LOCATION, getParams().getLocation())));
    }

    protected List<T> filter(List<T> stored) {
        return stored;
    }
}
