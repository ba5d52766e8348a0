/*
 * Stores the statistics urls of one ads action, tagging each with the action type first. Callers
 * get an instance through create, typed only as an AsyncCommand. The response carries the count
 * dao.create reports.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collection;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Keeps the statistics urls of an ads action until they have been called.
 */
public class InsertAdvertisingUrlCommand extends DatabaseCommandUtils<Collection<AdvertisingUrl>, AdvertisingUrl, Integer> {

    private final AdsStatistic.ActionType mType;

    /**
     * Private, so that create is the only way to build the command.
     */
    private InsertAdvertisingUrlCommand(Context context, Collection<AdvertisingUrl> urls, AdsStatistic.ActionType type) {
        super(context, AdvertisingUrl.class, urls);
        mType = type;
    }

    /**
     * Hides the concrete type from callers.
     */
    public static AsyncCommand<?, ?> create(Context context, Collection<AdvertisingUrl> urls, AdsStatistic.ActionType type) {
        return new InsertAdvertisingUrlCommand(context, urls, type);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> dao) throws SQLException {
        // Changes the caller's url objects in place before storing them.
        for (AdvertisingUrl url : getParams()) {
            url.setActionType(mType);
        }
        // Stores the whole collection in one call.
        return AsyncDbHandler.CommonResponse.count(dao.create(getParams()));
    }
}
