package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * How long the stored ads stay valid: ttl seconds after the last refresh.
 */
@DatabaseTable(tableName = AdvertisingParameters.TABLE_NAME)
public class AdvertisingParameters {

    public static final String TABLE_NAME = "advertising_parameters";

    @DatabaseField(id = true)
    private int mId;
    @DatabaseField
    private long mTtl;
    @DatabaseField
    private long mLastRefresh;

    public AdvertisingParameters() {
    }

    public AdvertisingParameters(long ttl, long lastRefresh) {
        mTtl = ttl;
        mLastRefresh = lastRefresh;
    }

    /** In seconds. */
    public long getTtl() {
        return mTtl;
    }

    /** In milliseconds since the epoch. */
    public long getLastRefresh() {
        return mLastRefresh;
    }

    public void setLastRefresh(long lastRefresh) {
        mLastRefresh = lastRefresh;
    }
}
