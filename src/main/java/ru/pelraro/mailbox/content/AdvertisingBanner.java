package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One banner slot, filled by the first of its ads providers that has an ad.
 */
@DatabaseTable(tableName = AdvertisingBanner.TABLE_NAME)
public class AdvertisingBanner {

    public static final String TABLE_NAME = "advertising_banner";
    public static final String COL_NAME_CONTENT = "mContent";

    @DatabaseField(generatedId = true)
    private long _id;
    @DatabaseField(foreign = true, columnName = COL_NAME_CONTENT)
    private BannersContent mContent;
    @DatabaseField
    private String mBannerId;
    @DatabaseField
    private int mPosition;
    @DatabaseField
    private boolean mVisible = true;
    @ForeignCollectionField(eager = true)
    private Collection<AdsProvider> mAdsProviders = new ArrayList<>();

    public AdvertisingBanner() {
    }

    public AdvertisingBanner(String bannerId, int position) {
        mBannerId = bannerId;
        mPosition = position;
    }

    public long getGeneratedId() {
        return _id;
    }

    void setContent(BannersContent content) {
        mContent = content;
    }

    public String getBannerId() {
        return mBannerId;
    }

    public int getPosition() {
        return mPosition;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public Collection<AdsProvider> getAdsProviders() {
        return mAdsProviders;
    }

    public void setAdsProviders(Collection<AdsProvider> providers) {
        mAdsProviders = providers;
    }

    public void addAdsProvider(AdsProvider provider) {
        provider.setBanner(this);
        mAdsProviders.add(provider);
    }
}
