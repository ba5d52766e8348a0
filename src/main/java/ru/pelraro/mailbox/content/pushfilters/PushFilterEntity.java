/*
 * Maps one push notification rule to a row of the push_filter table through ORMLite, keyed by the
 * rule's id, and converts it to and from the PushFilter the rest of the code works with.
 */
package ru.pelraro.mailbox.content.pushfilters;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * The stored state of one push notification rule.
 */
@DatabaseTable(tableName = PushFilterEntity.TABLE_NAME)
public class PushFilterEntity {

    public static final String TABLE_NAME = "push_filter";
    public static final Uri CONTENT_URI = MailContentProvider.getContentUri(TABLE_NAME, null);
    public static final String COL_NAME_ID = "_id";
    public static final String COL_NAME_ENABLED = "mEnabled";

    @DatabaseField(id = true, columnName = COL_NAME_ID)
    private long mId;
    /**
     * No column name is given, so ORMLite names the column after the field.
     */
    @DatabaseField
    private String mName;
    @DatabaseField(columnName = COL_NAME_ENABLED)
    private boolean mEnabled;

    public PushFilterEntity() {
    }

    /**
     * The stored flag comes from the argument, not from filter.isEnabled().
     */
    public PushFilterEntity(PushFilter filter, boolean enabled) {
        mId = filter.getId();
        mName = filter.getName();
        mEnabled = enabled;
    }

    public PushFilter toPushFilter() {
        return new PushFilter(mId, mName, mEnabled);
    }
}
