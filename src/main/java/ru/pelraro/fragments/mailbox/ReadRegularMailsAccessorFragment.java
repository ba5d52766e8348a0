/*
 * Headers fragment for one folder of plain messages: the same structure as the common-items
 * variant, but built on MessagesManagerFactory and registering a messages observer. The folder id
 * comes from the arguments set in newInstance.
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
import ru.pelraro.mailbox.content.impl.MessagesManagerFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "HeadersAccessorFragment", logLevel = Level.D)
public class ReadRegularMailsAccessorFragment extends AbstractMailHeadersFragment<MailMessage, Long> {

    private static final Log log = Log.getLog(ReadRegularMailsAccessorFragment.class);

    @NonNull
    @Override
    public HeadersAccessor createDataSource() {
        // Delegates to createMessagesLoader, which is public and returns the loader typed to
        // MailMessage.
        return createMessagesLoader();
    }

    public static ReadRegularMailsAccessorFragment newInstance(long folderId) {
        ReadRegularMailsAccessorFragment fragment = new ReadRegularMailsAccessorFragment();
        Bundle args = new Bundle();
        args.putLong("folder_id", folderId);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    public BaseMailLoader<MailMessage, Long> createMessagesLoader() {
        // The folder id is read from the arguments; Bundle.getLong yields 0 if newInstance was not
        // used.
        return new MoreMailLoader<>(this, new MessagesManagerFactory(), getFolderId());
    }

    private long getFolderId() {
        return getArguments().getLong("folder_id");
    }

    @Override
    public BaseMailMessagesAdapter<MailMessage, ?> getAdapter() {
        // Unchecked cast of the holder's adapter to the MailMessage type; the compiler cannot
        // verify it, so a wrong adapter type would fail only where its items are used.
        return (BaseMailMessagesAdapter<MailMessage, ?>) getAdapterHolder().getMessagesAdapter();
    }

    @Override
    protected MailItemsObserveEvent<MailMessage, Long> createObserveEvent(MailFragment fragment, UpdateQuery<Long> query) {
        return new ObserveMessagesEvent(fragment, query);
    }

    private static class ObserveMessagesEvent extends MailItemsObserveEvent<MailMessage, Long> {
        private ObserveMessagesEvent(MailFragment fragment, UpdateQuery<Long> observeQuery) {
            super(fragment, observeQuery);
        }

        @Override
        protected void registerObserver(AccessCallBackHolder accessCallBack, CommonDataManager dataManager, UpdateQuery<Long> query)
                throws AccessibilityException {
            // Registered with this event as the listener, so message changes for the query reach
            // it.
            dataManager.registerMessagesObserver(accessCallBack, query, this);
        }
    }
}
