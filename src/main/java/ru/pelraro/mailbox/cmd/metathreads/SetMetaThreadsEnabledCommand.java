package ru.pelraro.mailbox.cmd.metathreads;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.Priority;
import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Turns the account's meta threads on or off on the server; once the server has it, the device
 * follows (SyncLocalMetaThreadOptionCommand). The OK data is the new state.
 */
public class SetMetaThreadsEnabledCommand extends ServerCommand<MailboxRequest, Boolean> {
	private final boolean mEnabled;

	public SetMetaThreadsEnabledCommand(Context context, MailboxContext mailboxContext, boolean enabled) {
		super(context, new MailboxRequest(mailboxContext));
		mEnabled = enabled;
	}

	@Override
	protected String getMethod() {
		return "meta_threads";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		return new JSONObject().put("enabled", mEnabled);
	}

	@Override
	protected Boolean onPostExecuteRequest(NetworkCommand.Response response) {
		RequestArbiter.from(getContext()).submit(new SyncLocalMetaThreadOptionCommand(getContext(),
				new SyncLocalMetaThreadOptionCommand.Params(getLogin(), mEnabled)), Priority.MEDIUM);
		return mEnabled;
	}
}
