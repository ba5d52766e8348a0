package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An image of a parallax banner in one size.
 */
@DatabaseTable(tableName = AdsParallaxImage.TABLE_NAME)
public class AdsParallaxImage {

    public static final String TABLE_NAME = "ads_parallax_image";

    @DatabaseField(generatedId = true)
    private long _id;
    @DatabaseField(foreign = true)
    private AdsProvider mProvider;
    @DatabaseField
    private String mUrl;
    @DatabaseField
    private int mWidth;
    @DatabaseField
    private int mHeight;

    public AdsParallaxImage() {
    }

    public AdsParallaxImage(String url, int width, int height) {
        mUrl = url;
        mWidth = width;
        mHeight = height;
    }

    void setProvider(AdsProvider provider) {
        mProvider = provider;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
