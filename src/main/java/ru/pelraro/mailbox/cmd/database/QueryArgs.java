package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * What the database reads share: values handed to the SQL as parameters, the column of an item's
 * local changes, and reading an account's folders by id.
 */
public final class QueryArgs {

    /** The local changes of a message or thread representation, as ChangesBitmask bits. */
    public static final String COL_NAME_CHANGES = "mChanges";

    private QueryArgs() {
    }

    /** One parameter per value, for an IN clause. */
    public static List<SelectArg> of(Collection<?> values) {
        List<SelectArg> args = new ArrayList<>(values.size());
        for (Object value : values) {
            args.add(new SelectArg(value));
        }
        return args;
    }

    /** The stored folders of the account with the given ids. */
    public static AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> folders(Dao<MailBoxFolder, Integer> dao, String login, Collection<Long> ids) throws SQLException {
        if (ids.isEmpty()) {
            return AsyncDbHandler.CommonResponse.list(Collections.<MailBoxFolder>emptyList());
        }
        return AsyncDbHandler.CommonResponse.list(dao.queryBuilder().orderBy(MailBoxFolder.COL_NAME_INDEX, true).where()
                .eq(MailBoxFolder.COL_NAME_ACCOUNT, new SelectArg(login))
                .and().in(MailBoxFolder.COL_NAME_ID, of(new HashSet<>(ids))).query());
    }
}
