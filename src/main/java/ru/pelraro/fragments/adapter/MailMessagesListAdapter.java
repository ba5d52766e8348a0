/*
 * Shows message, thread and meta-thread items from the base adapter's list and picks the row kind
 * by each item's class. Meta threads get a MetaThreadHolder tied to the listener given here;
 * messages and threads share MailHolder.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import ru.pelraro.fragments.adapter.items.AdapterItemType;
import ru.pelraro.fragments.adapter.metathreads.MetaThreadListener;
import ru.pelraro.fragments.adapter.metathreads.MetaThreadsAdapter;
import ru.pelraro.mailbox.MailDataNotifier;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * One folder as a mixed list: message, thread and meta-thread rows in the order given.
 */
public class MailMessagesListAdapter extends BaseMailMessagesAdapter<MailListItem<?>, RecyclerView.ViewHolder> {

    private final MetaThreadListener mMetaThreadListener;

    public MailMessagesListAdapter(Context context, MailDataNotifier notifier, MetaThreadListener metaThreadListener) {
        super(context, notifier);
        mMetaThreadListener = metaThreadListener;
    }

    @Override
    public int getItemViewType(int position) {
        MailListItem<?> item = getItem(position);
        // Anything that is neither a meta thread nor a message is taken as a thread.
        return (item instanceof MetaThread ? AdapterItemType.META_THREAD
                : item instanceof MailMessage ? AdapterItemType.MAIL : AdapterItemType.THREAD).ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // MAIL and THREAD both create a MailHolder, which tells the two apart when bound.
        return viewType == AdapterItemType.META_THREAD.ordinal()
                ? new MetaThreadsAdapter.MetaThreadHolder(parent, mMetaThreadListener) : new MailHolder(parent, this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding follows the holder's class rather than the view type, so a MetaThreadHolder
        // expects the item at that position to be a MetaThread.
        if (holder instanceof MailHolder) {
            ((MailHolder) holder).bind(getItem(position), position);
        } else {
            ((MetaThreadsAdapter.MetaThreadHolder) holder).bind((MetaThread) getItem(position));
        }
    }
}
