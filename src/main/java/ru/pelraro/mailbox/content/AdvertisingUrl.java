package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A statistics url of an ad, kept until it has been called.
 */
@DatabaseTable(tableName = AdvertisingUrl.TABLE_NAME)
public class AdvertisingUrl {

    public static final String TABLE_NAME = "advertising_url";

    @DatabaseField(generatedId = true)
    private long _id;
    @DatabaseField
    private String mUrl;
    @DatabaseField
    private AdsStatistic.ActionType mActionType;

    public AdvertisingUrl() {
    }

    public AdvertisingUrl(String url, AdsStatistic.ActionType actionType) {
        mUrl = url;
        mActionType = actionType;
    }

    public String getUrl() {
        return mUrl;
    }

    public AdsStatistic.ActionType getActionType() {
        return mActionType;
    }

    public void setActionType(AdsStatistic.ActionType actionType) {
        mActionType = actionType;
    }
}
