/*
 * Queries the contacts provider twice, phones first and then email addresses, each ordered by
 * display name and optionally limited to starred contacts. It joins the two by contact id. Each
 * address row becomes a Contact with the first phone found for that person, and people with phones
 * but no address follow in name order. The list is cut to the limit only after both parts are
 * joined.
 */
package ru.pelraro.mailbox.cmd;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;

/**
 * Reads the device's contacts by name: one Contact per address, with the person's phone when
 * phones are asked for, then the people who have a phone but no address. Without READ_CONTACTS
 * the list is empty.
 */
public class GetContactsCmd extends AsyncCommand<GetContactsCmd.Params, List<Contact>> {
	private final Context mContext;

	public GetContactsCmd(Context context, Params params) {
		super(params);
		mContext = context;
	}

	@Override
	protected List<Contact> onExecute(CommandContext context) {
		List<Contact> contacts = new ArrayList<>();
		// Checked before any query, since querying the provider without this permission throws a
		// SecurityException.
		if (!Permission.READ_CONTACTS.isGranted(mContext)) {
			return contacts;
		}
		Params params = getParams();
		// The same selection goes to both queries, so phones and addresses are filtered alike.
		String selection = params.mStarredOnly ? Email.STARRED + "=1" : null;
		Map<Long, String[]> phones = new LinkedHashMap<>();
		if (params.mWithPhones) {
			// Phones are read first so the address loop can look them up. Without withPhones the
			// map stays empty, every Contact has a null phone, and no phone-only people are added.
			read(Phone.CONTENT_URI, Phone.NUMBER, selection, phones);
		}
		Map<Long, String[]> emails = new LinkedHashMap<>();
		for (String[] row : read(Email.CONTENT_URI, Email.ADDRESS, selection, emails)) {
			// row[2] is the contact id as text and is parsed back to match the map's Long keys. A
			// person with two addresses gets two Contacts with the same phone.
			String[] phone = phones.get(Long.valueOf(row[2]));
			contacts.add(new Contact(row[0], row[1], phone == null ? null : phone[1]));
		}
		for (Map.Entry<Long, String[]> phone : phones.entrySet()) {
			// The emails map holds every contact id that has an address, so only people with a
			// phone and no address are added here.
			if (!emails.containsKey(phone.getKey())) {
				contacts.add(new Contact(phone.getValue()[0], null, phone.getValue()[1]));
			}
		}
		// A limit of 3 with 5 contacts returns the first 3 in a new list. A limit of 0 or less, or
		// a list already short enough, is returned whole. Address contacts come first, so
		// phone-only people are cut first.
		return params.mLimit > 0 && contacts.size() > params.mLimit ? new ArrayList<>(contacts.subList(0, params.mLimit)) : contacts;
	}

	/** The rows {name, value, contact id} of uri; firstByContact gets each contact's first row. */
	private List<String[]> read(Uri uri, String valueColumn, String selection, Map<Long, String[]> firstByContact) {
		List<String[]> rows = new ArrayList<>();
		ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = resolver.query(uri, new String[]{Email.DISPLAY_NAME_PRIMARY, valueColumn, Email.CONTACT_ID}, selection, null,
				Email.DISPLAY_NAME_PRIMARY);
		// A null cursor gives no rows rather than an error.
		if (cursor == null) {
			return rows;
		}
		try {
			while (cursor.moveToNext()) {
				String[] row = {cursor.getString(0), cursor.getString(1), cursor.getString(2)};
				rows.add(row);
				// Only a contact's first row is kept; with rows ordered by name, that is the value
				// later joined into a Contact.
				if (!firstByContact.containsKey(cursor.getLong(2))) {
					firstByContact.put(cursor.getLong(2), row);
				}
			}
		} finally {
			// Closing in finally frees the cursor even when reading a row throws.
			cursor.close();
		}
		return rows;
	}

	public static class Params {
		private final int mLimit;
		private final boolean mStarredOnly;
		private final boolean mWithPhones;

		/** limit 0 for all. */
		public Params(int limit, boolean starredOnly, boolean withPhones) {
			mLimit = limit;
			mStarredOnly = starredOnly;
			mWithPhones = withPhones;
		}
	}
}
