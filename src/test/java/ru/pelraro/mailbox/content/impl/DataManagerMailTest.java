/*
 * Exercises the mail side of CommonDataManager: folders and counters, the message, thread and
 * search loaders with their cache, observers, reading a message with banners, batched edits with
 * undo, and the sync lock. Loaders are run through complete(), which waits for a
 * HeaderEventListener outcome, and their cached results are read through cached(). Both wait
 * through waitFor, which keeps idling the Robolectric main looper so that results posted to it get
 * delivered. ids and waitFor are static and package-visible so that DataManagerAccountsTest can
 * use them too.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import mailserver.MailServer;
import ru.pelraro.Answer;
import ru.pelraro.mailbox.FolderLoginParams;
import ru.pelraro.ServerRule;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.helpers.HelperUpdater;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.cmd.database.BannersAdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.HeaderEventError;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.UpdateQuery;
import ru.pelraro.mailbox.content.Identifier;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The mail jobs through the app's own data manager against the mail server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerMailTest {
	@Rule
	public final ServerRule rule = new ServerRule();
	private final AccessCallBackHolder mHolder = new AccessCallBackHolder(null, null);
	private CommonDataManager mDm;

	@Before
	public void setUp() throws Exception {
		mDm = CommonDataManager.from(rule.app);
		// The start selects the account, which loads its folders.
		waitFor(() -> mDm.isInitialized() && !mDm.getCache().getFoldersCache().getAll().isEmpty());
	}

	@Test
	public void foldersWithVirtualOnesAndCounters() throws Exception {
		// The list also fixes the order: real folders first, then the two negative ids.
		assertEquals(Arrays.asList(0L, 1L, 2L, 3L, 4L, 100L, -2L, -3L), ids(mDm.getAllFolders(mHolder)));
		assertEquals(2, mDm.computeFolderCounter(mHolder, MailServer.INBOX));
		complete(mDm.getMessagesLoader().refresh(MailServer.INBOX));
		assertEquals(2, mDm.computeFolderCounter(mHolder, MailBoxFolder.FOLDER_ID_ALL_UNREAD));
	}

	@Test
	public void folderHeadersFromCacheRefreshAndGetMore() throws Exception {
		for (int i = 0; i < 6; i++) {
			// Timestamps decrease with i, so "News 0" is the newest of the six.
			rule.server.addMessage(rule.demo, MailServer.INBOX, null, "news@example.com", MailServer.DEMO_LOGIN, "News " + i, "Issue " + i, 1800000000000L - i);
		}
		assertEquals(0, cached(mDm.getMessagesLoader(), MailServer.INBOX).size());
		// The refresh reports six new messages, the count complete() returns.
		assertEquals(6, complete(mDm.getMessagesLoader().refresh(MailServer.INBOX).limit(6)));
		// The new messages got ids 7 to 12 and come out newest first, which follows the timestamp
		// order above.
		assertEquals(Arrays.asList("7", "8", "9", "10", "11", "12"), ids(cached(mDm.getMessagesLoader(), MailServer.INBOX)));
		// getMore starts at offset 6 and loads the next page, after which the cache holds seven
		// headers.
		complete(mDm.getMessagesLoader().getMore(MailServer.INBOX, 6).limit(6));
		assertEquals(7, cached(mDm.getMessagesLoader(), MailServer.INBOX).size());
	}

	@Test
	public void threadsAndThreadMessagesThroughTheirLoaders() throws Exception {
		AtomicReference<Boolean> enabled = new AtomicReference<>();
		// The callback stores whatever the setting reports, so waiting for a non-null value waits
		// for the change to be applied, not for a particular result.
		mDm.setThreadsEnable(MailServer.DEMO_LOGIN, true, (HelperUpdater.Callback) enabled::set);
		waitFor(() -> enabled.get() != null);
		complete(mDm.getThreadsLoader().refresh(MailServer.INBOX));
		List<String> threads = new ArrayList<>();
		for (MailThreadRepresentation thread : cached(mDm.getThreadsLoader(), MailServer.INBOX)) {
			threads.add(thread.getMailThreadId() + ":" + thread.getMessagesCount());
		}
		// Each entry is a thread id and its message count: t1 lists two messages and t4 one.
		assertEquals(Arrays.asList("t1:2", "t4:1"), threads);
		complete(mDm.getThreadMessagesLoader().refresh("t1"));
		// The thread messages loader returns three messages for t1, with the highest id first.
		assertEquals(Arrays.asList("3", "2", "1"), ids(cached(mDm.getThreadMessagesLoader(), "t1")));
	}

	@Test
	public void searchFromCacheAndFromTheServer() throws Exception {
		complete(mDm.getMessagesLoader().refresh(MailServer.INBOX));
		// Read from the cache only, this search finds the refreshed inbox messages that match.
		assertEquals(Arrays.asList("3", "1"), ids(cached(mDm.getSearchLoader(), new MailboxSearch("weekend"))));
		// "report" is searched on the server, and its result then lands in the cache read below.
		complete(mDm.getSearchLoader().refresh(new MailboxSearch("report")));
		assertEquals(Arrays.asList("5"), ids(cached(mDm.getSearchLoader(), new MailboxSearch("report"))));
		// a folder with a password: left out until the user unlocks it with its password
		rule.demo.profile.put("folderPasswords", new JSONObject().put("100", "secret"));
		// Folders are refreshed so that the app learns folder 100 now needs a password.
		mDm.refreshFolders();
		waitFor(() -> mDm.getFolder(mHolder, 100).isAccessRestricted());
		// While folder 100 is locked, its messages are left out of the cached search, which comes
		// back empty.
		assertTrue(cached(mDm.getSearchLoader(), new MailboxSearch("report")).isEmpty());
		Answer.of(DataManager.FolderLoginListener.class, a -> mDm.loginInFolder(mHolder, mDm.getMailboxContext(), new FolderLoginParams(100, "secret"), a));
		// After loginInFolder with the right password, the same cached search shows message 5
		// again.
		assertEquals(Arrays.asList("5"), ids(cached(mDm.getSearchLoader(), new MailboxSearch("report"))));
	}

	@Test
	public void folderObserverHearsTheChangeAfterASync() throws Exception {
		List<List<MailMessage>> heard = new ArrayList<>();
		// Observes up to ten inbox messages, and each notification appends its item list.
		mDm.registerMessagesObserver(mHolder, new UpdateQuery<>(MailServer.INBOX, 10, true), call -> call.call((items, folder) -> heard.add(items)));
		complete(mDm.getMessagesLoader().refresh(MailServer.INBOX));
		// The last notification must hold three messages, since earlier ones may carry the state
		// from before the sync.
		waitFor(() -> !heard.isEmpty() && heard.get(heard.size() - 1).size() == 3);
	}

	@Test
	public void readsAMessageWithItsTopAndBottomBanners() throws Exception {
		// Banners for both positions in the message, so the read can return a top and a bottom.
		rule.server.ads.addBanners("MSG_BODY");
		rule.server.ads.addBanners("MESSAGEBELOW");
		AtomicReference<Object> loaded = new AtomicReference<>();
		// Waits until the ads load has reported anything at all.
		mDm.loadServerAds(new BannersAdvertisingContentInfo(Advertising.Location.MSG_BODY), call -> loaded.set(call));
		waitFor(() -> loaded.get() != null);
		complete(mDm.getMessagesLoader().refresh(MailServer.INBOX));
		List<Object> read = new ArrayList<>();
		// Reads inbox message 1 as HTML, and the callback records either an error marker or the
		// content with both banner sets.
		mDm.getMailMessage(mHolder, new MailViewFragment.HeaderInfo<MailMessage>("1", MailServer.INBOX, "anna@example.com", null) {
		}, RequestInitiator.MANUAL, call -> call.call(new DataManager.OnGetMessageCompleteListener() {
			@Override
			public void onError(boolean needRetry) {
				read.add("error");
			}

			@Override
			public void onSuccess(MailMessageContent content, BannersContent top, BannersContent bottom) {
				read.addAll(Arrays.asList(content, top, bottom));
			}
		}), SelectMailContent.ContentType.HTML);
		waitFor(() -> !read.isEmpty());
		// The assertion message prints what was recorded if the check fails.
		assertTrue(String.valueOf(read), read.size() == 3 && read.get(1) != null && read.get(2) != null);
		assertTrue(((MailMessageContent) read.get(0)).getBodyHtml().contains("hiking"));
	}

	@Test
	public void compositeEditorMarksMovesDeletesAndSpamsWithOneUndo() throws Exception {
		complete(mDm.getMessagesLoader().refresh(MailServer.INBOX));
		UndoPreparedListener keep = new UndoPreparedListener() {
			@Override
			public void onUndoPrepared() {
			}

			@Override
			public void onUndoCancelled() {
			}

			@Override
			public void onUndoRun(Context context) {
			}
		};
		// a move before: taking its undo away sends it, not the later changes
		CompositeEditor first = mDm.getMailManager().getCompositeEditor();
		first.addEditor(mDm.getMailManager().getMailsEditor("4"));
		first.withUndoListener(keep).move(100);
		waitFor(() -> cached(mDm.getMessagesLoader(), 100L).size() == 1);
		CompositeEditor editor = mDm.getMailManager().getCompositeEditor();
		editor.addEditor(mDm.getMailManager().getMailsEditor("1"));
		editor.addEditor(mDm.getMailManager().getMailsEditor("3"));
		editor.withUndoListener(keep).move(100);
		// Folder 100 now holds message 4 and the two messages moved by the second editor.
		waitFor(() -> cached(mDm.getMessagesLoader(), 100L).size() == 3);
		// Every later step runs on the same editor, so the single undo below reverses all of them.
		editor.mark(MarkOperation.UNREAD_UNSET);
		waitFor(() -> unread(100L) == 0);
		editor.remove();
		waitFor(() -> cached(mDm.getMessagesLoader(), MailServer.TRASH).size() == 2);
		editor.spam();
		waitFor(() -> cached(mDm.getMessagesLoader(), MailServer.SPAM).size() == 2);
		// The one undo returns both messages to the inbox as unread, while message 4 stays in
		// folder 100 on the server.
		assertTrue(mDm.getUndoController().undo(rule.app));
		waitFor(() -> cached(mDm.getMessagesLoader(), MailServer.INBOX).size() == 2 && unread(MailServer.INBOX) == 2);
		waitFor(() -> rule.demo.messages.get("4").folder == 100);
		assertTrue(rule.demo.messages.get("1").folder == MailServer.INBOX && rule.demo.messages.get("1").unread);
	}

	@Test
	public void lockSyncUntilHoldsTheSyncUntilItsTaskCompletes() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		// The command blocks its thread until the gate opens or ten seconds pass, and it is the
		// task the sync lock waits for.
		mDm.lockSyncUntil(() -> new AsyncCommand<Void, Object>(null) {
			@Override
			protected Object onExecute(CommandContext context) {
				try {
					return gate.await(10, SECONDS);
				} catch (InterruptedException e) {
					return null;
				}
			}
		}.execute(RequestArbiter.from(rule.app)));
		AtomicReference<Object> done = new AtomicReference<>();
		// load is asynchronous, and the complete listener stores whatever it receives.
		mDm.getMessagesLoader().refresh(MailServer.INBOX).withCompleteListener(call -> done.set(call)).load();
		// Half a second and an idle of the main looper give the refresh time to finish, so a null
		// result shows the lock is holding it.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(done.get());
		// Opening the gate completes the task, which releases the lock and lets the refresh
		// finish.
		gate.countDown();
		waitFor(() -> done.get() != null);
	}

	private long unread(long folder) throws Exception {
		// Counts the unread messages among the cached ones, so the count is at most ten.
		return cached(mDm.getMessagesLoader(), folder).stream().filter(MailMessage::isUnread).count();
	}

	private static <T, ID> List<T> cached(EntityManager<T, ID> loader, ID id) throws Exception {
		// Reads at most ten items from the loader's cache and waits at most ten seconds for them.
		return loader.getFromCache(id).limit(10).load().get(10, SECONDS);
	}

	/** Runs the loader; returns the new mail count it reported. */
	private static long complete(EntityManager.EntityLoader<Void, ?> loader) throws Exception {
		AtomicReference<Object> result = new AtomicReference<>();
		// Both callbacks store their result, so the wait ends on success or on error; the
		// assertion then fails with the error's text when the result is not a count.
		loader.withCompleteCallback(call -> call.call(new DataManager.HeaderEventListener() {
			@Override
			public void onSuccess(long count) {
				result.set(count);
			}

			@Override
			public void onError(HeaderEventError error, boolean retry) {
				result.set(error);
			}
		})).load();
		waitFor(() -> result.get() != null);
		assertTrue(String.valueOf(result.get()), result.get() instanceof Long);
		return (Long) result.get();
	}

	/**
	 * Collects getId of each item in list order, so comparisons also check the order.
	 */
	static List<Object> ids(List<? extends Identifier<?>> items) {
		List<Object> ids = new ArrayList<>();
		for (Identifier<?> item : items) {
			ids.add(item.getId());
		}
		return ids;
	}

	/**
	 * Idles the main looper until the condition holds, at most ten seconds, and a little longer for
	 * the listeners of what made it hold.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// The condition is checked before each round; a round asserts the ten-second deadline,
		// idles the main looper, then sleeps 20 ms.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
