package ru.pelraro.mailbox.cmd;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Creates a filter on the server, which also applies it to the mail of the given folders. The
 * senders another filter already has are left out and reported; the result is the new filter's
 * id.
 */
public class CreateFilterCommand extends ServerCommand<MailboxRequest, String> {
	private final FilterParameters mFilter;
	private final List<String> mAlreadyExistFroms = new ArrayList<>();
	private boolean mHasError;

	public CreateFilterCommand(Context context, MailboxContext mailboxContext, FilterParameters filter) {
		super(context, new MailboxRequest(mailboxContext));
		mFilter = filter;
	}

	@Override
	protected String getMethod() {
		return "filter_create";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		return new JSONObject().put("from", new JSONArray(mFilter.getFromEmails())).put("folder", mFilter.getMoveFolderId())
				.put("read", mFilter.isMarkAsRead()).put("applyTo", new JSONArray(Arrays.asList(mFilter.getApplyToFolderIds())));
	}

	@Override
	protected String onPostExecuteRequest(NetworkCommand.Response response) {
		readAlreadyExist(response);
		return response.getBody().optString("id", null);
	}

	@Override
	protected CommandStatus<?> onErrorStatus(String status, NetworkCommand.Response response) {
		mHasError = response.getError() != null;
		readAlreadyExist(response);
		return super.onErrorStatus(status, response);
	}

	private void readAlreadyExist(NetworkCommand.Response response) {
		JSONArray froms = response.getBody().optJSONArray("alreadyExist");
		for (int i = 0; froms != null && i < froms.length(); i++) {
			mAlreadyExistFroms.add(froms.optString(i));
		}
	}

	/** The senders left out because another filter has them. */
	public List<String> getAlreadyExistFroms() {
		return mAlreadyExistFroms;
	}

	/** Whether the server refused the filter with an error. */
	public boolean hasError() {
		return mHasError;
	}
}
