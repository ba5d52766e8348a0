/*
 * Runs a mail sync as a server command by starting a SyncSequence on the "SYNC" executor and
 * blocking on its future. The sequence first counts offline changes. While changes remain and
 * fewer than five rounds have run, it collects changed folder and thread ids, queues the
 * transport's change commands plus SyncEndCommand, and recounts after the last change command. It
 * then queues the subclass's sync plan and loads meta-thread folders, which yields derived
 * commands built from the collected ids. Plan data accumulates in syncData, which onExecute wraps
 * in its OK or NOT_MODIFIED result. onExecute and onCancelled share syncFuture under the object
 * lock.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.arbiter.ArbiterKey;
import ru.pelraro.mailbox.cmd.database.CacheItemWriter;
import ru.pelraro.mailbox.cmd.database.CacheTable;
import ru.pelraro.mailbox.cmd.database.SelectAccountWithSyncedStatus;
import ru.pelraro.mailbox.cmd.database.SelectChangedMessagesCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedThreadsRepresentationsCommand;
import ru.pelraro.mailbox.cmd.database.SelectOfflineChangesCount;
import ru.pelraro.mailbox.cmd.database.metathreads.LoadMetaThreadFolders;
import ru.pelraro.mailbox.cmd.imap.ImapSyncCommand;
import ru.pelraro.mailbox.cmd.server.AccountSyncCommand;
import ru.pelraro.mailbox.cmd.server.CommandGroup;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.cmd.server.SyncEndCommand;
import ru.pelraro.mailbox.cmd.server.SyncStartCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.cache.Copyable;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SyncMailItemsCommand", logCategory = "SYNC")
public abstract class SyncMailItemsCommand<T extends Identifier<String>, ID extends Comparable<ID>, P extends Identifier<?>> extends ServerCommand
		implements Copyable<SyncMailItemsCommand> {

	/**
	 * Only stored and exposed through isFullSync; nothing in this class reads it otherwise.
	 */
	private final boolean fullSync;
	private final RequestInitiator initiator;
	private final Log log;
	private final CacheTable<T> cache;
	@Nullable
	private final SyncSequence<T, P> syncSequence;
	private final Priority priority;
	/**
	 * Written in onExecute and read in onCancelled, always inside synchronized (this).
	 */
	private CommandTask syncFuture;

	@Override
	protected Object onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
		return buildPostResult(response);
	}

	public SyncMailItemsCommand(Context context, LoadMailsParams<ID> params, RequestInitiator requestInitiator) {
		this(context, params, requestInitiator, false);
	}

	public SyncMailItemsCommand(Context context, LoadMailsParams<ID> params, RequestInitiator requestInitiator, boolean fullSync) {
		this(context, params, requestInitiator, null, fullSync);
	}

	public SyncMailItemsCommand(Context context, LoadMailsParams<ID> params, RequestInitiator requestInitiator, @Nullable CacheTable<T> cache) {
		this(context, params, requestInitiator, cache, false);
	}

	/**
	 * Order matters here: the sync plan is created first, then handed with the cache into the
	 * sequence, and priorityFor throws for an unlisted initiator, which aborts construction.
	 * Because createSyncCommand is called from this constructor, subclass overrides run before the
	 * subclass's own field initializers.
	 */
	public SyncMailItemsCommand(Context context, LoadMailsParams<ID> params, RequestInitiator requestInitiator, @Nullable CacheTable<T> cache, boolean fullSync) {
		super(context, params);
		this.fullSync = fullSync;
		initiator = requestInitiator;
		String message = String.format("%s started. Request type: %s, range %d:%d, containerId: %s, account: %s", getClass().getSimpleName(), requestInitiator,
				params.getOffset(), params.getLimit(), params.getContainerId(), params.getMailboxContext().getProfile());
		log = Log.getLog(this);
		log.i(message);
		MailsSyncCommand<T, ID, P> syncCommand = createSyncCommand(context, params, requestInitiator);
		this.cache = cache;
		syncSequence = createSyncSequence(context, params, syncCommand, this.cache);
		priority = priorityFor(requestInitiator);
		// NOT_EXECUTED stays the result until onExecute returns or onCancelled replaces it with
		// CANCELLED.
		setResult(new CommandStatus.NOT_EXECUTED());
	}

	@NonNull
	@Override
	protected CodeExecutor selectCodeExecutor(CommandContext context) {
		return context.getSingleCommandExecutor("SYNC");
	}

	@NonNull
	@Override
	protected ReusePolicy getReusePolicy() {
		return new ReusePolicy.SameTypePolicy(this, ArbiterKey.class);
	}

	protected boolean isFullSync() {
		return fullSync;
	}

	/**
	 * Overridable so a subclass can supply its own sequence; the default binds the plan and the
	 * optional cache to the profile's mailbox context.
	 */
	protected SyncSequence<T, P> createSyncSequence(Context context, LoadMailsParams<ID> params, MailsSyncCommand<T, ID, P> syncCommand, CacheTable<T> cache) {
		return new SyncSequence<T, P>(context, params.getMailboxContext(), syncCommand, cache);
	}

	public RequestInitiator getInitiator() {
		return initiator;
	}

	public CacheTable<T> getCache() {
		return cache;
	}

	/**
	 * The returned plan becomes the sequence's syncPlan; only its results write to the cache.
	 */
	protected abstract MailsSyncCommand<T, ID, P> createSyncCommand(Context context, LoadMailsParams<ID> params, RequestInitiator initiator);

	protected PostResult buildPostResult(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
		return new PostResult();
	}

	@Override
	protected CommandStatus<?> onExecute(CommandContext commandContext) {
		try {
			// The sequence's group is submitted with the initiator-derived priority, and
			// future.get then blocks this executor thread until the group finishes or is
			// cancelled.
			final CommandTask<Object> future = syncSequence.execute(commandContext, priority);
			// Stored under the lock that onCancelled also takes. If cancellation came before this
			// store, the sequence is cancelled here.
			synchronized (this) {
				syncFuture = future;
				if (isCancelled()) {
					future.cancel();
				}
			}
			final Object result = future.get();
			log.i("Sync cmd exited with result " + result);
			// NOT_MODIFIED is checked inside the OK branch, so it keeps its own type while both
			// carry the accumulated syncData instead of the group's raw result.
			if (result instanceof CommandStatus.OK) {
				if (result instanceof CommandStatus.NOT_MODIFIED) {
					return new CommandStatus.NOT_MODIFIED(syncSequence.syncData);
				}
				return new CommandStatus.OK(syncSequence.syncData);
			}
			// Any non-OK status from the sequence, for example one set after a failed change
			// command, is passed through as is.
			return (CommandStatus<?>) result;
		} catch (InterruptedException e) {
			return new CommandStatus.ERROR<Object>(e);
		} catch (ExecutionException e) {
			return new CommandStatus.ERROR<Object>(e);
		}
	}

	@Override
	protected void onCancelled() {
		synchronized (this) {
			log.w("Sync cancelled");
			if (syncFuture != null) {
				syncFuture.cancel();
			}
			setResult(new CommandStatus.CANCELLED());
		}
	}

	/**
	 * BACKGROUND maps to LOW, MANUAL and STANDARD map to MEDIUM, and any other value throws; a
	 * null initiator fails in the switch itself with a NullPointerException.
	 */
	public Priority priorityFor(RequestInitiator initiator) {
		Priority priority;
		switch (initiator) {
		case BACKGROUND:
			priority = Priority.LOW;
			break;
		case MANUAL:
		case STANDARD:
			priority = Priority.MEDIUM;
			break;
		default:
			throw new IllegalArgumentException("Unexpected request initiator: " + initiator);
		}
		return priority;
	}

	/**
	 * Returns true for the listed authorization, access, redirect, cancellation, not-executed,
	 * session, retry-limit and missing-content statuses, or whenever the command itself was
	 * cancelled. Any other status, including a plain ERROR or OK, returns false.
	 */
	public static boolean isFinalError(AsyncCommand<?, ?> done) {
		Object result = done.getResult();
		return result instanceof CommandStatus.NO_AUTH || result instanceof CommandStatus.NO_AUTH_MULTIPLE
				|| result instanceof CommandStatus.FOLDER_ACCESS_DENIED || result instanceof CommandStatus.REDIRECT
				|| result instanceof CommandStatus.CANCELLED || result instanceof CommandStatus.AUTH_CANCELLED
				|| result instanceof CommandStatus.NOT_EXECUTED || result instanceof CommandStatus.NOT_COMPLETED
				|| result instanceof CommandStatus.BAD_SESSION || result instanceof CommandStatus.ERROR_INVALID_LOGIN
				|| result instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED || result instanceof MailCommandStatus.NO_HEADER
				|| result instanceof MailCommandStatus.NO_BODY || result instanceof MailCommandStatus.NO_MSG || done.isCancelled();
	}

	@LogConfig(logTag = "SyncCmd", logCategory = "SYNC")
	static class SyncSequence<T extends Identifier<String>, P extends Identifier<?>> extends CommandGroup2 {
		/**
		 * The classes handed to CommandGroup2 along with the context; the sequence itself only
		 * checks command types in onExecuteCommand.
		 */
		private static final Class<?>[] commandClasses = new Class<?>[] {
			FolderSyncCommand.class,
			SyncThreadMarksCommand.class,
			MailSyncCommand.class,
			MarkSpamRequest.class,
			MarkNoSpamRequest.class,
			FlagSyncCommand.class,
			MoveFlaggedMessagesCommand.class,
			ImapSyncCommand.class,
			MailsSyncCommand.class };

		/**
		 * Set once and never reset, so SelectAccountWithSyncedStatus is queued at most once per
		 * sequence.
		 */
		private boolean statusRequested;
		/**
		 * True while a meta-thread folder load is outstanding; it blocks the status request and
		 * stops a second load from being queued.
		 */
		private boolean loadRequested;
		/**
		 * Counts the rounds of sending local changes; once it reaches 5, a positive change count
		 * no longer triggers another round.
		 */
		private int iteration = 0;
		private final MailsSyncCommand.SyncPlanData<T, P> syncData = new MailsSyncCommand.SyncPlanData<T, P>();
		/**
		 * TreeSets deduplicate ids merged from several selects before they reach
		 * createDerivedCommands.
		 */
		private final Set<Long> folderIds = new TreeSet<Long>();
		private final Set<String> threadIds = new TreeSet<String>();
		/**
		 * Holds the current round's transport commands; the last element marks the end of the
		 * round, and a failure of any element aborts the group.
		 */
		private List<AsyncCommand<?, ?>> pendingCommands = Collections.<AsyncCommand<?, ?>> emptyList();
		private final MailsSyncCommand<T, ?, ?> syncPlan;
		private final CacheTable<T> cache;

		protected SyncSequence(Context context, MailboxContext mailboxContext, MailsSyncCommand<T, ?, ?> syncPlan, CacheTable<T> table) {
			super(context, mailboxContext, commandClasses);
			this.syncPlan = syncPlan;
			cache = table;
			// The first step of every sequence is counting offline changes; handleLocalChanges
			// decides from that count what comes next.
			addCommand(new SelectOfflineChangesCount(getContext(), new MailboxRequest(getMailboxContext())));
		}

		private final Log log = Log.getLog(this);

		@Override
		public ResultNotifier.ResultListener createListener() {
			// The listener ignores every result it receives.
			return new ResultNotifier.ResultListener() {
				@Override
				public void onResult(CommandStatus<?> status, CommandGroup group) {
				}
			};
		}

		private void sendLocalChanges() {
			// The list is replaced on each round, so the failure and last-command checks in
			// onExecuteCommand only look at the current round.
			pendingCommands = new ArrayList<AsyncCommand<?, ?>>(getMailboxContext().getTransport().createSyncChangesCommands(getContext(), getMailboxContext(),
					notifyAuthFailure()));
			for (final AsyncCommand<?, ?> cmd : pendingCommands) {
				addCommand(cmd);
			}
			// SyncEndCommand is queued after the change commands but is not in pendingCommands, so
			// its result never triggers the abort or the recount.
			addCommand(new SyncEndCommand(getContext(), getMailboxContext()));
			iteration++;
		}

		@CheckForNull
		@Nullable
		@Override
		@SuppressWarnings("unchecked")
		protected <R> R onExecuteCommand(AsyncCommand<?, R> command, CommandContext commandContext) {
			final R result = super.onExecuteCommand(command, commandContext);
			// A plan result that is an OK status is merged into syncData, while a CommonResponse
			// is treated as a change count and can start another send round. Both paths then ask
			// for the account sync status.
			if (command instanceof MailsSyncCommand<?, ?, ?>) {
				if (ServerCommand.statusOK(result)) {
					final MailsSyncCommand.SyncPlanData<T, P> syncResult = (MailsSyncCommand.SyncPlanData<T, P>) ((CommandStatus.OK<?>) result).getData();
					applyResult((MailsSyncCommand<T, ?, P>) command, syncResult);
				} else if (result instanceof AsyncDbHandler.CommonResponse<?, ?>) {
					handleLocalChanges((AsyncDbHandler.CommonResponse<MailMessage, Integer>) result);
				}
				requestSyncStatus();
			} else if (command instanceof SelectOfflineChangesCount && result != null) {
				handleLocalChanges((AsyncDbHandler.CommonResponse<MailMessage, Integer>) result);
			} else if (command instanceof SelectChangedThreadsRepresentationsCommand && result != null) {
				final AsyncDbHandler.CommonResponse threadsResponse = (AsyncDbHandler.CommonResponse) result;
				if (threadsResponse.getCount() > 0) {
					addFolderIds(collectFolderIds(threadsResponse.getList()));
					addThreadIds(collectRepresentationThreadIds(threadsResponse.getList()));
				}
			} else if (command instanceof SelectChangedMessagesCommand && result != null) {
				final AsyncDbHandler.CommonResponse messagesResponse = (AsyncDbHandler.CommonResponse) result;
				addFolderIds(collectMessageFolderIds(messagesResponse.getList()));
				addThreadIds(collectThreadIds(messagesResponse.getList()));
			} else if (command instanceof SelectAccountWithSyncedStatus && result != null) {
				addAccountCommands((AsyncDbHandler.CommonResponse<MailboxProfile, String>) result);
			} else if (command instanceof LoadMetaThreadFolders && result != null) {
				// If any meta-thread folders exist, the inbox id is added so the derived commands
				// cover it too.
				if (hasFolders((AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>) result)) {
					addFolderId(MailBoxFolder.FOLDER_ID_INBOX);
				}
				addDerivedCommands();
				// Ids are cleared only after the derived commands are built from them, and
				// loadRequested is reset so the status request is no longer held back.
				clearIds();
				loadRequested = false;
				requestSyncStatus();
			}

			// A pending change command that fails with anything but NOT_EXECUTED becomes the
			// group's result, and all queued commands are dropped, ending the sync early.
			if (pendingCommands.contains(command) && !ServerCommand.statusOK(result) && !(result instanceof CommandStatus.NOT_EXECUTED)) {
				log.e("Sync command " + command.getClass().getSimpleName() + " failed to finish. Setting result " + result);
				setResult(result);
				removeAllCommands();
			} else {
				// When the last change command of a round succeeds, the offline changes are
				// counted again, so the loop repeats until the count is zero or five rounds have
				// run.
				if (!pendingCommands.isEmpty() && command == pendingCommands.get(pendingCommands.size() - 1)) {
					log.i("Sync finished successfully");
					addCommand(new SelectOfflineChangesCount(getContext(), new MailboxRequest(getMailboxContext())));
				}
			}

			return result;
		}

		private void requestSyncStatus() {
			if (!statusRequested && !loadRequested) {
				statusRequested = true;
				addCommand(new SelectAccountWithSyncedStatus(getContext(), false));
			}
		}

		private void addAccountCommands(AsyncDbHandler.CommonResponse<MailboxProfile, String> response) {
			final List<MailboxProfile> profiles = response.getList();
			// With no profiles, or a null list, neither start nor account sync commands are
			// queued.
			if (profiles != null && !profiles.isEmpty()) {
				addCommand(new SyncStartCommand(getContext(), getMailboxContext()));
				addCommand(new AccountSyncCommand(getContext(), getMailboxContext(), response.getList()));
			}
		}

		protected void applyResult(MailsSyncCommand<?, ?, ?> plan, MailsSyncCommand.SyncPlanData<T, P> data) {
			// Every successful plan result is merged, whether it comes from the main plan or from
			// another MailsSyncCommand such as a derived one.
			syncData.addAll(data);

			// The cache is written only for the sequence's own plan and only when a cache was
			// supplied. The loop walks the writers of the accumulated syncData, so writers merged
			// from earlier results are written as well, all between beginWrite and endWrite.
			if (plan == syncPlan && cache != null) {
				cache.beginWrite();
				for (final CacheItemWriter<T> item : syncData.getCacheWriters()) {
					item.writeTo(cache);
				}
				cache.endWrite();
			}
		}

		private void handleLocalChanges(AsyncDbHandler.CommonResponse<MailMessage, Integer> count) {
			// Example: counts of 3 on five successive checks run five send rounds, bringing
			// iteration to 5, and the sixth check logs the error and proceeds to the plan anyway.
			// A zero count goes straight to the plan, while a negative count queues nothing.
			if (count.getCount() == 0 || count.getCount() > 0 && iteration >= 5) {
				if (count.getCount() == 0) {
					log.i("No local changes");
				} else {
					log.e("Has local changes, but send limit exceeded");
				}
				addCommand(syncPlan);
				loadMetaThreadFolders();
				return;
			}
			if (count.getCount() > 0) {
				if (iteration < 5) { // in case we have troubles sending changes
									 // from 5th time
					addCommand(new SelectChangedThreadsRepresentationsCommand(getContext(), new SelectChangedThreadsRepresentationsCommand.Params(getMailboxContext()
							.getProfile().getLogin())));
					addCommand(new SelectChangedMessagesCommand(getContext(), new MailboxRequest(getMailboxContext())));
					log.i("Sending local changes to server. Iteration #" + iteration);
					sendLocalChanges();
				}
			}
		}

		protected void addFolderIds(List<Long> folderIds) {
			this.folderIds.addAll(folderIds);
		}

		protected void addFolderId(Long id) {
			folderIds.add(id);
		}

		protected void addThreadIds(List<String> threadIds) {
			this.threadIds.addAll(threadIds);
		}

		/**
		 * Returns the live set rather than a copy; clearIds empties this same set.
		 */
		protected Collection<Long> getFolderIds() {
			return folderIds;
		}

		protected void loadMetaThreadFolders() {
			if (!loadRequested) {
				// The guard keeps a second handleLocalChanges call from queuing another load while
				// the first is pending.
				loadRequested = true;
				addCommand(new LoadMetaThreadFolders(getContext(), getFolderIds(), getMailboxContext().getProfile().getLogin()));
			}
		}

		private void addDerivedCommands() {
			final List<AsyncCommand> derivedCommands = syncPlan.createDerivedCommands(folderIds, threadIds);
			for (final AsyncCommand derivedCommand : derivedCommands) {
				addCommand(derivedCommand);
			}
		}

		private void clearIds() {
			threadIds.clear();
			folderIds.clear();
		}

		private List<Long> collectFolderIds(List<MailThreadRepresentation> representations) {
			final Set<Long> folderIds = new TreeSet<Long>();
			for (final MailThreadRepresentation rep : representations) {
				folderIds.add(rep.getFolderId());
			}
			return new ArrayList<Long>(folderIds);
		}

		private List<Long> collectMessageFolderIds(List<MailMessage> messages) {
			final Set<Long> folderIds = new TreeSet<Long>();
			for (final MailMessage msg : messages) {
				// Messages with folder id -1 are skipped.
				if (msg.getFolderId() != -1L) {
					folderIds.add(msg.getFolderId());
				}
			}
			return new ArrayList<Long>(folderIds);
		}

		private List<String> collectThreadIds(List<MailMessage> messages) {
			final Set<String> threadIds = new TreeSet<String>();
			for (final MailMessage msg : messages) {
				// Messages without a thread id are skipped; representation thread ids below are
				// taken without a null check.
				if (msg.getMailThreadId() != null) {
					threadIds.add(msg.getMailThreadId());
				}
			}
			return new ArrayList<String>(threadIds);
		}

		private List<String> collectRepresentationThreadIds(List<MailThreadRepresentation> representations) {
			final Set<String> threadIds = new TreeSet<String>();
			for (final MailThreadRepresentation rep : representations) {
				threadIds.add(rep.getMailThread().getId());
			}
			return new ArrayList<String>(threadIds);
		}

		private boolean hasFolders(AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> response) {
			return response.getList() != null && !response.getList().isEmpty();
		}

	}
}
