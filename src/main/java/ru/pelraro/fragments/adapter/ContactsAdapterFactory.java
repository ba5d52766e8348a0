package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.text.TextUtils;

import ru.pelraro.fragments.ContactsSource;
import ru.pelraro.mailbox.addressbook.ContactsAdapter;

/**
 * Makes the address suggestions of a recipient field.
 */
public class ContactsAdapterFactory {

	private ContactsAdapterFactory() {
	}

	/** The source's contacts, filtered at once by what is typed already (prefix). */
	public static ContactsAdapter create(Context context, ContactsSource source, String prefix) {
		ContactsAdapter adapter = new ContactsAdapter(context, source.getContacts());
		if (!TextUtils.isEmpty(prefix)) {
			adapter.getFilter().filter(prefix);
		}
		return adapter;
	}
}
