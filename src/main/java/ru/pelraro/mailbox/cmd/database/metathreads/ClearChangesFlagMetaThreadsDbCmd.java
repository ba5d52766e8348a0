/*
 * Builds one UPDATE that sets the flag column of the requested change kind to false on MetaThread
 * rows that match both the account login and any of the listed folder ids, then answers the row
 * count. The nested ChangeType is mapped by constant name onto
 * SelectChangedMetaThreadsDbCmd.ChangeType, which owns the column name, so the select command and
 * this command read and clear the same column.
 */
package ru.pelraro.mailbox.cmd.database.metathreads;

import android.content.Context;

import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.QueryArgs;
import ru.pelraro.mailbox.cmd.database.WriteDbCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Clears a kind of local change on the account's meta threads of the given folders, once the
 * server has it. Answers the number of rows cleared.
 */
public class ClearChangesFlagMetaThreadsDbCmd extends WriteDbCommand<ClearChangesFlagMetaThreadsDbCmd.Params, MetaThread, Integer> {

    public ClearChangesFlagMetaThreadsDbCmd(Context context, Params params) {
        super(context, MetaThread.class, params);
    }

    @Override
    protected CommonResponse<MetaThread, Integer> write() throws SQLException {
        Params params = getParams();
        // An empty id list answers 0 without touching the database, so no IN clause is built at
        // all.
        if (params.mFolderIds.isEmpty()) {
            return CommonResponse.count(0);
        }
        UpdateBuilder<MetaThread, Long> update = this.<MetaThread, Long>getDao(MetaThread.class).updateBuilder();
        // valueOf by name throws IllegalArgumentException if a constant here has no same-named
        // constant in SelectChangedMetaThreadsDbCmd.ChangeType; MARK maps there to the "mChanged"
        // column.
        update.updateColumnValue(SelectChangedMetaThreadsDbCmd.ChangeType.valueOf(params.mType.name()).getColumn(), new SelectArg(false));
        update.where().eq(MetaThread.COL_NAME_ACCOUNT, new SelectArg(params.mLogin))
                .and().in(MetaThread.COL_NAME_FOLDER, QueryArgs.of(params.mFolderIds));
        return CommonResponse.count(update.update());
    }

    /** The kinds of local change, as {@link SelectChangedMetaThreadsDbCmd.ChangeType} reads them. */
    public enum ChangeType {
        MARK
    }

    public static class Params {
        private final String mLogin;
        private final List<Long> mFolderIds;
        private final ChangeType mType;

        public Params(String login, List<Long> folderIds, ChangeType type) {
            mLogin = login;
            mFolderIds = folderIds;
            mType = type;
        }
    }
}
