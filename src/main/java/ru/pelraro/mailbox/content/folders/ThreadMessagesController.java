/*
 * Controller for the messages inside a single thread, keyed by the thread id string. A header
 * adapter shows the thread's representation above the messages. Both adapters go into a banners
 * wrapper that gets an extra positioning strategy, is initialized, and is then handed to
 * setAdapters. Unlike the folder controllers, the messages adapter takes the data source directly,
 * and no data notifier or meta-threads attachment is set up here. Opening a message builds header
 * info that carries the thread id, and the nested event registers a thread-messages observer.
 */
package ru.pelraro.mailbox.content.folders;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;

import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.fragments.adapter.StrategyPositionConverter;
import ru.pelraro.fragments.adapter.ThreadMessagesAdapter;
import ru.pelraro.fragments.adapter.MessageHeaderAdapter;
import ru.pelraro.fragments.adapter.BannerOffsets;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.ThreadMailHeaderInfo;
import ru.pelraro.fragments.mailbox.HeadersAccessor;
import ru.pelraro.fragments.mailbox.MailFragment;
import ru.pelraro.fragments.mailbox.BaseMailLoader;
import ru.pelraro.fragments.mailbox.MailboxControllerConfig;
import ru.pelraro.fragments.mailbox.ControllerListener;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.UpdateQuery;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ThreadMessagesManagerFactory;
import ru.pelraro.mailbox.MailDataSource;

public class ThreadMessagesController extends MailItemsController<MailMessage, String> {

    private final ThreadMessagesAdapter mAdapter;
    private final MessageHeaderAdapter mHeaderAdapter;
    /**
     * Used to build the header adapter and to attach the thread id to header info whenever an item
     * is opened.
     */
    private final MailThreadRepresentation mRepresentation;

    public ThreadMessagesController(MailFragment mailFragment, SwipeRefreshLayout swipeRefreshLayout,
                                    OnRefreshControllerCallback<MailMessage> callback, MailDataSource dataSource,
                                    EditModeController editModeController, MailThreadRepresentation representation, ControllerListener controllerListener) {
        super(mailFragment, swipeRefreshLayout, callback, MailboxControllerConfig.forThreadMessages(),
                editModeController, createHeadersAccessor(mailFragment, representation),
                controllerListener, mailFragment.getActivity());
        mRepresentation = representation;
        // The context is cast to AccessibilityErrorDelegate, so unless it implements that
        // interface construction throws ClassCastException.
        AccessCallBackHolder callbackHolder = new AccessCallBackHolder((AccessibilityErrorDelegate) getContext(), null);
        mAdapter = new ThreadMessagesAdapter(getContext(), dataSource, callbackHolder);
        // Built only after mRepresentation has been assigned above.
        mHeaderAdapter = new MessageHeaderAdapter(getContext(), mRepresentation);
        BannersAdapterWrapper wrapper = createBannersAdapterWrapper(mAdapter, mHeaderAdapter, mailFragment.getActivity());
        setAdapters(mAdapter, wrapper);
    }

    private static HeadersAccessor createHeadersAccessor(MailFragment mailFragment,
                                                         MailThreadRepresentation representation) {
        // The accessor is keyed by the id of the thread, taken from its representation.
        return new BaseMailLoader<MailMessage, String>(mailFragment, new ThreadMessagesManagerFactory(),
                representation.getMailThread().getId());
    }

    private BannersAdapterWrapper createBannersAdapterWrapper(ThreadMessagesAdapter messagesAdapter,
                                                              final MessageHeaderAdapter headerAdapter,
                                                              Activity parentActivity) {
        // The builder receives the header adapter here, whereas the folder controllers pass it a
        // banner provider.
        BannersAdapterWrapper.Builder builder = new BannersAdapterWrapper.Builder(headerAdapter);
        final BannersAdapterWrapper wrapper = new BannersAdapterWrapper(messagesAdapter,
                new BannersAdapter(getContext(), parentActivity), getMetaThreadsAdapter(), builder);
        // Registers a strategy, with 3 as its first argument, whose row ids are the header
        // adapter's item ids at each position, using zero offsets.
        wrapper.addStrategy(3,
                new StrategyPositionConverter.IdConverter(headerAdapter) {
                    @Override
                    public Long getCustomId(int position) {
                        return headerAdapter.getItemId(position);
                    }
                }, new BannerOffsets(0 ,0));
        // initialize is called only after the strategy has been added, and this is the one wrapper
        // in these controllers that is initialized explicitly.
        wrapper.initialize();
        return wrapper;
    }

    @Override
    public void onControllerApplied() {
        super.onControllerApplied();
        // Loading waits until the controller is applied.
        getHeadersAccessor().load();
    }

    @Override
    public String getMailItemClickName() {
        return "ThreadMailClick";
    }

    @Override
    protected MailItemsObserveEvent<MailMessage, String> createItemsObserverEvent(MailFragment owner, UpdateQuery<String> query) {
        return new ObserveMessagesInThreadEvent(owner, query);
    }

    public static class ObserveMessagesInThreadEvent extends MailItemsObserveEvent<MailMessage, String> {

        private ObserveMessagesInThreadEvent(MailFragment owner, UpdateQuery<String> query) {
            super(owner, query);
        }

        @Override
        protected void registerObserver(AccessCallBackHolder holder, CommonDataManager dataManager, UpdateQuery<String> query) throws AccessibilityException {
            dataManager.registerThreadMessagesObserver(holder, query, this);
        }
    }

    @Override
    public BaseMailMessagesAdapter<MailMessage, ?> getMailsAdapter() {
        return mAdapter;
    }

    @Override
    public MailViewFragment.HeaderInfo<MailMessage> getHeaderInfoFromItem(MailMessage item) {
        // The plain message header info is wrapped together with the thread id, so the opened
        // message carries both.
        MailViewFragment.MailMessageHeaderInfo headerInfo = getHeaderInfo(item);
        return new ThreadMailHeaderInfo<MailMessage>(headerInfo, mRepresentation
                .getMailThread().getId());
    }

    @NonNull
    private MailViewFragment.MailMessageHeaderInfo getHeaderInfo(MailMessage item) {
        return new MailViewFragment.MailMessageHeaderInfo(item);
    }

    /**
     * Gives callers outside the controller access to the thread header adapter.
     */
    public MessageHeaderAdapter getHeaderAdapter() {
        return mHeaderAdapter;
    }
}
