/*
 * Drives an incremental load of a container's items. The constructor queues a load of the
 * container entity, and onExecuteCommand routes each finished child command by its result. A
 * successful entity load stores the container and queues the items load. An OK server result goes
 * to onLoadResult, which takes the container from the returned list, queues a container merge or a
 * counters update, and, when a limit is set, an items merge. An unmerged merge result with items
 * still left queues another load at a shifted offset, up to five times; after that the subclass's
 * final command is queued instead.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.MailPagingConfig;
import ru.pelraro.mailbox.cmd.database.LoadEntity;
import ru.pelraro.mailbox.cmd.database.MergeChunkToDb;
import ru.pelraro.mailbox.cmd.database.MergeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadResult;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerRequest;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "CheckNewItemsBase", logLevel = Level.D)
public abstract class CheckNewItemsBase<T extends Identifier<String>, ID extends Comparable<ID>, P extends Identifier<?>> extends ItemsLoadCommandBase<T, ID, P> {

    private static final Log LOG = Log.getLog(CheckNewItemsBase.class);
    /**
     * Set by the entity load, then replaced by resolveContainer when the returned container list
     * holds an entry with the requested id; null until one of these runs.
     */
    private P containerEntity;
    /**
     * Held only until its result arrives, so isLoadResult can match that result by identity; it is
     * cleared afterwards so later results never match it.
     */
    private LoadEntity<ID, P> loadEntity;
    private List<T> loadedItems;
    private AsyncCommand<?, ?> countersCommand;
    /**
     * Counts unmerged results that still had items left; it both caps the retries and shifts the
     * window used by getOffset.
     */
    private int attemptCount = 0;

    public CheckNewItemsBase(Context context, LoadMailsParams<ID> loadMailsParams, RequestInitiator initiator) {
        super(context, loadMailsParams, initiator);
        // Queued from the constructor, so the entity load is queued before any subclass
        // constructor code runs.
        scheduleLoad();
    }

    public CheckNewItemsBase(Context context, LoadMailsParams<ID> loadMailsParams) {
        this(context, loadMailsParams, RequestInitiator.STANDARD);
    }

    @Override
    protected void scheduleLoad() {
        addCommand(startLoadEntity(new ServerRequest<>(getParams().getContainerId(), getParams().getAccount())));
    }

    abstract LoadEntity<ID, P> createLoadEntity(ServerRequest<ID, String> params);

    @Override
    int getChunkSize() {
        return MailPagingConfig.from(getContext()).getChunkSize();
    }

    private LoadEntity<ID, P> startLoadEntity(ServerRequest<ID, String> params) {
        loadEntity = createLoadEntity(params);
        return loadEntity;
    }

    MergeChunkToDb<? extends MergeChunkToDb.Params<P>, ?, Integer> prepareMerge(List<P> container) {
        return createMergeCommand(container);
    }

    AsyncCommand<?, ?> prepareCounters(List<P> container) {
        countersCommand = createCountersCommand(container);
        return countersCommand;
    }

    abstract MergeChunkToDb<? extends MergeChunkToDb.Params<P>, ?, Integer> createMergeCommand(List<P> container);

    abstract AsyncCommand<?, ?> createCountersCommand(List<P> container);

    private AsyncCommand<?, ?> createRetriesExhaustedCommand() {
        return createFinalCommand();
    }

    abstract AsyncCommand<?, ?> createFinalCommand();

    <V> boolean isLoadResult(AsyncCommand<?, V> command, V result) {
        // Matches by identity against the pending entity load; a null or failed response falls
        // through to the other branches.
        return command == loadEntity && result != null && !((AsyncDbHandler.CommonResponse) result).isFailed();
    }

    @CheckForNull
    @Override
    @Nullable
    protected <V> V onExecuteCommand(AsyncCommand<?, V> command, CommandContext executionContext) {
        // The branches are tried in order and at most one runs. The IMAP check ignores the command
        // and looks at the status already stored, so while that status is set, later OK, failed
        // and merge results are not handled.
        V result = super.onExecuteCommand(command, executionContext);
        if (isLoadResult(command, result)) {
            loadEntity = null;
            containerEntity = (P) (((AsyncDbHandler.CommonResponse) result).getObj());
            onContainerResolved(containerEntity);
            // buildNextParams makes the next load start at getOffset and carry the container's
            // server last-modified time.
            addCommand(createLoadCommand(buildNextParams()));
        } else if (isNotModifiedStatus(command, result)) {
            setResult(new CommandStatus.NOT_MODIFIED<>());
        } else if (isImapNotReady()) {
            setResult(getResult());
        } else if (isOkStatus(command, result)) {
            CommandStatus.OK<LoadResult<T, P>> status = (CommandStatus.OK<LoadResult<T, P>>) result;
            onLoadResult(status.getData());
        } else if (isFailedStatus(command, result)) {
            setResult(result);
        } else if (isMergeResult(command, result)) {
            onMergeResult((MergeResult) (((AsyncDbHandler.CommonResponse) result).getObj()));
        }
        return result;
    }

    private boolean isImapNotReady() {
        return getResult() instanceof MailCommandStatus.IMAP_ACTIVATION_NOT_READY;
    }

    protected boolean isNotModified() {
        return getResult() instanceof CommandStatus.NOT_MODIFIED;
    }

    protected boolean hasLimit() {
        return getParams().getLimit() > 0;
    }

    void onLoadResult(final LoadResult<T, P> result) {
        // Copied into a list this command holds, because onMergeResult later passes it to
        // hasMoreItems.
        loadedItems = new ArrayList<>(result.getItems());
        setContainers(result.getContainers());
        // Runs after setContainers, so a container with the requested id in the fresh list
        // replaces the one from the entity load.
        resolveContainer(getContainers());
        setItems(loadedItems);
        // Only the first page (offset 0) of a limited load stores the server last-modified time
        // and calls onBeforeMerge.
        if (hasLimit() && getParams().getOffset() == 0) {
            setLastModified(containerEntity, result.getLastModified());
            onBeforeMerge(loadedItems);
        }
        // Either a full container merge or a counters-only update is queued, never both.
        if (!result.isCountersOnly()) {
            addCommand(prepareMerge(getContainers()));
        } else {
            addCommand(prepareCounters(getContainers()));
        }
        if (hasLimit()) {
            addCommand(createMergeItemsCommand(loadedItems, getOffset()));
        } else {
            LOG.i("Items will not be merged");
        }
        LOG.d("received " + loadedItems.size() + " messages");
        onLoadFinished();
    }

    protected void onBeforeMerge(List<T> loadedItems) {
    }

    protected void onContainerResolved(P container) {
    }

    private void onMergeResult(MergeResult result) {
        LOG.d("merged " + result.isMerged());
        // The end of the next page is offset plus limit; for example, no attempts, offset 0 and
        // limit 60 give 60.
        boolean canLoadMore = hasMoreItems(loadedItems, getContainer(), getOffset() + getParams().getLimit());
        if (!result.isMerged() && canLoadMore) {
            attemptCount++;
            // attemptCount is raised before the check, so unmerged results 1 to 5 reload and the
            // sixth queues the final command. A merged result, or no items left, queues nothing.
            addCommand(attemptCount > 5 ? createRetriesExhaustedCommand() : createLoadCommand(buildNextParams()));
        }
    }

    void onLoadFinished() {
    }

    private void resolveContainer(List<P> container) {
        for (P item : container) {
            // No break: if several containers share the id, the last one wins; with no match the
            // earlier value stays.
            if (item.getId().equals(getParams().getContainerId())) {
                containerEntity = item;
            }
        }
    }

    private LoadMailsParams<ID> buildNextParams() {
        // A forced refresh sends 1 in place of the container's stored value.
        long serverLastModifiedTime = getParams().isForceRefreshMessages() ? 1 : getServerLastModified(containerEntity);
        return new LoadMailsParams<>(getParams().getMailboxContext(), getParams().getContainerId(), getOffset(), getParams().getLimit(),
                serverLastModifiedTime, false, getParams().isUserKnown(), getParams().shouldResetNewEmailsCounter());
    }

    P getContainer() {
        return containerEntity;
    }

    int getOffset() {
        // At offset 0 the window moves forward by limit for each attempt. Otherwise it moves back
        // by limit for each attempt plus 5, floored at 0. For limit 60 and attempt 2, offset 0
        // gives 120, offset 200 gives 200-120-5=75 and offset 50 gives 0; offset 200 with no
        // attempts gives 195.
        return Math.max(getParams().getOffset() == 0 ? attemptCount * getParams().getLimit() : getParams().getOffset() - attemptCount * getParams().getLimit() - 5, 0);
    }

    protected abstract void setLastModified(P containerEntity, long serverLastModified);

    protected abstract long getServerLastModified(P containerEntity);

    @Override
    protected void onDone() {
        super.onDone();
        // Logs only when the command was not cancelled or ended with an OK status.
        if (!isCancelled() || statusOK()) {
            LOG.d("finish");
        }
    }
}
