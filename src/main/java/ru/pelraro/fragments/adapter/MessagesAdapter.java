/*
 * Shows mail messages as rows of one view type, the ordinal of MAIL, so each row is built as a
 * MailHolder that holds this adapter and is bound to the item the base adapter returns for its
 * position.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.ViewGroup;

import ru.pelraro.fragments.adapter.items.AdapterItemType;
import ru.pelraro.mailbox.MailDataNotifier;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * The message rows of a folder.
 */
public class MessagesAdapter extends BaseMailMessagesAdapter<MailMessage, BaseMailMessagesAdapter.MailHolder> {

    public MessagesAdapter(Context context, MailDataNotifier notifier) {
        super(context, notifier);
    }

    /**
     * For subclasses that take no notifier; the base adapter is handed null in its place.
     */
    protected MessagesAdapter(Context context) {
        super(context, null);
    }

    @Override
    public int getItemViewType(int position) {
        return AdapterItemType.MAIL.ordinal();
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
