/*
 * Counts an account's stored messages of one folder dated at or after a given time. The shared
 * static count is also used for thread representations. It reads the current account from
 * MailCache rather than from the params, and leaves out the account condition when no account is
 * current.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.cache.MailCache;

/**
 * Counts the current account's stored messages of a folder that are not older than a time.
 */
public class GetMessagesSizeInFolderDbCmd extends DatabaseCommandUtils<GetMessagesSizeInFolderDbCmd.Params, MailMessage, Integer> {

    public GetMessagesSizeInFolderDbCmd(Context context, Params params) {
        super(context, MailMessage.class, params);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        // The response carries a count, not rows.
        return count(getContext(), dao, getParams());
    }

    /** Messages and thread representations keep folder, date and account in like-named columns. */
    static <T, ID> AsyncDbHandler.CommonResponse<T, ID> count(Context context, Dao<T, ?> dao, Params params) throws SQLException {
        // The folder id is parsed from its string form, so a non-numeric id throws
        // NumberFormatException before any query runs. The date bound is inclusive: folder "5" and
        // time 1000 count rows of folder 5 dated 1000 or later.
        Where<T, ?> where = dao.queryBuilder().where()
                .eq(MailMessage.COL_NAME_FOLDER, new SelectArg(Long.parseLong(params.mFolderId)))
                .and().ge(MailMessage.COL_NAME_DATE, new SelectArg(params.mTimestamp));
        // With no current account, rows of every account are counted.
        String account = MailCache.from(context).getCurrentAccount();
        if (account != null) {
            where.and().eq(MailMessage.COL_NAME_ACCOUNT, new SelectArg(account));
        }
        // countOf returns a long, which is narrowed to int here.
        return AsyncDbHandler.CommonResponse.count((int) where.countOf());
    }

    public static class Params {
        private final String mFolderId;
        /**
         * The lower bound on the row date, compared with ge.
         */
        private final long mTimestamp;

        public Params(String folderId, long timestamp) {
            mFolderId = folderId;
            mTimestamp = timestamp;
        }
    }
}
