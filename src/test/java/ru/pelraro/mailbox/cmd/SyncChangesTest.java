/*
 * Checks that changes made locally reach a MailServer on the next sync and that their local change
 * marks are then cleared. The sync runs through PageSync, whose plan loads the inbox page with the
 * transport's smart load command but stores nothing from it. This leaves only the sending of
 * changes under test. The first test marks messages, a thread representation and a meta thread as
 * changed, and checks both the server's state and that no change mark is left locally. The second
 * test checks that a failed move ends the sync with its status and keeps that change, while a
 * thread's read mark still arrives.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import mailserver.MailServer;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadResult;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Local changes reach the server stand-in on the next sync (SyncMailItemsCommand with the app's
 * transport) and their local flags clear. The plan here only loads the page: the app's message
 * plan needs the folder page load, which is not in the build yet.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncChangesTest {
	private final MailServer mServer = new MailServer();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final MailboxContext mMailboxContext = new BaseMailboxContext(new MailboxProfile(MailServer.DEMO_LOGIN, null));
	private MailServer.Account mServerAccount;
	private SqliteHelper mHelper;

	@Before
	public void setUp() throws Exception {
		mServerAccount = mServer.seedDemo();
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("server_base_uri", mServer.start()).commit();
		Account account = new Account(MailServer.DEMO_LOGIN, Authenticator.ACCOUNT_TYPE);
		AccountManager.get(mApp).addAccountExplicitly(account, null, null);
		Authenticator.getAccountManager(mApp).setAuthToken(account, Authenticator.TOKEN_TYPE,
				mServer.login(MailServer.DEMO_LOGIN, MailServer.DEMO_PASSWORD));
		// The same helper the app's content provider uses, so rows written here are the ones the
		// sync reads.
		mHelper = (SqliteHelper) MailContentProvider.getDataBaseHelper(mApp, MailContentProvider.AUTHORITY);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void offlineChangesReachTheServerAndClearLocally() throws Exception {
		Dao<MailMessage, Long> messages = mHelper.getDao(MailMessage.class);
		// Marked read locally with a read/unread change, so server message 1 is expected to end up
		// read.
		messages.create(local("1", MailServer.INBOX, false, false, ChangesBitmask.READ_UNREAD));
		// Marked unflagged locally with a flag change, so server message 4 is expected to end up
		// unflagged.
		messages.create(local("4", MailServer.INBOX, false, false, ChangesBitmask.FLAG_UNFLAG));
		// Move changes carry the message's local folder to the server: message 5 is expected in
		// SENT and message 3 in SPAM.
		messages.create(local("5", MailServer.SENT, true, false, ChangesBitmask.MOVE));
		messages.create(local("3", MailServer.SPAM, true, false, ChangesBitmask.MOVE));
		MailThread thread = new MailThread("t1", MailServer.DEMO_LOGIN);
		mHelper.getDao(MailThread.class).create(thread);
		MailThreadRepresentation sent = new MailThreadRepresentation();
		// The representation is attached to its thread before its own row is created.
		thread.addRepresentation(sent);
		sent.setFolderId(MailServer.SENT);
		sent.setUnread(true);
		// A read/unread change on the thread's SENT representation, which is marked unread.
		sent.setChanges(ChangesBitmask.READ_UNREAD);
		mHelper.getDao(MailThreadRepresentation.class).create(sent);
		mHelper.getDao(MailboxProfile.class).create(mMailboxContext.getProfile());
		folder(MailServer.SENT, 0);
		folder(MailServer.SPAM, System.currentTimeMillis());
		MetaThread metaThread = new MetaThread();
		metaThread.setAccountName(MailServer.DEMO_LOGIN);
		metaThread.setFolderId(MailServer.SPAM);
		// A changed meta thread in SPAM; its mChanged flag is counted in the check below.
		metaThread.setChanged(true);
		mHelper.getDao(MetaThread.class).create(metaThread);

		assertTrue(sync() instanceof CommandStatus.OK);

		assertFalse(mServerAccount.messages.get("1").unread);
		assertFalse(mServerAccount.messages.get("4").flagged);
		assertEquals(MailServer.SENT, mServerAccount.messages.get("5").folder);
		assertEquals(MailServer.SPAM, mServerAccount.messages.get("3").folder);
		// Neither message 2 nor message 6 has a local row here; the sync must leave message 2
		// unread and message 6 read.
		assertTrue(mServerAccount.messages.get("2").unread);
		assertFalse(mServerAccount.messages.get("6").unread);
		// All of the changes went to the server in a single round.
		assertEquals(1, mServerAccount.changeRounds);
		assertFalse(mServerAccount.privacyAccepted); // no acceptance given yet
		// Messages, thread representations and meta threads still carrying a change mark are
		// counted together; a total of zero means every change was cleared after being sent.
		assertEquals(0, messages.queryBuilder().where().ne("mChanges", 0).countOf()
				+ mHelper.getDao(MailThreadRepresentation.class).queryBuilder().where().ne("mChanges", 0).countOf()
				+ mHelper.getDao(MetaThread.class).queryBuilder().where().eq("mChanged", true).countOf());
		// The acceptance date is set only after the first sync, so only the second sync is
		// expected to report acceptance.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putLong("privacy_policy_acceptance_date", 5000L).commit();
		sync();
		assertTrue(mServerAccount.privacyAccepted);
	}

	@Test
	public void failedSendEndsTheSyncWithItsStatusAndKeepsTheChange() throws Exception {
		Dao<MailMessage, Long> messages = mHelper.getDao(MailMessage.class);
		// A move into folder 555, which folder() below creates locally; the server's reply to it
		// is expected to be ERROR_FOLDER_NOT_EXIST.
		messages.create(local("5", 555, true, false, ChangesBitmask.MOVE));
		folder(555, 0);
		// a thread marked read while the server is unreachable keeps its mark until it is sent
		MailThread thread = new MailThread("t1", MailServer.DEMO_LOGIN);
		mHelper.getDao(MailThread.class).create(thread);
		MailThreadRepresentation inbox = new MailThreadRepresentation();
		thread.addRepresentation(inbox);
		inbox.setFolderId(MailServer.INBOX);
		inbox.setChanges(ChangesBitmask.READ_UNREAD);
		mHelper.getDao(MailThreadRepresentation.class).create(inbox);
		// The server is stopped, so this first sync cannot reach it and its result is not checked.
		mServer.stop();
		sync();
		// start() returns the server's address, so the preference is written again after the
		// restart.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("server_base_uri", mServer.start()).commit();

		Object result = sync();
		// The result is used as the assertion message, so a failure shows the status that actually
		// came back.
		assertTrue(String.valueOf(result), result instanceof MailCommandStatus.ERROR_FOLDER_NOT_EXIST);
		// The failed move keeps its change mark on message 5 locally.
		assertEquals(1, messages.queryBuilder().where().ne("mChanges", 0).countOf());
		// The thread's read mark still reached the server, where message 3 is no longer unread.
		assertFalse(mServerAccount.messages.get("3").unread);
	}

	private void folder(long id, long localMarkTime) throws Exception {
		// The folder's name is "f" followed by its id, and the folder belongs to the demo account.
		MailBoxFolder folder = new MailBoxFolder("f" + id, id);
		folder.setAccountName(MailServer.DEMO_LOGIN);
		folder.setLocalMarkTime(localMarkTime);
		mHelper.getDao(MailBoxFolder.class).create(folder);
	}

	/**
	 * Builds the message without saving it; callers store it through the DAO.
	 */
	private MailMessage local(String id, long folder, boolean unread, boolean flagged, int changes) {
		MailMessage message = new MailMessage();
		message.setId(id);
		message.setAccountName(MailServer.DEMO_LOGIN);
		message.setFolderId(folder);
		message.setUnread(unread);
		message.setFlagged(flagged);
		message.setChanges(changes);
		return message;
	}

	private Object sync() throws Exception {
		// Each sync uses a new PageSync for the first page of up to 60 inbox items.
		return new PageSync(mApp, new LoadMailsParams<>(mMailboxContext, MailServer.INBOX, 0, 60))
				.execute(RequestArbiter.from(mApp)).get(10, SECONDS);
	}

	/** A sync whose plan loads the page from the transport and keeps nothing of it. */
	private static class PageSync extends SyncMailItemsCommand<MailMessage, Long, MailBoxFolder> {

		/**
		 * Runs with the MANUAL initiator.
		 */
		PageSync(Context context, LoadMailsParams<Long> params) {
			super(context, params, RequestInitiator.MANUAL);
		}

		@Override
		protected MailsSyncCommand<MailMessage, Long, MailBoxFolder> createSyncCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
			// The page is loaded with the smart load command from the mailbox context's transport.
			// The plan built from the result is empty and no derived commands are returned, so the
			// loaded page changes nothing locally.
			return new MailsSyncCommand<MailMessage, Long, MailBoxFolder>(context, params,
					params.getMailboxContext().getTransport().createSmartLoadCommand(context, params, initiator)) {
				@Override
				protected SyncPlanData<MailMessage, MailBoxFolder> createPlanData(LoadResult<?, ?> loaded) {
					return new SyncPlanData<>();
				}

				@Override
				public List<AsyncCommand> createDerivedCommands(Set<Long> folderIds, Set<String> threadIds) {
					return Collections.emptyList();
				}
			};
		}

		@Override
		public SyncMailItemsCommand copy() {
			return this;
		}
	}
}
