/*
 * Row of the attach_link table for an attachment sent as an expiring link instead of as a file of
 * the message. Rows are tied together by a group id rather than a foreign key. The constructor
 * sets every value once, and the class has no setters.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A large attachment kept in the cloud and sent as a link; the link expires.
 */
@DatabaseTable(tableName = AttachLink.TABLE_NAME)
public class AttachLink implements AttachInformation {

    public static final String TABLE_NAME = "attach_link";
    public static final String COL_NAME_GROUP = "mGroupId";

    @DatabaseField(generatedId = true)
    private long _id;
    /**
     * Indexed so that all links of one group can be found through this column, which
     * COL_NAME_GROUP names.
     */
    @DatabaseField(index = true)
    private String mGroupId;
    @DatabaseField
    private String mName;
    @DatabaseField
    private String mUrl;
    @DatabaseField
    private long mSize;
    @DatabaseField
    private String mContentType;
    /**
     * Kept as given and returned unchanged by getExpires; nothing here compares it with the clock.
     */
    @DatabaseField
    private long mExpires;

    public AttachLink() {
    }

    public AttachLink(String groupId, String name, String url, long size, String contentType, long expires) {
        mGroupId = groupId;
        mName = name;
        mUrl = url;
        mSize = size;
        mContentType = contentType;
        mExpires = expires;
    }

    public String getGroupId() {
        return mGroupId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public long getSize() {
        return mSize;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    public long getExpires() {
        return mExpires;
    }
}
