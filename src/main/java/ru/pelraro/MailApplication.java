package ru.pelraro;

import android.app.Application;
import android.preference.PreferenceManager;

import ru.pelraro.mailapp.AppContext;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.utils.Locator;

/**
 * The app: owns the locator of the application-wide instances.
 */
public class MailApplication extends Application implements AppContext {
	private Locator mLocator;

	@Override
	public void onCreate() {
		super.onCreate();
		mLocator = new Locator(this);
		MailContentProvider.getDataBaseHelper(this, MailContentProvider.AUTHORITY).getWritableDatabase();
		mLocator.register(RequestArbiter.class, new RequestArbiter());
		ru.pelraro.mailbox.content.impl.BaseMailboxContext.setTransport(new ru.pelraro.mailbox.cmd.server.ServerTransport());
	}

	public Locator getLocator() {
		return mLocator;
	}

	/** The mail server's base URI: the default-preferences setting "server_base_uri", null when unset. */
	public String getBaseUri() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("server_base_uri", null);
	}
}
