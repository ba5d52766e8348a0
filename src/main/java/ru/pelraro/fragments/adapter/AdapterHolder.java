package ru.pelraro.fragments.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * The rows of a mail list put together from several adapters, as an adapter.
 */
public interface AdapterHolder<VH extends RecyclerView.ViewHolder> {
    int getItemCount();

    int getItemViewType(int position);

    long getItemId(int position);

    VH onCreateViewHolder(ViewGroup parent, int viewType);

    void onBindViewHolder(VH holder, int position);

    void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer);

    /** The row above the list (header or plate), or null. */
    @Nullable
    AdapterItem getHeaderItem();

    /** Stops following the wrapped adapters and drops the listeners. */
    void release();
}
