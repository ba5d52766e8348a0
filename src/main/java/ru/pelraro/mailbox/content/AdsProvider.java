package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ad network that can fill a banner, with its ad's title and text and the parallax images it
 * offers. The images that fit the list best are chosen on the device and not stored.
 */
@DatabaseTable(tableName = AdsProvider.TABLE_NAME)
public class AdsProvider {

    public static final String TABLE_NAME = "ads_provider";
    public static final String COL_NAME_BANNER = "mBanner";

    @DatabaseField(generatedId = true)
    private long _id;
    @DatabaseField(foreign = true, columnName = COL_NAME_BANNER)
    private AdvertisingBanner mBanner;
    @DatabaseField
    private String mName;
    @DatabaseField
    private String mPlacementId;
    @DatabaseField
    private String mTitle;
    @DatabaseField
    private String mText;
    @ForeignCollectionField(eager = true)
    private Collection<AdsParallaxImage> mParallaxImages = new ArrayList<>();
    private AdsParallaxImage mCurrentParallaxPortraitImage;
    private AdsParallaxImage mCurrentParallaxLandscapeImage;

    public AdsProvider() {
    }

    public AdsProvider(String name, String placementId, String title, String text) {
        mName = name;
        mPlacementId = placementId;
        mTitle = title;
        mText = text;
    }

    void setBanner(AdvertisingBanner banner) {
        mBanner = banner;
    }

    public String getName() {
        return mName;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getText() {
        return mText;
    }

    public Collection<AdsParallaxImage> getParallaxImages() {
        return mParallaxImages;
    }

    public void addParallaxImage(AdsParallaxImage image) {
        image.setProvider(this);
        mParallaxImages.add(image);
    }

    public AdsParallaxImage getCurrentParallaxPortraitImage() {
        return mCurrentParallaxPortraitImage;
    }

    public void setCurrentParallaxPortraitImage(AdsParallaxImage image) {
        mCurrentParallaxPortraitImage = image;
    }

    public AdsParallaxImage getCurrentParallaxLandscapeImage() {
        return mCurrentParallaxLandscapeImage;
    }

    public void setCurrentParallaxLandscapeImage(AdsParallaxImage image) {
        mCurrentParallaxLandscapeImage = image;
    }
}
