/*
 * Shows contacts in a multiple-choice row layout, and each row's check comes from the contact's
 * own selected flag. The adapter keeps references to the given contacts, so selectAll and
 * getSelectedContacts work on those same objects.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.contact.Contact;

/**
 * Contacts to choose from, each row checked while its contact is selected.
 */
public class ContactsAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<Contact> mContacts = new ArrayList<>();

    public ContactsAdapter(Context context) {
        mContext = context;
    }

    public void setContacts(List<Contact> contacts) {
        mContacts.clear();
        mContacts.addAll(contacts);
        notifyDataSetChanged();
    }

    public void clearContacts() {
        mContacts.clear();
        notifyDataSetChanged();
    }

    /**
     * Marks the contact objects themselves, so the caller's instances change too.
     */
    public void selectAll() {
        for (Contact contact : mContacts) {
            contact.setSelected(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns a new list in display order; it is empty when nothing is selected.
     */
    public List<Contact> getSelectedContacts() {
        List<Contact> selected = new ArrayList<>();
        for (Contact contact : mContacts) {
            if (contact.isSelected()) {
                selected.add(contact);
            }
        }
        return selected;
    }

    public Contact getContact(int position) {
        return mContacts.get(position);
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list is replaced.
        return position;
    }

    /** The name, with the address or phone after it. */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and only its text and check are set again.
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
        Contact contact = getContact(position);
        // The phone is used only when there is no email.
        String address = contact.getEmail() != null ? contact.getEmail() : contact.getPhone();
        // An empty or missing name shows the address alone; name N with phone P shows as N <P>.
        view.setText(contact.getName() == null || contact.getName().isEmpty() ? address : contact.getName() + " <" + address + ">");
        view.setChecked(contact.isSelected());
        return view;
    }
}
