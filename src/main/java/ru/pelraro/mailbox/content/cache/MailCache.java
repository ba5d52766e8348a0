/*
 * Keeps one CacheTable per entity type over the ORMLite DAOs of five types: profiles, folders,
 * messages, threads and filters. The constructor registers each type with two key functions: one
 * gives a row's key and one gives its account. The view objects returned by the getters read
 * through getTable, and FoldersCache uses the current account that is set here. Asking for a type
 * that was never registered throws.
 */
package ru.pelraro.mailbox.content.cache;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.database.CacheTable;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.utils.Locator;

/**
 * The in-memory copy of the mail tables the screens read often, one per application. The views
 * answer for the current account unless an account is given.
 */
public class MailCache {

    /**
     * Filled only in the constructor, before the object is handed out; after that it is only read.
     * getTable throws for any class that is missing here.
     */
    private final Map<Class<?>, CacheTable<?>> mTables = new HashMap<>();
    /**
     * The views receive this cache while it is still being built. FoldersCache, FiltersCache and
     * AccountsCache only store the reference in their constructors.
     */
    private final FoldersCache mFoldersCache = new FoldersCache(this);
    private final MailHeadersCache mMailHeadersCache = new MailHeadersCache(this);
    private final FiltersCache mFiltersCache = new FiltersCache(this);
    private final MailThreadsCache mMailThreadsCache = new MailThreadsCache(this);
    private final AccountsCache mAccountsCache = new AccountsCache(this);
    /**
     * Null until setCurrentAccount is called. It is volatile, so a change made on one thread is
     * seen by views reading on other threads.
     */
    private volatile String mCurrentAccount;

    public MailCache(Context context) {
        // The helper comes from the content provider, so the cache works on the same database that
        // the provider opened. The cast requires that helper to be a SqliteHelper.
        SqliteHelper helper = (SqliteHelper) MailContentProvider.getDataBaseHelper(context, MailContentProvider.AUTHORITY);
        try {
            // A profile stands for its own account: both of its keys are the login.
            addTable(helper, MailboxProfile.class,
                    new CacheTable.Key<MailboxProfile>() {
                        @Override
                        public Object of(MailboxProfile item) {
                            return item.getLogin();
                        }
                    }, new CacheTable.Key<MailboxProfile>() {
                        @Override
                        public Object of(MailboxProfile item) {
                            return item.getLogin();
                        }
                    });
            addTable(helper, MailBoxFolder.class,
                    new CacheTable.Key<MailBoxFolder>() {
                        @Override
                        public Object of(MailBoxFolder item) {
                            // Row keys follow the format of the static key method, account + "/" +
                            // id, so FoldersCache can find folder 7 of "box" as "box/7".
                            return item.getAccountName() + "/" + item.getId();
                        }
                    }, new CacheTable.Key<MailBoxFolder>() {
                        @Override
                        public Object of(MailBoxFolder item) {
                            return item.getAccountName();
                        }
                    });
            addTable(helper, MailMessage.class,
                    new CacheTable.Key<MailMessage>() {
                        @Override
                        public Object of(MailMessage item) {
                            return item.getAccountName() + "/" + item.getId();
                        }
                    }, new CacheTable.Key<MailMessage>() {
                        @Override
                        public Object of(MailMessage item) {
                            return item.getAccountName();
                        }
                    });
            addTable(helper, MailThread.class,
                    new CacheTable.Key<MailThread>() {
                        @Override
                        public Object of(MailThread item) {
                            return item.getAccountName() + "/" + item.getId();
                        }
                    }, new CacheTable.Key<MailThread>() {
                        @Override
                        public Object of(MailThread item) {
                            return item.getAccountName();
                        }
                    });
            // Filters name their account through getLogin instead of getAccountName, but use the
            // same account/id key format.
            addTable(helper, Filter.class,
                    new CacheTable.Key<Filter>() {
                        @Override
                        public Object of(Filter item) {
                            return item.getLogin() + "/" + item.getId();
                        }
                    }, new CacheTable.Key<Filter>() {
                        @Override
                        public Object of(Filter item) {
                            return item.getLogin();
                        }
                    });
        } catch (SQLException e) {
            // A failed DAO lookup aborts construction with an unchecked exception, so no cache is
            // ever built with only some of its tables.
            throw new IllegalStateException("Cannot open the mail tables", e);
        }
    }

    private <T> void addTable(SqliteHelper helper, Class<T> type, CacheTable.Key<T> key, CacheTable.Key<T> account) throws SQLException {
        Dao<T, ?> dao = helper.getDao(type);
        mTables.put(type, new CacheTable<>(dao, key, account));
    }

    public static MailCache from(Context context) {
        // Callers get whatever instance the Locator holds for this class, not a newly built one.
        return Locator.from(context).locate(MailCache.class);
    }

    /** The key under which a row of an account is kept, for {@link #remove(Class, Object)}. */
    public static String key(String account, Object id) {
        // Must stay in step with the key functions above: account "box" and id 7 give "box/7". A
        // null account gives "null/7", the same text that string concatenation produces in the row
        // keys.
        return account + "/" + id;
    }

    @SuppressWarnings("unchecked")
    public <T> CacheTable<T> getTable(Class<T> type) {
        CacheTable<T> table = (CacheTable<T>) mTables.get(type);
        // An unregistered type fails with its class name in the message instead of returning null.
        if (table == null) {
            throw new IllegalArgumentException(type.getSimpleName() + " is not cached");
        }
        return table;
    }

    public void remove(Class<?> type, Object key) {
        getTable(type).remove(key);
    }

    /** Forgets everything cached for the account. */
    public void removeAccount(String account) {
        // Each registered table is asked to drop the rows of the account, the profile table
        // included.
        for (CacheTable<?> table : mTables.values()) {
            table.removeAccount(account);
        }
    }

    public String getCurrentAccount() {
        return mCurrentAccount;
    }

    public void setCurrentAccount(String account) {
        mCurrentAccount = account;
    }

    public FoldersCache getFoldersCache() {
        return mFoldersCache;
    }

    public MailHeadersCache getMailHeadersCache() {
        return mMailHeadersCache;
    }

    public FiltersCache getFiltersCache() {
        return mFiltersCache;
    }

    public MailThreadsCache getMailThreadsCache() {
        return mMailThreadsCache;
    }

    public AccountsCache getAccountsCache() {
        return mAccountsCache;
    }
}
