/*
 * Email version of the share chooser. A KindLoader reads the display name and one value column
 * from a contacts data table, and createShareCommand turns the chosen contacts into a
 * ShareAppCommand on the channel from getChannel. The table, column, channel and header label are
 * overridable methods, which is how RegShareSmsChooserFragment reuses all of this with phone
 * numbers. KindLoader decides whether a value is an email by comparing its column with
 * Email.ADDRESS.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.content.Loader;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.cmd.server.ShareAppCommand;
import ru.pelraro.mailbox.content.contact.Contact;

/**
 * Invites friends to the app by email: the addresses in the device's contacts to choose from.
 */
public class RegShareEmailChooserFragment extends RegShareChooserFragment {

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// id and args are ignored; the table and column come from the overridable getters when the
		// loader is created.
		return new KindLoader(getActivity().getApplicationContext(), getKindUri(), getKindColumn());
	}

	/** The contacts data table of the kind of address and its value column. */
	protected Uri getKindUri() {
		return Email.CONTENT_URI;
	}

	protected String getKindColumn() {
		return Email.ADDRESS;
	}

	protected String getChannel() {
		return "email";
	}

	@Override
	protected String getHeaderLabel() {
		String label = getActivity().getIntent().getStringExtra(getString(R.string.extra_email_fragment_label_key));
		// A label passed in the activity's intent overrides the default one.
		return label != null ? label : getString(R.string.reg_share_email_label);
	}

	/** The base shows this text when sending fails. */
	@Override
	protected int getShareErrorTextId() {
		return R.string.reg_share_send_error;
	}

	@Override
	protected AsyncCommand createShareCommand(List<Contact> contacts) {
		List<String> to = new ArrayList<>();
		for (Contact contact : contacts) {
			// The email is taken when present, otherwise the phone, so one list serves both
			// channels.
			to.add(contact.getEmail() != null ? contact.getEmail() : contact.getPhone());
		}
		return new ShareAppCommand(getActivity().getApplicationContext(), new MailboxRequest(getMailboxContext()), getChannel(), getMessageType(), to);
	}

	/** The contacts with a value of one kind (address or phone), by name. */
	private static class KindLoader extends ContactsLoader {
		private final Uri mUri;
		private final String mColumn;

		KindLoader(Context context, Uri uri, String column) {
			super(context);
			mUri = uri;
			mColumn = column;
		}

		@Override
		protected String getSortOrder() {
			// Rows come ordered by primary display name.
			return Email.DISPLAY_NAME_PRIMARY;
		}

		@Override
		protected String getSelection() {
			// No selection means every row of the data table is read and each row becomes a
			// contact, so a person with two addresses yields two contacts.
			return null;
		}

		@Override
		protected String[] getProjection() {
			return new String[]{Email.DISPLAY_NAME_PRIMARY, mColumn};
		}

		@Override
		protected Collection<Contact> readContacts(Cursor cursor) {
			List<Contact> contacts = new ArrayList<>();
			// Email only when the column is Email.ADDRESS; any other column, such as Phone.NUMBER,
			// fills the phone slot instead.
			boolean email = Email.ADDRESS.equals(mColumn);
			while (cursor.moveToNext()) {
				// Column indexes follow getProjection: 0 is the name and 1 is the value.
				contacts.add(new Contact(cursor.getString(0), email ? cursor.getString(1) : null, email ? null : cursor.getString(1)));
			}
			return contacts;
		}

		@Override
		protected Uri getUri() {
			return mUri;
		}
	}
}
