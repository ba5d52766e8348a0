/*
 * Loads a mail folder's list items (messages, threads and meta threads) from the server and merges
 * them into the database. It supplies the folder-specific commands for the load flow: a folder
 * load, a folder merge or counters update, a smart load from the mailbox transport, and a final
 * delete of obsolete items. onLoadResult stores the server's message, thread and meta-thread lists
 * before delegating, and MergeGroupCommand merges them together with a reload of the account's
 * folders. When that group finishes, its folders are passed to updateFolders. Whether more pages
 * exist is decided by counting loaded messages against the folder's message count.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.cmd.database.DeleteObsoleteMessages;
import ru.pelraro.mailbox.cmd.database.DeleteObsoleteThreads;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.cmd.database.LoadEntity;
import ru.pelraro.mailbox.cmd.database.LoadFolder;
import ru.pelraro.mailbox.cmd.database.LoadFolders;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeFolders;
import ru.pelraro.mailbox.cmd.database.MergeMailItems;
import ru.pelraro.mailbox.cmd.database.MergeMessages;
import ru.pelraro.mailbox.cmd.database.MergeMetaThreads;
import ru.pelraro.mailbox.cmd.database.MergeThreads;
import ru.pelraro.mailbox.cmd.database.UpdateFolderLastMessageId;
import ru.pelraro.mailbox.cmd.database.UpdateFoldersCountersCommand;
import ru.pelraro.mailbox.cmd.server.LoadResult;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerRequest;
import ru.pelraro.mailbox.cmd.server.SmartStatusCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

public class MailItemsLoadCommand extends LoadMailsCommandBase<MailListItem<String>> {

    /**
     * Kept from the last server result because createMergeGroup builds its group from these lists
     * rather than from its items argument; they are empty until the first result.
     */
    private List<MailMessage> messages = Collections.emptyList();
    private List<MailThread> threads = Collections.emptyList();
    private List<MetaThread> metaThreads = Collections.emptyList();
    /**
     * When true, threads are not turned into extra messages before merging.
     */
    private final boolean skipThreadExpansion;

    public MailItemsLoadCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator, boolean skipThreadExpansion) {
        super(context, params, initiator);
        this.skipThreadExpansion = skipThreadExpansion;
    }

    public MailItemsLoadCommand(Context context, LoadMailsParams<Long> params) {
        this(context, params, RequestInitiator.STANDARD, false);
    }

    int getMessagesCount(MailBoxFolder folder) {
        return folder.getMessagesCount();
    }

    @Override
    LoadEntity<Long, MailBoxFolder> createLoadEntity(ServerRequest<Long, String> params) {
        return new LoadFolder(getContext(), params);
    }

    @Override
    AsyncCommand<?, ?> createCountersCommand(List<MailBoxFolder> container) {
        return new UpdateFoldersCountersCommand(getContext(), new UpdateFoldersCountersCommand.Params(container));
    }

    @Override
    MergeChunkToDb<? extends MergeChunkToDb.Params<MailBoxFolder>, ?, Integer> createMergeCommand(List<MailBoxFolder> boxFolders) {
        MergeChunkToDb.Params<MailBoxFolder> params = new MergeChunkToDb.Params<>(boxFolders, getParams().getAccount());
        return new MergeFolders(getContext(), params);
    }

    @Override
    AsyncCommand<?, ?> createFinalCommand() {
        // Uses the last message and the last thread by list position. Either one is null when the
        // items hold none of that type, and DeleteObsoleteItems then skips that delete.
        return new DeleteObsoleteItems(findLastOfType(getItems(), MailMessage.class), findLastOfType(getItems(), MailThread.class), getParams(), getContext());
    }

    private <T> T findLastOfType(List<?> list, Class<T> clazz) {
        T result = null;
        for (Object item : list) {
            // isAssignableFrom also accepts subclasses of clazz, so an instance of a subtype
            // counts as that type.
            if (clazz.isAssignableFrom(item.getClass())) {
                result = clazz.cast(item);
            }
        }
        return result;
    }

    @Override
    protected long getServerLastModified(MailBoxFolder entity) {
        return entity.getServerLastModified();
    }

    @Override
    protected List<AsyncCommand> createChildCommands(Collection<Long> newFolders, Collection<String> newMetaFolders) {
        List<AsyncCommand> asyncCommands = new ArrayList<>();
        for (Long newFolder : newFolders) {
            // Each new folder gets a first page of 60 items. A load whose params equal this
            // command's own is skipped, so the current folder is not loaded a second time.
            LoadMailsParams<Long> params = new LoadMailsParams<>(getMailboxContext(), newFolder, 0, 60);
            if (!getParams().equals(params)) {
                asyncCommands.add(new MailItemsLoadCommand(mContext, params));
            }
        }
        for (String metaFolder : newMetaFolders) {
            // Meta folders use a string id and their own load command, and get no equality check.
            LoadMailsParams<String> metaParams = new LoadMailsParams<>(getMailboxContext(), metaFolder, 0, 60);
            asyncCommands.add(new MetaFolderLoadCommand(mContext, metaParams));
        }
        return asyncCommands;
    }

    @Override
    boolean hasMoreItems(List<MailListItem<String>> mailListItems, MailBoxFolder folder, int limit) {
        // The list and limit arguments are not used. For example, 2 messages plus a thread holding
        // 3 messages in this folder count as 5, so a folder of 10 messages still has more.
        return countLoadedMessages() < getMessagesCount(folder);
    }

    private int countLoadedMessages() {
        int count = 0;
        for (MailListItem<String> item : getItems()) {
            if (item instanceof MailMessage) {
                count++;
            } else if (item instanceof MailThread) {
                // A thread adds the message count of its representation in the current container,
                // not 1.
                MailThreadRepresentation representation = ((MailThread) item).getRepresentationByFolder(getContainer());
                count += representation.getMessagesCount();
            }
        }
        return count;
    }

    @Override
    long getFolderMessagesCount() {
        return getMessagesCount(getContainer());
    }

    @Override
    AsyncCommand<?, ?> createSmartLoadCommand(LoadMailsParams<Long> params, RequestInitiator initiator) {
        // The mailbox context's transport decides which load command is created.
        return getMailboxContext().getTransport().createSmartLoadCommand(getContext(), params, initiator);
    }

    @Override
    AsyncCommand<?, ?> createMergeGroup(List<MailListItem<String>> items, int offset) {
        // Built from the lists kept by onLoadResult, so it reflects whichever page was stored
        // last.
        return new MergeGroupCommand(messages, threads, metaThreads, getParams(), offset, skipThreadExpansion, getMailboxContext(), getContext());
    }

    @SuppressWarnings("unchecked")
    @Override
    void onLoadResult(LoadResult<MailListItem<String>, MailBoxFolder> result) {
        // The three lists are stored before the base handling runs, so any merge group built from
        // then on uses this page's lists.
        SmartStatusCommand.StatusResult<MailListItem<String>> smartResult = (SmartStatusCommand.StatusResult<MailListItem<String>>) result;
        messages = new ArrayList<>(smartResult.getMessages());
        threads = new ArrayList<>(smartResult.getThreads());
        metaThreads = new ArrayList<>(smartResult.getMetaThreads());
        updateThreadsEnabled(smartResult.isThreadsEnabled());
        super.onLoadResult(result);
    }

    private void updateThreadsEnabled(boolean enabled) {
        // Writes the setting only when the server's value differs from the stored preference.
        if (ThreadPreferenceActivity.isThreadsEnabled(getContext(), getParams().getAccount()) != enabled) {
            CommonDataManager.from(getContext()).setThreadsEnable(
                    getParams().getAccount(), enabled, null);
        }
    }

    @Override
    @Nullable
    protected <V> V onExecuteCommand(AsyncCommand<?, V> command, CommandContext executionContext) {
        V result = super.onExecuteCommand(command, executionContext);
        // Folders come from the LoadFolders step inside the group; if that step did not return OK,
        // the list stays empty.
        if (command instanceof MergeGroupCommand) {
            updateFolders(((MergeGroupCommand) command).getFolders());
        }
        return result;
    }

    @Override
    int getOffset() {
        // Clamps the base offset to the folder's last index. For example, a base of 120 in a
        // folder of 100 messages gives 99, and an empty folder gives 0.
        return Math.max(Math.min(super.getOffset(), getMessagesCount(getContainer()) - 1), 0);
    }

    @Override
    protected void onBeforeMerge(List<MailListItem<String>> mailListItems) {
        super.onBeforeMerge(mailListItems);
        if (!mailListItems.isEmpty()) {
            // Starts empty so any id wins the first comparison; items of other types contribute an
            // empty id.
            String maxId = "";
            for (MailListItem<String> mailListItem : mailListItems) {
                String id;
                if (mailListItem instanceof MailMessage) {
                    id = ((MailMessage) mailListItem).getMailMessageId();
                } else if (mailListItem instanceof MailThread) {
                    id = ((MailThread) mailListItem).getLastMessageId(getContainer().getId());
                } else {
                    id = "";
                }
                // This is a plain string comparison, not a numeric one: "9" beats "17".
                maxId = maxId.compareTo(id) >= 0 ? maxId : id;
            }
            // Stored on the container only when the page had items.
            getContainer().setServerLastMessageId(maxId);
        }
    }

    /**
     * Queues a delete of obsolete messages bounded by the given message's id, and a delete of
     * obsolete threads bounded by the thread's last message id in the container. A null boundary
     * skips its delete, so the group can be empty.
     */
    private static class DeleteObsoleteItems extends CommandGroup {

        DeleteObsoleteItems(MailMessage minMessage, MailThread minThread, LoadMailsParams<Long> params, Context context) {
            if (minMessage != null) {
                deleteObsoleteMessages(context, minMessage, params);
            }
            if (minThread != null) {
                deleteObsoleteThreads(context, minThread, params);
            }
        }

        private void deleteObsoleteMessages(Context context, MailMessage minMessage, LoadMailsParams<Long> params) {
            addCommand(new DeleteObsoleteMessages(context, new DeleteObsoleteMessages.Params<>(params, minMessage.getId(), MailMessage.COL_NAME_FOLDER)));
        }

        private void deleteObsoleteThreads(Context context, MailThread minThread, LoadMailsParams<Long> params) {
            addCommand(
                    new DeleteObsoleteThreads(
                            context,
                            new DeleteObsoleteThreads.Params(
                                    params,
                                    minThread.getLastMessageId(params.getContainerId())
                            )
                    )
            );
        }
    }

    @LogConfig(logTag = "MergeGroupCommand")
    private static class MergeGroupCommand extends CommandGroup {

        private static final Log LOG = Log.getLog(MergeGroupCommand.class);
        private List<MailBoxFolder> folders = Collections.emptyList();
        private MergeMailItems.Result mailItemsResult;
        private MergeThreads.Result threadsResult;
        private final LoadMailsParams<Long> params;
        private final MailboxContext mailboxContext;
        private final Context context;

        /**
         * Children are added in this order: message merge, thread merge, folder reload and, for an
         * incoming folder, the meta-thread merge.
         */
        MergeGroupCommand(List<MailMessage> messages, List<MailThread> threads,
                          List<MetaThread> metaThreads, LoadMailsParams<Long> params,
                          int offset, boolean skipThreadExpansion, MailboxContext mailboxContext, Context context) {
            this.params = params;
            this.mailboxContext = mailboxContext;
            this.context = context;
            // Total number of items the server returned for this page; it is compared with the
            // limit to detect a page shorter than the limit.
            final int loaded = messages.size() + threads.size() + metaThreads.size();
            List<MailMessage> additionalMessages = new ArrayList<>();
            if (!skipThreadExpansion) {
                // Messages expanded from threads come first, followed by the plain messages.
                additionalMessages = convertThreadsToMessages(threads, params.getContainerId());
            }
            additionalMessages.addAll(messages);
            // State flags are allowed when there are plain messages or expansion is on; with
            // expansion skipped and no messages, neither flag can be set.
            addMergeMessages(additionalMessages, offset, loaded, !messages.isEmpty() || !skipThreadExpansion);
            addMergeThreads(threads, offset, loaded);
            addCommand(new LoadFolders(this.context, params.getAccount()));
            if (MailBoxFolder.isIncoming(params.getContainerId())) {
                // The first and last ids are taken from both the message list and the thread list.
                addMergeMetaThreads(metaThreads, findFirstMessageId(messages, threads), findLastMessageId(messages, threads), offset);
            }
        }

        public List<MailBoxFolder> getFolders() {
            return folders;
        }

        @SuppressWarnings("unchecked")
        @android.support.annotation.Nullable
        @Override
        protected <T> T onExecuteCommand(AsyncCommand<?, T> command, CommandContext executionContext) {
            T result = super.onExecuteCommand(command, executionContext);
            if (isMessagesMerged(command, result)) {
                mailItemsResult = ((AsyncDbHandler.CommonResponse<MergeMailItems.Result, ?>) result).getObj();
                String lastAddMessageId = mailItemsResult.getLastAddMessageId();
                LOG.d("lastAddMessageId=" + lastAddMessageId);
                // Queues an update of the folder's last message id when a message was added or a
                // reset was reported; the update runs inside this group after the merge.
                if (lastAddMessageId != null || mailItemsResult.isLastMessageIdReset()) {
                    addCommand(new UpdateFolderLastMessageId(context, new UpdateFolderLastMessageId.Params(mailboxContext,
                            params.getContainerId(), lastAddMessageId, mailItemsResult.isLastMessageIdReset())));
                }
            } else if (command instanceof LoadFolders && DatabaseCommandUtils.statusOK(result)) {
                folders = ((AsyncDbHandler.CommonResponse<MailBoxFolder, ?>) result).getList();
            } else if (isThreadsMerged(command, result)) {
                threadsResult = ((AsyncDbHandler.CommonResponse<MergeThreads.Result, ?>) result).getObj();
            }

            // Checked after every child, so once both results exist, each later child rebuilds and
            // sets the combined result again. Merged is true if either merge changed anything; the
            // other fields come from the message merge.
            if (mailItemsResult != null && threadsResult != null) {
                MergeMailItems.Result combined = new MergeMailItems.Result(
                        mailItemsResult.isMerged() || threadsResult.isMerged(),
                        mailItemsResult.getLastAddMessageId(),
                        mailItemsResult.isLastMessageIdReset(),
                        mailItemsResult.getMergedItems()
                );
                setResult(new AsyncDbHandler.CommonResponse<>(combined));
            }
            return result;
        }

        private boolean isMessagesMerged(AsyncCommand<?, ?> command, Object result) {
            return command instanceof MergeMessages && result != null && !(((AsyncDbHandler.CommonResponse) result).isFailed());
        }

        private boolean isThreadsMerged(AsyncCommand<?, ?> command, Object result) {
            return command instanceof MergeThreads && result != null && !(((AsyncDbHandler.CommonResponse) result).isFailed());
        }

        private void addMergeMessages(List<MailMessage> added, int offset, int loaded, boolean shouldUpdateState) {
            // The first flag needs offset 0 and state updates allowed. The second also needs an
            // empty list or fewer loaded items than the limit. For example, with limit 60, 25
            // items loaded at offset 0 set both flags, while offset 60 sets neither.
            addCommand(new MergeMessages(context,
                    new MergeMailItems.Params<>(added, params,
                            shouldUpdateState && offset == 0,
                            shouldUpdateState && offset == 0 && (added.isEmpty() || loaded < params.getLimit()))));
        }

        private void addMergeThreads(List<MailThread> added, int offset, int loaded) {
            // Same flag rules as the message merge, but without the shouldUpdateState condition.
            addCommand(new MergeThreads(context,
                    new MergeThreads.Params(added, params.getContainerId(), params.getAccount(),
                            offset == 0,
                            offset == 0 && (added.isEmpty() || loaded < params.getLimit()))));
        }

        private List<MailMessage> convertThreadsToMessages(List<MailThread> threadList, long folderId) {
            List<MailMessage> result = new ArrayList<>();
            for (MailThread mailThread : threadList) {
                MailThreadRepresentation representation = mailThread.getRepresentationByFolder(folderId);
                // Only threads with more than one message in this folder become a message; that
                // message takes the thread's last message id and keeps the thread id.
                if (representation.getMessagesCount() > 1) {
                    MailMessage message = new MailMessage();
                    message.setAccountName(mailThread.getAccountName());
                    message.setDate(representation.getDate());
                    message.setFlagged(representation.isFlagged());
                    message.setFolderId(folderId);
                    message.setForwarded(representation.isForwarded());
                    message.setHasAttaches(representation.hasAttach());
                    message.setFrom(representation.getFrom());
                    message.setTo(representation.getTo());
                    message.setId(representation.getLastMessageId());
                    message.setMailThreadId(mailThread.getId());
                    message.setNewsletter(representation.isNewsletter());
                    message.setPriority(representation.getPriority());
                    message.setReplied(representation.isReplied());
                    message.setSnippet(representation.getSnippet());
                    message.setSubject(representation.getSubject());
                    message.setTransactionCategory(representation.getTransactionCategory());
                    message.setUnread(representation.isUnread());
                    result.add(message);
                }
            }
            return result;
        }

        private void addMergeMetaThreads(List<MetaThread> metaThreads, String firstId, String lastId, int offset) {
            MergeMetaThreads.Params params = new MergeMetaThreads.Params(metaThreads, this.params.getAccount(), firstId, lastId, offset);
            addCommand(new MergeMetaThreads(context, params));
        }

        private String findFirstMessageId(List<MailMessage> messageList, List<MailThread> threadList) {
            List<String> existingIds = new ArrayList<>();
            if (!messageList.isEmpty()) {
                existingIds.add(messageList.get(0).getMailMessageId());
            }
            if (!threadList.isEmpty()) {
                existingIds.add(threadList.get(0).getLastMessageId(0));
            }
            String result = null;
            for (String id : existingIds) {
                // Keeps the greater of the two candidate ids; for example, "b" and "a" give "b".
                // The result is null when both lists are empty.
                result = result == null ? id : id.compareTo(result) <= 0 ? result : id;
            }
            return result;
        }

        private String findLastMessageId(List<MailMessage> messageList, List<MailThread> threadList) {
            List<String> existingIds = new ArrayList<>();
            if (!messageList.isEmpty()) {
                existingIds.add(messageList.get(messageList.size() - 1).getMailMessageId());
            }
            if (!threadList.isEmpty()) {
                existingIds.add(threadList.get(threadList.size() - 1).getLastMessageId(0));
            }
            String result = null;
            for (String id : existingIds) {
                // Keeps the smaller of the two candidate ids; for example, "b" and "a" give "a".
                result = result == null ? id : id.compareTo(result) >= 0 ? result : id;
            }
            return result;
        }
    }
}
