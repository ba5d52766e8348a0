/*
 * Row of the attach table for one file of a message: part id, name, download URL, size and content
 * type, plus a link to the message content that owns it. The public constructor fills the file
 * values and leaves the link null, and setMessageContent adds it afterwards. ORMLite uses the
 * no-argument constructor to build the rows it reads.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A file attached to a message.
 */
@DatabaseTable(tableName = Attach.TABLE_NAME)
public class Attach implements AttachInformation {

    public static final String TABLE_NAME = "attach";
    public static final String COL_NAME_CONTENT = "mMessageContent";

    @DatabaseField(generatedId = true)
    private long _id;
    /**
     * As a foreign field, only the content's id is stored in this column. A row read back carries
     * a content object with just that id set.
     */
    @DatabaseField(foreign = true, columnName = COL_NAME_CONTENT)
    private MailMessageContent mMessageContent;
    @DatabaseField
    private String mPartId;
    @DatabaseField
    private String mName;
    @DatabaseField
    private String mUrl;
    @DatabaseField
    private long mSize;
    @DatabaseField
    private String mContentType;

    public Attach() {
    }

    public Attach(String partId, String name, String url, long size, String contentType) {
        mPartId = partId;
        mName = name;
        mUrl = url;
        mSize = size;
        mContentType = contentType;
    }

    void setMessageContent(MailMessageContent content) {
        mMessageContent = content;
    }

    public String getPartId() {
        return mPartId;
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
}
