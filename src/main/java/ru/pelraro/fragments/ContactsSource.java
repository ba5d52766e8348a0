package ru.pelraro.fragments;

import java.util.List;

import ru.pelraro.mailbox.content.contact.Contact;

/**
 * Where address suggestions come from.
 */
public interface ContactsSource {

	/** The contacts with an address, by name; empty when they can't be read. */
	List<Contact> getContacts();
}
