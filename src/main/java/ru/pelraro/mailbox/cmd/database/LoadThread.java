/*
 * Looks up the first MailThread whose id column equals the request's first value and whose account
 * column equals its second, puts a found row into the MailCache MailThread table, and answers the
 * row or null.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.ServerRequest;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.cache.MailCache;

/**
 * Reads a stored thread by (thread id, account) into the threads cache, where the screens then
 * find it.
 */
public class LoadThread extends DatabaseCommandUtils<ServerRequest<String, String>, MailThread, Integer> {

    public LoadThread(Context context, ServerRequest<String, String> request) {
        super(context, MailThread.class, request);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailThread, Integer> request(Dao<MailThread, Integer> dao) throws SQLException {
        // Both values go in as SelectArg parameters, not as SQL text. queryForFirst gives null
        // when no row matches both.
        MailThread thread = dao.queryBuilder().where()
                .eq(MailThread.COL_NAME_ID, new SelectArg(getParams().getFirst()))
                .and().eq(MailThread.COL_NAME_ACCOUNT, new SelectArg(getParams().getSecond()))
                .queryForFirst();
        // A missing thread is not cached, but the response still carries the null so the caller
        // sees that nothing was found.
        if (thread != null) {
            MailCache.from(getContext()).getTable(MailThread.class).put(thread);
        }
        return new AsyncDbHandler.CommonResponse<>(thread);
    }
}
