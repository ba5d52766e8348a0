/*
 * Headers fragment for one folder, given by id in the arguments, that lists generic mail items.
 * Its data source is a MoreMailLoader over MailEntitiesManagerFactory, and its observe event
 * registers a common mail list observer with the data manager so the list follows changes matching
 * the query.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.support.annotation.NonNull;

import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.UpdateQuery;
import ru.pelraro.mailbox.content.folders.MailItemsObserveEvent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.MailEntitiesManagerFactory;

public class ReadCommonMailsAccessorFragment extends AbstractMailHeadersFragment<MailListItem<?>, Long> {

    public static ReadCommonMailsAccessorFragment newInstance(long folderId) {
        ReadCommonMailsAccessorFragment fragment = new ReadCommonMailsAccessorFragment();
        Bundle args = new Bundle();
        args.putLong("folder_id", folderId);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    protected HeadersAccessor createDataSource() {
        // The loader reads the folder id from the arguments, so the fragment must be built through
        // newInstance.
        return new MoreMailLoader<>(this,
                new MailEntitiesManagerFactory(), getFolderId());

    }

    @Override
    protected MailItemsObserveEvent<MailListItem<?>, Long> createObserveEvent(
            MailFragment fragment, UpdateQuery<Long> query) {
        return new ObserveCommonMailItemsEvent(fragment, query);
    }

    private long getFolderId() {
        // Bundle.getLong returns 0 when the key is absent, so a fragment not made by newInstance
        // would read folder 0.
        return getArguments().getLong("folder_id");
    }

    @Override
    public BaseMailMessagesAdapter getAdapter() {
        // Returns the holder's messages adapter without a cast, matching the raw return type.
        return getAdapterHolder().getMessagesAdapter();
    }

    private static class ObserveCommonMailItemsEvent extends MailItemsObserveEvent<MailListItem<?>, Long> {
        private ObserveCommonMailItemsEvent(MailFragment fragment, UpdateQuery<Long> query) {
            super(fragment, query);
        }

        @Override
        protected void registerObserver(AccessCallBackHolder accessCallBack, CommonDataManager dataManager, UpdateQuery<Long> query)
                throws AccessibilityException {
            // The third argument is passed as false, and this event itself is registered as the
            // observer.
            dataManager.registerCommonMailListObserver(accessCallBack, query, false, this);
        }
    }
}
