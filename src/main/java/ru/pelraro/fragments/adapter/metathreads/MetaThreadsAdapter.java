/*
 * Lists the account's meta threads and reloads them on each data change: outside an incoming
 * folder the list is emptied, otherwise the meta thread manager's result is observed on the main
 * thread and replaces the list. Each row's holder forwards taps and quick actions to the one
 * MetaThreadListener and keeps its action panel's visibility, so opening the panel reports
 * onActionsOpened and closing reports onActionsClosed only when the panel was showing. The holder
 * remembers the item it shows so a reused row closes the panel of its previous meta thread.
 */
package ru.pelraro.fragments.adapter.metathreads;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.Collections;
import java.util.List;

import ru.pelraro.fragments.adapter.items.AdapterItemType;
import ru.pelraro.mailbox.DataObserver;
import ru.pelraro.mailbox.MailDataNotifier;
import ru.pelraro.mailbox.arbiter.ResultListener;
import ru.pelraro.mailbox.cmd.ExecutorSelectors;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * The account's meta threads above the inbox list, read again whenever the screen's data changes
 * (its notifier tells). Other folders show none.
 */
public class MetaThreadsAdapter extends RecyclerView.Adapter<MetaThreadsAdapter.MetaThreadHolder> implements DataObserver {

    private final Context mContext;
    private final MetaThreadListener mListener;
    /**
     * Starts empty, so getItemCount is 0 until the first result arrives.
     */
    private List<MetaThread> mItems = Collections.emptyList();

    public MetaThreadsAdapter(Context context, MetaThreadListener listener) {
        mContext = context;
        mListener = listener;
    }

    /** Starts showing the meta threads for the screen whose notifier this is. */
    public void attach(MailDataNotifier notifier) {
        // The notifier is not stored; the list is loaded at once for the current folder.
        onDataChanged();
    }

    public void setDataNotifier(MailDataNotifier notifier) {
        attach(notifier);
    }

    @Override
    public void onDataChanged() {
        CommonDataManager dataManager = CommonDataManager.from(mContext);
        // Meta threads belong only to incoming folders; for any other folder the list is cleared
        // at once so rows from a previous folder don't stay.
        if (!MailBoxFolder.isIncoming(dataManager.getCurrentFolderId())) {
            setItems(Collections.<MetaThread>emptyList());
            return;
        }
        // The result arrives later and is delivered on the main thread, where RecyclerView expects
        // its adapter to change; a null result leaves the current list in place.
        dataManager.getMetaThreadManager().getMetaThreads().observe(ExecutorSelectors.mainThread(), new ResultListener<List<MetaThread>>() {
            @Override
            public void onDone(List<MetaThread> result) {
                if (result != null) {
                    setItems(result);
                }
            }
        });
    }

    private void setItems(List<MetaThread> items) {
        mItems = items;
        // The whole list is replaced, so every visible row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One view type for every row.
        return AdapterItemType.META_THREAD.ordinal();
    }

    @Override
    public MetaThreadHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MetaThreadHolder(parent, mListener);
    }

    @Override
    public void onBindViewHolder(MetaThreadHolder holder, int position) {
        holder.bind(mItems.get(position));
    }

    /**
     * A meta-thread row: its name and unread count; "more" opens the quick actions (mark read,
     * move to bin), and opening another meta thread in the row closes them.
     */
    public static class MetaThreadHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final MetaThreadListener mListener;
        private final TextView mName;
        private final TextView mCount;
        private final View mActions;
        /**
         * The meta thread bound last; every listener call reports it, and bind compares against it
         * to tell that a reused row now shows another item.
         */
        private MetaThread mItem;

        public MetaThreadHolder(ViewGroup parent, MetaThreadListener listener) {
            // Inflated without attaching, since RecyclerView adds the row itself.
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.meta_thread_item, parent, false));
            mListener = listener;
            mName = (TextView) itemView.findViewById(R.id.name);
            mCount = (TextView) itemView.findViewById(R.id.count);
            mActions = itemView.findViewById(R.id.actions);
            // One click listener serves the row and its three buttons; onClick tells them apart by
            // view id.
            itemView.setOnClickListener(this);
            itemView.findViewById(R.id.more).setOnClickListener(this);
            itemView.findViewById(R.id.mark_read).setOnClickListener(this);
            itemView.findViewById(R.id.delete).setOnClickListener(this);
        }

        public void bind(MetaThread item) {
            // A reused holder that now shows a different meta thread closes its panel first, so
            // onActionsClosed names the old item before mItem changes; the first bind and an equal
            // item keep the panel as it is.
            if (mItem != null && !mItem.equals(item)) {
                closeActions();
            }
            mItem = item;
            mName.setText(item.getName());
            // Zero unread shows an empty count instead of 0; for example 3 unread shows "3".
            mCount.setText(item.getUnreadCount() > 0 ? String.valueOf(item.getUnreadCount()) : "");
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.more:
                    // The more button toggles: a second press closes the panel and reports
                    // onActionsClosed.
                    if (mActions.getVisibility() == View.VISIBLE) {
                        closeActions();
                    } else {
                        mActions.setVisibility(View.VISIBLE);
                        mListener.onActionsOpened(mItem);
                    }
                    break;
                case R.id.mark_read:
                    mListener.onMarkRead(mItem);
                    // After the action is reported the panel is closed, so onActionsClosed follows
                    // onMarkRead (and onMoveToBin below).
                    closeActions();
                    break;
                case R.id.delete:
                    mListener.onMoveToBin(mItem);
                    closeActions();
                    break;
                default:
                    // The row itself is the only other view given this listener, so this is a tap
                    // on the row.
                    mListener.onClick(mItem);
            }
        }

        private void closeActions() {
            // Reports closing only when the panel was showing, so repeated closes don't repeat
            // onActionsClosed.
            if (mActions.getVisibility() == View.VISIBLE) {
                mActions.setVisibility(View.GONE);
                mListener.onActionsClosed(mItem);
            }
        }
    }
}
