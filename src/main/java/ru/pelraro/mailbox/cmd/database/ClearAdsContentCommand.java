package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * Deletes all stored ads: the banners of every place and the interstitials. The ads parameters
 * stay. The count is the number of places that had ads.
 */
public class ClearAdsContentCommand extends DatabaseCommandUtils<Void, BannersContent, Integer> {

    public ClearAdsContentCommand(Context context) {
        super(context, BannersContent.class, null);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<BannersContent, Integer> request(Dao<BannersContent, Integer> dao) throws SQLException {
        int count = ClearBannersContentCommand.delete(getHelper(), Advertising.Location.values());
        Dao<Interstitial, Long> interstitials = getDao(Interstitial.class);
        count += interstitials.deleteBuilder().delete();
        return AsyncDbHandler.CommonResponse.count(count);
    }
}
