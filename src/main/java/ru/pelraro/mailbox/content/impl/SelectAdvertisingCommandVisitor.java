/*
 * Acts as the visitor that AdvertisingContentInfo is given. Each visit returns a new database
 * command for that content kind, keyed by an AdsLocationParams of the location. The command is
 * only created here; running it is left to the caller.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.Collection;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.database.AdsLocationParams;
import ru.pelraro.mailbox.cmd.database.AdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.SelectBannersContent;
import ru.pelraro.mailbox.cmd.database.SelectInterstitial;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;

/**
 * Makes the database command that reads the stored ads of a place: the banners, with the
 * parallax images that fit the list size, or the interstitial.
 */
public class SelectAdvertisingCommandVisitor implements AdvertisingContentInfo.Visitor<AsyncCommand<?, ?>> {

    private final Context mContext;

    public SelectAdvertisingCommandVisitor(Context context) {
        mContext = context;
    }

    @Override
    public AsyncCommand<?, ?> visitBanners(Advertising.Location location, Collection<String> tileSizes,
                                           Collection<MailItemTransactionCategory> excludeTransactionCategories,
                                           String transactionIds, Advertising.MailListSize adsSize) {
        // Of the banner arguments, only the location and the list size are used. Tile sizes,
        // excluded transaction categories and transaction ids play no part in reading the stored
        // banners. The size goes to a ParallaxImagesFilter passed to the command.
        return new SelectBannersContent(mContext, new AdsLocationParams(location), new ParallaxImagesFilter(adsSize));
    }

    @Override
    public AsyncCommand<?, ?> visitInterstitial(Advertising.Location location) {
        return new SelectInterstitial(mContext, new AdsLocationParams(location));
    }
}
