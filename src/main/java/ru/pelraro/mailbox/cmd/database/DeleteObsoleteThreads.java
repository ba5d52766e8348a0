/*
 * Finds the folder's representation whose last message id matches, and takes its date as the
 * cut-off. It then deletes the unchanged representations dated before it through the shared
 * deleteRepresentations. If no such representation exists, nothing is deleted.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Deletes the folder's thread representations older than the last loaded thread (given by its
 * last message there), and the threads this leaves in no folder. Representations with local
 * changes not yet sent stay. Answers the number deleted.
 */
public class DeleteObsoleteThreads extends WriteDbCommand<DeleteObsoleteThreads.Params, MailThreadRepresentation, Integer> {

    public DeleteObsoleteThreads(Context context, Params params) {
        super(context, MailThreadRepresentation.class, params);
    }

    @Override
    protected CommonResponse<MailThreadRepresentation, Integer> write() throws SQLException {
        LoadMailsParams<Long> loadParams = getParams().mLoadParams;
        Dao<MailThreadRepresentation, Long> dao = getDao(MailThreadRepresentation.class);
        // Filters on folder, account and last message id, all bound as query arguments; the first
        // match is taken.
        MailThreadRepresentation last = dao.queryBuilder().where()
                .eq(MailThreadRepresentation.COL_NAME_FOLDER, new SelectArg(loadParams.getContainerId()))
                .and().eq(MailThreadRepresentation.COL_NAME_ACCOUNT, new SelectArg(loadParams.getAccount()))
                .and().eq("mLastMessageId", new SelectArg(getParams().mLastMessageId)).queryForFirst();
        // Without the anchor row there is no cut-off date, so the answer is 0.
        if (last == null) {
            return CommonResponse.count(0);
        }
        // The upper bound is the anchor's date minus one: with a date of 1000, representations up
        // to 999 go, while the anchor and any row dated exactly 1000 stay.
        return CommonResponse.count(deleteRepresentations(queryUnchanged(dao, MailThreadRepresentation.COL_NAME_FOLDER,
                loadParams.getContainerId(), loadParams.getAccount(), null, last.getDate() - 1)));
    }

    public static class Params {
        private final LoadMailsParams<Long> mLoadParams;
        private final String mLastMessageId;

        public Params(LoadMailsParams<Long> loadParams, String lastMessageId) {
            mLoadParams = loadParams;
            mLastMessageId = lastMessageId;
        }
    }
}
