/*
 * Seeds a meta folder "Newsletters" with two messages and starts the inbox with threads on, which
 * gives two rows. It then turns meta threads on and refreshes, and expects the folder as a new
 * first row "Newsletters | 2 | ⋮". After paging the reader, it marks the folder read so the count
 * leaves its row, and opens the folder from that row.
 */
package ru.pelraro.ui;

import android.support.v4.view.ViewPager;

import com.my.mail.R;

import org.junit.Test;

import mailserver.Launcher;
import mailserver.MailServer;
import ru.pelraro.Answer;
import ru.pelraro.fragments.mailbox.BaseMessagesFragment;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * With threads and meta threads on, the inbox shows a meta folder as one row among its threads:
 * the reader pages through the common list, a marked row shows no unread count, a tap opens the
 * folder.
 */
public class MetaThreadsScreenTest extends ScreenTestBase {

	@Test
	public void metaThreadRowsShowAndOpenTheirFolderAndTheReaderPagesThroughTheCommonList() throws Exception {
		MailServer.Folder news = mServer.addFolder(mDemo, "Newsletters");
		news.meta = true;
		mServer.addMessage(mDemo, news.id, null, "Shop <shop@example.com>", MailServer.DEMO_LOGIN, "Sale", "Half price", 1699996400000L);
		mServer.addMessage(mDemo, news.id, null, "News <news@example.com>", MailServer.DEMO_LOGIN, "Weekly", "The week", 1699992800000L);
		mDemo.profile.put("helper_1", true);
		SlideStackActivity inbox = start(SlideStackActivity.class, true);
		Launcher.await(() -> rows(inbox).size() == 2);
		CommonDataManager dm = CommonDataManager.from(inbox);
		// The option change is followed by an explicit refresh before the meta row is awaited.
		Answer.of(DataManager.MetaThreadsOptionChangeListener.class, a -> dm.setMetaThreadsEnabled(true, MailServer.DEMO_LOGIN, a.listener));
		((BaseMessagesFragment) inbox.getSupportFragmentManager().findFragmentById(R.id.container)).getRefreshHelper().refresh();
		Launcher.await(() -> rows(inbox).size() == 3 && rows(inbox).get(0).equals("Newsletters | 2 | ⋮"));

		// The reader opens on message 4, and page 0 holds message 3. This shows that paging runs
		// over the inbox's messages, not over the meta folder.
		ReadActivity reader = open(ReadActivity.class, tap(inbox, "Welcome"));
		Launcher.await(() -> body(reader, "4").contains("Your folders"));
		((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(0);
		Launcher.await(() -> body(reader, "3").contains("see you at the station"));

		Answer.of(DataManager.OnCompleteListener.class, a -> dm.markAsReadMetaThreads(dm.getFolder(new AccessCallBackHolder(null, null), news.id), a));
		// Once the meta folder is marked read, its row drops the "2" count.
		Launcher.await(() -> rows(inbox).get(0).equals("Newsletters | ⋮"));
		SlideStackActivity folder = open(SlideStackActivity.class, tap(inbox, "Newsletters"));
		Launcher.await(() -> rows(folder).size() == 2 && rows(folder).get(0).contains("Sale"));
	}
}
