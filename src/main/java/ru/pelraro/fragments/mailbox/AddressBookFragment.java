package ru.pelraro.fragments.mailbox;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.mailbox.content.contact.Contact;

/**
 * The address book screen; for now only the contacts it keeps loaded for each account.
 */
public class AddressBookFragment {
	private static final Map<String, List<Contact>> sContacts = new ConcurrentHashMap<>();

	public static void clearCache(String login) {
		sContacts.remove(login);
	}
}
