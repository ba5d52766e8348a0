/*
 * Exercises GetMailMessageCmd against a MailServer started for each test. setUp seeds the demo
 * account, points the "server_base_uri" preference at the server's address, and registers an
 * Android account holding a token from the server's login. open() builds the command with a fresh
 * mailbox context and waits up to ten seconds for its status. The tests cover a first load
 * followed by a read from the database, a body that is not ready once or twice, and a locally
 * stored message that the server no longer has.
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

import mailserver.MailServer;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Opening a message body through the app's transport and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GetMailMessageCmdTest {
	private final MailServer mServer = new MailServer();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private MailServer.Account mServerAccount;

	@Before
	public void setUp() throws Exception {
		mServerAccount = mServer.seedDemo();
		// commit() writes the preference synchronously, so the address is stored before any
		// command reads it.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("server_base_uri", mServer.start()).commit();
		Account account = new Account(MailServer.DEMO_LOGIN, Authenticator.ACCOUNT_TYPE);
		AccountManager.get(mApp).addAccountExplicitly(account, null, null);
		// Stores the token returned by the server's demo login under the app's token type for this
		// account.
		Authenticator.getAccountManager(mApp).setAuthToken(account, Authenticator.TOKEN_TYPE,
				mServer.login(MailServer.DEMO_LOGIN, MailServer.DEMO_PASSWORD));
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void bodyLoadsOnceThenComesFromTheDatabase() throws Exception {
		// The attachment is added before the first open, so it is part of what gets loaded and
		// stored with the body.
		mServer.attaches.addAttach(mServerAccount.messages.get("1"), "plan.txt", "text/plain", new byte[]{1}, false);
		Object first = open("1");
		assertTrue(first instanceof CommandStatus.OK);
		assertTrue(((MailMessageContent) ((CommandStatus.OK<?>) first).getData()).getFormattedBodyHtml().contains("hiking on Saturday"));

		// With the server's messages cleared, the second open can only succeed from what the first
		// one stored locally, including the subject and the attachment name.
		mServerAccount.messages.clear();
		Object second = open("1");
		assertTrue(second instanceof CommandStatus.OK);
		MailMessageContent stored = (MailMessageContent) ((CommandStatus.OK<?>) second).getData();
		assertEquals("Weekend plans", stored.getSubject());
		assertEquals("plan.txt", stored.getAttaches().iterator().next().getName());
	}

	@Test
	public void missingBodyIsAskedForOnceMore() throws Exception {
		// The assertions show that one not-ready answer is overcome by asking again, while two in
		// a row are not.
		mServerAccount.messages.get("1").bodyNotReady = 1;
		mServerAccount.messages.get("3").bodyNotReady = 2;
		assertTrue(open("1") instanceof CommandStatus.OK);
		Object twice = open("3");
		// The second miss ends in a plain ERROR rather than the NO_BODY status.
		assertTrue(twice instanceof CommandStatus.ERROR && !(twice instanceof MailCommandStatus.NO_BODY));
	}

	@Test
	public void messageGoneFromTheServerIsDeletedLocally() throws Exception {
		Dao<MailMessage, Long> messages = MailContentProvider.getDataBaseHelper(mApp, MailContentProvider.AUTHORITY).getDao(MailMessage.class);
		MailMessage gone = new MailMessage();
		gone.setId("99");
		gone.setAccountName(MailServer.DEMO_LOGIN);
		// Stored only locally, under an id the test expects the server's seeded account not to
		// have.
		messages.create(gone);

		assertTrue(open("99") instanceof MailCommandStatus.NO_MSG);
		// This was the only message row created in the test, so a count of zero means the missing
		// message was deleted from the database.
		assertEquals(0, messages.countOf());
	}

	private Object open(String messageId) throws Exception {
		// A new mailbox context is built for each open, so no state carries over between calls
		// except what is in the database.
		BaseMailboxContext mailboxContext = new BaseMailboxContext(new MailboxProfile(MailServer.DEMO_LOGIN, null));
		return new GetMailMessageCmd(mApp, mailboxContext, new GetMailMessageCmd.MessageContentParams(messageId, MailServer.DEMO_LOGIN),
				RequestInitiator.STANDARD).execute(RequestArbiter.from(mApp)).get(10, SECONDS);
	}
}
