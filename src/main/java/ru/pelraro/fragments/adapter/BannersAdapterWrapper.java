/*
 * Flattens several adapters into one list of rows. Each row maps to a pair of part and inner
 * position, built lazily into mRowParts and mRowPositions. A Relay follows every part, and any
 * change marks those lists stale, so the next getItemCount or position lookup rebuilds them.
 * Header and meta-thread rows come first in the parts' order, then the mail rows. A banner row
 * goes before a mail row when any strategy, within its offsets, picks that index and unused
 * banners remain. View types, ids and binding are forwarded to the part that owns each row.
 */
package ru.pelraro.fragments.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.adapter.items.AdapterItemType;
import ru.pelraro.fragments.adapter.metathreads.MetaThreadsAdapter;

/**
 * The rows of a mail list put together: the header or plate rows, the meta threads, then the mail
 * rows with a banner row before each mail row a strategy picks, while banners last. Without
 * banners the mail rows follow each other as they are. It follows every part's changes and has
 * the banners load.
 */
public class BannersAdapterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements AdapterHolder<RecyclerView.ViewHolder> {

    /**
     * The mail rows' adapter; it is the one part whose rows are interleaved with banners.
     */
    private final BaseMailMessagesAdapter<?, ?> mAdapter;
    /**
     * Gives the mail rows' ids; when null, the mail adapter's own getItemId is used.
     */
    @Nullable
    private final StrategyPositionConverter.IdConverter<?, ?> mConverter;
    @Nullable
    private final BannersAdapter mBanners;
    @Nullable
    private final AdapterItem mAdapterItem;
    /**
     * Parts in row order: header, meta threads, mail, banners; only the ones present are added.
     */
    private final List<RecyclerView.Adapter<?>> mParts = new ArrayList<>();
    /**
     * Strategies and offsets are parallel lists: the offsets at index i bound the strategy at
     * index i.
     */
    private final List<BannerStrategy> mStrategies = new ArrayList<>();
    private final List<BannerOffsets> mOffsets = new ArrayList<>();
    @Nullable
    private StrategyPositionConverter.IdConverter<?, ?> mHeaderConverter;
    /**
     * Maps a view type to the part that last reported it in getItemViewType, and is read by
     * onCreateViewHolder. A type must belong to one part only for this map to pick the right part.
     */
    private final SparseArray<RecyclerView.Adapter<?>> mOwners = new SparseArray<>();
    /**
     * Row i of the wrapper is row mRowPositions[i] of part mRowParts[i]; both lists hold only
     * while mRowsValid is true.
     */
    private final List<RecyclerView.Adapter<?>> mRowParts = new ArrayList<>();
    private final List<Integer> mRowPositions = new ArrayList<>();
    private boolean mRowsValid;
    /**
     * Any change of any part only marks the rows stale and reports a full change; the rebuild
     * waits for the next lookup.
     */
    private final Relay mRelay = new Relay(this) {
        @Override
        void changed() {
            initialize();
        }
    };

    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> adapter, StrategyPositionConverter.Decorator<?, ?> decorator,
                                 BannersAdapter banners, MetaThreadsAdapter metaThreads, BannerStrategy strategy, Builder builder) {
        // The mixed list holds its meta threads itself.
        this(adapter, (StrategyPositionConverter.IdConverter<?, ?>) decorator, banners, null, strategy, builder);
    }

    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> adapter, BannersAdapter banners, MetaThreadsAdapter metaThreads,
                                 BannerStrategy strategy, Builder builder) {
        this(adapter, null, banners, metaThreads, strategy, builder);
    }

    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> adapter, StrategyPositionConverter.IdConverter<?, ?> converter,
                                 BannersAdapter banners, MetaThreadsAdapter metaThreads, Builder builder) {
        this(adapter, converter, banners, metaThreads, new BannerStrategy(), builder);
    }

    /** Banners go only where addStrategy() says; initialize() after adding them. */
    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> adapter, BannersAdapter banners, MetaThreadsAdapter metaThreads, Builder builder) {
        this(adapter, null, banners, metaThreads, null, builder);
    }

    public BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> adapter) {
        this(adapter, null, null, null, null, null);
    }

    /**
     * The builder, meta threads, banners, strategy and converter are all optional. Only the mail
     * adapter is always a part.
     */
    private BannersAdapterWrapper(BaseMailMessagesAdapter<?, ?> adapter, @Nullable StrategyPositionConverter.IdConverter<?, ?> converter,
                                  @Nullable BannersAdapter banners, @Nullable MetaThreadsAdapter metaThreads,
                                  @Nullable BannerStrategy strategy, @Nullable Builder builder) {
        mAdapter = adapter;
        mConverter = converter;
        mBanners = banners;
        mAdapterItem = builder == null ? null : new AdapterItem(builder.mHeader);
        if (builder != null) {
            mParts.add(builder.mHeader);
        }
        if (metaThreads != null) {
            mParts.add(metaThreads);
        }
        mParts.add(adapter);
        if (banners != null) {
            mParts.add(banners);
        }
        if (strategy != null) {
            mStrategies.add(strategy);
            // Without a builder the strategy counts from the first mail row, and no rows are
            // excluded at either end.
            mOffsets.add(builder == null ? new BannerOffsets(0, 0) : builder.mOffsets);
        }
        for (RecyclerView.Adapter<?> part : mParts) {
            part.registerAdapterDataObserver(mRelay);
        }
        // Loading comes after registration, so the banners that arrive trigger a rebuild through
        // the relay.
        if (banners != null) {
            banners.load();
        }
    }

    /** Adds banners before the mail row with this index; the converter gives the header rows' ids. */
    public void addStrategy(final int index, StrategyPositionConverter.IdConverter<?, ?> converter, BannerOffsets offsets) {
        // Replaces any earlier header converter. Each call adds one more strategy, and rows are
        // not rebuilt until initialize() runs.
        mHeaderConverter = converter;
        mStrategies.add(new BannerStrategy() {
            @Override
            public boolean isBannerAt(int position) {
                // The index is counted after the offsets' start: with offsets (2, 0) and index 1,
                // the banner lands before mail row 3.
                return position == index;
            }
        });
        mOffsets.add(offsets);
    }

    /** Puts the rows together again as the parts and strategies now are. */
    public void initialize() {
        // Rows are rebuilt lazily on the next getItemCount or position lookup.
        mRowsValid = false;
        notifyDataSetChanged();
    }

    @Nullable
    public AdapterItem getAdapterItem() {
        return mAdapterItem;
    }

    @Nullable
    public AdapterItem getBanners() {
        return mAdapterItem;
    }

    @Nullable
    public BannersAdapter getBannersAdapter() {
        return mBanners;
    }

    @Nullable
    @Override
    public AdapterItem getHeaderItem() {
        return mAdapterItem;
    }

    /** Stops following the parts. */
    public void detach() {
        for (RecyclerView.Adapter<?> part : mParts) {
            try {
                part.unregisterAdapterDataObserver(mRelay);
            } catch (IllegalStateException alreadyDetached) {
                // detach() and release() may both run
            }
        }
    }

    @Override
    public void release() {
        // Unregisters from every part, then releases the header item if a builder made one.
        detach();
        if (mAdapterItem != null) {
            mAdapterItem.release();
        }
    }

    private void buildRows() {
        // Both row lists are rebuilt from scratch each time.
        mRowParts.clear();
        mRowPositions.clear();
        for (RecyclerView.Adapter<?> part : mParts) {
            // Mail and banner parts are skipped here; their rows are interleaved below, after
            // every other part's rows.
            if (part != mAdapter && part != mBanners) {
                addRows(part, 0, part.getItemCount());
            }
        }
        int count = mAdapter.getItemCount();
        int banners = mBanners == null ? 0 : mBanners.getItemCount();
        // With offsets (0, 0), the default strategy, 25 mail rows and 2 banners, banners go before
        // mail rows 3 and 13. Row 23 also qualifies, but no banner is left, so this loop adds 27
        // rows.
        for (int i = 0, banner = 0; i < count; i++) {
            // Banners are used in order and each at most once. A banner never follows the last
            // mail row, since it is added only before one.
            if (banner < banners && isBannerAt(i, count)) {
                addRows(mBanners, banner++, 1);
            }
            addRows(mAdapter, i, 1);
        }
        mRowsValid = true;
    }

    private void addRows(RecyclerView.Adapter<?> part, int from, int count) {
        for (int i = from; i < from + count; i++) {
            mRowParts.add(part);
            mRowPositions.add(i);
        }
    }

    private boolean isBannerAt(int index, int count) {
        for (int i = 0; i < mStrategies.size(); i++) {
            BannerOffsets offsets = mOffsets.get(i);
            // A row gets a banner if any strategy accepts it. Each strategy sees the index shifted
            // by its own offsets' start, and only inside their range: offsets (2, 3) with 20 rows
            // allow 2 to 17, so the default strategy puts banners before rows 5 and 15.
            if (offsets.allows(index, count) && mStrategies.get(i).isBannerAt(index - offsets.getStart())) {
                return true;
            }
        }
        return false;
    }

    private RecyclerView.Adapter<?> part(int position) {
        // Every lookup rebuilds stale rows first, so positions match the current parts.
        if (!mRowsValid) {
            buildRows();
        }
        return mRowParts.get(position);
    }

    /**
     * Read only after part(position) for the same position, which has rebuilt the rows if needed.
     */
    private int inner(int position) {
        return mRowPositions.get(position);
    }

    @Override
    public int getItemCount() {
        if (!mRowsValid) {
            buildRows();
        }
        return mRowParts.size();
    }

    @Override
    public int getItemViewType(int position) {
        RecyclerView.Adapter<?> part = part(position);
        int type = part.getItemViewType(inner(position));
        // Remembered so that onCreateViewHolder, which gets only the type, can reach the part that
        // produced it.
        mOwners.put(type, part);
        return type;
    }

    /**
     * Mail rows take their ids from the converter, header rows from the added strategy's one, and a
     * banner row is anchored to the mail row after it.
     */
    @Override
    public long getItemId(int position) {
        RecyclerView.Adapter<?> part = part(position);
        int inner = inner(position);
        if (part == mBanners) {
            // A banner row always comes before a mail row, so position + 1 exists. Mixing in the
            // BANNER ordinal keeps its id apart from that mail row's id.
            return 31L * getItemId(position + 1) + AdapterItemType.BANNER.ordinal();
        }
        // The header part is mParts[0] only when a builder was given, hence the mAdapterItem
        // check.
        StrategyPositionConverter.IdConverter<?, ?> converter = part == mAdapter ? mConverter
                : mAdapterItem != null && part == mParts.get(0) ? mHeaderConverter : null;
        // A converter's custom id is turned into a string and hashed, so equal custom ids give
        // equal row ids.
        return converter != null ? String.valueOf(converter.getCustomId(inner)).hashCode() : part.getItemId(inner);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Relies on getItemViewType having run for this type first, which fills mOwners.
        return mOwners.get(viewType).onCreateViewHolder(parent, viewType);
    }

    /**
     * The cast hands the holder back to the part that created it for this row's type.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) part(position)).onBindViewHolder(holder, inner(position));
    }

    /**
     * Passes any change of an adapter on to another one as a full change.
     */
    static class Relay extends RecyclerView.AdapterDataObserver {
        private final RecyclerView.Adapter<?> mTarget;

        Relay(RecyclerView.Adapter<?> target) {
            mTarget = target;
        }

        void changed() {
            // Every kind of change becomes a full change of the target; ranges are dropped because
            // positions in a part differ from the target's.
            mTarget.notifyDataSetChanged();
        }

        @Override
        public void onChanged() {
            changed();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            changed();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            changed();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            changed();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            changed();
        }
    }

    /**
     * What goes above the mail rows (a thread header or the plates) and the banner offsets.
     */
    public static class Builder {
        private final RecyclerView.Adapter<?> mHeader;
        /**
         * Read once by the wrapper's constructor, and only when a strategy is passed there, so set
         * the offsets before building the wrapper.
         */
        private BannerOffsets mOffsets = new BannerOffsets(0, 0);

        public Builder(RecyclerView.Adapter<?> header) {
            mHeader = header;
        }

        public void setOffsets(BannerOffsets offsets) {
            mOffsets = offsets;
        }
    }
}
