/*
 * Syncs inbox headers page by page from a MailServer into the database. setUp seeds the demo
 * account plus six extra inbox messages, points the app at the server, turns threads off and
 * registers an account with a login token. The test loads the folders, runs a manual refresh of
 * the first page of six, loads the next page at offset 6, and finally repeats the first-page load.
 * storedInbox() reads the inbox rows back, newest first, so each step is checked against the exact
 * ids and their order.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;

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
import ru.pelraro.CommandFactory;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.database.LoadMails;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A folder's headers sync from the server stand-in into the database a page at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class PageLoadTest {
	private final MailServer mServer = new MailServer();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final MailboxContext mMailboxContext = new BaseMailboxContext(new MailboxProfile(MailServer.DEMO_LOGIN, null));

	@Before
	public void setUp() throws Exception {
		MailServer.Account demo = mServer.seedDemo();
		for (int i = 0; i < 6; i++) {
			// Each added message is one millisecond older than the one before, so "News 0" is the
			// newest of the six.
			mServer.addMessage(demo, MailServer.INBOX, null, "news@example.com", MailServer.DEMO_LOGIN, "News " + i, "Issue " + i, 1600000000000L - i);
		}
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("server_base_uri", mServer.start())
				.putBoolean("threads_enabled", false).commit();
		Account account = new Account(MailServer.DEMO_LOGIN, Authenticator.ACCOUNT_TYPE);
		AccountManager.get(mApp).addAccountExplicitly(account, null, null);
		Authenticator.getAccountManager(mApp).setAuthToken(account, Authenticator.TOKEN_TYPE,
				mServer.login(MailServer.DEMO_LOGIN, MailServer.DEMO_PASSWORD));
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void pageLoadsAndGetMoreLoadsTheNext() throws Exception {
		// run() waits for each command, so the folder load has finished before any page load
		// starts.
		run(new FoldersLoadCommand(mApp, mMailboxContext));
		Object refresh = run(CommandFactory.from(mApp).withInitiator(RequestInitiator.MANUAL).createLoadMailsCommand(params(0)));
		// The first refresh must report new data: an OK status that is not NOT_MODIFIED.
		assertTrue(refresh instanceof CommandStatus.OK && !(refresh instanceof CommandStatus.NOT_MODIFIED));
		// Six ids, matching the page size, in the newest-first order that storedInbox returns.
		assertEquals(Arrays.asList("3", "1", "4", "7", "8", "9"), storedInbox());

		// The next page is asked for from 5 before its offset, so one new header arrives here.
		run(new RemoveAllOnCountCmd(mApp, mMailboxContext, new LoadMails(mApp, params(6)),
				CommandFactory.from(mApp).createLoadMailsCommand(params(6))));
		// One more stored header, "10", is appended after the first six.
		assertEquals(Arrays.asList("3", "1", "4", "7", "8", "9", "10"), storedInbox());

		// Nothing changed on the server since the first page was stored, so loading offset 0 again
		// reports NOT_MODIFIED.
		assertTrue(run(CommandFactory.from(mApp).createLoadMailsCommand(params(0))) instanceof CommandStatus.NOT_MODIFIED);
	}

	private LoadMailsParams<Long> params(int offset) {
		// Every page in this test asks for six headers from the inbox, starting at the given
		// offset.
		return new LoadMailsParams<>(mMailboxContext, MailServer.INBOX, offset, 6);
	}

	private Object run(AsyncCommand<?, ?> command) throws Exception {
		// Waits up to ten seconds for the command's result, and returns that result.
		return command.execute(RequestArbiter.from(mApp)).get(10, SECONDS);
	}

	private List<String> storedInbox() throws Exception {
		Dao<MailMessage, Long> dao = MailContentProvider.getDataBaseHelper(mApp, MailContentProvider.AUTHORITY).getDao(MailMessage.class);
		List<String> ids = new ArrayList<>();
		// Inbox rows only, newest date first, which is the order the id lists above are written
		// in.
		for (MailMessage message : dao.queryBuilder().orderBy(MailMessage.COL_NAME_DATE, false).where()
				.eq(MailMessage.COL_NAME_FOLDER, MailServer.INBOX).query()) {
			ids.add(message.getId());
		}
		return ids;
	}
}
