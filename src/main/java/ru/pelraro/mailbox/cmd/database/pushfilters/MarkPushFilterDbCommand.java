/*
 * Sets the enabled column of the rule's row by id, and only when no row matched does it create one
 * from the rule through the subclass's createEntity; after that it updates the in-memory rule.
 * Subclasses choose the entity class and so the table, one for single rules and one for group
 * rules.
 */
package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;

/**
 * Turns a push notification rule on or off: the stored row, added when missing, and the rule
 * object itself. The count is the number of rows written.
 */
public abstract class MarkPushFilterDbCommand<T extends PushFilterEntity>
        extends DatabaseCommandUtils<MarkPushFilterDbCommand.Params, T, Long> {

    protected MarkPushFilterDbCommand(Context context, Class<T> entity, Params params) {
        super(context, entity, params);
    }

    protected abstract T createEntity(PushFilter filter, boolean enabled);

    @Override
    protected AsyncDbHandler.CommonResponse<T, Long> request(Dao<T, Long> dao) throws SQLException {
        PushFilter filter = getParams().mFilter;
        boolean enabled = getParams().mEnabled;
        UpdateBuilder<T, Long> update = dao.updateBuilder();
        update.updateColumnValue(PushFilterEntity.COL_NAME_ENABLED, enabled);
        update.where().eq(PushFilterEntity.COL_NAME_ID, filter.getId());
        int count = update.update();
        // Zero updated rows means the rule has no stored row yet; create inserts it with the new
        // state, and its row count replaces the 0.
        if (count == 0) {
            count = dao.create(createEntity(filter, enabled));
        }
        // Runs only after the database write succeeded, so an SQLException above leaves the rule
        // object's state unchanged.
        filter.setEnabled(enabled);
        return AsyncDbHandler.CommonResponse.count(count);
    }

    public static class Params {
        private final PushFilter mFilter;
        private final boolean mEnabled;

        public Params(PushFilter filter, boolean enabled) {
            mFilter = filter;
            mEnabled = enabled;
        }
    }
}
