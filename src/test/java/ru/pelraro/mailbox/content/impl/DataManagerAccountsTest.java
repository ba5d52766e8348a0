/*
 * Checks how CommonDataManager takes the device's accounts in at its start, restores the saved
 * active login, switches accounts and deletes a profile that is not active. setUp registers a
 * second account on the server and in AccountManager with a valid token. The shared waitFor helper
 * from DataManagerMailTest idles the main looper until initialization or the deletion has
 * finished.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mailserver.MailServer;
import ru.pelraro.ServerRule;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxProfile;

import static org.junit.Assert.assertEquals;
import static ru.pelraro.mailbox.content.impl.DataManagerMailTest.waitFor;

/**
 * The accounts through the app's own data manager: the start takes the device's accounts in, and
 * they are listed, switched and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerAccountsTest {
	private static final String SECOND = "second@example.com";
	@Rule
	public final ServerRule rule = new ServerRule();
	private CommonDataManager mDm;

	@Before
	public void setUp() {
		mDm = CommonDataManager.from(rule.app);
		// The account is created on the server first, because its token comes from a server login
		// below.
		rule.server.addAccount(SECOND, "pw");
		Account account = new Account(SECOND, Authenticator.ACCOUNT_TYPE);
		AccountManager.get(rule.app).addAccountExplicitly(account, "pw", null);
		AccountManager.get(rule.app).setAuthToken(account, Authenticator.TOKEN_TYPE, rule.server.login(SECOND, "pw"));
	}

	@Test
	public void startTakesTheDeviceAccountsInAndRestoresTheLastOne() throws Exception {
		// Written before initialization is awaited; the start reads it and makes SECOND the active
		// account.
		PreferenceManager.getDefaultSharedPreferences(rule.app).edit().putString("cur_account_login", SECOND).commit();
		waitFor(mDm::isInitialized);
		// Both accounts appear, in this order.
		assertEquals(Arrays.asList(MailServer.DEMO_LOGIN, SECOND), logins());
		assertEquals(SECOND, mDm.getActiveLogin());
	}

	@Test
	public void switchesAndDeletesAProfileNotInUse() throws Exception {
		waitFor(mDm::isInitialized);
		List<String> loggedIn = new ArrayList<>();
		mDm.addAccountsChangeListener(new DataManager.AccountsChangeListener() {
			@Override
			public void onAccountLoggedIn(MailboxProfile profile) {
				loggedIn.add(profile.getLogin());
			}

			@Override
			public void onAccountLoggedOut(MailboxProfile profile) {
			}
		});
		// Switching reports the new account through onAccountLoggedIn, and the active login then
		// matches it.
		mDm.setAccount(mDm.getAccount(SECOND));
		assertEquals(Arrays.asList(SECOND, SECOND), Arrays.asList(loggedIn.get(0), mDm.getActiveLogin()));

		// Deletes the account that is no longer active, so SECOND stays active and is the only one
		// left.
		mDm.deleteProfile(mDm.getAccount(MailServer.DEMO_LOGIN), null);
		waitFor(() -> logins().equals(Arrays.asList(SECOND)));
		// Blocking reads wait while the arbiter is stopped for the deletion: only now it runs again.
		waitFor(() -> mDm.getAccountsFromDB().size() == 1);
		assertEquals(Arrays.asList(SECOND, 1), Arrays.asList(mDm.getActiveLogin(),
				AccountManager.get(rule.app).getAccountsByType(Authenticator.ACCOUNT_TYPE).length));
	}

	private List<String> logins() {
		List<String> logins = new ArrayList<>();
		for (MailboxProfile profile : mDm.getAccounts()) {
			logins.add(profile.getLogin());
		}
		return logins;
	}
}
