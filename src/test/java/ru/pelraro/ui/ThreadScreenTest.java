/*
 * Opens the three-message thread from the inbox with threads on. It checks that detaching and
 * reattaching the thread fragment leaves the data manager's observer count unchanged. It then
 * marks the thread read through its first row and moves it to the last folder offered, which makes
 * the screen finish. The launcher, opened with the returned undo extra, confirms the undo, and the
 * test checks that message 1 is still in the server's inbox.
 */
package ru.pelraro.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;

import com.my.mail.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import mailserver.Launcher;
import mailserver.MailServer;
import ru.pelraro.fragments.mailbox.ThreadMessagesFragment;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The thread screen marks the whole thread read and moves it away, and closes once it is empty;
 * the mail list then offers to undo the move.
 */
public class ThreadScreenTest extends ScreenTestBase {

	@Test
	public void theThreadIsMarkedReadAndMovedAwayClosingTheScreenAndTheMoveUndone() throws Exception {
		mDemo.profile.put("helper_1", true); // the account's thread helper: the server gives threads
		final SlideStackActivity inbox = start(SlideStackActivity.class, true);
		Launcher.await(() -> rows(inbox).size() == 2);
		Intent open = tap(inbox, "Re: Weekend plans");
		assertEquals(ThreadActivity.class.getName(), open.getComponent().getClassName());

		final ThreadActivity thread = open(ThreadActivity.class, open);
		final ThreadMessagesFragment fragment = (ThreadMessagesFragment) thread.getSupportFragmentManager().findFragmentById(R.id.container);
		Launcher.await(() -> fragment.getMessages().size() == 3);
		// a new view of the fragment observes in place of the old one
		int observers = observers();
		// Detaching and attaching recreates the fragment's view. The count must climb back to its
		// earlier value and must not pass it, which shows the old view's observer was removed.
		thread.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
		thread.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
		Launcher.await(() -> observers() >= observers);
		assertEquals(observers, observers());
		// Tapping the unread toggle on the first row must mark every message in the thread read,
		// as the await checks each message.
		list(thread).getChildAt(0).findViewById(R.id.unread).performClick();
		Launcher.await(() -> !unread(fragment));

		// The more button opens a popup whose first entry shows the folder dialog, and the last
		// position in that dialog's list is picked.
		list(thread).getChildAt(0).findViewById(R.id.more).performClick();
		((LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
		AlertDialog folders = (AlertDialog) ShadowDialog.getLatestDialog();
		folders.getListView().performItemClick(null, folders.getListView().getAdapter().getCount() - 1, 0);
		Launcher.await(thread::isFinishing);

		// The finishing screen starts the launcher with "extra_undo" set to "Moved". The launcher
		// shows a dialog whose positive button is clicked.
		Intent back = shadowOf(thread).getNextStartedActivity();
		assertEquals("Moved", back.getStringExtra("extra_undo"));
		final SlideStackActivity undo = open(SlideStackActivity.class, back);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		long sent = System.currentTimeMillis() + 6000; // past the undo delay, after which the move would reach the server
		Launcher.await(() -> rows(undo).size() == 2 && System.currentTimeMillis() > sent);
		// Checked against the server's own record of message 1 once the list is back to two rows.
		assertEquals(MailServer.INBOX, mDemo.messages.get("1").folder);
	}

	private static int observers() throws Exception {
		// Reads the private mObservers list by reflection, so renaming that field or changing its
		// type breaks this helper.
		Field observers = CommonDataManager.class.getDeclaredField("mObservers");
		observers.setAccessible(true);
		return ((List<?>) observers.get(CommonDataManager.from(RuntimeEnvironment.getApplication()))).size();
	}

	private static boolean unread(ThreadMessagesFragment fragment) {
		// True if any message is still unread; an empty list gives false.
		for (MailMessage message : fragment.getMessages()) {
			if (message.isUnread()) {
				return true;
			}
		}
		return false;
	}
}
