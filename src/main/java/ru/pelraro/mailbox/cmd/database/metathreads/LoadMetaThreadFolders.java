/*
 * Finds which of the given folder ids have at least one MetaThread row for the account, then hands
 * those ids to QueryArgs.folders, which builds the response from the folder DAO passed to request.
 */
package ru.pelraro.mailbox.cmd.database.metathreads;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.cmd.database.QueryArgs;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Reads which of the given folders of the account are shown as meta threads in the inbox, as the
 * stored folders. The ids are read when the command runs.
 */
public class LoadMetaThreadFolders extends DatabaseCommandUtils<Collection<Long>, MailBoxFolder, Integer> {

    /**
     * The login scopes both the meta-thread query and the folder lookup.
     */
    private final String mLogin;

    public LoadMetaThreadFolders(Context context, Collection<Long> folderIds, String login) {
        super(context, MailBoxFolder.class, folderIds);
        mLogin = login;
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        List<Long> ids = new ArrayList<>(getParams());
        List<Long> metaFolders = new ArrayList<>();
        // With no ids the query is skipped and QueryArgs.folders receives an empty list. Otherwise
        // one SELECT filters by login and folder ids, and each matching meta thread adds its
        // folder id, once per row.
        for (MetaThread metaThread : ids.isEmpty() ? Collections.<MetaThread>emptyList() : this.<MetaThread, Long>getDao(MetaThread.class).queryBuilder().where()
                .eq(MetaThread.COL_NAME_ACCOUNT, new SelectArg(mLogin))
                .and().in(MetaThread.COL_NAME_FOLDER, QueryArgs.of(ids)).query()) {
            metaFolders.add(metaThread.getFolderId());
        }
        return QueryArgs.folders(dao, mLogin, metaFolders);
    }
}
