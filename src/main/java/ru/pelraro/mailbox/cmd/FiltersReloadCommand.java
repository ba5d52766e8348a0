/*
 * Runs as a group of two steps. LoadFilters asks the server for "filters" and parses them into
 * Filter objects kept in its own list. Only when that load's status is OK does onExecuteCommand
 * add StoreFilters, which gets that same list. StoreFilters replaces the account's rows in the
 * Filter table and then its entries in the mail cache. A failed load adds nothing, so the stored
 * filters stay as they were.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.CacheTable;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.cmd.server.CommandGroup;
import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.cache.MailCache;

/**
 * Loads the account's filters from the server and puts them in place of the stored ones, in the
 * Filter table and its cache. The status is the load's.
 */
public class FiltersReloadCommand extends CommandGroup {

	public FiltersReloadCommand(Context context, MailboxContext mailboxContext) {
		super(context, mailboxContext);
		addCommand(new LoadFilters(context, new MailboxRequest(mailboxContext)));
	}

	@Override
	protected <T> T onExecuteCommand(AsyncCommand<?, T> command, CommandContext context) {
		T result = super.onExecuteCommand(command, context);
		// Checking the status first keeps a failed or half-parsed load from wiping the stored
		// filters. StoreFilters is added only after the load has returned.
		if (command instanceof LoadFilters && ServerCommand.statusOK(result)) {
			addCommand(new StoreFilters(getContext(), getLogin(), ((LoadFilters) command).mFilters));
		}
		return result;
	}

	private static class LoadFilters extends ServerCommand<MailboxRequest, Void> {
		private final List<Filter> mFilters = new ArrayList<>();

		LoadFilters(Context context, MailboxRequest params) {
			super(context, params);
		}

		@Override
		protected String getMethod() {
			return "filters";
		}

		@Override
		protected Void onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
			try {
				// getJSONArray, getString and getLong throw on a missing or wrongly typed key, so
				// one bad entry fails the whole load with PostExecuteException. The status is then
				// not OK, and the entries parsed so far are never stored. Only "read" uses
				// optBoolean, which defaults to false.
				JSONArray filters = response.getBody().getJSONArray("filters");
				for (int i = 0; i < filters.length(); i++) {
					JSONObject filter = filters.getJSONObject(i);
					JSONArray from = filter.getJSONArray("from");
					List<String> senders = new ArrayList<>();
					for (int j = 0; j < from.length(); j++) {
						senders.add(from.getString(j));
					}
					// Each filter is tagged with the account login, so StoreFilters can delete and
					// replace filters per account.
					mFilters.add(new Filter(filter.getString("id"), getLogin(), senders, filter.getLong("folder"), filter.optBoolean("read")));
				}
				return null;
			} catch (JSONException e) {
				throw new NetworkCommand.PostExecuteException("bad filter list", e);
			}
		}
	}

	private static class StoreFilters extends DatabaseCommandUtils<List<Filter>, Filter, Long> {
		private final String mLogin;

		StoreFilters(Context context, String login, List<Filter> filters) {
			super(context, Filter.class, filters);
			mLogin = login;
		}

		@Override
		protected AsyncDbHandler.CommonResponse<Filter, Long> request(Dao<Filter, Long> dao) throws SQLException {
			// Deleting every row of this login before inserting makes the table match the server.
			// A filter removed on the server disappears here, and reloading twice does not
			// duplicate rows.
			DeleteBuilder<Filter, Long> delete = dao.deleteBuilder();
			delete.where().eq(Filter.COL_NAME_ACCOUNT, mLogin);
			delete.delete();
			for (Filter filter : getParams()) {
				dao.create(filter);
			}
			CacheTable<Filter> cache = MailCache.from(getContext()).getTable(Filter.class);
			// endWrite sits in finally, so the cache write is closed even when removeAccount or
			// put throws.
			cache.beginWrite();
			try {
				cache.removeAccount(mLogin);
				for (Filter filter : getParams()) {
					cache.put(filter);
				}
			} finally {
				cache.endWrite();
			}
			// The response is the list that was just stored.
			return AsyncDbHandler.CommonResponse.list(getParams());
		}
	}
}
