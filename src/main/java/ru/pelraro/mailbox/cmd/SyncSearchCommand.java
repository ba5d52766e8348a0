/*
 * Runs a server search as one sync. SyncSearchCommand only hands a SearchPlan to its base. The
 * plan loads through SearchRequest, which posts the query and page bounds and parses the answer.
 * When that answer is OK, the plan queues StoreFound, which inserts the headers missing for the
 * account. The plan data built from the loaded page carries the search object, with its count and
 * found ids updated in place.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.database.CacheItemWriter;
import ru.pelraro.mailbox.cmd.database.WriteDbCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadResult;
import ru.pelraro.mailbox.cmd.server.MailJson;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.cmd.server.SmartStatusCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * The server side of a search: sends the local changes like every sync, then asks the server for a
 * page of results ("search") and stores the found headers not stored yet. The plan's first item is
 * the search with the server's count of results, the found headers follow; the search keeps their ids.
 */
public class SyncSearchCommand extends SyncMailItemsCommand<MailMessage, MailboxSearch, MailBoxFolder> {

	public SyncSearchCommand(Context context, LoadMailsParams<MailboxSearch> params, RequestInitiator initiator) {
		super(context, params, initiator);
	}

	@Override
	protected MailsSyncCommand<MailMessage, MailboxSearch, MailBoxFolder> createSyncCommand(Context context, LoadMailsParams<MailboxSearch> params, RequestInitiator initiator) {
		// The plan gets the search request as its loading command; the initiator is not passed on
		// to it and stays with this outer command.
		return new SearchPlan(context, params);
	}

	@SuppressWarnings("unchecked")
	@Override
	public SyncMailItemsCommand copy() {
		// The copy reuses the same params object and initiator; the cast gives back the params
		// type that getParams() loses.
		return new SyncSearchCommand(getContext(), (LoadMailsParams<MailboxSearch>) getParams(), getInitiator());
	}

	static class SearchPlan extends MailsSyncCommand<MailMessage, MailboxSearch, MailBoxFolder> {

		SearchPlan(Context context, LoadMailsParams<MailboxSearch> params) {
			super(context, params, new SearchRequest(context, params));
		}

		@Override
		protected SyncPlanData<MailMessage, MailBoxFolder> createPlanData(@Nullable LoadResult<?, ?> loaded) {
			// The search itself goes first even when nothing was loaded, so the plan always holds
			// at least one item.
			List<Object> items = new ArrayList<>();
			items.add(getParams().getContainerId());
			if (loaded != null) {
				// The request stored the answer's "total" in the last-modified slot; for example,
				// a total of 1234 sets the server count to 1234. The long is narrowed to int here.
				getParams().getContainerId().setServerItemsCount((int) loaded.getLastModified());
				items.addAll(loaded.getItems());
				// Each loaded page appends its ids to the same search object, so paging adds to
				// the ids kept from earlier pages.
				for (Object found : loaded.getItems()) {
					// The cast holds because SearchRequest builds its items from
					// MailJson.messages.
					getParams().getContainerId().getFoundIds().add(((MailMessage) found).getId());
				}
			}
			return new SyncPlanData<>(items, 0);
		}

		/** A search touches no folder of its own. */
		@Override
		public List<AsyncCommand> createDerivedCommands(Set<Long> folderIds, Set<String> threadIds) {
			return Collections.emptyList();
		}

		@SuppressWarnings("unchecked")
		@Nullable
		@Override
		protected <R> R onExecuteCommand(AsyncCommand<?, R> command, CommandContext context) {
			R result = super.onExecuteCommand(command, context);
			// Only an OK answer queues StoreFound, so a failed search stores nothing and the
			// result is still returned to the group.
			if (command instanceof SearchRequest && ServerCommand.statusOK(result)) {
				addCommand(new StoreFound(getContext(), getLogin(), ((CommandStatus.OK<LoadResult<MailMessage, MailBoxFolder>>) result).getData().getItems()));
			}
			return result;
		}
	}

	/**
	 * A page of results; getLastModified() is the server's count of all results.
	 */
	static class SearchRequest extends ServerCommand<LoadMailsParams<MailboxSearch>, LoadResult<MailMessage, MailBoxFolder>> {

		SearchRequest(Context context, LoadMailsParams<MailboxSearch> params) {
			super(context, params);
		}

		@Override
		protected String getMethod() {
			return "search";
		}

		@Override
		protected String getLogin() {
			// The params' account is the login; onPostExecuteRequest also passes it to
			// MailJson.messages.
			return getParams().getAccount();
		}

		@Override
		protected JSONObject getRequestParams() throws JSONException {
			MailboxSearch search = getParams().getContainerId();
			// For example, the query "invoice" with offset 0 and limit 50 sends
			// {"query":"invoice","offset":0,"limit":50}.
			JSONObject params = new JSONObject().put("query", search.getQuery()).put("offset", getParams().getOffset())
					.put("limit", getParams().getLimit());
			// The "folder" key is added only for a single folder; for ALL_FOLDERS it is left out.
			return search.getFolderId() == MailboxSearch.ALL_FOLDERS ? params : params.put("folder", search.getFolderId());
		}

		@Override
		protected LoadResult<MailMessage, MailBoxFolder> onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
			try {
				// The parsed messages and the long "total" fill the result, and the other parts
				// are empty or false. A missing "messages" array or "total" raises a
				// JSONException.
				return new SmartStatusCommand.StatusResult<>(Collections.<MailBoxFolder>emptyList(),
						MailJson.messages(response.getBody().getJSONArray("messages"), getLogin()), Collections.emptyList(), Collections.emptyList(),
						response.getBody().getLong("total"), false, false);
			} catch (JSONException e) {
				// A malformed body becomes a PostExecuteException, so it cannot be mistaken for a
				// search with no results.
				throw new NetworkCommand.PostExecuteException("bad search answer", e);
			}
		}
	}

	/**
	 * Stores the found headers that are not stored yet. Answers the number stored.
	 */
	static class StoreFound extends WriteDbCommand<List<MailMessage>, MailMessage, Integer> {
		private final String mAccount;

		StoreFound(Context context, String account, List<MailMessage> found) {
			super(context, MailMessage.class, found);
			mAccount = account;
		}

		@Override
		protected AsyncDbHandler.CommonResponse<MailMessage, Integer> write() throws SQLException {
			List<String> ids = new ArrayList<>();
			for (MailMessage message : getParams()) {
				ids.add(message.getId());
			}
			Dao<MailMessage, Long> dao = getDao(MailMessage.class);
			// One query fetches the account's stored rows for all the ids in the page, keyed by
			// id.
			Map<String, MailMessage> stored = queryByIds(dao, mAccount, ids);
			int count = 0;
			for (MailMessage message : getParams()) {
				// Headers already stored are left untouched. For example, with 3 found and 1
				// stored, 2 rows are created and the count is 2.
				if (!stored.containsKey(message.getId())) {
					dao.create(message);
					// The cache is updated only after the database row is created.
					cache(MailMessage.class, CacheItemWriter.put(message));
					count++;
				}
			}
			return AsyncDbHandler.CommonResponse.count(count);
		}
	}
}
