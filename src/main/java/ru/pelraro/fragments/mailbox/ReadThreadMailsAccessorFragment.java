/*
 * Shows the messages of a single mail thread, identified by a string thread id. newInstance stores
 * the id in the fragment arguments, and getThreadId reads it back from there each time it is
 * needed. The id becomes the key for a MoreMailLoader that uses ThreadMessagesManagerFactory.
 * Updates arrive through an observe event that registers a thread-messages observer with the data
 * manager.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.support.annotation.NonNull;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.UpdateQuery;
import ru.pelraro.mailbox.content.folders.MailItemsObserveEvent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ThreadMessagesManagerFactory;

public class ReadThreadMailsAccessorFragment extends AbstractMailHeadersFragment<MailMessage, String> {

    public static ReadThreadMailsAccessorFragment newInstance(String threadId) {
        ReadThreadMailsAccessorFragment fragment = new ReadThreadMailsAccessorFragment();
        Bundle args = new Bundle();
        // Stored with putSerializable, but the value is a String, so getString in getThreadId
        // returns it unchanged.
        args.putSerializable("thread_id", threadId);
        fragment.setArguments(args);
        return fragment;
    }

    private static class ObserveMessagesInThreadEvent extends MailItemsObserveEvent<MailMessage, String> {

        private ObserveMessagesInThreadEvent(MailFragment fragment, UpdateQuery<String> query) {
            super(fragment, query);
        }

        /**
         * The event passes itself as the listener, so thread updates come back through the base
         * observe event to the fragment.
         */
        @Override
        protected void registerObserver(AccessCallBackHolder callBackHolder, CommonDataManager dataManager, UpdateQuery<String> query) throws AccessibilityException {
            dataManager.registerThreadMessagesObserver(callBackHolder, query, this);
        }
    }

    @NonNull
    @Override
    protected HeadersAccessor<String> createDataSource() {
        // Unlike the search fragment, no limit is passed here, so the loader's own default paging
        // applies.
        return new MoreMailLoader<>(this, new ThreadMessagesManagerFactory(), getThreadId());
    }

    private String getThreadId() {
        return getArguments().getString("thread_id");
    }

    @Override
    public BaseMailMessagesAdapter<MailMessage, ?> getMessagesAdapter() {
        // The adapter comes from the inherited adapter holder rather than from the activity. It is
        // cast to a MailMessage adapter without a check.
        return (BaseMailMessagesAdapter<MailMessage, ?>) getAdapterHolder().getAdapter();
    }

    @Override
    protected MailItemsObserveEvent<MailMessage, String> createObserveEvent(MailFragment fragment, UpdateQuery<String> query) {
        return new ObserveMessagesInThreadEvent(fragment, query);
    }

}
