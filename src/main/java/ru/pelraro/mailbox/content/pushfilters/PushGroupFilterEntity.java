package ru.pelraro.mailbox.content.pushfilters;

import android.net.Uri;

import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * The stored state of a push notification rule that covers a group of rules.
 */
@DatabaseTable(tableName = PushGroupFilterEntity.TABLE_NAME)
public class PushGroupFilterEntity extends PushFilterEntity {

    public static final String TABLE_NAME = "push_group_filter";
    public static final Uri CONTENT_URI = MailContentProvider.getContentUri(TABLE_NAME, null);

    public PushGroupFilterEntity() {
    }

    public PushGroupFilterEntity(PushFilter filter, boolean enabled) {
        super(filter, enabled);
    }
}
