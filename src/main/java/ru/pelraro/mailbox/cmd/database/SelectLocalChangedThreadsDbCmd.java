/*
 * Filters in two stages. The database returns every row of the login with a nonzero changes value.
 * request() then keeps only the rows whose value the mask given at construction matches, and
 * collects them into a list response.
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
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Reads the account's thread representations with local changes of the kinds in the mask.
 */
public class SelectLocalChangedThreadsDbCmd extends DatabaseCommandUtils<String, MailThreadRepresentation, Long> {

    /**
     * Decides which change kinds count; it is applied in memory, not in the SQL.
     */
    private final ChangesBitmask mMask;

    public SelectLocalChangedThreadsDbCmd(Context context, String login, ChangesBitmask mask) {
        super(context, MailThreadRepresentation.class, login);
        mMask = mask;
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailThreadRepresentation, Long> request(Dao<MailThreadRepresentation, Long> dao) throws SQLException {
        List<MailThreadRepresentation> changed = new ArrayList<>();
        for (MailThreadRepresentation representation : dao.queryBuilder().where()
                .eq(MailThreadRepresentation.COL_NAME_ACCOUNT, new SelectArg(getParams()))
                .and().ne(QueryArgs.COL_NAME_CHANGES, 0).query()) {
            // Rows with changes 0 never reach this check, since the query has already dropped
            // them.
            if (mMask.matches(representation.getChanges())) {
                changed.add(representation);
            }
        }
        return AsyncDbHandler.CommonResponse.list(changed);
    }
}
