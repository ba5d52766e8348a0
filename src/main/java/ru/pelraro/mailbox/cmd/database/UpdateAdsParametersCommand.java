/*
 * Changes the given parameters object in place, stamping its last refresh with the current time in
 * milliseconds. It then writes it with createOrUpdate, which inserts when its id is not yet stored
 * and updates that row otherwise. The same object, stamp included, is the response.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Stores the ads parameters from the server, refreshed now, in place of the stored ones.
 */
public class UpdateAdsParametersCommand extends DatabaseCommandUtils<AdvertisingParameters, AdvertisingParameters, Integer> {

    public UpdateAdsParametersCommand(Context context, AdvertisingParameters parameters) {
        super(context, AdvertisingParameters.class, parameters);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<AdvertisingParameters, Integer> request(Dao<AdvertisingParameters, Integer> dao) throws SQLException {
        AdvertisingParameters parameters = getParams();
        parameters.setLastRefresh(System.currentTimeMillis());
        dao.createOrUpdate(parameters);
        return new AsyncDbHandler.CommonResponse<>(parameters);
    }
}
