package ru.pelraro.mailbox.cmd.database.metathreads;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.cmd.database.QueryArgs;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Reads the folders of the account whose meta threads carry a local change of the given kind not
 * yet sent to the server.
 */
public class SelectChangedMetaThreadsDbCmd extends DatabaseCommandUtils<SelectChangedMetaThreadsDbCmd.Params, MailBoxFolder, Integer> {

    public SelectChangedMetaThreadsDbCmd(Context context, Params params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        List<Long> folderIds = new ArrayList<>();
        for (MetaThread metaThread : this.<MetaThread, Long>getDao(MetaThread.class).queryBuilder().where()
                .eq(MetaThread.COL_NAME_ACCOUNT, new SelectArg(getParams().mLogin))
                .and().eq(getParams().mType.getColumn(), true).query()) {
            folderIds.add(metaThread.getFolderId());
        }
        return QueryArgs.folders(dao, getParams().mLogin, folderIds);
    }

    /** A kind of local change of a meta thread, with the column that marks it. */
    public enum ChangeType {
        /** Marked read. */
        MARK("mChanged");

        private final String mColumn;

        ChangeType(String column) {
            mColumn = column;
        }

        public String getColumn() {
            return mColumn;
        }
    }

    public static class Params {
        private final String mLogin;
        private final ChangeType mType;

        public Params(String login, ChangeType type) {
            mLogin = login;
            mType = type;
        }
    }
}
