package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;

/**
 * Loads the server's system properties; the result is the smart reply suggestion among them.
 */
public class GetSystemPropertiesCommand extends ServerCommand<Void, String> {

	public GetSystemPropertiesCommand(Context context) {
		super(context, null);
	}

	@Override
	protected String getMethod() {
		return "system_properties";
	}

	@Override
	protected String onPostExecuteRequest(NetworkCommand.Response response) {
		return response.getBody().optJSONObject("properties").optString("smart_reply_suggestion", null);
	}
}
