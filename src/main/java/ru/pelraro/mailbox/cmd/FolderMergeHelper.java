/*
 * Lets a mail load command merge a folder list into the database and then use the folders that the
 * merge returns as its containers. createFolderMerge builds the merge command for the account. The
 * owning command must pass each finished child command and its result to onCommandResult, which
 * picks out a successful folder merge, drops the loader's current container from the returned list
 * and hands the rest to the loader.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFoldersGetChanged;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class FolderMergeHelper<T extends Identifier<String>> {

    private final Context context;
    private final String accountName;
    private final LoadMailsCommandBase<T> loader;

    public FolderMergeHelper(Context context, String accountName, LoadMailsCommandBase<T> loader) {
        this.context = context;
        this.accountName = accountName;
        this.loader = loader;
    }

    public MergeChunkToDb<? extends MergeChunkToDb.Params<MailBoxFolder>, ?, Integer> createFolderMerge(List<MailBoxFolder> folders) {
        return new MergeFoldersGetChanged(context, new MergeChunkToDb.Params<>(folders, accountName));
    }

    @SuppressWarnings("unchecked")
    public <V> void onCommandResult(AsyncCommand<?, V> command, V result) {
        if (isFolderMergeResult(command, result)) {
            List<MailBoxFolder> folders = ((AsyncDbHandler.CommonResponse) result).getList();
            // CollectionUtils.filter removes entries from the response list in place, dropping
            // every folder equal to the loader's container.
            removeFolder(folders, loader.getContainer());
            loader.setContainers(folders);
        }
    }

    private <V> boolean isFolderMergeResult(AsyncCommand<?, V> command, V result) {
        // Checks the command type and rejects null or failed responses, so the list read in
        // onCommandResult comes only from successful folder merges.
        return command instanceof MergeFoldersGetChanged && result != null && !((AsyncDbHandler.CommonResponse) result).isFailed();
    }

    private void removeFolder(List<MailBoxFolder> mailBoxFolders, final MailBoxFolder folderToRemove) {
        CollectionUtils.filter(mailBoxFolders, new Predicate() {
            @Override
            public boolean evaluate(Object object) {
                return isNotRemovedFolder((MailBoxFolder) object);
            }

            public boolean isNotRemovedFolder(MailBoxFolder folder) {
                return !folder.equals(folderToRemove);
            }

        });
    }
}
