/*
 * Looks up one stored folder by folder id and account, using LoadEntity's query with
 * MailBoxFolder's id and account columns.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ServerRequest;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Reads the stored folder by (folder id, account).
 */
public class LoadFolder extends LoadEntity<Long, MailBoxFolder> {

    public LoadFolder(Context context, ServerRequest<Long, String> request) {
        super(context, MailBoxFolder.class, request, MailBoxFolder.COL_NAME_ID, MailBoxFolder.COL_NAME_ACCOUNT);
    }
}
