/*
 * Reads the message id and account from a server request key. It deletes the stored header and
 * removes it from the cache, then deletes the body and its attachments. The header and the body
 * are looked up separately, so either can be missing without stopping the other deletion.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;

import ru.pelraro.mailbox.cmd.server.ServerRequest;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Deletes a message the server no longer has, given as (message id, account): its header, and its
 * body with the attachments. Answers the number of headers deleted.
 */
public class DeleteMessageCommand extends WriteDbCommand<ServerRequest<?, ?>, MailMessage, String> {

    public DeleteMessageCommand(Context context, ServerRequest<?, ?> request) {
        super(context, MailMessage.class, request);
    }

    @Override
    protected CommonResponse<MailMessage, String> write() throws SQLException {
        // The key's first part is the message id and the second the account; String.valueOf turns
        // a null part into "null".
        String id = String.valueOf(getParams().getFirst());
        String account = String.valueOf(getParams().getSecond());
        Dao<MailMessage, Long> headers = getDao(MailMessage.class);
        // The lookup answers a map keyed by message id, hence the get by the same id.
        MailMessage message = queryByIds(headers, account, Collections.singleton(id)).get(id);
        if (message != null) {
            headers.delete(message);
            // The cache entry goes only after the row is deleted.
            cache(MailMessage.class, CacheItemWriter.remove(message));
        }
        Dao<MailMessageContent, Integer> contents = getDao(MailMessageContent.class);
        // Runs even when no header was found.
        MailMessageContent content = InsertMailContentCommand.queryContent(contents, id, account);
        if (content != null) {
            // Attachments are deleted before their content row.
            InsertMailContentCommand.deleteAttaches(this.<Attach, Long>getDao(Attach.class), content);
            contents.delete(content);
        }
        // The count is 1 or 0; a deleted body alone counts nothing.
        return CommonResponse.count(message == null ? 0 : 1);
    }
}
