/*
 * Keeps the list items in the adapter's own list; subclasses pick view types and holders. setItems
 * and addItems change the list, report the change to RecyclerView observers, then tell the
 * notifier. onDataChanged, the DataObserver side, binds every row again. MailHolder binds a
 * message or a thread and remembers its position, so a click comes back through onItemClick to the
 * listener with the item at that position.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.DataObserver;
import ru.pelraro.mailbox.MailDataNotifier;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Base of the mail list adapters: keeps the items a list shows, binds a message or thread row and
 * hands row clicks to the listener. New items are a data change of the screen: the notifier, if
 * any, tells its observers; such a change binds the rows again.
 */
public abstract class BaseMailMessagesAdapter<T extends MailListItem<?>, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> implements DataObserver {

    @Nullable
    private final MailDataNotifier mNotifier;
    /**
     * Owned by the adapter; changes made through getItems() are not reported to observers.
     */
    private final List<T> mItems = new ArrayList<>();
    @Nullable
    private MailItemListener mListener;

    protected BaseMailMessagesAdapter(Context context, @Nullable MailDataNotifier notifier) {
        mNotifier = notifier;
    }

    public void setMailItemListener(@Nullable MailItemListener listener) {
        mListener = listener;
    }

    /** The adapter's own list, not a copy. */
    public List<T> getItems() {
        return mItems;
    }

    public T getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Copies the given items, so later changes to the caller's list don't show. The observers hear
     * of the change before the notifier does.
     */
    public void setItems(List<T> items) {
        mItems.clear();
        mItems.addAll(items);
        notifyDataSetChanged();
        notifyDataSource();
    }

    public void addItems(List<T> items) {
        // The old size is the first new position: with 20 items and 5 added, the range inserted
        // starts at 20 with a count of 5.
        int start = mItems.size();
        mItems.addAll(items);
        notifyItemRangeInserted(start, items.size());
        notifyDataSource();
    }

    private void notifyDataSource() {
        // Without a notifier, only this adapter's observers learn of the change.
        if (mNotifier != null) {
            mNotifier.notifyDataChanged();
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /** The shown folder can't be opened now, so its rows go. */
    public void onAccessDenied() {
        setItems(Collections.<T>emptyList());
    }

    @Override
    public void onDataChanged() {
        // Called on a data change of the screen; every row is bound again from the current items.
        notifyDataSetChanged();
    }

    void onItemClick(int position) {
        // The position saved at bind can be out of date once the items change, so a position
        // outside the list reports no click.
        if (mListener != null && position >= 0 && position < mItems.size()) {
            mListener.onMailItemClick(mItems.get(position), position);
        }
    }

    public interface MailItemListener {
        void onMailItemClick(MailListItem<?> item, int position);
    }

    /**
     * A message or thread row: sender, subject, snippet, date, unread and flag markers, and the
     * message count of a thread.
     */
    public static class MailHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final BaseMailMessagesAdapter<?, ?> mAdapter;
        private final TextView mSender;
        private final TextView mSubject;
        private final TextView mSnippet;
        private final TextView mDate;
        private final TextView mCount;
        private final View mUnread;
        private final View mFlag;
        /**
         * The position from the last bind, used when the row is clicked.
         */
        private int mPosition;

        public MailHolder(ViewGroup parent, BaseMailMessagesAdapter<?, ?> adapter) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.mail_list_item, parent, false));
            mAdapter = adapter;
            mSender = (TextView) itemView.findViewById(R.id.sender);
            mSubject = (TextView) itemView.findViewById(R.id.subject);
            mSnippet = (TextView) itemView.findViewById(R.id.snippet);
            mDate = (TextView) itemView.findViewById(R.id.date);
            mCount = (TextView) itemView.findViewById(R.id.count);
            mUnread = itemView.findViewById(R.id.unread);
            mFlag = itemView.findViewById(R.id.flag);
            // The holder itself handles clicks and forwards them with its saved position.
            itemView.setOnClickListener(this);
        }

        public void bind(MailListItem<?> item, int position) {
            mPosition = position;
            // Any item that is not a thread is cast to MailMessage, so only these two kinds may
            // reach this holder.
            if (item instanceof MailThreadRepresentation) {
                MailThreadRepresentation thread = (MailThreadRepresentation) item;
                bind(thread.getFrom(), thread.getSubject(), thread.getSnippet(), thread.getDate(), thread.isUnread(), thread.isFlagged());
                mCount.setText(String.valueOf(thread.getMessagesCount()));
                // A thread of one message shows no count, like a single message.
                mCount.setVisibility(thread.getMessagesCount() > 1 ? View.VISIBLE : View.GONE);
            } else {
                MailMessage message = (MailMessage) item;
                bind(message.getFrom(), message.getSubject(), message.getSnippet(), message.getDate(), message.isUnread(), message.isFlagged());
                mCount.setVisibility(View.GONE);
            }
        }

        private void bind(String from, String subject, String snippet, long date, boolean unread, boolean flagged) {
            mSender.setText(from);
            mSubject.setText(subject);
            mSnippet.setText(snippet);
            // Dates from today show the time only; other dates show the day with an abbreviated
            // month.
            mDate.setText(DateUtils.formatDateTime(itemView.getContext(), date,
                    DateUtils.isToday(date) ? DateUtils.FORMAT_SHOW_TIME : DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
            // INVISIBLE keeps the unread marker's space so that rows line up; the flag uses GONE
            // and frees its space.
            mUnread.setVisibility(unread ? View.VISIBLE : View.INVISIBLE);
            mFlag.setVisibility(flagged ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            mAdapter.onItemClick(mPosition);
        }
    }
}
