/*
 * Runs folder, filter, push-filter and thread-option jobs of CommonDataManager against the demo
 * server that ServerRule provides, and checks both the listener callback each call reaches and the
 * server state in rule.demo. setUp lets a test start only once there is an active login and the
 * Work folder is in the manager's folder list, so the folder helper can find it. Each call is
 * wrapped in Answer.of, and the assertions compare the listener method name and arguments it
 * recorded. Answer.until polls for changes that land later, such as a new or renamed folder
 * appearing locally.
 */
package ru.pelraro.mailbox.content.impl;

import com.j256.ormlite.dao.Dao;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.Answer;
import ru.pelraro.ServerRule;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.helpers.HelperUpdater;
import ru.pelraro.mailbox.FolderLoginParams;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;

import static mailserver.MailServer.DEMO_LOGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Folders, server and push filters and the thread options through the application's data manager.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderJobsTest {
	/**
	 * Id of the demo account's Work folder: after Work is renamed, the folder listing shows it as
	 * "100Office", and the password test keys folderPasswords by "100".
	 */
	private static final long WORK = 100;
	@Rule
	public final ServerRule rule = new ServerRule();
	/**
	 * A single holder built from two nulls, passed to every job in this class that takes one.
	 */
	private final AccessCallBackHolder mHolder = new AccessCallBackHolder(null, null);
	private CommonDataManager mDm;

	@Before
	public void setUp() throws Exception {
		mDm = CommonDataManager.from(rule.app);
		// Waits for the login and the folder load; until then folder("Work") returns null and jobs
		// on WORK would run before the account exists.
		Answer.until(() -> mDm.getActiveLogin() != null && folder("Work") != null);
	}

	@Test
	public void folderIsCreatedRenamedAndDeletedAndAGoneOneReported() throws Exception {
		MailBoxFolder created = new MailBoxFolder("Travel", 0);
		created.setAccountName(DEMO_LOGIN);
		// onSuccess arrives before the folder is in the local list, so the next step polls for it
		// and then reads it back to get the id the server assigned.
		assertEquals("onSuccess", Answer.of(DataManager.CreateFolderListener.class, a -> mDm.createFolder(mHolder, created, a)).method);
		Answer.until(() -> folder("Travel") != null);
		MailBoxFolder travel = folder("Travel");
		travel.setName("Trips");
		assertEquals("onSuccess", Answer.of(DataManager.ChangeFolderListener.class, a -> mDm.updateFolder(mHolder, travel, a)).method);
		// The server's folders are keyed by that id, so the rename can be checked there directly.
		assertEquals("Trips", rule.demo.folders.get(travel.getId()).name);
		assertEquals("onSuccess", Answer.of(DataManager.ChangeFolderListener.class, a -> mDm.deleteFolder(mHolder, travel, a)).method);
		assertFalse(rule.demo.folders.containsKey(travel.getId()));
		// The second delete of the same folder reaches onFolderNotExist, because the server no
		// longer has its id.
		assertEquals("onFolderNotExist", Answer.of(DataManager.ChangeFolderListener.class, a -> mDm.deleteFolder(mHolder, travel, a)).method);
	}

	@Test
	public void cleanedFolderIsEmptyAndItsCountersZero() throws Exception {
		// The cleaning listener's outcome is not asserted; the server is checked instead, and the
		// local count is polled because it reaches zero later.
		Answer.of(DataManager.OnCompleteListener.class, a -> mDm.cleanFolder(mHolder, WORK, a));
		assertTrue(rule.demo.messages.values().stream().noneMatch(m -> m.folder == WORK));
		Answer.until(() -> folder("Work").getMessagesCount() == 0);
	}

	@Test
	public void protectedFolderOpensOnlyWithItsPassword() throws Exception {
		// The profile maps folder ids, as strings, to passwords: "guess" is refused, "secret"
		// succeeds and leaves a folder login for WORK in the mailbox context.
		rule.demo.profile.put("folderPasswords", new JSONObject().put("100", "secret"));
		assertEquals("onAccessDenied", Answer.of(DataManager.FolderLoginListener.class,
				a -> mDm.loginInFolder(mHolder, mDm.getMailboxContext(), new FolderLoginParams(WORK, "guess"), a)).method);
		assertEquals("onSuccess", Answer.of(DataManager.FolderLoginListener.class,
				a -> mDm.loginInFolder(mHolder, mDm.getMailboxContext(), new FolderLoginParams(WORK, "secret"), a)).method);
		assertNotNull(mDm.getMailboxContext().getFolderLogin(WORK));
	}

	@Test
	public void folderNotExistsListenersHearAndTheInboxIsSelected() {
		// Two listeners are registered, and one of them is removed before the notification, so
		// only the kept one may hear it.
		Answer<DataManager.OnFolderNotExistsListener> kept = new Answer<>(DataManager.OnFolderNotExistsListener.class), removed = new Answer<>(DataManager.OnFolderNotExistsListener.class);
		mDm.addOnFolderNotExistsListener(kept.listener);
		mDm.addOnFolderNotExistsListener(removed.listener);
		mDm.removeOnFolderNotExistsListener(removed.listener);
		mDm.setFolderId(WORK);
		mDm.folderNotExists();
		// Expected: the kept listener heard it once, the removed one never, and the current folder
		// went from WORK to 0, the Inbox id.
		assertEquals(Arrays.asList(1, 0, 0L), Arrays.asList(kept.calls, removed.calls, mDm.getCurrentFolderId()));
	}

	@Test
	public void storedFoldersAreReadInOrderAndUpdated() throws Exception {
		MailBoxFolder work = folder("Work");
		work.setName("Office");
		// This overload takes no listener, so the rename is seen by polling the folder list.
		mDm.updateFolder(work);
		Answer.until(() -> folder("Office") != null);
		List<String> names = new ArrayList<>();
		// loadFolders hands the stored list to the listener as its first argument; each entry is
		// rendered as id followed by name.
		for (MailBoxFolder folder : Answer.of(DataManager.LoadFoldersListener.class, a -> mDm.loadFolders(DEMO_LOGIN, a)).<List<MailBoxFolder>>arg(0)) {
			names.add(folder.getId() + folder.getName());
		}
		// System folders 0 to 4 come first in id order, then the renamed user folder.
		assertEquals(Arrays.asList("0Inbox", "1Sent", "2Drafts", "3Spam", "4Trash", "100Office"), names);
	}

	@Test
	public void filterIsCreatedReadUpdatedAndDeletedAndOneWithoutSendersRefused() throws Exception {
		// Creating the filter only reaches the server; refreshFilters must run before the
		// synchronous getFilters(login) can see it.
		assertEquals("onSuccess", Answer.of(DataManager.CreateFilterListener.class, a -> mDm.createFilter(DEMO_LOGIN, mHolder, filter("anna@example.com"), a)).method);
		Answer.of(DataManager.OnCompleteListener.class, a -> mDm.refreshFilters(mHolder, DEMO_LOGIN, a));
		String id = mDm.getFilters(DEMO_LOGIN).get(0).getId();
		assertEquals(1, Answer.of(DataManager.GetFiltersListener.class, a -> mDm.getFilters(DEMO_LOGIN, a)).<List<?>>arg(0).size());
		assertEquals(id, Answer.of(DataManager.GetFilterListener.class, a -> mDm.getFilter(DEMO_LOGIN, id, a)).<Filter>arg(0).getId());
		// checkFilterExisting gives the finished AsyncCommand to the listener; its status data is
		// true because the same sender's filter already exists.
		AsyncCommand<?, ?> exists = Answer.of(CommandCompleteListener.class, a -> mDm.checkFilterExisting(filter("anna@example.com"), a.listener)).arg(0);
		assertEquals(true, ((CommandStatus<?>) exists.getResult()).getData());

		Answer<DataManager.UpdateFilterListener> updated = Answer.of(DataManager.UpdateFilterListener.class, a -> mDm.updateFilter(DEMO_LOGIN, mHolder, filter("boss@example.com"), id, a));
		// The update reports the filter id as its second argument, and the server's "from" array
		// is replaced by the new sender.
		assertEquals(Arrays.asList("onSuccess", id), Arrays.asList(updated.method, updated.args[1]));
		assertEquals("[\"boss@example.com\"]", rule.demo.filters.get(id).getJSONArray("from").toString());
		assertEquals("onSuccess", Answer.of(DataManager.DeleteFilterListener.class, a -> mDm.deleteFilter(mHolder, a, DEMO_LOGIN, id)).method);
		// The local list is empty right after the delete, with no refresh.
		assertTrue(mDm.getFilters(DEMO_LOGIN).isEmpty());
		// A filter with no senders is refused with onError.
		assertEquals("onError", Answer.of(DataManager.CreateFilterListener.class, a -> mDm.createFilter(DEMO_LOGIN, mHolder, filter(), a)).method);
	}

	@Test
	public void markedPushFiltersAreStoredAndSent() throws Exception {
		// Both filters are marked disabled; the server stores them in the profile as id/enabled
		// pairs, and the wait lasts until both have arrived.
		mDm.markPushFilter(new PushFilter(7, "Inbox", true), false);
		mDm.markGroupPushFilter(new PushFilter(8, "Social", true), false);
		Answer.until(() -> rule.demo.profile.has("pushFilters") && rule.demo.profile.getJSONArray("pushFilters").length() == 2);
		assertEquals("[{\"id\":7,\"enabled\":false},{\"id\":8,\"enabled\":false}]", rule.demo.profile.getJSONArray("pushFilters").toString());
		assertEquals(2, Answer.of(DataManager.LoadFiltersListener.class, a -> mDm.loadFilters(a)).<FilterAccessor>arg(0).getFilters().size());
	}

	@Test
	public void threadOptionsReachTheServerAndMetaThreadsAreClearedAndRead() throws Exception {
		// The callback's first argument and the server profile's "helper_1" key are both expected
		// to be true.
		Answer<HelperUpdater.Callback> threads = Answer.of(HelperUpdater.Callback.class, a -> mDm.setThreadsEnable(DEMO_LOGIN, true, a.listener));
		assertEquals(Arrays.asList(true, true), Arrays.asList(threads.args[0], rule.demo.profile.get("helper_1")));
		Answer<DataManager.MetaThreadsOptionChangeListener> meta = Answer.of(DataManager.MetaThreadsOptionChangeListener.class,
				a -> mDm.setMetaThreadsEnabled(true, DEMO_LOGIN, a.listener));
		assertEquals(Arrays.asList("onStateChanged", true), Arrays.asList(meta.method, rule.demo.profile.get("metaThreads")));

		MetaThread social = new MetaThread();
		social.setAccountName(DEMO_LOGIN);
		social.setUnreadCount(2);
		social.setNewEmailsCount(2);
		// The meta thread is written straight into the content provider's database through
		// ORMLite, with 2 unread and 2 new, so the jobs below act on a known row.
		Dao<MetaThread, Long> dao = MailContentProvider.getDataBaseHelper(rule.app, MailContentProvider.AUTHORITY).getDao(MetaThread.class);
		dao.create(social);
		// Clearing zeroes the new-mail count but leaves the unread count at 2.
		Answer.of(DataManager.OnCompleteListener.class, a -> mDm.clearMetaThread(folder("Inbox"), a));
		social = dao.queryForAll().get(0);
		assertEquals(Arrays.asList(0, 2), Arrays.asList(social.getNewEmailsCount(), social.getUnreadCount()));
		// Marking read zeroes the unread count and flags the row as changed.
		Answer.of(DataManager.OnCompleteListener.class, a -> mDm.markAsReadMetaThreads(folder("Inbox"), a));
		social = dao.queryForAll().get(0);
		assertEquals(Arrays.asList(0, true), Arrays.asList(social.getUnreadCount(), social.isChanged()));
	}

	/**
	 * Scans getRealFolders for an exact name match; returns the first match, or null when none
	 * exists, which the polling conditions rely on.
	 */
	private MailBoxFolder folder(String name) throws Exception {
		for (MailBoxFolder folder : mDm.getRealFolders(mHolder)) {
			if (folder.getName().equals(name)) {
				return folder;
			}
		}
		return null;
	}

	/**
	 * With no arguments the sender list is empty, which is the refused case; every filter built
	 * here targets WORK.
	 */
	private static FilterParameters filter(String... from) {
		return new FilterParameters.Builder().setFromEmails(Arrays.asList(from)).setFolderId(WORK).build();
	}
}
