/*
 * Syncs the messages of one thread, whatever folder they are in. ThreadPlan loads through
 * ThreadRequest, which sends only the thread id and parses the "messages" array into a result with
 * a zero count. When that answer is OK, the plan queues SyncSearchCommand.StoreFound, which
 * inserts the messages the account has not stored yet. The plan data is exactly the loaded
 * messages, with no container item ahead of them.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadResult;
import ru.pelraro.mailbox.cmd.server.MailJson;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.cmd.server.SmartStatusCommand;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * The sync of a thread: sends the local changes like every sync, then asks the server for the
 * thread's messages in every folder ("thread_messages") and stores those not stored yet.
 */
public class SyncThreadMessagesCommand extends SyncMailItemsCommand<MailMessage, String, MailBoxFolder> {

	public SyncThreadMessagesCommand(Context context, LoadMailsParams<String> params, RequestInitiator initiator) {
		super(context, params, initiator);
	}

	@Override
	protected MailsSyncCommand<MailMessage, String, MailBoxFolder> createSyncCommand(Context context, LoadMailsParams<String> params, RequestInitiator initiator) {
		// The plan gets the thread request as its loading command; the initiator is not passed on
		// to it.
		return new ThreadPlan(context, params);
	}

	@SuppressWarnings("unchecked")
	@Override
	public SyncMailItemsCommand copy() {
		// The copy shares the params and initiator; the cast gives back the String container type.
		return new SyncThreadMessagesCommand(getContext(), (LoadMailsParams<String>) getParams(), getInitiator());
	}

	static class ThreadPlan extends MailsSyncCommand<MailMessage, String, MailBoxFolder> {

		ThreadPlan(Context context, LoadMailsParams<String> params) {
			super(context, params, new ThreadRequest(context, params));
		}

		@Override
		protected SyncPlanData<MailMessage, MailBoxFolder> createPlanData(@Nullable LoadResult<?, ?> loaded) {
			// When nothing was loaded, the plan is empty, unlike a search plan, which always holds
			// its search.
			return new SyncPlanData<>(loaded == null ? Collections.emptyList() : loaded.getItems(), 0);
		}

		/** The thread's folders are synced on their own. */
		@Override
		public List<AsyncCommand> createDerivedCommands(Set<Long> folderIds, Set<String> threadIds) {
			return Collections.emptyList();
		}

		@SuppressWarnings("unchecked")
		@Nullable
		@Override
		protected <R> R onExecuteCommand(AsyncCommand<?, R> command, CommandContext context) {
			R result = super.onExecuteCommand(command, context);
			// A failed answer adds nothing. An OK one reuses the search's StoreFound, so messages
			// already stored stay as they are.
			if (command instanceof ThreadRequest && ServerCommand.statusOK(result)) {
				addCommand(new SyncSearchCommand.StoreFound(getContext(), getLogin(),
						((CommandStatus.OK<LoadResult<MailMessage, MailBoxFolder>>) result).getData().getItems()));
			}
			return result;
		}
	}

	static class ThreadRequest extends ServerCommand<LoadMailsParams<String>, LoadResult<MailMessage, MailBoxFolder>> {

		ThreadRequest(Context context, LoadMailsParams<String> params) {
			super(context, params);
		}

		@Override
		protected String getMethod() {
			return "thread_messages";
		}

		@Override
		protected String getLogin() {
			return getParams().getAccount();
		}

		@Override
		protected JSONObject getRequestParams() throws JSONException {
			// Only the thread id is sent, with no offset or limit, so one request asks for the
			// whole thread.
			return new JSONObject().put("thread", getParams().getContainerId());
		}

		@Override
		protected LoadResult<MailMessage, MailBoxFolder> onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
			try {
				// There is no total in this answer, so the count slot is 0.
				return new SmartStatusCommand.StatusResult<>(Collections.<MailBoxFolder>emptyList(),
						MailJson.messages(response.getBody().getJSONArray("messages"), getLogin()), Collections.emptyList(), Collections.emptyList(), 0, false, false);
			} catch (JSONException e) {
				// A body without a "messages" array fails the request instead of yielding an empty
				// thread.
				throw new NetworkCommand.PostExecuteException("bad thread answer", e);
			}
		}
	}
}
