/*
 * Shows thread representations as rows of one view type, the ordinal of THREAD; each row is a
 * MailHolder built with this adapter and bound to the base adapter's item at its position, so
 * threads and messages share one holder class.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.ViewGroup;

import ru.pelraro.fragments.adapter.items.AdapterItemType;
import ru.pelraro.mailbox.MailDataNotifier;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * The thread rows of a folder, each with its message count.
 */
public class ThreadsAdapter extends BaseMailMessagesAdapter<MailThreadRepresentation, BaseMailMessagesAdapter.MailHolder> {

    public ThreadsAdapter(Context context, MailDataNotifier notifier) {
        super(context, notifier);
    }

    /**
     * The same type for every position, so one holder kind serves the whole list.
     */
    @Override
    public int getItemViewType(int position) {
        return AdapterItemType.THREAD.ordinal();
    }

    @Override
    public MailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MailHolder(parent, this);
    }

    @Override
    public void onBindViewHolder(MailHolder holder, int position) {
        holder.bind(getItem(position), position);
    }
}
