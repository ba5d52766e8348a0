/*
 * Shows an AdapterHolder as a RecyclerView adapter by passing counts, view types, ids, view
 * creation and binding to it. Binding the last position queues a request for the next page from
 * the accessor, posted to the main thread instead of run during binding.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import ru.pelraro.fragments.mailbox.HeadersAccessor;

/**
 * The adapter a mail list shows: the holder's rows. Showing the last row asks the accessor for
 * the next page, when there is one.
 */
public class AdapterProvider<A extends BaseMailMessagesAdapter<?, ?>> extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements AdapterSource {

    private final AdapterHolder<?> mHolder;
    private final HeadersAccessor mAccessor;
    private final A mAdapter;
    /**
     * Uses the main looper, so the page load always runs on the UI thread after the current pass.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mLoadMore = new Runnable() {
        @Override
        public void run() {
            // Checked again when the post runs, since loading may have finished or stopped between
            // the bind and now.
            if (mAccessor.canLoadMore()) {
                mAccessor.loadMore();
            }
        }
    };

    public AdapterProvider(Context context, AdapterHolder<?> holder, HeadersAccessor accessor, A adapter) {
        mHolder = holder;
        mAccessor = accessor;
        mAdapter = adapter;
        holder.registerAdapterDataObserver(new BannersAdapterWrapper.Relay(this));
    }

    public AdapterHolder<?> getAdapterHolder() {
        return mHolder;
    }

    public AdapterHolder<?> getHolder() {
        return mHolder;
    }

    /** The adapter of the mail rows. */
    public A getAdapter() {
        return mAdapter;
    }

    @Override
    public A getMessagesAdapter() {
        return mAdapter;
    }

    public HeadersAccessor getAccessor() {
        return mAccessor;
    }

    @Override
    public int getItemCount() {
        return mHolder.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mHolder.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        return mHolder.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return mHolder.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((AdapterHolder<RecyclerView.ViewHolder>) mHolder).onBindViewHolder(holder, position);
        if (position == getItemCount() - 1) {
            // Not while the list lays out: the next page changes the rows.
            mHandler.removeCallbacks(mLoadMore);
            mHandler.post(mLoadMore);
        }
    }
}
