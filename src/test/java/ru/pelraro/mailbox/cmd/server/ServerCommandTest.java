package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mailserver.MailServer;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The request form against the server stand-in. The command here stands in for the real folder
 * list command of a later issue, which should replace it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandTest {
	private final MailServer mServer = new MailServer();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final Account mAccount = new Account(MailServer.DEMO_LOGIN, Authenticator.ACCOUNT_TYPE);

	@Before
	public void setUp() throws Exception {
		mServer.seedDemo();
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("server_base_uri", mServer.start()).commit();
		AccountManager.get(mApp).addAccountExplicitly(mAccount, null, null);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void badTokenGivesNoAuthAndGoodTokenTheServersFolders() throws Exception {
		Authenticator.getAccountManager(mApp).setAuthToken(mAccount, Authenticator.TOKEN_TYPE, "stale");
		assertTrue(run() instanceof CommandStatus.NO_AUTH);

		String token = mServer.login(MailServer.DEMO_LOGIN, MailServer.DEMO_PASSWORD);
		Authenticator.getAccountManager(mApp).setAuthToken(mAccount, Authenticator.TOKEN_TYPE, token);
		CommandStatus<?> status = run();
		assertTrue(status instanceof CommandStatus.OK);
		assertEquals(Arrays.asList("Inbox:2", "Sent:0", "Drafts:0", "Spam:1", "Trash:0", "Work:1"), status.getData());
	}

	private CommandStatus<?> run() throws Exception {
		MailboxRequest params = new MailboxRequest(new BaseMailboxContext(new MailboxProfile(MailServer.DEMO_LOGIN, null)));
		return new FoldersCommand(mApp, params).execute(RequestArbiter.from(mApp)).get(10, SECONDS);
	}

	/** Folder name and unread count of each folder. */
	private static class FoldersCommand extends ServerCommand<MailboxRequest, List<String>> {
		FoldersCommand(Context context, MailboxRequest params) {
			super(context, params);
		}

		@Override
		protected String getMethod() {
			return "folders";
		}

		@Override
		protected List<String> onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
			try {
				List<String> folders = new ArrayList<>();
				JSONArray array = response.getBody().getJSONArray("folders");
				for (int i = 0; i < array.length(); i++) {
					JSONObject folder = array.getJSONObject(i);
					folders.add(folder.getString("name") + ":" + folder.getInt("unread"));
				}
				return folders;
			} catch (JSONException e) {
				throw new NetworkCommand.PostExecuteException("bad folder list", e);
			}
		}
	}
}
