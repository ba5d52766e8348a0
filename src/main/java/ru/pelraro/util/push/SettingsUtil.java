/*
 * Loads the stored push filters from the database through the request arbiter and turns them into
 * one JSON array of id and enabled pairs. It then submits a push_settings server command carrying
 * that same array for each account on the device. All of this runs in the completion callback of
 * the database load, so nothing is sent until the load finishes, and a failed load sends nothing.
 */
package ru.pelraro.util.push;

import android.accounts.Account;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.Priority;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.cmd.database.pushfilters.LoadFiltersDbCommand;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;

/**
 * Sends the push settings to the server.
 */
public final class SettingsUtil {

	private SettingsUtil() {
	}

	/** Reads the stored push rules and sends them for every account of the device. */
	public static void sendSettingsAllAccounts(final Context context) {
		RequestArbiter.from(context).submit(new LoadFiltersDbCommand(context), new CommandCompleteListener() {
			@Override
			public void onCommandComplete(AsyncCommand command) {
				// A failed load returns before any request is made, so the server is never sent an
				// empty filter list in its place.
				if (!DatabaseCommandUtils.statusOK(command.getResult())) {
					return;
				}
				JSONArray filters = new JSONArray();
				try {
					// The unchecked cast relies on LoadFiltersDbCommand answering with a
					// CommonResponse that holds a FilterAccessor; any other result type fails with
					// ClassCastException.
					for (PushFilter filter : ((CommonResponse<FilterAccessor, Long>) command.getResult()).getItem().getFilters()) {
						filters.put(new JSONObject().put("id", filter.getId()).put("enabled", filter.isEnabled()));
					}
				} catch (JSONException e) {
					// Rethrown unchecked because the callback cannot throw a checked exception.
					throw new IllegalStateException(e);
				}
				for (Account account : Authenticator.getAccountManager(context).getAccountsByType(Authenticator.ACCOUNT_TYPE)) {
					// All accounts share the one array built above; each request is submitted at
					// medium priority.
					RequestArbiter.from(context).submit(new PushSettingsCommand(context, account.name, filters), Priority.MEDIUM);
				}
			}
		}, null);
	}

	/**
	 * The push settings request of one account; onPostExecuteRequest returns null and reads
	 * nothing from the reply.
	 */
	private static class PushSettingsCommand extends ServerCommand<String, Void> {
		private final JSONArray mFilters;

		PushSettingsCommand(Context context, String login, JSONArray filters) {
			super(context, login);
			mFilters = filters;
		}

		@Override
		protected String getLogin() {
			return getParams();
		}

		@Override
		protected String getMethod() {
			return "push_settings";
		}

		@Override
		protected JSONObject getRequestParams() throws JSONException {
			// The array is sent as built under "filters", for example [{"id":3,"enabled":true}].
			return new JSONObject().put("filters", mFilters);
		}

		@Override
		protected Void onPostExecuteRequest(NetworkCommand.Response response) {
			return null;
		}
	}
}
