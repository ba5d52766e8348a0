/*
 * Works in two steps inside request(). It reads the account's changed messages through a second
 * DAO and keeps the folder id of each one whose changes include the MOVE bit. It then hands the
 * login and those ids to QueryArgs.folders against the folder DAO to build the answer.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Reads the account's folders that hold messages moved there locally and not yet on the server.
 */
public class SelectFoldersWithMoveFlagCommand extends DatabaseCommandUtils<String, MailBoxFolder, Integer> {

    public SelectFoldersWithMoveFlagCommand(Context context, String login) {
        super(context, MailBoxFolder.class, login);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        List<Long> folderIds = new ArrayList<>();
        for (MailMessage message : this.<MailMessage, Integer>getDao(MailMessage.class).queryBuilder().where()
                .eq(MailMessage.COL_NAME_ACCOUNT, new SelectArg(getParams()))
                .and().ne(QueryArgs.COL_NAME_CHANGES, 0).query()) {
            // A bit test rather than equality: a message with MOVE set alongside other change bits
            // still counts.
            if ((message.getChanges() & ChangesBitmask.MOVE) != 0) {
                // Adds one id per moved message, so a folder holding three moved messages is added
                // three times.
                folderIds.add(message.getFolderId());
            }
        }
        return QueryArgs.folders(dao, getParams(), folderIds);
    }
}
