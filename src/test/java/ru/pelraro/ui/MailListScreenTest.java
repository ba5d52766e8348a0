package ru.pelraro.ui;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;

import com.my.mail.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import mailserver.Launcher;
import mailserver.MailServer;
import ru.pelraro.Answer;
import ru.pelraro.fragments.mailbox.BaseMessagesFragment;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The launcher shows the inbox the server holds, refreshes it and pages on at its end, with the
 * server's banners among its rows.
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

	@Test
	@Config(qualifiers = "h3000dp")
	public void theServersBannersShowAtTheStrategysPlacesUntilHidden() throws Exception {
		for (int i = 0; i < 11; i++) {
			mServer.addMessage(mDemo, MailServer.INBOX, null, "news@example.com", MailServer.DEMO_LOGIN, "News " + i, "Issue " + i, 1600000000000L - i);
		}
		mServer.ads.addBanners("FOLDER", 100, 200);
		mServer.ads.addBanners("FOLDER", 300, 400);
		// one FOLDER content with both banners
		mServer.ads.contents.getJSONObject(0).getJSONArray("banners").put(((JSONObject) mServer.ads.contents.remove(1)).getJSONArray("banners").get(0));
		final SlideStackActivity activity = start(SlideStackActivity.class, false);
		Launcher.await(() -> rows(activity).size() == 16);
		assertEquals("Ad 0 | Offer 0", rows(activity).get(3));
		assertEquals("Ad 1 | Offer 1", rows(activity).get(14));
		assertEquals("300x400", list(activity).getChildAt(14).findViewById(R.id.image).getTag());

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
		return fragment(activity).getMessagesController() == null ? 0 : fragment(activity).getMessagesController().getMailsAdapter().getItemCount();
	}

	private static boolean refreshing(SlideStackActivity activity) {
		return ((SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout)).isRefreshing();
	}
}
