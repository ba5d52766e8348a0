/*
 * The static delete walks every stored banners content row for the given places and removes the
 * rows beneath it from the innermost outward, then the content rows themselves. The command only
 * passes its Params' places to delete, so other commands can reuse it.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;

import ru.pelraro.mailbox.content.AdsParallaxImage;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.SqliteHelper;

/**
 * Deletes the banners stored for the given places, with their providers and images. The count is
 * the number of places that had banners.
 */
public class ClearBannersContentCommand extends DatabaseCommandUtils<ClearBannersContentCommand.Params, BannersContent, Integer> {

    public ClearBannersContentCommand(Context context, Params params) {
        super(context, BannersContent.class, params);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<BannersContent, Integer> request(Dao<BannersContent, Integer> dao) throws SQLException {
        return AsyncDbHandler.CommonResponse.count(delete(getHelper(), getParams().mLocations));
    }

    /** Deletes the banners of the places; returns the number of places that had some. */
    public static int delete(SqliteHelper helper, Advertising.Location... locations) throws SQLException {
        Dao<BannersContent, Long> dao = helper.getDao(BannersContent.class);
        // The cast spreads the places as separate values of the IN list instead of passing the
        // array as one value.
        Collection<BannersContent> contents = dao.queryBuilder().where()
                .in(SelectAdsContentCommand.COL_NAME_LOCATION, (Object[]) locations).query();
        Dao<AdsParallaxImage, Long> images = helper.getDao(AdsParallaxImage.class);
        Dao<AdsProvider, Long> providers = helper.getDao(AdsProvider.class);
        Dao<AdvertisingBanner, Long> banners = helper.getDao(AdvertisingBanner.class);
        // Each provider's parallax images go first, then the banner's providers, then the
        // content's banners, so every child is removed before the row that lists it.
        for (BannersContent content : contents) {
            for (AdvertisingBanner banner : content.getBanners()) {
                for (AdsProvider provider : banner.getAdsProviders()) {
                    images.delete(provider.getParallaxImages());
                }
                providers.delete(banner.getAdsProviders());
            }
            banners.delete(content.getBanners());
        }
        // The returned count is the number of content rows found and deleted.
        return dao.delete(contents);
    }

    public static class Params {
        private final Advertising.Location[] mLocations;

        public Params(Advertising.Location... locations) {
            mLocations = locations;
        }

        @Override
        public String toString() {
            // Prints the places as a readable list rather than an array reference.
            return Arrays.toString(mLocations);
        }
    }
}
