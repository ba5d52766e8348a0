package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import ru.pelraro.mailbox.content.Permission;

/**
 * Looks an address up in the device's contacts. A contact found outside the visible groups (one
 * the system collected, not one the user keeps) counts as new. Without READ_CONTACTS nothing is
 * found.
 */
public class CheckEmailInAddressBookCommand extends AsyncCommand<String, CheckEmailInAddressBookCommand.Result> {
	private final Context mContext;

	public CheckEmailInAddressBookCommand(Context context, String email) {
		super(email);
		mContext = context;
	}

	@Override
	protected Result onExecute(CommandContext context) {
		return find(mContext, getParams());
	}

	static Result find(Context context, String email) {
		if (email == null || !Permission.READ_CONTACTS.isGranted(context)) {
			return new Result(false, false);
		}
		Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email));
		Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.CommonDataKinds.Email.IN_VISIBLE_GROUP}, null, null, null);
		if (cursor == null) {
			return new Result(false, false);
		}
		try {
			boolean found = cursor.moveToFirst();
			return new Result(found, found && cursor.getInt(0) == 0);
		} finally {
			cursor.close();
		}
	}

	public static class Result {
		private final boolean mFound;
		private final boolean mNewContact;

		public Result(boolean found, boolean newContact) {
			mFound = found;
			mNewContact = newContact;
		}

		public boolean isFound() {
			return mFound;
		}

		public boolean isNewContact() {
			return mNewContact;
		}
	}
}
