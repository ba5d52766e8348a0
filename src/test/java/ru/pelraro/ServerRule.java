package ru.pelraro;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import mailserver.MailServer;
import ru.pelraro.auth.Authenticator;

/**
 * Starts the mail server stand-in with the demo account, points the app at it and adds the account
 * to the device with its token, as the app's own sign-in leaves it.
 */
public class ServerRule extends ExternalResource {
	public final MailServer server = new MailServer();
	public final Application app = RuntimeEnvironment.getApplication();
	public final Account account = new Account(MailServer.DEMO_LOGIN, Authenticator.ACCOUNT_TYPE);
	public MailServer.Account demo;

	@Override
	protected void before() throws Throwable {
		demo = server.seedDemo();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_base_uri", server.start()).commit();
		AccountManager.get(app).addAccountExplicitly(account, MailServer.DEMO_PASSWORD, null);
		AccountManager.get(app).setAuthToken(account, Authenticator.TOKEN_TYPE,
				server.login(MailServer.DEMO_LOGIN, MailServer.DEMO_PASSWORD));
	}

	@Override
	protected void after() {
		server.stop();
	}
}
