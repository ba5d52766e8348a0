package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import ru.pelraro.utils.Locator;

/**
 * The mail database and the resource keys of its content. The database of an authority is opened
 * once per application and then shared.
 */
public final class MailContentProvider {

    public static final String AUTHORITY = "com.my.mailbox.content";
    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    private MailContentProvider() {
    }

    public static OrmLiteSqliteOpenHelper getDataBaseHelper(Context context, String authority) {
        if (!AUTHORITY.equals(authority)) {
            throw new IllegalArgumentException("No database for " + authority);
        }
        return Locator.from(context).locate(SqliteHelper.class);
    }

    /**
     * The key of a table's rows of one account, or of the whole table when account is null.
     */
    public static Uri getContentUri(String table, String account) {
        Uri.Builder builder = BASE_URI.buildUpon().appendPath(table);
        if (account != null) {
            builder.appendPath(account);
        }
        return builder.build();
    }
}
