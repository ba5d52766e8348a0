/*
 * Row of the interstitial table for a full-screen ad: the location where it shows, a placement id
 * and a URL, all set by the constructor and never changed. getType is always INTERSTITIAL, and the
 * class is its own content type parameter.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A full-screen ad shown at one place.
 */
@DatabaseTable(tableName = Interstitial.TABLE_NAME)
public class Interstitial implements AdvertisingContent<Interstitial> {

    public static final String TABLE_NAME = "interstitial";
    public static final String COL_NAME_LOCATION = "mLocation";

    @DatabaseField(generatedId = true)
    private long _id;
    /**
     * Unique, so the table holds at most one interstitial per location.
     */
    @DatabaseField(unique = true)
    private Advertising.Location mLocation;
    @DatabaseField
    private String mPlacementId;
    @DatabaseField
    private String mUrl;

    public Interstitial() {
    }

    public Interstitial(Advertising.Location location, String placementId, String url) {
        mLocation = location;
        mPlacementId = placementId;
        mUrl = url;
    }

    @Override
    public Advertising.Type getType() {
        return Advertising.Type.INTERSTITIAL;
    }

    @Override
    public Advertising.Location getLocation() {
        return mLocation;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public String getUrl() {
        return mUrl;
    }
}
