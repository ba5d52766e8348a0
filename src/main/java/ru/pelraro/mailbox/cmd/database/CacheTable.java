package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The rows of one table held in memory, read from the database on first use and again after
 * {@link #invalidate()}. Rows are keyed by their natural key (id and account), so a row from the
 * server replaces the stored one. Writes between beginWrite() and endWrite() are seen by readers
 * all at once.
 */
public class CacheTable<T> {

    /** Gives a row's key, or its account. */
    public interface Key<T> {
        Object of(T item);
    }

    private final Dao<T, ?> mDao;
    private final Key<T> mKey;
    private final Key<T> mAccount;
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    private final Map<Object, T> mRows = new LinkedHashMap<>();
    private volatile boolean mLoaded;

    public CacheTable(Dao<T, ?> dao, Key<T> key, Key<T> account) {
        mDao = dao;
        mKey = key;
        mAccount = account;
    }

    public List<T> getAll() {
        ensureLoaded();
        mLock.readLock().lock();
        try {
            return new ArrayList<>(mRows.values());
        } finally {
            mLock.readLock().unlock();
        }
    }

    public T get(Object key) {
        ensureLoaded();
        mLock.readLock().lock();
        try {
            return mRows.get(key);
        } finally {
            mLock.readLock().unlock();
        }
    }

    public void beginWrite() {
        ensureLoaded();
        mLock.writeLock().lock();
    }

    public void endWrite() {
        mLock.writeLock().unlock();
    }

    public void put(T item) {
        beginWrite();
        try {
            mRows.put(mKey.of(item), item);
        } finally {
            endWrite();
        }
    }

    public void remove(Object key) {
        beginWrite();
        try {
            mRows.remove(key);
        } finally {
            endWrite();
        }
    }

    /** Drops the rows of the account; a table without accounts keeps its rows. */
    public void removeAccount(String account) {
        if (mAccount == null) {
            return;
        }
        beginWrite();
        try {
            Iterator<T> rows = mRows.values().iterator();
            while (rows.hasNext()) {
                if (account.equals(mAccount.of(rows.next()))) {
                    rows.remove();
                }
            }
        } finally {
            endWrite();
        }
    }

    /** The rows are read from the database again at the next use. */
    public void invalidate() {
        mLock.writeLock().lock();
        try {
            mRows.clear();
            mLoaded = false;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    public Object keyOf(T item) {
        return mKey.of(item);
    }

    private void ensureLoaded() {
        if (mLoaded) {
            return;
        }
        mLock.writeLock().lock();
        try {
            if (!mLoaded) {
                Collection<T> rows = mDao.queryForAll();
                for (T row : rows) {
                    mRows.put(mKey.of(row), row);
                }
                mLoaded = true;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot read " + mDao.getDataClass().getSimpleName(), e);
        } finally {
            mLock.writeLock().unlock();
        }
    }
}
