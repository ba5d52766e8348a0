/*
 * Describes the banners wanted for one place. The screen size is captured at construction, and the
 * with-methods fill in optional details and return the same object for chaining. acceptVisitor
 * hands the place, the categories and the size to the visitor's banner branch.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Collection;
import java.util.Collections;

import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;

/**
 * Banners wanted for one place, optionally for a message's sender, participants and mail
 * categories. The list the banners are fitted to spans the screen.
 */
public class BannersAdvertisingContentInfo implements AdvertisingContentInfo {

    private final Advertising.Location mLocation;
    private final Advertising.MailListSize mAdsSize;
    private String mParticipants;
    private String mSender;
    private Collection<MailItemTransactionCategory> mCategories;

    public BannersAdvertisingContentInfo(Advertising.Location location) {
        mLocation = location;
        // These are the system's metrics for the whole display, in pixels. For example, a
        // 1080×1920 screen gives MailListSize(1080, 1920).
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        mAdsSize = new Advertising.MailListSize(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Each with-method overwrites the earlier value and returns this, so calls can be chained.
     */
    public BannersAdvertisingContentInfo withParticipants(String participants) {
        mParticipants = participants;
        return this;
    }

    public BannersAdvertisingContentInfo withCategories(Collection<MailItemTransactionCategory> categories) {
        mCategories = categories;
        return this;
    }

    public BannersAdvertisingContentInfo withSender(String sender) {
        mSender = sender;
        return this;
    }

    @Override
    public Advertising.Type getType() {
        return Advertising.Type.BANNERS;
    }

    @Override
    public Advertising.Location getLocation() {
        return mLocation;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <R> R acceptVisitor(Visitor<?> visitor) {
        // The visitor gets no tile sizes and null transaction ids. The categories are null unless
        // withCategories was called.
        return (R) visitor.visitBanners(mLocation, Collections.<String>emptyList(), mCategories, null, mAdsSize);
    }

    @Override
    public String toString() {
        // The sender and participants are shown here next to the place and categories.
        return "BannersAdvertisingContentInfo{" + mLocation + ", sender=" + mSender + ", participants=" + mParticipants
                + ", categories=" + mCategories + "}";
    }
}
