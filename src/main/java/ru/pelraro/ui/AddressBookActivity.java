/*
 * Builds one text row per contact from the contacts source in a plain ListView; a tap finishes the
 * activity with RESULT_OK.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.ContactsSourceProvider;
import ru.pelraro.mailbox.content.contact.Contact;

/**
 * The address book: the contacts with an address; a tapped one is the answer, its address in the
 * "contact_email" extra.
 */
public class AddressBookActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Held final so the click listener reads the same list the rows came from.
		final List<Contact> contacts = ContactsSourceProvider.get(this).getContacts();
		List<String> rows = new ArrayList<>();
		for (Contact contact : contacts) {
			// A null name shows the address alone; otherwise the row reads Name <address>, an
			// empty name included.
			rows.add(contact.getName() == null ? contact.getEmail() : contact.getName() + " <" + contact.getEmail() + ">");
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// rows was built in the order of contacts, so the tapped position indexes the same
				// contact.
				setResult(Activity.RESULT_OK, new Intent().putExtra("contact_email", contacts.get(position).getEmail()));
				finish();
			}
		});
		setContentView(list);
	}
}
