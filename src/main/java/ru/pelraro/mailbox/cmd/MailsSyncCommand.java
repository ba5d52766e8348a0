package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.CacheItemWriter;
import ru.pelraro.mailbox.cmd.server.CommandGroup;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadResult;

/**
 * The plan of a sync: runs the load of a container page and turns its status into the plan's, with
 * the SyncPlanData of the page; a failed load's status is passed on. Afterwards the sync asks it
 * for the commands that bring the other changed containers up to date.
 */
public abstract class MailsSyncCommand<T, ID, P> extends CommandGroup {
	private final LoadMailsParams<ID> mParams;
	private final AsyncCommand<?, ?> mLoadCommand;

	protected MailsSyncCommand(Context context, LoadMailsParams<ID> params, AsyncCommand<?, ?> loadCommand) {
		super(context, params.getMailboxContext());
		mParams = params;
		mLoadCommand = loadCommand;
		addCommand(loadCommand);
	}

	@Override
	public LoadMailsParams<ID> getParams() {
		return mParams;
	}

	/** The data of the loaded page; loaded is null when the server had no change. */
	protected abstract SyncPlanData<T, P> createPlanData(@Nullable LoadResult<?, ?> loaded);

	/** The commands that reload the containers (and threads) the sent changes touched. */
	public abstract List<AsyncCommand> createDerivedCommands(Set<Long> folderIds, Set<String> threadIds);

	@Nullable
	@Override
	protected <R> R onExecuteCommand(AsyncCommand<?, R> command, CommandContext context) {
		R result = super.onExecuteCommand(command, context);
		if (command == mLoadCommand) {
			if (result instanceof CommandStatus.NOT_MODIFIED) {
				setResult(new CommandStatus.NOT_MODIFIED<>(createPlanData(null)));
			} else if (result instanceof CommandStatus.OK) {
				setResult(new CommandStatus.OK<>(createPlanData((LoadResult<?, ?>) ((CommandStatus.OK<?>) result).getData())));
			} else {
				setResult(result);
			}
		}
		return result;
	}

	@Override
	protected boolean takesStatusOf(AsyncCommand<?, ?> command, Object result) {
		return false;
	}

	/**
	 * What a sync brought: the items, in order, the changes for the cache and how many new items
	 * came.
	 */
	public static class SyncPlanData<T, P> {
		private final List<Object> mItems = new ArrayList<>();
		private final List<CacheItemWriter<T>> mCacheWriters = new ArrayList<>();
		private long mCheckNewCount;

		public SyncPlanData() {
		}

		public SyncPlanData(Collection<?> items, long checkNewCount) {
			mItems.addAll(items);
			mCheckNewCount = checkNewCount;
		}

		public void addAll(SyncPlanData<T, P> data) {
			mItems.addAll(data.mItems);
			mCacheWriters.addAll(data.mCacheWriters);
			mCheckNewCount += data.mCheckNewCount;
		}

		public Iterable<CacheItemWriter<T>> getCacheWriters() {
			return mCacheWriters;
		}

		public long getCheckNewCount() {
			return mCheckNewCount;
		}

		public List getItems() {
			return mItems;
		}
	}
}
