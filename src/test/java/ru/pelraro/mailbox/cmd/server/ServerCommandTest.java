/*
 * Tests FoldersLoadCommand against a local MailServer seeded with the demo account. Setup starts
 * the server, publishes its base URI in the default preferences and registers the account. Each
 * test sets a token, runs the command and reads back the stored folders. The result shows how
 * authentication and the folder list check decide whether anything is written.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.preference.PreferenceManager;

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
import ru.pelraro.mailbox.cmd.FoldersLoadCommand;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The request form against the server stand-in, through the folder list load.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandTest {
	private final MailServer mServer = new MailServer();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final Account mAccount = new Account(MailServer.DEMO_LOGIN, Authenticator.ACCOUNT_TYPE);
	/**
	 * Server-side view of the seeded account; a test edits its folders to change what the server
	 * returns.
	 */
	private MailServer.Account mServerAccount;

	@Before
	public void setUp() throws Exception {
		mServerAccount = mServer.seedDemo();
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("server_base_uri", mServer.start()).commit();
		AccountManager.get(mApp).addAccountExplicitly(mAccount, null, null);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void badTokenGivesNoAuthAndGoodTokenStoresTheServersFolders() throws Exception {
		// A token the server never issued produces NO_AUTH.
		Authenticator.getAccountManager(mApp).setAuthToken(mAccount, Authenticator.TOKEN_TYPE, "stale");
		assertTrue(run() instanceof CommandStatus.NO_AUTH);

		signIn();
		assertTrue(run() instanceof CommandStatus.OK);
		// The folders are stored in server order, each with its unread count.
		assertEquals(Arrays.asList("Inbox:2", "Sent:0", "Drafts:0", "Spam:1", "Trash:0", "Work:1"), storedFolders());
	}

	@Test
	public void listWithoutSystemFolderIsNotStored() throws Exception {
		signIn();
		// Without Trash the list fails validation, the command reports ERROR, and no folders are
		// written.
		mServerAccount.folders.remove(MailServer.TRASH);
		assertTrue(run() instanceof CommandStatus.ERROR);
		assertTrue(storedFolders().isEmpty());
	}

	private void signIn() {
		String token = mServer.login(MailServer.DEMO_LOGIN, MailServer.DEMO_PASSWORD);
		Authenticator.getAccountManager(mApp).setAuthToken(mAccount, Authenticator.TOKEN_TYPE, token);
	}

	private Object run() throws Exception {
		// A fresh mailbox context each run, so no state carries over between runs.
		BaseMailboxContext mailboxContext = new BaseMailboxContext(new MailboxProfile(MailServer.DEMO_LOGIN, null));
		return new FoldersLoadCommand(mApp, mailboxContext).execute(RequestArbiter.from(mApp)).get(10, SECONDS);
	}

	/** Name and unread count of each stored folder, in the server's order. */
	private List<String> storedFolders() throws Exception {
		List<String> folders = new ArrayList<>();
		for (MailBoxFolder folder : MailContentProvider.getDataBaseHelper(mApp, MailContentProvider.AUTHORITY)
				.<com.j256.ormlite.dao.Dao<MailBoxFolder, Long>, MailBoxFolder>getDao(MailBoxFolder.class).queryBuilder()
				.orderBy(MailBoxFolder.COL_NAME_INDEX, true).query()) {
			folders.add(folder.getName() + ":" + folder.getUnreadCount());
		}
		return folders;
	}
}
