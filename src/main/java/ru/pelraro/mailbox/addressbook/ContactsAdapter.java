/*
 * The constructor builds the suggestion strings once, keeps them in mAll as the unfiltered source
 * and shows them all. On each change of the typed text, the filter searches mAll and replaces the
 * adapter's shown items with the matches. As with any Filter, performFiltering runs on a worker
 * thread and publishResults on the UI thread.
 */
package ru.pelraro.mailbox.addressbook;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.pelraro.mailbox.content.contact.Contact;

/**
 * Address suggestions for a recipient field: "Name <address>" of each contact with an address,
 * those whose name or address contains what is typed.
 */
public class ContactsAdapter extends ArrayAdapter<String> {

    /**
     * Filtering never changes this list, so each pass searches every contact rather than the
     * previous matches.
     */
    private final List<String> mAll = new ArrayList<>();

    public ContactsAdapter(Context context, List<Contact> contacts) {
        super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
        for (Contact contact : contacts) {
            if (contact.getEmail() != null) {
                mAll.add(contact.getName() == null || contact.getName().isEmpty() ? contact.getEmail()
                        : contact.getName() + " <" + contact.getEmail() + ">");
            }
        }
        addAll(mAll);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence typed) {
                // Null or blank input becomes "", which every suggestion contains, so all of mAll
                // is shown; matching ignores case.
                String part = typed == null ? "" : typed.toString().trim().toLowerCase(Locale.ROOT);
                List<String> found = new ArrayList<>();
                for (String suggestion : mAll) {
                    if (suggestion.toLowerCase(Locale.ROOT).contains(part)) {
                        found.add(suggestion);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence typed, FilterResults results) {
                // Notifying is switched off so that clear and addAll do not each redraw; the
                // single notifyDataSetChanged then redraws once and turns notify-on-change back
                // on.
                setNotifyOnChange(false);
                clear();
                addAll((List<String>) results.values);
                notifyDataSetChanged();
            }
        };
    }
}
