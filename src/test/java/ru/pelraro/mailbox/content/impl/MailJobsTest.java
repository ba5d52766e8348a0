/*
 * Runs CommonDataManager's jobs on mail by sender, search suggestions, device contacts, replies
 * and app sharing against the demo server from ServerRule. setUp grants READ_CONTACTS and
 * registers the nested Contacts provider under "com.android.contacts", so address-book queries get
 * its fixed rows. It then waits for a login and a non-empty folder cache and loads folder 0 once,
 * before any test asks about messages by id. Assertions check the listener method and arguments
 * that Answer.of recorded, and the server state in rule.demo.
 */
package ru.pelraro.mailbox.content.impl;

import android.Manifest;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import ru.pelraro.Answer;
import ru.pelraro.sync.SyncAdapter;
import ru.pelraro.ServerRule;
import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.cmd.server.ShareAppCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.RecentMailboxSearch;
import ru.pelraro.mailbox.content.contact.Contact;

import static mailserver.MailServer.DEMO_LOGIN;
import static mailserver.MailServer.SPAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs on mail by sender, search helpers, contacts and replies through the application's data
 * manager, with the inbox loaded and a device address book that knows Anna.
 */
@RunWith(RobolectricTestRunner.class)
public class MailJobsTest {
	/**
	 * The only address the Contacts provider returns for an email lookup.
	 */
	private static final String ANNA = "anna@example.com";
	@Rule
	public final ServerRule rule = new ServerRule();
	private final AccessCallBackHolder mHolder = new AccessCallBackHolder(null, null);
	private CommonDataManager mDm;

	@Before
	public void setUp() throws Exception {
		// The permission is granted to the Robolectric application before the manager is created.
		shadowOf(rule.app).grantPermissions(Manifest.permission.READ_CONTACTS);
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		mDm = CommonDataManager.from(rule.app);
		// The inbox is refreshed once the start has loaded the folders, as the list screen does.
		Answer.until(() -> mDm.getActiveLogin() != null && !mDm.getCache().getFoldersCache().getAll().isEmpty());
		// Loads folder 0 through the messages loader builder; the step ends when its complete
		// listener fires.
		Answer.of(DataManager.OnCompleteListener.class, a -> mDm.getMessagesLoader().refresh(0L).withAccessCallBack(mHolder).withCompleteListener(a).load());
	}

	@Test
	public void mailBySenderIsCountedNamedAndMovedToSpam() throws Exception {
		// For message "1" the listener gets 1 and 2 as its first two arguments; an unknown id
		// "404" reaches onMessagesCountLoadFailed.
		Answer<DataManager.MessagesCountLoadListener> counted = Answer.of(DataManager.MessagesCountLoadListener.class,
				a -> mDm.getMessagesCount(mHolder, Collections.singletonList("1"), Collections.<String>emptyList(), false, a));
		assertEquals(Arrays.asList("onMessagesCountLoaded", 1, 2), Arrays.asList(counted.method, counted.args[0], counted.args[1]));
		assertEquals("onMessagesCountLoadFailed", Answer.of(DataManager.MessagesCountLoadListener.class,
				a -> mDm.getMessagesCount(mHolder, Collections.singletonList("404"), Collections.<String>emptyList(), false, a)).method);
		String[] names = Answer.of(DataManager.SenderNamesLoadListener.class,
				a -> mDm.getSenderNamesByIds(mHolder, Arrays.asList("1", "3", "4"), Collections.<String>emptyList(), a)).arg(0);
		Arrays.sort(names);
		assertEquals(Arrays.asList("Anna Petrova", "Mail Team"), Arrays.asList(names));

		// This returns nothing, so the test waits for Robolectric to record a forced sync on the
		// offline authority. Only then does it read the server, where both "1" and "3" have moved
		// to SPAM.
		mDm.removeSpamMessages(Collections.singletonList("1"), Collections.<String>emptyList(), false);
		ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(rule.account, "com.my.mailbox.offline", true);
		Answer.until(() -> sync.syncExtras != null && sync.syncExtras.getBoolean("sync_force_extra"));
		assertEquals(Arrays.asList(SPAM, SPAM), Arrays.asList(rule.demo.messages.get("1").folder, rule.demo.messages.get("3").folder));
	}

	@Test
	public void addressBookAndContactsComeFromTheDevice() throws Exception {
		Answer<ProgressListener> progress = new Answer<>(ProgressListener.class);
		// Of the senders of messages "1" and "4", only Anna is in the device book; the progress
		// listener is expected to fire twice.
		assertEquals(Collections.singleton(ANNA), new HashSet<>(Answer.of(DataManager.GetSenderInAddressBookListener.class,
				a -> mDm.checkMailsSenderInAddressbook(mHolder, a, progress.listener, "1", "4")).<Collection<?>>arg(0)));
		Answer.until(() -> progress.calls == 2);
		assertEquals(Collections.singleton(ANNA), new HashSet<>(Answer.of(DataManager.GetSenderInAddressBookListener.class,
				a -> mDm.checkThreadsSenderInAddressbook(mHolder, a, progress.listener, rule.demo.messages.get("1").thread)).<Collection<?>>arg(0)));
		// The provider has a row for Anna and none for the team address; the listener's first
		// argument is false for Anna and true for the team address.
		assertEquals(false, Answer.of(DataManager.CheckEmailInAddressBookListener.class, a -> mDm.checkEmailInSystemAddressBook(ANNA, a)).args[0]);
		assertEquals(true, Answer.of(DataManager.CheckEmailInAddressBookListener.class, a -> mDm.checkEmailInSystemAddressBook("team@example.com", a)).args[0]);
		// Contacts come from the emails path, so Anna has no phone. The phone variant reads the
		// phones path, so Anna gains her number and Olga appears without an address.
		assertEquals("[Anna Petrova anna@example.com null]",
				describe(Answer.of(DataManager.GetContactsListener.class, a -> mDm.getContacts(mHolder, a)).arg(0)));
		assertEquals("[Anna Petrova anna@example.com +7 900, Olga null +7 901]",
				describe(Answer.of(DataManager.GetContactsListener.class, a -> mDm.getContactsWithPhones(mHolder, a)).arg(0)));
	}

	@Test
	public void suggestionsComeWithRecentSearches() throws Exception {
		mDm.saveRecentSearch(new RecentMailboxSearch(DEMO_LOGIN, "hiking", 5));
		Answer.until(() -> MailContentProvider.getDataBaseHelper(rule.app, MailContentProvider.AUTHORITY).getDao(RecentMailboxSearch.class).countOf() == 1);
		Answer<DataManager.GetSearchSuggestionsListener> suggested = Answer.of(DataManager.GetSearchSuggestionsListener.class, a -> mDm.getSearchSuggestion(mHolder, a));
		assertEquals("hiking", suggested.<List<RecentMailboxSearch>>arg(1).get(0).getQuery());
		assertTrue(suggested.<List<SearchSuggestion>>arg(0).stream().anyMatch(s -> s.getText().contains(ANNA)));
	}

	@Test
	public void replyIsSentSmartRepliesSuggestedAndTheAppShared() throws Exception {
		Answer.of(DataManager.OnCompleteListener.class, a -> mDm.replyMailMessage(mHolder, DEMO_LOGIN, "See you!", "1", a));
		// The reply is found on the server by its text, in folder 1.
		assertTrue(rule.demo.messages.values().stream().anyMatch(m -> m.text.equals("See you!") && m.folder == 1));
		assertEquals(Arrays.asList("Yes.", "No.", "Let me check."), Answer.of(DataManager.SmartReplyListener.class, a -> mDm.loadSmartReply("1", a)).args[0]);
		assertEquals("onSuccess", Answer.of(DataManager.ShareAppListener.class, a -> mDm.shareApp(mHolder, share("olga@example.com"), a)).method);
		// An invalid recipient reaches onError and no share is recorded, so the server logs
		// exactly one share.
		assertEquals("onError", Answer.of(DataManager.ShareAppListener.class, a -> mDm.shareApp(mHolder, share("not an address"), a)).method);
		assertEquals(1, rule.server.shares.sent.size());
	}

	private ShareAppCommand share(String to) {
		// Builds a share command on the current mailbox context, with a single recipient.
		return new ShareAppCommand(rule.app, new MailboxRequest(mDm.getMailboxContext()), "email", "invite", Collections.singletonList(to));
	}

	private static String describe(List<Contact> contacts) {
		// Renders each contact as "name email phone"; a missing field prints as "null".
		return contacts.stream().map(c -> c.getName() + " " + c.getEmail() + " " + c.getPhone()).collect(Collectors.toList()).toString();
	}

	/** Stand-in for the device's contacts (test only): Anna with an address and a phone, Olga with a phone. */
	public static class Contacts extends SyncAdapter.Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			String path = uri.getPath();
			if (path.startsWith("/data/emails/lookup/") && ANNA.equals(uri.getLastPathSegment())) {
				cursor.addRow(new Object[]{1});
			} else if (path.equals("/data/emails")) {
				cursor.addRow(new Object[]{"Anna Petrova", ANNA, 1});
			} else if (path.equals("/data/phones")) {
				cursor.addRow(new Object[]{"Anna Petrova", "+7 900", 1});
				cursor.addRow(new Object[]{"Olga", "+7 901", 2});
			}
			return cursor;
		}
	}
}
