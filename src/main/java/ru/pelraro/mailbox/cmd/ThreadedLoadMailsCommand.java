/*
 * Adds thread handling on top of a folder mail load. After the base handling of a load result, a
 * SmartStatusCommand.StatusResult is used in two ways. For the inbox, it queues a merge of the
 * returned meta threads, bounded by the first and last item ids. For any folder, it syncs the
 * account's threads setting with the server's flag. Subclasses supply extractId, which turns an
 * item into the message id used for those bounds.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.AppComponent;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.cmd.database.MergeMetaThreads;
import ru.pelraro.mailbox.cmd.server.LoadResult;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SmartStatusCommand;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;

public abstract class ThreadedLoadMailsCommand<T extends Identifier<String>> extends LoadMailsCommandBase<T> {

    public ThreadedLoadMailsCommand(Context context, LoadMailsParams<Long> loadMailsParams) {
        super(context, loadMailsParams);
    }

    public ThreadedLoadMailsCommand(Context context, LoadMailsParams<Long> loadMailsParams, RequestInitiator initiator) {
        super(context, loadMailsParams, initiator);
    }

    @Override
    protected void setLastModified(MailBoxFolder folder, long serverLastModified) {
        // The server last-modified time is stored on the folder only when the common mail adapter
        // is not preferred; otherwise the folder keeps its current value.
        if (!getConfiguration().isCommonMailAdapterPreferred()) {
            folder.setServerLastModified(serverLastModified);
        }
    }

    private Configuration getConfiguration() {
        return AppComponent.from(getContext()).getConfiguration();
    }

    @Override
    void onLoadResult(LoadResult<T, MailBoxFolder> result) {
        // Runs after the base handling, so the meta-thread merge is queued after whatever the base
        // queues.
        super.onLoadResult(result);
        if (result instanceof SmartStatusCommand.StatusResult) {
            //noinspection unchecked
            SmartStatusCommand.StatusResult<T> statusResult = (SmartStatusCommand.StatusResult<T>) result;
            if (isRootContainer()) {
                mergeThreadsFromStatus(statusResult);
            }
            updateThreadsEnabled(statusResult.isThreadsEnabled());
        }
    }

    private void updateThreadsEnabled(boolean enabled) {
        // Writes only when the stored preference differs from the server's flag.
        if (ThreadPreferenceActivity.isThreadsEnabled(getContext(), getParams().getAccount()) != enabled) {
            getDataManager().setThreadsEnable(
                    getParams().getAccount(), enabled, null);
        }
    }

    private DefaultDataManagerImpl getDataManager() {
        return ((DefaultDataManagerImpl) CommonDataManager.from(getContext()));
    }

    private boolean isRootContainer() {
        return getParams().getContainerId() == MailBoxFolder.FOLDER_ID_INBOX;
    }

    private void mergeThreadsFromStatus(SmartStatusCommand.StatusResult<T> result) {
        List<T> items = new ArrayList<>(result.getItems());
        List<MetaThread> metaThreads = new ArrayList<>(result.getMetaThreads());
        // The bounds are the ids of the first and last items by list position, or null for an
        // empty list; the offset is the current getOffset.
        MergeMetaThreads.Params params = new MergeMetaThreads.Params(metaThreads, getParams().getAccount(), getFirstMessageId(items), getLastMessageId(items), getOffset());
        addCommand(new MergeMetaThreads(getContext(), params));
    }

    private String getFirstMessageId(List<T> list) {
        return list.size() > 0 ? extractId(list.get(0)) : null;
    }

    private String getLastMessageId(List<T> list) {
        return list.size() > 0 ? extractId(list.get(list.size() - 1)) : null;
    }

    protected abstract String extractId(T t);
}
