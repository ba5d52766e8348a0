package ru.pelraro.mailbox.cmd.database;

import java.util.Collection;

import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;

/**
 * Which ads are wanted: their kind and place, and for banners the conditions they must meet.
 */
public interface AdvertisingContentInfo {

    Advertising.Type getType();

    Advertising.Location getLocation();

    /**
     * Calls the visitor's method for this kind of ads and returns its result, typed as the caller
     * expects it.
     */
    <R> R acceptVisitor(Visitor<?> visitor);

    interface Visitor<T> {
        T visitBanners(Advertising.Location location, Collection<String> tileSizes,
                       Collection<MailItemTransactionCategory> excludeTransactionCategories,
                       String transactionIds, Advertising.MailListSize adsSize);

        T visitInterstitial(Advertising.Location location);
    }
}
