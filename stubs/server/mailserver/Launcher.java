package mailserver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.ui.SlideStackActivity;

/**
 * The host's part of starting the app (run by the README's start command): starts the mail server
 * stand-in with a demo account, adds the account as the device would, launches the launcher
 * activity under Robolectric with the real application and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		MailServer server = new MailServer();
		server.seedDemo();
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_base_uri", server.start()).commit();
		Account account = new Account(MailServer.DEMO_LOGIN, Authenticator.ACCOUNT_TYPE);
		AccountManager.get(app).addAccountExplicitly(account, MailServer.DEMO_PASSWORD, null);
		AccountManager.get(app).setAuthToken(account, Authenticator.TOKEN_TYPE,
				server.login(MailServer.DEMO_LOGIN, MailServer.DEMO_PASSWORD));
		try {
			AppCompatActivity activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
			System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
		} finally {
			server.stop();
		}
	}
}
