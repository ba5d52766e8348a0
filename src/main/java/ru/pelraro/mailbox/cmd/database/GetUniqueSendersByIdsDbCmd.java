/*
 * Collects the distinct senders of given messages of one account, searching only the given folder
 * unless that folder is virtual. onExecute bypasses the usual DAO lookup and calls request with no
 * DAO. request merges the two id lists, queries MailMessage through getDao, and gathers the
 * non-null senders in row order.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Reads the distinct senders (addresses as stored) of the given messages of an account's folder
 * (of any folder for a virtual one).
 * The response's object is the collection of senders.
 */
public class GetUniqueSendersByIdsDbCmd extends DatabaseCommandUtils<GetUniqueSendersByIdsDbCmd.Params, Collection<String>, Integer> {

    public GetUniqueSendersByIdsDbCmd(Context context, Params params) {
        // No entity class is given, because the response type is a collection and not a table.
        super(context, null, params);
    }

    /** The rows read are messages, not the collection the response holds. */
    @Override
    protected AsyncDbHandler.CommonResponse<Collection<String>, Integer> onExecute(CommandContext context) {
        // Calls request directly, since there is no DAO for the response's type.
        try {
            return request(null);
        } catch (SQLException | RuntimeException e) {
            return AsyncDbHandler.CommonResponse.failed(e);
        }
    }

    @Override
    protected AsyncDbHandler.CommonResponse<Collection<String>, Integer> request(Dao<Collection<String>, Integer> unused) throws SQLException {
        // Merges the ids without duplicates, keeping the first-seen order: ["a","b"] and ["b","c"]
        // give a, b, c.
        Set<String> ids = new LinkedHashSet<>(getParams().mIds);
        ids.addAll(getParams().mIdsFromServer);
        Set<String> senders = new LinkedHashSet<>();
        // With no ids, the query is skipped and the response holds an empty set.
        if (!ids.isEmpty()) {
            // The DAO is fetched for MailMessage here, because the DAO argument is unused.
            Where<MailMessage, Integer> where = this.<MailMessage, Integer>getDao(MailMessage.class).queryBuilder().where()
                    .eq(MailMessage.COL_NAME_ACCOUNT, new SelectArg(getParams().mLogin))
                    .and().in(MailMessage.COL_NAME_ID, QueryArgs.of(ids));
            // A virtual folder shows messages of all folders
            if (!MailBoxFolder.isVirtual(getParams().mFolderId)) {
                where.and().eq(MailMessage.COL_NAME_FOLDER, new SelectArg(getParams().mFolderId));
            }
            for (MailMessage message : where.query()) {
                // Messages without a sender are skipped, and the set drops repeated addresses.
                if (message.getFrom() != null) {
                    senders.add(message.getFrom());
                }
            }
        }
        // Built with the constructor, so the whole collection is the response's single item.
        return new AsyncDbHandler.CommonResponse<Collection<String>, Integer>(senders);
    }

    public static class Params {
        private final String mLogin;
        private final long mFolderId;
        private final List<String> mIds;
        private final List<String> mIdsFromServer;

        public Params(String login, long folderId, List<String> ids, List<String> idsFromServer) {
            mLogin = login;
            mFolderId = folderId;
            mIds = ids;
            mIdsFromServer = idsFromServer;
        }
    }
}
