/*
 * The params are the gap in ms. onExecute compares the current time with the time the last load
 * saved in the default shared preferences. A fresh load gives NOT_MODIFIED; otherwise the
 * "configuration" request runs, its body's "configuration" object goes to AppComponent, and the
 * new load time is saved.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;

import java.util.concurrent.TimeUnit;

import ru.pelraro.AppComponent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;

/**
 * Loads the app's configuration from the server into AppComponent when the one it has is older
 * than the gap; a fresher one gives NOT_MODIFIED without a request.
 */
public class CheckActualConfigurationCommand extends ServerCommand<Long, Void> {
	private static final String PREF_LOADED_AT = "configuration_loaded_at";

	public CheckActualConfigurationCommand(Context context, long gap, TimeUnit unit) {
		// The gap is turned into ms here, so a gap of 1 hour becomes 3600000.
		super(context, unit.toMillis(gap));
	}

	@Override
	protected CommandStatus<?> onExecute(CommandContext context) {
		long loadedAt = PreferenceManager.getDefaultSharedPreferences(getContext()).getLong(PREF_LOADED_AT, 0);
		// With nothing saved, loadedAt is 0, so the difference is the whole current time and a
		// request is made.
		if (System.currentTimeMillis() - loadedAt < getParams()) {
			return new CommandStatus.NOT_MODIFIED<>();
		}
		return super.onExecute(context);
	}

	@Override
	protected String getMethod() {
		return "configuration";
	}

	@Override
	protected Void onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
		try {
			AppComponent.from(getContext()).setConfiguration(response.getBody().getJSONObject("configuration"));
		} catch (JSONException e) {
			throw new NetworkCommand.PostExecuteException("no configuration", e);
		}
		// The time is saved only after the configuration was set, so a body without it keeps the
		// old time and the next run asks again.
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putLong(PREF_LOADED_AT, System.currentTimeMillis()).apply();
		return null;
	}
}
