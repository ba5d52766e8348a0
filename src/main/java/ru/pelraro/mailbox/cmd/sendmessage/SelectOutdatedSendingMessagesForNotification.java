/*
 * Selects queue rows created more than SENDING_TIMEOUT_MS ago whose notified column is false. It
 * sets the flag on the loaded objects and then on the stored rows with one UPDATE by id, and
 * answers the loaded list. Because the flag is written, a later run skips those rows.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * Reads the queued messages that have waited longer than SENDING_TIMEOUT_MS and whose user has
 * not been told yet, and marks them as told, so each is reported once.
 */
public class SelectOutdatedSendingMessagesForNotification extends DatabaseCommandUtils<Void, SendMessagePersistParamsImpl, Long> {

    public static final long SENDING_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);
    private static final String COL_NAME_NOTIFIED = "mNotified";

    public SelectOutdatedSendingMessagesForNotification(Context context) {
        super(context, SendMessagePersistParamsImpl.class, null);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(
            Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
        // The cutoff is now minus 300000 ms. At now = 1000000 the cutoff is 700000, so a row
        // created at 650000 is selected and one created at 700000 is not, because lt is strict.
        List<SendMessagePersistParamsImpl> outdated = dao.queryBuilder().where()
                .lt(SendMessagePersistParamsImpl.COL_NAME_CREATED, System.currentTimeMillis() - SENDING_TIMEOUT_MS)
                .and().eq(COL_NAME_NOTIFIED, false).query();
        List<Long> ids = new ArrayList<>();
        for (SendMessagePersistParamsImpl params : outdated) {
            // Set on the returned objects too, so callers see the same state the database has
            // after the update.
            params.setNotified(true);
            ids.add(params.getId());
        }
        // When nothing is outdated, the UPDATE is skipped and an empty list is answered.
        if (!ids.isEmpty()) {
            UpdateBuilder<SendMessagePersistParamsImpl, Long> update = dao.updateBuilder();
            update.updateColumnValue(COL_NAME_NOTIFIED, true);
            update.where().in("mId", ids);
            update.update();
        }
        return AsyncDbHandler.CommonResponse.list(outdated);
    }
}
