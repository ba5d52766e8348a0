/*
 * Replaces the banners stored for a place. deleteStored clears everything stored for the item's
 * location, and create writes the content row, then each banner, then each banner's providers and
 * their parallax images. Both are steps of the UpdatePubNativeResultCommand flow.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.ClearBannersContentCommand;
import ru.pelraro.mailbox.cmd.database.UpdatePubNativeResultCommand;
import ru.pelraro.mailbox.content.AdsParallaxImage;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.BannersContent;

/**
 * Stores the banners of a place from the server, with their providers and images, in place of
 * the stored ones.
 */
public class UpdateBanners extends UpdatePubNativeResultCommand<BannersContent> {

    public UpdateBanners(Context context, BannersContent content) {
        super(context, BannersContent.class, content);
    }

    @Override
    protected void deleteStored(Dao<BannersContent, Integer> dao, BannersContent item) throws SQLException {
        // The delete goes by location through ClearBannersContentCommand, so all the old banners
        // of that place go, not just this item's row.
        ClearBannersContentCommand.delete(getHelper(), item.getLocation());
    }

    @Override
    protected void create(Dao<BannersContent, Integer> dao, BannersContent item) throws SQLException {
        // The content row is created before its banners, and each banner before its providers and
        // images.
        dao.create(item);
        Dao<AdvertisingBanner, Long> banners = getDao(AdvertisingBanner.class);
        Dao<AdsProvider, Long> providers = getDao(AdsProvider.class);
        Dao<AdsParallaxImage, Long> images = getDao(AdsParallaxImage.class);
        for (AdvertisingBanner banner : item.getBanners()) {
            banners.create(banner);
            for (AdsProvider provider : banner.getAdsProviders()) {
                providers.create(provider);
                // The whole collection of a provider's images is created in one call.
                images.create(provider.getParallaxImages());
            }
        }
    }
}
