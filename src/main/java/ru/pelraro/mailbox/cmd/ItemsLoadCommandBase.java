package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.cmd.database.MergeResult;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailboxCommandGroup;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Identifier;

/**
 * Loads one page of a container's items (T) from the server and merges it with its containers (P)
 * into the database. The server load and the items merge it creates are the children whose
 * results it reads; the load's status becomes the group's result.
 */
public abstract class ItemsLoadCommandBase<T extends Identifier<String>, ID extends Comparable<ID>, P extends Identifier<?>> extends MailboxCommandGroup {
	private final LoadMailsParams<ID> mParams;
	private final RequestInitiator mInitiator;
	private AsyncCommand<?, ?> mLoadCommand;
	private AsyncCommand<?, ?> mMergeItemsCommand;
	private List<P> mContainers = Collections.emptyList();
	private List<T> mItems = Collections.emptyList();

	public ItemsLoadCommandBase(Context context, LoadMailsParams<ID> params, RequestInitiator initiator) {
		super(context, params.getMailboxContext());
		mParams = params;
		mInitiator = initiator;
	}

	@Override
	public LoadMailsParams<ID> getParams() {
		return mParams;
	}

	public RequestInitiator getInitiator() {
		return mInitiator;
	}

	/** Queues the first command of the load. */
	protected abstract void scheduleLoad();

	/** How many items one server page holds. */
	abstract int getChunkSize();

	abstract AsyncCommand<?, ?> createSmartLoadCommand(LoadMailsParams<ID> params, RequestInitiator initiator);

	abstract AsyncCommand<?, ?> createMergeGroup(List<T> items, int offset);

	/** Whether more items than loadedItems are to be had from the container. */
	abstract boolean hasMoreItems(List<T> loadedItems, P container, int limit);

	AsyncCommand<?, ?> createLoadCommand(LoadMailsParams<ID> params) {
		mLoadCommand = createSmartLoadCommand(params, mInitiator);
		return mLoadCommand;
	}

	AsyncCommand<?, ?> createMergeItemsCommand(List<T> items, int offset) {
		mMergeItemsCommand = createMergeGroup(items, offset);
		return mMergeItemsCommand;
	}

	<V> boolean isNotModifiedStatus(AsyncCommand<?, V> command, V result) {
		return command == mLoadCommand && result instanceof CommandStatus.NOT_MODIFIED;
	}

	<V> boolean isOkStatus(AsyncCommand<?, V> command, V result) {
		return command == mLoadCommand && result instanceof CommandStatus.OK;
	}

	<V> boolean isFailedStatus(AsyncCommand<?, V> command, V result) {
		return command == mLoadCommand && !(result instanceof CommandStatus.OK);
	}

	<V> boolean isMergeResult(AsyncCommand<?, V> command, V result) {
		return command == mMergeItemsCommand && DatabaseCommandUtils.statusOK(result)
				&& ((AsyncDbHandler.CommonResponse<?, ?>) result).getObj() instanceof MergeResult;
	}

	List<P> getContainers() {
		return mContainers;
	}

	void setContainers(List<P> containers) {
		mContainers = containers;
	}

	List<T> getItems() {
		return mItems;
	}

	void setItems(List<T> items) {
		mItems = items;
	}
}
