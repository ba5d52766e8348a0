/*
 * Checks, under Robolectric, that polling a local mail server posts notices only for unread mail
 * newer than what an earlier poll saw, and that clearing notices is limited by thread and account.
 * setUp seeds a demo mailbox, stores the server's base URI in the default preferences and
 * registers an account with a live token. The test reuses one PollJob, so the second run compares
 * against the state the first run recorded. The notification manager's active notices are the
 * shared state that each assertion reads.
 */
package ru.pelraro.util.push;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mailserver.MailServer;
import ru.pelraro.auth.Authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The polling for new mail and the clearing of its notices.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTransportTest {
	private static final String LOGIN = MailServer.DEMO_LOGIN;
	private final MailServer mServer = new MailServer();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private MailServer.Account mAccount;

	@Before
	public void setUp() throws Exception {
		mAccount = mServer.seedDemo();
		// commit() writes synchronously, so the URI is in place before any poll reads the
		// preferences.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("server_base_uri", mServer.start()).commit();
		Account account = new Account(LOGIN, Authenticator.ACCOUNT_TYPE);
		AccountManager.get(mApp).addAccountExplicitly(account, null, null);
		// Logs in to the running server and stores the issued token for the account added above.
		Authenticator.getAccountManager(mApp).setAuthToken(account, Authenticator.TOKEN_TYPE, mServer.login(LOGIN, MailServer.DEMO_PASSWORD));
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void pollNotifiesOnlyMailNewerThanSeenAndClearingFollowsThreadAndAccount() {
		PushTransport.PollJob job = new PushTransport.PollJob();
		assertTrue(job.run(mApp));
		assertEquals("the first poll only notes the newest mail", 0, shown().length);

		// Adding one and two milliseconds gives each message a distinct, ordered time.
		long now = System.currentTimeMillis();
		MailServer.Message first = mServer.addMessage(mAccount, MailServer.INBOX, null, "A <a@example.com>", LOGIN, "One", "1", now);
		MailServer.Message second = mServer.addMessage(mAccount, MailServer.INBOX, null, "B <b@example.com>", LOGIN, "Two", "2", now + 1);
		// This message is newer but already read, so it must not produce a notice.
		mServer.addMessage(mAccount, MailServer.INBOX, null, "C <c@example.com>", LOGIN, "Read", "3", now + 2).unread = false;
		assertTrue(job.run(mApp));
		// Of three new messages, two are unread, so two notices are expected.
		assertEquals(2, shown().length);
		for (StatusBarNotification notice : shown()) {
			assertEquals(LOGIN, notice.getTag());
			// A notice's id is the hashCode of its message id, so each notice can be matched to
			// its message.
			assertTrue(notice.getId() == first.id.hashCode() || notice.getId() == second.id.hashCode());
		}

		NotificationHandler handler = NotificationHandler.from(mApp);
		// Only the first message's thread is cleared, so the second message's notice remains.
		handler.clearNotification(new ClearNotificationParams.Builder(LOGIN).setThreadId(first.thread).build());
		assertEquals(1, shown().length);
		assertEquals(second.id.hashCode(), shown()[0].getId());
		// An account with no notices matches none of the tags, so nothing is cleared.
		handler.clearNotification(new ClearNotificationParams.Builder("other@example.com").build());
		assertEquals(1, shown().length);
		// Without a thread id, every notice of the account is cleared.
		handler.clearNotification(new ClearNotificationParams.Builder(LOGIN).build());
		assertEquals(0, shown().length);
	}

	private StatusBarNotification[] shown() {
		return ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
	}
}
