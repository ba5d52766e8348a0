/*
 * Controller for a folder shown as conversation threads, listing one MailThreadRepresentation per
 * thread and keyed by folder id. The constructor mirrors the ordinary folder setup: a data
 * notifier feeds both the threads adapter and the meta-threads adapter, and a banner provider
 * plates the list. The banners wrapper is built inline with an id converter. Loading starts in
 * onControllerApplied, and the nested event registers a thread-representations observer.
 */
package ru.pelraro.mailbox.content.folders;

import android.support.v4.widget.SwipeRefreshLayout;

import java.util.Arrays;

import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.StrategyPositionConverter;
import ru.pelraro.fragments.adapter.items.AdapterItemType;
import ru.pelraro.fragments.adapter.BannerProvider;
import ru.pelraro.fragments.adapter.ThreadsAdapter;
import ru.pelraro.fragments.adapter.AdapterItem;
import ru.pelraro.fragments.adapter.BannerOffsets;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.ThreadHeaderInfo;
import ru.pelraro.fragments.mailbox.HeadersAccessor;
import ru.pelraro.fragments.mailbox.MailFragment;
import ru.pelraro.fragments.mailbox.BaseMailLoader;
import ru.pelraro.fragments.mailbox.MailboxControllerConfig;
import ru.pelraro.fragments.mailbox.ControllerListener;
import ru.pelraro.mailbox.DataObserver;
import ru.pelraro.mailbox.MailDataNotifier;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.UpdateQuery;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ThreadsManagerFactory;
import ru.pelraro.mailbox.MailDataSource;

public class ThreadsController extends MailItemsController<MailThreadRepresentation, Long> {
    private final ThreadsAdapter mAdapter;
    /**
     * Used only in the constructor, where it seeds the wrapper's builder and is subscribed to the
     * wrapper's adapter item.
     */
    private BannerProvider mPlateAdapter;

    public ThreadsController(MailFragment fragment,
                             SwipeRefreshLayout swipeRefreshLayout, MailDataSource dataSource,
                             OnRefreshControllerCallback<MailThreadRepresentation> callback,
                             EditModeController editModeController, MailBoxFolder folder, ControllerListener listener) {
        super(fragment, swipeRefreshLayout, callback, MailboxControllerConfig.forThreads(),
                editModeController, createHeadersAccessor(fragment, folder.getId()), listener, fragment.getActivity());
        MailDataNotifier dataNotifier = new MailDataNotifier(dataSource);
        mAdapter = new ThreadsAdapter(getContext(), dataNotifier);
        mPlateAdapter = new BannerProvider(fragment.getActivity());
        BannersAdapterWrapper.Builder builder = new BannersAdapterWrapper.Builder(mPlateAdapter);
        // Zero offsets as in the ordinary folder controller; no outbox-specific banner strategy is
        // chosen here.
        builder.setOffsets(new BannerOffsets(0 ,0));
        // Row ids for the wrapper come from getThreadsIdConverter(), which returns each
        // thread's last message id.
        BannersAdapterWrapper decoratorAdapter = new BannersAdapterWrapper(mAdapter, getThreadsIdConverter(mAdapter),
                new BannersAdapter(getContext(), fragment.getActivity()),
                getMetaThreadsAdapter(), builder);
        // The adapter item may be null, and in that case the plate provider is never subscribed.
        if (decoratorAdapter.getAdapterItem() != null) {
            // The cast selects the BannerListener overload of addListener. The uncast call on the
            // next line goes to whichever overload Java picks for BannerProvider's own static
            // type.
            decoratorAdapter.getAdapterItem().addListener((AdapterItem.BannerListener) mPlateAdapter);
            decoratorAdapter.getAdapterItem().addListener(mPlateAdapter);
        }
        setAdapters(mAdapter, decoratorAdapter);
        // The meta-threads adapter is attached after setAdapters, and then both adapters are set
        // as the notifier's observers.
        getMetaThreadsAdapter().attach(dataNotifier);
        dataNotifier.setObservers(Arrays.<DataObserver>asList(mAdapter, getMetaThreadsAdapter()));
    }

    /**
     * Static because it is evaluated as an argument to the super constructor, before the instance
     * exists.
     */
    private static HeadersAccessor createHeadersAccessor(MailFragment fragment, Long id) {
        return new BaseMailLoader<MailThreadRepresentation, Long>(fragment, new ThreadsManagerFactory(), id);
    }

    @Override
    public void onControllerApplied() {
        super.onControllerApplied();
        getHeadersAccessor().load();
    }

    @Override
    public String getMailItemClickName() {
        return "ThreadClick";
    }

    /**
     * The cast of getAdapter back to ThreadsAdapter holds because the converter is built around
     * the ThreadsAdapter passed in here.
     */
    private StrategyPositionConverter.IdConverter getThreadsIdConverter(final ThreadsAdapter adapter) {
        return new StrategyPositionConverter.IdConverter<AdapterItemType, String>(adapter) {
            @Override
            public String getCustomId(int position) {
                return ((ThreadsAdapter) getAdapter()).getItem(position).getLastMessageId();
            }
        };
    }

    @Override
    public MailViewFragment.HeaderInfo<?> getHeaderInfoFromItem(MailThreadRepresentation item) {
        // Header info is built from the whole thread representation rather than from a single
        // message.
        return new ThreadHeaderInfo(item);
    }

    @Override
    public BaseMailMessagesAdapter<MailThreadRepresentation, ?> getMailsAdapter() {
        return mAdapter;
    }

    @Override
    protected MailItemsObserveEvent<MailThreadRepresentation, Long> createItemsObserverEvent(MailFragment owner, UpdateQuery<Long> query) {
        return new ObserveThreadRepresentationEvent(owner, query);
    }

    /**
     * The constructor is private, so only createItemsObserverEvent creates this event. It
     * registers itself as the observer for thread representations matching the query.
     */
    public static class ObserveThreadRepresentationEvent extends MailItemsObserveEvent<MailThreadRepresentation, Long> {

        private ObserveThreadRepresentationEvent(MailFragment owner, UpdateQuery<Long> query) {
            super(owner, query);
        }

        @Override
        protected void registerObserver(AccessCallBackHolder holder, CommonDataManager dataManager, UpdateQuery<Long> query) throws AccessibilityException {
            dataManager.registerThreadRepresentationsObserver(holder, query, this);
        }
    }
}
