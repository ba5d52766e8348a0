package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Keeps an ads pong url until it has been called. It is stored without an action type, which
 * tells it from the statistics urls of shows and clicks.
 */
public class InsertPongUrlCommand extends DatabaseCommandUtils<String, AdvertisingUrl, Integer> {

    public InsertPongUrlCommand(Context context, String url) {
        super(context, AdvertisingUrl.class, url);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> dao) throws SQLException {
        AdvertisingUrl url = new AdvertisingUrl(getParams(), null);
        dao.create(url);
        return new AsyncDbHandler.CommonResponse<>(url);
    }
}
