package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

/**
 * Maps the rows of an adapter to ids that stay with the item when the list changes, so a banner
 * placed next to an item stays anchored to it.
 */
public class StrategyPositionConverter {

    /**
     * The id of the item at a position of the adapter. A is the kind of the rows mapped.
     */
    public abstract static class IdConverter<A, ID> {
        private final RecyclerView.Adapter<?> mAdapter;

        public IdConverter(RecyclerView.Adapter<?> adapter) {
            mAdapter = adapter;
        }

        public RecyclerView.Adapter<?> getAdapter() {
            return mAdapter;
        }

        public abstract ID getCustomId(int position);
    }

    /**
     * An IdConverter over a mail rows adapter.
     */
    public abstract static class Decorator<A, ID> extends IdConverter<A, ID> {
        public Decorator(BaseMailMessagesAdapter<?, ?> adapter) {
            super(adapter);
        }
    }
}
