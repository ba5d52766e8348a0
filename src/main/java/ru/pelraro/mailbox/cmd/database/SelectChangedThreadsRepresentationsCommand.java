/*
 * Works like the message query, but over thread representations. Params carries only the login,
 * and request() keeps the rows of that account whose changes column is not 0. They come back in a
 * list response, which is empty when nothing is pending.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Reads the account's thread representations that carry local changes not yet sent to the
 * server.
 */
public class SelectChangedThreadsRepresentationsCommand extends DatabaseCommandUtils<SelectChangedThreadsRepresentationsCommand.Params, MailThreadRepresentation, Long> {

    public SelectChangedThreadsRepresentationsCommand(Context context, Params params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailThreadRepresentation, Long> request(Dao<MailThreadRepresentation, Long> dao) throws SQLException {
        // Any nonzero changes value passes, whatever bits it holds.
        return AsyncDbHandler.CommonResponse.list(dao.queryBuilder().where()
                .eq(MailThreadRepresentation.COL_NAME_ACCOUNT, new SelectArg(getParams().mLogin))
                .and().ne(QueryArgs.COL_NAME_CHANGES, 0).query());
    }

    /**
     * Wraps the login alone; the enclosing command reads it straight from the private field.
     */
    public static class Params {
        private final String mLogin;

        public Params(String login) {
            mLogin = login;
        }
    }
}
