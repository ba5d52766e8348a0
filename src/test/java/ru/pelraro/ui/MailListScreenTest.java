/*
 * Drives the launcher's mail list against MailServer seeded with the demo account. Each test
 * starts the screen and uses Launcher.await until the list count and refresh state settle. It then
 * changes server or local data and waits for the list to follow. count() reads the adapter of the
 * fragment in R.id.container and refreshing() reads the swipe layout, so "loaded" means the
 * expected count with no refresh running. Some tests advance Robolectric's main looper clock by
 * hand to reach delayed work.
 */
package ru.pelraro.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.my.mail.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import mailserver.Launcher;
import mailserver.MailServer;
import ru.pelraro.Answer;
import ru.pelraro.fragments.mailbox.BaseMessagesFragment;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher shows the inbox the server holds, refreshes it and pages on at its end, with the
 * server's banners among its rows, and a folder with a password once it is given.
 */
public class MailListScreenTest extends ScreenTestBase {

	@Test
	public void inboxListsTheServersMessagesAndRefreshes() throws Exception {
		final SlideStackActivity activity = start(SlideStackActivity.class, false);
		// The seeded inbox holds three messages, with the newest in row 0 and the welcome message
		// in row 2.
		Launcher.await(() -> count(activity) == 3 && !refreshing(activity));
		assertEquals("Inbox", activity.getSupportActionBar().getTitle());
		assertTrue(rows(activity).get(0).contains("Re: Weekend plans"));
		assertTrue(rows(activity).get(2).contains("Welcome to your mailbox"));

		mServer.addMessage(mDemo, MailServer.INBOX, null, "Bob <bob@example.com>", MailServer.DEMO_LOGIN, "Lunch", "At noon?", 1800000000000L);
		// The refresh is triggered through the fragment's refresh helper, not by a swipe gesture.
		fragment(activity).getRefreshHelper().refresh();
		Launcher.await(() -> count(activity) == 4 && !refreshing(activity));
		assertTrue(rows(activity).get(0).contains("Lunch"));
	}

	@Test
	public void theNextPageLoadsAtTheEndOfTheList() throws Exception {
		// The 70 added messages plus the 3 seeded ones make 73. The first page shows 60, and
		// scrolling to its last position, 59, must load the remaining 13. Subtracting i gives each
		// message a distinct time, so their order is fixed.
		for (int i = 0; i < 70; i++) {
			mServer.addMessage(mDemo, MailServer.INBOX, null, "news@example.com", MailServer.DEMO_LOGIN, "News " + i, "Issue " + i, 1600000000000L - i);
		}
		final SlideStackActivity activity = start(SlideStackActivity.class, false);
		Launcher.await(() -> count(activity) == 60 && !refreshing(activity));
		list(activity).scrollToPosition(59);
		Launcher.await(() -> count(activity) == 73);
	}

	@Test
	public void aRenamedFolderAndTheThreadModeSwitchShowAtOnceAndAFolderGoneLeavesForTheInbox() throws Exception {
		final SlideStackActivity activity = start(SlideStackActivity.class, false);
		Launcher.await(() -> count(activity) == 3 && !refreshing(activity));
		CommonDataManager dm = CommonDataManager.from(activity);
		// Renames the demo account's folder 100 locally. The await checks that getFolder returns
		// the new name.
		MailBoxFolder office = new MailBoxFolder("Office", 100);
		office.setAccountName(MailServer.DEMO_LOGIN);
		dm.updateFolder(new AccessCallBackHolder(null, null), office, new Answer<>(DataManager.ChangeFolderListener.class));
		Launcher.await(() -> "Office".equals(dm.getFolder(new AccessCallBackHolder(null, null), 100).getName()));
		// For the same three messages, turning threads on must give two rows and turning them off
		// again three, with no refresh from the test.
		dm.setThreadsEnable(MailServer.DEMO_LOGIN, true, null);
		Launcher.await(() -> count(activity) == 2 && !refreshing(activity));
		dm.setThreadsEnable(MailServer.DEMO_LOGIN, false, null);
		Launcher.await(() -> count(activity) == 3 && !refreshing(activity));

		// Folder 100 shows one message. After the server drops it and the list refreshes, the
		// await needs folder id 0, three rows and the Inbox title all together.
		dm.setFolderId(100);
		Launcher.await(() -> count(activity) == 1 && !refreshing(activity));
		mDemo.folders.remove(100L);
		fragment(activity).getRefreshHelper().refresh();
		Launcher.await(() -> dm.getCurrentFolderId() == 0 && count(activity) == 3 && "Inbox".equals(activity.getSupportActionBar().getTitle()));
	}

	@Test
	public void aLongPressOffersTheQuickActionsOnly() throws Exception {
		final SlideStackActivity activity = start(SlideStackActivity.class, false);
		Launcher.await(() -> count(activity) == 3 && !refreshing(activity));
		// Simulates a long press: DOWN at (20, 20), one second of main looper time, then UP at the
		// same point. A dialog must be showing and no activity may be started, so the press was
		// not handled as a tap.
		long down = SystemClock.uptimeMillis();
		list(activity).dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 20, 20, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list(activity).dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, 20, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void protectedFolderShowsItsMailOnceItsPasswordIsGiven() throws Exception {
		// The server's profile protects folder 100 with the password "secret".
		mDemo.profile.put("folderPasswords", new JSONObject().put("100", "secret"));
		final SlideStackActivity activity = start(SlideStackActivity.class, false);
		Launcher.await(() -> count(activity) == 3);
		CommonDataManager.from(activity).setFolderId(100);
		// Each call returns the message of the dialog it answered. The first prompt reads
		// folder_password. The wrong guess brings a second dialog reading wrong_folder_password,
		// which the right password then answers.
		assertEquals(activity.getString(R.string.folder_password), enterPassword("guess"));
		assertEquals(activity.getString(R.string.wrong_folder_password), enterPassword("secret"));
		Launcher.await(() -> count(activity) == 1);
		assertTrue(rows(activity).get(0).contains("Quarterly report"));
	}

	@Test
	public void whileImapIsNotReadyTheListPollsWithDoublingPausesUpToTheCapAlsoAfterAnotherListCloses() throws Exception {
		// The server's counter falls by one with each list poll while IMAP is not ready. Starting
		// the screen takes it from 100 to 98, and the second screen takes it to 96.
		mDemo.imapNotReady = 100;
		start(SlideStackActivity.class, false);
		Launcher.await(() -> mDemo.imapNotReady == 98);
		settle();
		ActivityController<SlideStackActivity> other = Robolectric.buildActivity(SlideStackActivity.class).setup();
		Launcher.await(() -> mDemo.imapNotReady == 96);
		settle();
		// Polling must go on for the first screen after the second screen is destroyed.
		other.pause().stop().destroy();
		// Six pauses: 5, 10, 20, 40, 80 and 160 seconds, taking the counter from 96 to 90. For the
		// 5 second pause, idling 2 seconds must leave 96, and the remaining 3 seconds must bring
		// it to 95.
		for (int pause = 5, left = 96; pause <= 160; pause *= 2) {
			// Idling half the pause must not bring a poll, so a shorter pause fails the equality
			// check. Idling the rest must bring exactly one poll.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(pause / 2));
			settle();
			assertEquals(left, mDemo.imapNotReady);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(pause - pause / 2));
			final int next = --left;
			Launcher.await(() -> mDemo.imapNotReady == next);
			settle();
		}
		// Ten more minutes after the 160 second pause must bring no further poll, leaving the
		// counter at 90.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		settle();
		assertEquals(90, mDemo.imapNotReady);
	}

	/** Lets the app take the server's answer in. */
	private static void settle() throws Exception {
		// The real sleep lets answers arriving on other threads post their work. Idling the main
		// looper then runs that work.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a new password dialog, enters the password and gives the dialog's message. */
	private static String enterPassword(String password) throws Exception {
		// Remembers the latest dialog so the wait ends only when a different dialog has appeared.
		Dialog shown = ShadowDialog.getLatestDialog();
		Launcher.await(() -> ShadowDialog.getLatestDialog() != shown);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Reads the message of the dialog that was just answered.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * The very tall screen lets all 16 rows be laid out as children, so getChildAt(14) below finds
	 * the second banner's row.
	 */
	@Test
	@Config(qualifiers = "h3000dp")
	public void theServersBannersShowAtTheStrategysPlacesUntilHidden() throws Exception {
		// The 11 added messages plus the 3 seeded ones make 14 rows, and the two banners bring the
		// list to 16.
		for (int i = 0; i < 11; i++) {
			mServer.addMessage(mDemo, MailServer.INBOX, null, "news@example.com", MailServer.DEMO_LOGIN, "News " + i, "Issue " + i, 1600000000000L - i);
		}
		// The second banner's 300 and 400 come back as its image tag "300x400".
		mServer.ads.addBanners("FOLDER", 100, 200);
		mServer.ads.addBanners("FOLDER", 300, 400);
		// one FOLDER content with both banners
		mServer.ads.contents.getJSONObject(0).getJSONArray("banners").put(((JSONObject) mServer.ads.contents.remove(1)).getJSONArray("banners").get(0));
		final SlideStackActivity activity = start(SlideStackActivity.class, false);
		Launcher.await(() -> rows(activity).size() == 16);
		assertEquals("Ad 0 | Offer 0", rows(activity).get(3));
		assertEquals("Ad 1 | Offer 1", rows(activity).get(14));
		assertEquals("300x400", list(activity).getChildAt(14).findViewById(R.id.image).getTag());

		// The first stored banner is marked invisible. A newly opened launcher must then show 15
		// rows, with the second banner moved up to position 3.
		AdvertisingBanner first = MailContentProvider.getDataBaseHelper(activity, MailContentProvider.AUTHORITY).getDao(AdvertisingBanner.class).queryForAll().get(0);
		Answer.of(DataManager.OnCompleteListener.class, a -> CommonDataManager.from(activity).markBannersInvisible(first, a));
		final SlideStackActivity reopened = open(SlideStackActivity.class, new Intent(activity, SlideStackActivity.class));
		Launcher.await(() -> rows(reopened).size() == 15);
		assertEquals("Ad 1 | Offer 1", rows(reopened).get(3));
	}

	private static BaseMessagesFragment fragment(SlideStackActivity activity) {
		return (BaseMessagesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static int count(SlideStackActivity activity) {
		// Gives 0 while the fragment has no messages controller yet, so awaits can poll from the
		// moment the activity is set up.
		return fragment(activity).getMessagesController() == null ? 0 : fragment(activity).getMessagesController().getMailsAdapter().getItemCount();
	}

	private static boolean refreshing(SlideStackActivity activity) {
		return ((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing();
	}
}
