/*
 * Sends the filter's sender addresses, as a JSON array under "from", in a "filter_exists" request
 * for the given mailbox, and returns the body's "exists" flag.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks the server whether a filter already has one of the senders; the result is that answer.
 */
public class CheckFilterExistsCommand extends ServerCommand<MailboxRequest, Boolean> {
	private final FilterParameters mFilter;

	public CheckFilterExistsCommand(Context context, MailboxContext mailboxContext, FilterParameters filter) {
		super(context, new MailboxRequest(mailboxContext));
		mFilter = filter;
	}

	@Override
	protected String getMethod() {
		return "filter_exists";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		return new JSONObject().put("from", new JSONArray(mFilter.getFromEmails()));
	}

	@Override
	protected Boolean onPostExecuteRequest(NetworkCommand.Response response) {
		// optBoolean gives false when "exists" is missing or cannot be read as a boolean, so such
		// an answer counts as no filter.
		return response.getBody().optBoolean("exists");
	}
}
