package ru.pelraro.fragments.adapter;

import android.content.Context;

/**
 * The messages found by a search.
 */
public class SearchMessagesAdapter extends MessagesAdapter {

    public SearchMessagesAdapter(Context context) {
        super(context);
    }
}
