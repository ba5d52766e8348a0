/*
 * Each sync request builds a mailbox context for the account by its name and picks its work by
 * authority. Every server or database command goes through the request arbiter and is waited on
 * for at most a minute. A status that is not OK, or any exception including a timeout, adds one to
 * the I/O error count of the SyncResult. Contacts are written as a single batch of operations on
 * the device's contacts provider.
 */
package ru.pelraro.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ru.pelraro.CommandFactory;
import ru.pelraro.MailPagingConfig;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.metathreads.SyncLocalMetaThreadOptionCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.GetUserDataCommand;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.AppSettingsSync;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The app's sync adapter: runs the syncs that the app asks Android for. For the offline authority
 * the account's mail sync of the folder the extras name (new mail and folders, offline changes
 * sent), for the contacts authority the account's address book from the server into the device's
 * contacts, for the settings authority the settings the app keeps with the server.
 */
@LogConfig(logTag = "SyncAdapter")
public class SyncAdapter extends AbstractThreadedSyncAdapter {
	private static final Log LOG = Log.getLog(SyncAdapter.class);

	public SyncAdapter(Context context) {
		// autoInitialize is true, so initialization requests mark the account syncable without a
		// call to onPerformSync.
		super(context, true);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		CommonDataManager dm = CommonDataManager.from(getContext());
		MailboxContext mailbox = new BaseMailboxContext(dm.getAccount(account.name));
		try {
			CommandStatus<?> status;
			if ("com.my.mailbox.contacts".equals(authority)) {
				status = execute(new GetContactsCommand(getContext(), new ServerCommandEmailParams(mailbox)));
				if (ServerCommand.statusOK(status)) {
					// Nothing is saved unless the command succeeded; a missing contacts array
					// gives null data, which fails in saveContacts and ends in the catch below.
					saveContacts(account, (JSONArray) status.getData());
				}
			} else if (AppSettingsSync.AUTHORITY.equals(authority)) {
				status = execute(new GetUserDataCommand(getContext(), new ServerCommandEmailParams(mailbox)));
				if (ServerCommand.statusOK(status)) {
					GetUserDataCommand.UserData data = (GetUserDataCommand.UserData) status.getData();
					// The threads setting is written only when the server's value differs from the
					// local one.
					if (ThreadPreferenceActivity.isThreadsEnabled(getContext(), account.name) != data.isThreadsEnabled()) {
						dm.setThreadsEnable(account.name, data.isThreadsEnabled(), null);
					}
					dm.setAcceptReceiveNewsletters(account.name, data.isAgreeReceiveNewsletters());
					// The meta-threads command's result is not checked; the status judged below
					// stays the user-data one.
					execute(new SyncLocalMetaThreadOptionCommand(getContext(), new SyncLocalMetaThreadOptionCommand.Params(account.name, data.isMetaThreadsEnabled())));
				}
			} else {
				// The folder comes from the sync_folder_extra extra, the inbox when absent, and
				// the chunk size from the paging configuration; sync_force_extra is false when
				// absent.
				LoadMailsParams<Long> params = new LoadMailsParams<>(mailbox, extras.getLong("sync_folder_extra", MailBoxFolder.FOLDER_ID_INBOX), 0, MailPagingConfig.from(getContext()).getChunkSize(), 0,
						extras.getBoolean("sync_force_extra"), false, false);
				status = (CommandStatus<?>) execute(CommandFactory.from(getContext()).withInitiator(RequestInitiator.BACKGROUND).createLoadMailsCommand(params));
			}
			// Checked once for whichever branch ran, so a failed contacts or settings fetch counts
			// here as well as a failed mail load.
			if (!ServerCommand.statusOK(status)) {
				syncResult.stats.numIoExceptions++;
			}
		} catch (Exception e) {
			// Timeouts, JSON errors and a failed batch all land here, logged and counted as one
			// I/O error.
			LOG.w("Sync of " + authority + " failed", e);
			syncResult.stats.numIoExceptions++;
		}
	}

	private <R> R execute(AsyncCommand<?, R> command) throws Exception {
		// Blocks the sync thread until the arbiter finishes the command; after one minute get
		// throws TimeoutException.
		return command.execute(RequestArbiter.from(getContext())).get(1, TimeUnit.MINUTES);
	}

	/** The account's raw contacts on the device are replaced by the server's. */
	private void saveContacts(Account account, JSONArray contacts) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		// The delete is the first operation, so the account's old raw contacts go before the new
		// rows are inserted; an empty array leaves the account with none.
		ops.add(ContentProviderOperation.newDelete(RawContacts.CONTENT_URI).withSelection(RawContacts.ACCOUNT_NAME + "=? AND "
				+ RawContacts.ACCOUNT_TYPE + "=?", new String[]{account.name, account.type}).build());
		for (int i = 0; i < contacts.length(); i++) {
			JSONObject contact = contacts.getJSONObject(i);
			// raw is the index the RawContacts insert will have, which the two data rows point
			// back to for its new id: with the delete at 0, the first contact's insert is at 1 and
			// its rows at 2 and 3, the second contact's insert at 4.
			int raw = ops.size();
			ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_NAME, account.name)
					.withValue(RawContacts.ACCOUNT_TYPE, account.type).build());
			// contact.getString throws when a name or email is absent, which happens before
			// applyBatch, so no operation of the batch runs.
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, raw)
					.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, contact.getString("name")).build());
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, raw)
					.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, contact.getString("email")).build());
		}
		getContext().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	/** The account's address book on the server: {name, email} each. */
	private static class GetContactsCommand extends ServerCommand<ServerCommandEmailParams, JSONArray> {

		GetContactsCommand(Context context, ServerCommandEmailParams params) {
			super(context, params);
		}

		@Override
		protected String getMethod() {
			return "contacts";
		}

		@Override
		protected JSONArray onPostExecuteRequest(NetworkCommand.Response response) {
			// optJSONArray gives null when the body has no contacts array.
			return response.getBody().optJSONArray("contacts");
		}
	}

	/** The service that hands Android the adapter, for the offline authority; the others below for theirs. */
	public static class Service extends android.app.Service {
		private SyncAdapter mAdapter;

		@Override
		public IBinder onBind(Intent intent) {
			// One adapter per service instance, made on the first bind and handed out on every
			// later one.
			if (mAdapter == null) {
				mAdapter = new SyncAdapter(getApplicationContext());
			}
			return mAdapter.getSyncAdapterBinder();
		}
	}

	/**
	 * Binds the same way as Service, with an adapter of its own.
	 */
	public static class ContactsService extends Service {
	}

	public static class SettingsService extends Service {
	}

	/** The authorities' content provider, which Android asks for and nothing reads: the data is in the app's database. */
	public static class Provider extends ContentProvider {

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query returns null and every write changes nothing.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
