/*
 * Counts an account's stored thread representations of one folder whose date is at or after a
 * given time. It reuses GetMessagesSizeInFolderDbCmd.count with the message column names on the
 * representations table.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Counts the current account's stored threads of a folder whose last message is not older than a
 * time.
 */
public class GetRepresentationsSizeInFolderDbCmd extends DatabaseCommandUtils<GetMessagesSizeInFolderDbCmd.Params, MailThreadRepresentation, Long> {

    public GetRepresentationsSizeInFolderDbCmd(Context context, GetMessagesSizeInFolderDbCmd.Params params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailThreadRepresentation, Long> request(Dao<MailThreadRepresentation, Long> dao) throws SQLException {
        // Goes through the same folder, date and current-account conditions as the message count.
        return GetMessagesSizeInFolderDbCmd.count(getContext(), dao, getParams());
    }

    /**
     * The constructor accepts the base Params too, so either class of params can be passed.
     */
    public static class Params extends GetMessagesSizeInFolderDbCmd.Params {
        public Params(String folderId, long timestamp) {
            super(folderId, timestamp);
        }
    }
}
