package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.cache.MailCache;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The base of the database commands that write: {@link #write()} runs in one transaction, and the
 * cache changes it queued are applied once that is committed (a failure writes nothing), and the
 * observers of their tables are told. R is the type of the answer, which for a merge is its result
 * rather than a table.
 */
@LogConfig(logTag = "WriteDbCommand")
public abstract class WriteDbCommand<P, R, ID> extends DatabaseCommandUtils<P, R, ID> {

    private static final Log LOG = Log.getLog(WriteDbCommand.class);
    private final List<CacheWrite<?>> mCacheWrites = new ArrayList<>();

    protected WriteDbCommand(Context context, Class<R> resultType, P params) {
        super(context, resultType, params);
    }

    protected abstract CommonResponse<R, ID> write() throws SQLException;

    @Override
    protected final CommonResponse<R, ID> request(Dao<R, ID> dao) throws SQLException {
        return write();
    }

    @Override
    protected CommonResponse<R, ID> onExecute(CommandContext context) {
        mCacheWrites.clear();
        try {
            CommonResponse<R, ID> response = TransactionManager.callInTransaction(getHelper().getConnectionSource(),
                    new Callable<CommonResponse<R, ID>>() {
                        @Override
                        public CommonResponse<R, ID> call() throws SQLException {
                            return write();
                        }
                    });
            MailCache cache = MailCache.from(getContext());
            Set<String> tables = new HashSet<>();
            for (CacheWrite<?> write : mCacheWrites) {
                write.apply(cache);
                tables.add(getDao(write.mType).getTableName());
            }
            for (String table : tables) {
                getContext().getContentResolver().notifyChange(MailContentProvider.getContentUri(table, null), null);
            }
            return response;
        } catch (SQLException | RuntimeException e) {
            LOG.e(getClass().getSimpleName() + " failed", e);
            return CommonResponse.failed(e);
        }
    }

    /** Queues a change of the cached table of type, applied after the commit. */
    protected <E> void cache(Class<E> type, CacheItemWriter<E> writer) {
        mCacheWrites.add(new CacheWrite<>(type, writer));
    }

    /** Gives the server's copy the row id of the stored one, so that update() writes over that row. */
    protected static <E> void adoptRowId(Dao<E, ?> dao, E stored, E incoming) throws SQLException {
        FieldType id = ((BaseDaoImpl<E, ?>) dao).getTableInfo().getIdField();
        id.assignField(incoming, id.extractJavaFieldValue(stored), false, null);
    }

    /** The account's rows with the given server ids, by id. */
    protected static <E extends Identifier<String>> Map<String, E> queryByIds(Dao<E, ?> dao, String account, Collection<String> ids) throws SQLException {
        Map<String, E> result = new HashMap<>();
        if (!ids.isEmpty()) {
            for (E row : dao.queryBuilder().where().eq("mAccount", new SelectArg(account)).and().in("mId", QueryArgs.of(ids)).query()) {
                result.put(row.getId(), row);
            }
        }
        return result;
    }

    /**
     * The rows of the account's container without pending local changes, dated from min to max;
     * a null bound is open.
     */
    protected static <E> List<E> queryUnchanged(Dao<E, ?> dao, String containerColumn, long containerId, String account,
                                                Long min, Long max) throws SQLException {
        Where<E, ?> where = dao.queryBuilder().where().eq(containerColumn, new SelectArg(containerId))
                .and().eq("mAccount", new SelectArg(account)).and().eq(QueryArgs.COL_NAME_CHANGES, new SelectArg(0));
        if (min != null) {
            where.and().ge("mDate", new SelectArg(min));
        }
        if (max != null) {
            where.and().le("mDate", new SelectArg(max));
        }
        return where.query();
    }

    /** The stored folder of the account with the id, or null. */
    protected static MailBoxFolder queryFolder(Dao<MailBoxFolder, ?> dao, long id, String account) throws SQLException {
        return dao.queryBuilder().where().eq(MailBoxFolder.COL_NAME_ID, new SelectArg(id))
                .and().eq(MailBoxFolder.COL_NAME_ACCOUNT, new SelectArg(account)).queryForFirst();
    }

    /** Deletes the representations, then their threads if they are left in no folder. */
    protected int deleteRepresentations(Collection<MailThreadRepresentation> representations) throws SQLException {
        if (representations.isEmpty()) {
            return 0;
        }
        this.<MailThreadRepresentation, Long>getDao(MailThreadRepresentation.class).delete(representations);
        Set<Long> threads = new HashSet<>();
        for (MailThreadRepresentation representation : representations) {
            threads.add(representation.getMailThread().getGeneratedId());
        }
        cacheThreads(threads);
        return representations.size();
    }

    /**
     * Queues the stored state of the threads (by row id) for the cache; a thread left in no folder
     * is deleted.
     */
    protected void cacheThreads(Collection<Long> threadRowIds) throws SQLException {
        Dao<MailThread, Long> dao = getDao(MailThread.class);
        for (Long rowId : threadRowIds) {
            MailThread thread = dao.queryForId(rowId);
            if (thread != null && thread.getRepresentations().isEmpty()) {
                dao.delete(thread);
                cache(MailThread.class, CacheItemWriter.remove(thread));
            } else if (thread != null) {
                cache(MailThread.class, CacheItemWriter.put(thread));
            }
        }
    }

    private static class CacheWrite<E> {
        private final Class<E> mType;
        private final CacheItemWriter<E> mWriter;

        CacheWrite(Class<E> type, CacheItemWriter<E> writer) {
            mType = type;
            mWriter = writer;
        }

        void apply(MailCache cache) {
            mWriter.writeTo(cache.getTable(mType));
        }
    }
}
