/*
 * Reads every stored ads-parameters row and answers with them as a list response. It needs no
 * input, so the params are null.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Reads the stored ads parameters; the item is null before the first ads load.
 */
public class GetAdsParametersCommand extends DatabaseCommandUtils<Void, AdvertisingParameters, Integer> {

    public GetAdsParametersCommand(Context context) {
        super(context, AdvertisingParameters.class, null);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<AdvertisingParameters, Integer> request(Dao<AdvertisingParameters, Integer> dao) throws SQLException {
        // Returns all rows, not only the first, so the response's item is whatever
        // CommonResponse.list makes of the list, including an empty one.
        return AsyncDbHandler.CommonResponse.list(dao.queryForAll());
    }
}
