package ru.pelraro;

import android.app.Application;
import android.preference.PreferenceManager;

import ru.pelraro.mailapp.AppContext;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.ServerTransport;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;
import ru.pelraro.util.push.PushTransport;
import ru.pelraro.utils.Locator;

/**
 * The app: owns the locator of the application-wide instances, the database, the request arbiter
 * and the data manager.
 */
public class MailApplication extends Application implements AppContext {
	private Locator mLocator;

	@Override
	public void onCreate() {
		super.onCreate();
		mLocator = new Locator(this);
		MailContentProvider.getDataBaseHelper(this, MailContentProvider.AUTHORITY).getWritableDatabase();
		mLocator.register(RequestArbiter.class, new RequestArbiter());
		BaseMailboxContext.setTransport(new ServerTransport());
		mLocator.register(CommonDataManager.class, new DefaultDataManagerImpl(this, getBaseUri()));
	}

	public Locator getLocator() {
		return mLocator;
	}

	/** The data manager's current account and folder. */
	public MailboxContext getMailboxContext() {
		return mLocator.locate(CommonDataManager.class).getMailboxContext();
	}

	public PushTransport getPushTransport() {
		return mLocator.locate(PushTransport.class);
	}

	/** The mail server's base URI: the default-preferences setting "server_base_uri", null when unset. */
	public String getBaseUri() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("server_base_uri", null);
	}
}
