/*
 * Runs the app's sync adapter as Android would for the demo account. A test first makes the app
 * request a sync for an authority. sync() then waits for the extras Robolectric recorded for that
 * request, runs onPerformSync on a separate thread and fails if the SyncResult reports an error.
 * Each test starts on a loaded inbox through started(), changes the server's demo account, syncs,
 * and checks the open list, the folder cache, the in-memory contacts provider or the account
 * settings.
 */
package ru.pelraro.sync;

import android.Manifest;
import android.accounts.Account;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mailserver.Launcher;
import mailserver.MailServer;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.ContactsSourceProvider;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.content.impl.AppSettingsSync;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.ScreenTestBase;
import ru.pelraro.ui.SlideStackActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The syncs the app asks Android for, each run as Android would run the app's sync adapter, with
 * the app started on the inbox.
 */
public class SyncAdapterTest extends ScreenTestBase {
	/**
	 * The account whose sync status sync() reads and which onPerformSync receives. Its name and
	 * type must match those of the app's sync request, or the status sync() polls is not the one
	 * the request fills.
	 */
	private final Account mAccount = new Account(MailServer.DEMO_LOGIN, Authenticator.ACCOUNT_TYPE);

	@Test
	public void offlineSyncBringsNewMailAndFoldersToTheOpenInbox() throws Exception {
		SlideStackActivity activity = started();
		mServer.addMessage(mDemo, MailServer.INBOX, null, "Bob <bob@example.com>", MailServer.DEMO_LOGIN, "Lunch", "At noon?", 1800000000000L);
		mServer.addFolder(mDemo, "Trips");
		// The request must come before sync(), because it fills the syncExtras that sync() waits
		// for.
		dm().requestUrgentSync("com.my.mailbox.offline");
		sync("com.my.mailbox.offline");
		// The new message must appear at the top of the already open list without any refresh from
		// the test, and the new folder must reach the folder cache.
		Launcher.await(() -> rows(activity).get(0).contains("Lunch"));
		assertTrue(dm().getCache().getFoldersCache().getAll().stream().anyMatch(f -> f.getName().equals("Trips")));
	}

	@Test
	public void removedSpamLeavesTheOpenListAfterItsSync() throws Exception {
		SlideStackActivity activity = started();
		// No explicit sync request here: sync() can only proceed once removeSpamMessages has
		// itself requested the offline sync. The list must then shrink from three rows to the
		// single welcome row with no refresh from the test.
		dm().removeSpamMessages(Collections.singletonList("1"), Collections.<String>emptyList(), false);
		sync("com.my.mailbox.offline");
		Launcher.await(() -> rows(activity).size() == 1);
		assertTrue(rows(activity).get(0).contains("Welcome to your mailbox"));
	}

	@Test
	public void contactsAndSettingsComeFromTheServer() throws Exception {
		SlideStackActivity activity = started();
		// The permission and the in-memory contacts provider are set up before the contacts sync
		// runs. The sync writes the server's contacts into that provider, and
		// ContactsSourceProvider reads them back from it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
		mDemo.contacts.add(new JSONObject().put("name", "Olga").put("email", "olga@example.com"));
		dm().requestUrgentSync("com.my.mailbox.contacts");
		sync("com.my.mailbox.contacts");
		// reduce joins every "name email" pair with no separator, so any extra or duplicated
		// contact would change the string and fail the check.
		assertEquals("Olga olga@example.com", ContactsSourceProvider.get(activity).getContacts().stream()
				.map(c -> c.getName() + " " + c.getEmail()).reduce("", String::concat));

		// The settings sync must carry agreeReceiveNewsletters into isAcceptReceiveNewsletters and
		// helper_1 into the account's thread preference.
		mDemo.profile.put("helper_1", true).put("agreeReceiveNewsletters", true);
		dm().requestSettingsSync();
		sync(AppSettingsSync.AUTHORITY);
		assertTrue(dm().isAcceptReceiveNewsletters(MailServer.DEMO_LOGIN));
		// The thread preference is awaited instead of asserted at once, which allows it to be
		// applied after onPerformSync has returned.
		Launcher.await(() -> ThreadPreferenceActivity.isThreadsEnabled(activity, MailServer.DEMO_LOGIN));
	}

	/**
	 * Opens the launcher with threads off and waits for the demo account's three seeded inbox
	 * rows, so each test begins from a loaded list.
	 */
	private SlideStackActivity started() throws Exception {
		SlideStackActivity activity = start(SlideStackActivity.class, false);
		Launcher.await(() -> rows(activity).size() == 3);
		return activity;
	}

	private static CommonDataManager dm() {
		return CommonDataManager.from(RuntimeEnvironment.getApplication());
	}

	/** Android's part: once the app has asked for the sync, the adapter runs it on a thread of its own. */
	private void sync(String authority) throws Exception {
		// With create set to true, getStatus gives a status record even before any request, so the
		// lambda can poll that same object until the app's request sets syncExtras.
		ShadowContentResolver.Status status = ShadowContentResolver.getStatus(mAccount, authority, true);
		Launcher.await(() -> status.syncExtras != null);
		SyncResult result = new SyncResult();
		// The provider client is passed as null, and the same SyncResult is shared with the test
		// thread to collect errors.
		Thread thread = new Thread(() -> new SyncAdapter(RuntimeEnvironment.getApplication()).onPerformSync(mAccount, status.syncExtras, authority, null, result));
		thread.start();
		// The result is read only after the thread has ended, so hasError sees everything the run
		// recorded.
		Launcher.await(() -> !thread.isAlive());
		assertFalse(result.hasError());
	}

	/** Stand-in for the device's contacts (test only): raw contacts with a name and an address each. */
	public static class Contacts extends SyncAdapter.Provider {
		/**
		 * Holds every row inserted under the /data path, in insertion order; inserts on other
		 * paths are only counted.
		 */
		private final List<ContentValues> mData = new ArrayList<>();
		/**
		 * One counter numbers the URIs returned by every insert, on any path, starting at 1.
		 */
		private int mRawContacts;

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			if (uri.getPath().equals("/data")) {
				mData.add(values);
			}
			// The first insert returns the given URI with /1 appended, the second with /2, and so
			// on. A caller can use that last segment as a raw contact id.
			return Uri.withAppendedPath(uri, String.valueOf(++mRawContacts));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// First pass: maps each raw contact id to the DATA1 of its first data row. merge keeps
			// the existing value, so a later row for the same contact (its email) does not replace
			// the name that was inserted first.
			Map<Long, String> names = new HashMap<>();
			MatrixCursor cursor = new MatrixCursor(projection);
			for (ContentValues row : mData) {
				names.merge(row.getAsLong(Data.RAW_CONTACT_ID), row.getAsString(Data.DATA1), (a, b) -> a);
			}
			for (ContentValues row : mData) {
				// Only email rows, and only for queries on /data/emails, become rows of the form
				// [name, address]. MatrixCursor rejects a row whose length differs from the
				// projection, so the caller must ask for exactly two columns in that order.
				if (Email.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE)) && uri.getPath().equals("/data/emails")) {
					cursor.addRow(new Object[]{names.get(row.getAsLong(Data.RAW_CONTACT_ID)), row.getAsString(Email.ADDRESS)});
				}
			}
			return cursor;
		}
	}
}
