/*
 * Opens the mailbox.db SQLite file through ORMLite and keeps its schema as one table per entity
 * class in ENTITIES. A new file gets every table created in list order. A version change drops
 * every table and creates them again, so all stored rows are lost on upgrade. Each helper that is
 * constructed also becomes the one that getCurrent returns.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The mail database: one table per stored entity.
 */
@LogConfig(logTag = "SqliteHelper")
public class SqliteHelper extends OrmLiteSqliteOpenHelper {

    private static final Log LOG = Log.getLog(SqliteHelper.class);
    public static final String DATABASE_NAME = "mailbox.db";
    /**
     * Raising this number makes the platform call onUpgrade on the next open, which wipes and
     * recreates every table.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * An entity class missing from this list gets no table, either on creation or after an
     * upgrade. The list is read-only, so callers of getEntities cannot change it.
     */
    private static final List<Class<?>> ENTITIES = Collections.unmodifiableList(Arrays.<Class<?>>asList(
            MailboxProfile.class, MailBoxFolder.class, MailMessage.class, MailThread.class,
            MailThreadRepresentation.class, MetaThread.class, MailMessageContent.class, Attach.class,
            AttachLink.class, AttachMoney.class, Filter.class, RecentMailboxSearch.class,
            SendMessagePersistParamsImpl.class, AdvertisingParameters.class, AdvertisingUrl.class,
            BannersContent.class, AdvertisingBanner.class, AdsProvider.class, AdsParallaxImage.class,
            Interstitial.class, UserProfileData.class, PushFilterEntity.class, PushGroupFilterEntity.class));

    /**
     * Volatile, so a thread reading getCurrent sees the helper set by the latest constructor. It
     * is null until the first helper is built.
     */
    private static volatile SqliteHelper sCurrent;

    public SqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        sCurrent = this;
    }

    /**
     * The database the application opened last, for code that has no Context at hand.
     */
    public static SqliteHelper getCurrent() {
        return sCurrent;
    }

    public static List<Class<?>> getEntities() {
        return ENTITIES;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> entity : ENTITIES) {
                TableUtils.createTable(connectionSource, entity);
            }
        } catch (SQLException e) {
            // A table that cannot be created turns into an unchecked exception, so opening the
            // database fails instead of going on without that table.
            throw new IllegalStateException("Cannot create the mail database", e);
        }
    }

    /**
     * The stored mail is a copy of the server's: an old schema is dropped and loaded again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        LOG.i("upgrade " + oldVersion + " -> " + newVersion);
        try {
            for (Class<?> entity : ENTITIES) {
                // The true flag tells ORMLite to ignore errors while dropping, so a table that is
                // absent from the old schema does not stop the upgrade.
                TableUtils.dropTable(connectionSource, entity, true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot upgrade the mail database", e);
        }
        // Creation runs only after every drop, so each table is rebuilt with the current schema.
        onCreate(database, connectionSource);
    }
}
