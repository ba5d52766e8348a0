package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Deletes the container's stored messages older than the last loaded one: the server has nothing
 * between them. Messages with local changes not yet sent stay. Answers the number deleted.
 */
public class DeleteObsoleteMessages extends WriteDbCommand<DeleteObsoleteMessages.Params<?>, MailMessage, Integer> {

    public DeleteObsoleteMessages(Context context, Params<?> params) {
        super(context, MailMessage.class, params);
    }

    @Override
    protected CommonResponse<MailMessage, Integer> write() throws SQLException {
        Params<?> params = getParams();
        String account = params.mLoadParams.getAccount();
        Dao<MailMessage, Long> dao = getDao(MailMessage.class);
        MailMessage last = queryByIds(dao, account, Collections.singleton(String.valueOf(params.mMessageId)))
                .get(String.valueOf(params.mMessageId));
        if (last == null) {
            return CommonResponse.count(0);
        }
        List<MailMessage> obsolete = queryUnchanged(dao, params.mColumn, params.mLoadParams.getContainerId(), account, null, last.getDate() - 1);
        dao.delete(obsolete);
        for (MailMessage message : obsolete) {
            cache(MailMessage.class, CacheItemWriter.remove(message));
        }
        return CommonResponse.count(obsolete.size());
    }

    public static class Params<ID> {
        private final LoadMailsParams<Long> mLoadParams;
        private final ID mMessageId;
        private final String mColumn;

        /**
         * @param column the messages' column holding the container id, such as "mFolder"
         */
        public Params(LoadMailsParams<Long> loadParams, ID messageId, String column) {
            mLoadParams = loadParams;
            mMessageId = messageId;
            mColumn = column;
        }
    }
}
