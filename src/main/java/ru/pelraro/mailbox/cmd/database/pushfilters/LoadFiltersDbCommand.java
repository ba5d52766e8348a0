/*
 * Loads every stored single and group push rule through their own DAOs, converts each row with
 * toPushFilter into one list, and wraps that list in an anonymous FilterAccessor that becomes the
 * response item. No entity class is passed to the base constructor, so onExecute calls request
 * directly with a null DAO, which request ignores.
 */
package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;

/**
 * Reads the stored push notification rules, single ones first, then group ones. The response's
 * object gives them.
 */
public class LoadFiltersDbCommand extends DatabaseCommandUtils<Void, FilterAccessor, Long> {

    public LoadFiltersDbCommand(Context context) {
        super(context, null, null);
    }

    /** The rows read are rules, not the accessor the response holds. */
    @Override
    protected AsyncDbHandler.CommonResponse<FilterAccessor, Long> onExecute(CommandContext context) {
        try {
            return request(null);
        } catch (SQLException | RuntimeException e) {
            return AsyncDbHandler.CommonResponse.failed(e);
        }
    }

    @Override
    protected AsyncDbHandler.CommonResponse<FilterAccessor, Long> request(Dao<FilterAccessor, Long> unused) throws SQLException {
        final List<PushFilter> filters = new ArrayList<>();
        // Single rules are added before group rules, so the list keeps that order.
        for (PushFilterEntity entity : this.<PushFilterEntity, Long>getDao(PushFilterEntity.class).queryForAll()) {
            filters.add(entity.toPushFilter());
        }
        for (PushGroupFilterEntity entity : this.<PushGroupFilterEntity, Long>getDao(PushGroupFilterEntity.class).queryForAll()) {
            filters.add(entity.toPushFilter());
        }
        // Each getFilters call wraps the same list in a new read-only view. With no stored rows
        // the list is empty, not null.
        return new AsyncDbHandler.CommonResponse<FilterAccessor, Long>(new FilterAccessor() {
            @Override
            public List<PushFilter> getFilters() {
                return Collections.unmodifiableList(filters);
            }
        });
    }
}
