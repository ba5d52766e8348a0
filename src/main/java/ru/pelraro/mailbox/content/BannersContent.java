/*
 * Row of banners_content holding the banners of one advertising location. The unique location
 * allows one row per place, and getType is always BANNERS. The banners are child rows in an eager
 * foreign collection, read together with this row.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The banners of one place.
 */
@DatabaseTable(tableName = BannersContent.TABLE_NAME)
public class BannersContent implements AdvertisingContent<AdvertisingBanner> {

    public static final String TABLE_NAME = "banners_content";
    public static final String COL_NAME_LOCATION = "mLocation";

    @DatabaseField(generatedId = true)
    private long _id;
    @DatabaseField(unique = true)
    private Advertising.Location mLocation;
    /**
     * New objects start with an empty ArrayList; on read, ORMLite puts its own collection in this
     * field.
     */
    @ForeignCollectionField(eager = true)
    private Collection<AdvertisingBanner> mBanners = new ArrayList<>();

    public BannersContent() {
    }

    public BannersContent(Advertising.Location location) {
        mLocation = location;
    }

    @Override
    public Advertising.Type getType() {
        return Advertising.Type.BANNERS;
    }

    @Override
    public Advertising.Location getLocation() {
        return mLocation;
    }

    public Collection<AdvertisingBanner> getBanners() {
        return mBanners;
    }

    public void setBanners(Collection<AdvertisingBanner> banners) {
        mBanners = banners;
    }

    /**
     * The back-link is set first, so the banner points to this content when it is stored.
     */
    public void addBanner(AdvertisingBanner banner) {
        banner.setContent(this);
        mBanners.add(banner);
    }
}
