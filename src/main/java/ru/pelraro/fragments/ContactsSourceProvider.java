/*
 * Gives a screen a ContactsSource that queries the device's e-mail contact rows on every
 * getContacts call. It keeps only the application context, so the source holds no reference to the
 * activity.
 */
package ru.pelraro.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.contact.Contact;

/**
 * Gives the contacts source of a screen: the addresses in the device's contacts, read while
 * READ_CONTACTS is granted.
 */
public class ContactsSourceProvider {

	private ContactsSourceProvider() {
	}

	public static ContactsSource get(Activity activity) {
		final Context context = activity.getApplicationContext();
		return new ContactsSource() {
			@Override
			public List<Contact> getContacts() {
				List<Contact> contacts = new ArrayList<>();
				// Without the permission no query runs and an empty list comes back; a null cursor
				// from the resolver gives the same empty result.
				Cursor cursor = Permission.READ_CONTACTS.isGranted(context) ? context.getContentResolver().query(Email.CONTENT_URI,
						new String[]{Email.DISPLAY_NAME_PRIMARY, Email.ADDRESS}, null, null, Email.DISPLAY_NAME_PRIMARY) : null;
				if (cursor != null) {
					try {
						while (cursor.moveToNext()) {
							// Column indexes follow the projection: 0 is the display name and 1 is
							// the address.
							contacts.add(new Contact(cursor.getString(0), cursor.getString(1), null));
						}
					} finally {
						cursor.close();
					}
				}
				return contacts;
			}
		};
	}
}
