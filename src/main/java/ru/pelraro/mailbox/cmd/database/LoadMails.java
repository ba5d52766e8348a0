package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Reads a page of a folder's stored message headers, newest first. A virtual folder holds the
 * account's unread, flagged or attachment-carrying messages of every folder but spam and trash.
 */
public class LoadMails extends DatabaseCommandUtils<LoadMailsParams<Long>, MailMessage, Integer> {

    public LoadMails(Context context, LoadMailsParams<Long> params) {
        super(context, MailMessage.class, params);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        QueryBuilder<MailMessage, Integer> page = page(dao, getParams());
        inFolder(page.where().eq(MailMessage.COL_NAME_ACCOUNT, new SelectArg(getParams().getAccount())), getParams().getContainerId());
        return AsyncDbHandler.CommonResponse.list(page.query());
    }

    /** The page the params name, newest first; all rows when there is no limit. */
    static QueryBuilder<MailMessage, Integer> page(Dao<MailMessage, Integer> dao, LoadMailsParams<?> params) throws SQLException {
        QueryBuilder<MailMessage, Integer> page = dao.queryBuilder().orderBy(MailMessage.COL_NAME_DATE, false);
        if (params.getLimit() > 0) {
            page.limit((long) params.getLimit()).offset((long) params.getOffset());
        }
        return page;
    }

    /** Adds the folder to the conditions. */
    static void inFolder(Where<MailMessage, Integer> where, long folderId) throws SQLException {
        if (!MailBoxFolder.isVirtual(folderId)) {
            where.and().eq(MailMessage.COL_NAME_FOLDER, new SelectArg(folderId));
            return;
        }
        where.and().notIn(MailMessage.COL_NAME_FOLDER, MailBoxFolder.FOLDER_ID_SPAM, MailBoxFolder.FOLDER_ID_TRASH)
                .and().eq(folderId == MailBoxFolder.FOLDER_ID_ALL_UNREAD ? "mUnread"
                        : folderId == MailBoxFolder.FOLDER_ID_ALL_FLAGGED ? "mFlagged" : "mHasAttaches", true);
    }
}
