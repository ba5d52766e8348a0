/*
 * Stores a message body from the server together with its attachments and answers with the
 * message's stored header. When a body for the same id and account already exists, that row is
 * updated instead of duplicated, and its attachments are replaced. The header comes from
 * queryByIds and is null when no header is stored.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.Collections;

import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Stores a body loaded from the server with its attachments, over the stored body of the message
 * (whose row id is kept). Answers the message's stored header, or none.
 */
public class InsertMailContentCommand extends WriteDbCommand<InsertMailContentCommand.Params, MailMessage, String> {

    public InsertMailContentCommand(Context context, Params params) {
        super(context, MailMessage.class, params);
    }

    @Override
    protected CommonResponse<MailMessage, String> write() throws SQLException {
        MailMessageContent content = getParams().mContent;
        Dao<MailMessageContent, Integer> dao = getDao(MailMessageContent.class);
        // Finds an earlier body by message id and account, or gets null.
        MailMessageContent stored = queryContent(dao, content.getId(), content.getAccount());
        Dao<Attach, Long> attaches = getDao(Attach.class);
        // A first load inserts a new content row.
        if (stored == null) {
            dao.create(content);
        } else {
            // Runs before update, because dao.update finds the row by the object's id field.
            adoptRowId(dao, stored, content);
            dao.update(content);
            // The old attachments are deleted by the stored row's generated id before the new ones
            // are created, so this delete can't remove the new set.
            deleteAttaches(attaches, stored);
        }
        // Every attachment of the new body is inserted afresh, in both branches.
        for (Attach attach : content.getAttaches()) {
            attaches.create(attach);
        }
        Dao<MailMessage, Long> headers = getDao(MailMessage.class);
        // Looks the header up by the single id and takes the map entry, which is null when no
        // header with that id is stored.
        return new CommonResponse<>(queryByIds(headers, content.getAccount(), Collections.singleton(content.getId())).get(content.getId()));
    }

    /**
     * Package-private for reuse; returns the first match or null.
     */
    static MailMessageContent queryContent(Dao<MailMessageContent, Integer> dao, String id, String account) throws SQLException {
        return dao.queryBuilder().where().eq(MailMessageContent.COL_NAME_ID, new SelectArg(id))
                .and().eq(MailMessageContent.COL_NAME_ACCOUNT, new SelectArg(account)).queryForFirst();
    }

    static void deleteAttaches(Dao<Attach, Long> dao, MailMessageContent content) throws SQLException {
        DeleteBuilder<Attach, Long> delete = dao.deleteBuilder();
        // Attachments are tied to the content row's generated id, not to the message id.
        delete.where().eq(Attach.COL_NAME_CONTENT, new SelectArg(content.getGeneratedId()));
        delete.delete();
    }

    public static class Params {
        private final MailMessageContent mContent;

        public Params(MailMessageContent content) {
            mContent = content;
        }
    }
}
