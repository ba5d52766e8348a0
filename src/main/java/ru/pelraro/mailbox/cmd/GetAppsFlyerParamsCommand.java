package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * Reads the install's attribution id for the ads request; it is made on first use and kept in
 * the settings. The result is that id.
 */
public class GetAppsFlyerParamsCommand extends AsyncCommand<Context, String> {
	private static final String PREF_INSTALL_ID = "ads_install_id";

	public GetAppsFlyerParamsCommand(Context context) {
		super(context);
	}

	public static synchronized String getInstallId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String id = prefs.getString(PREF_INSTALL_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(PREF_INSTALL_ID, id).apply();
		}
		return id;
	}

	@Override
	protected String onExecute(CommandContext context) {
		return getInstallId(getParams());
	}
}
