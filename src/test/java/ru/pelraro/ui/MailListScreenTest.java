package ru.pelraro.ui;

import android.support.v4.widget.SwipeRefreshLayout;

import com.my.mail.R;

import org.junit.Test;

import mailserver.Launcher;
import mailserver.MailServer;
import ru.pelraro.fragments.mailbox.BaseMessagesFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The launcher shows the inbox the server holds, refreshes it and pages on at its end.
 */
public class MailListScreenTest extends ScreenTestBase {

	@Test
	public void inboxListsTheServersMessagesAndRefreshes() throws Exception {
		final SlideStackActivity activity = start(SlideStackActivity.class, false);
		Launcher.await(() -> count(activity) == 3 && !refreshing(activity));
		assertEquals("Inbox", activity.getSupportActionBar().getTitle());
		assertTrue(rows(activity).get(0).contains("Re: Weekend plans"));
		assertTrue(rows(activity).get(2).contains("Welcome to your mailbox"));

		mServer.addMessage(mDemo, MailServer.INBOX, null, "Bob <bob@example.com>", MailServer.DEMO_LOGIN, "Lunch", "At noon?", 1800000000000L);
		fragment(activity).getRefreshHelper().refresh();
		Launcher.await(() -> count(activity) == 4 && !refreshing(activity));
		assertTrue(rows(activity).get(0).contains("Lunch"));
	}

	@Test
	public void theNextPageLoadsAtTheEndOfTheList() throws Exception {
		for (int i = 0; i < 70; i++) {
			mServer.addMessage(mDemo, MailServer.INBOX, null, "news@example.com", MailServer.DEMO_LOGIN, "News " + i, "Issue " + i, 1600000000000L - i);
		}
		final SlideStackActivity activity = start(SlideStackActivity.class, false);
		Launcher.await(() -> count(activity) == 60 && !refreshing(activity));
		list(activity).scrollToPosition(59);
		Launcher.await(() -> count(activity) == 73);
	}

	private static BaseMessagesFragment fragment(SlideStackActivity activity) {
		return (BaseMessagesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private static int count(SlideStackActivity activity) {
		return fragment(activity).getMessagesController() == null ? 0 : fragment(activity).getMessagesController().getMailsAdapter().getItemCount();
	}

	private static boolean refreshing(SlideStackActivity activity) {
		return ((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing();
	}
}
