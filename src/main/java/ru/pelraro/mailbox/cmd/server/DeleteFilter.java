/*
 * Sends all given filter ids in one "filter_delete" request as a JSON array; nothing in the answer
 * is read, so the result is always null.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Deletes filters on the server; FiltersReloadCommand then brings the local ones in line.
 */
public class DeleteFilter extends ServerCommand<DeleteFilter.Params, Void> {

	public DeleteFilter(Context context, Params params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "filter_delete";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		// Arrays.asList gives JSONArray a collection: ids "a" and "b" go out as {"ids":["a","b"]},
		// and no ids go out as an empty array.
		return new JSONObject().put("ids", new JSONArray(Arrays.asList(getParams().mIds)));
	}

	@Override
	protected Void onPostExecuteRequest(NetworkCommand.Response response) {
		return null;
	}

	public static class Params extends MailboxRequest {
		private final String[] mIds;

		public Params(MailboxContext mailboxContext, String... ids) {
			super(mailboxContext);
			mIds = ids;
		}
	}
}
