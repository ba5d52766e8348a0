package ru.pelraro.mailbox.cmd;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Changes a filter on the server, in the way CreateFilterCommand creates one.
 */
public class UpdateFilterCommand extends CreateFilterCommand {
	private final String mFilterId;

	public UpdateFilterCommand(Context context, MailboxContext mailboxContext, FilterParameters filter, String filterId) {
		super(context, mailboxContext, filter);
		mFilterId = filterId;
	}

	@Override
	protected String getMethod() {
		return "filter_update";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		return super.getRequestParams().put("id", mFilterId);
	}

	/** The id the server reports for the changed filter, null before it answered OK. */
	public String getUpdatedFilterId() {
		return statusOK() ? (String) getResult().getData() : null;
	}
}
