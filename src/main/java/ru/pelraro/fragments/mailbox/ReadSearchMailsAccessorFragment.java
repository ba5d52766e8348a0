/*
 * Shows the mail headers found by one mailbox search. The search query arrives in the fragment
 * arguments on first creation and comes from saved state after recreation. It feeds a
 * MoreMailLoader built with SearchManagerFactory and a limit of 100, and a search-messages
 * observer event. The adapter is not owned by the fragment: it is fetched from the hosting
 * ReadSearchActivity's mail list holder. Because of that, the fragment only works inside that
 * activity.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.List;

import ru.pelraro.fragments.adapter.AdapterProvider;
import ru.pelraro.fragments.adapter.AdapterSource;
import ru.pelraro.fragments.adapter.BaseMailMessagesAdapter;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.UpdateQuery;
import ru.pelraro.mailbox.content.folders.MailItemsObserveEvent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.SearchManagerFactory;
import ru.pelraro.ui.ReadSearchActivity;

public class ReadSearchMailsAccessorFragment extends AbstractMailHeadersFragment {

    /**
     * The search being shown. Every place that needs the query reads this field, and
     * createDataSource passes it to the loader, so it has to be assigned before the data source is
     * created.
     */
    private MailboxSearch mailboxSearch;

    /**
     * Registers with the data manager as a search-messages observer for the given query, passing
     * the event itself as the listener, so changes to the search results reach the fragment.
     */
    private static class ObserveSearchMessagesEvent extends MailItemsObserveEvent<MailMessage, MailboxSearch> {

        private ObserveSearchMessagesEvent(MailFragment fragment, UpdateQuery<MailboxSearch> query) {
            super(fragment, query);
        }

        @Override
        protected void registerObserver(AccessCallBackHolder callBackHolder, CommonDataManager dataManager, UpdateQuery<MailboxSearch> query)
                throws AccessibilityException {
            dataManager.registerSearchMessagesObserver(callBackHolder, query, this);
        }
    }

    @Override
    public AbstractMailHeadersFragment getHeadersListener() {
        return self();
    }

    @Override
    public HeadersEvent.HeadersListener asHeadersCallback() {
        return self();
    }

    @Override
    public AdapterSource getAdapterHolder2() {
        return getAdapterHolder();
    }

    /**
     * Stores the query under "extra_mailbox_search". onCreate reads that key only when there is no
     * saved state, so later restores rely on "state_mailbox_search" instead.
     */
    public static ReadSearchMailsAccessorFragment newInstance(MailboxSearch query) {
        ReadSearchMailsAccessorFragment fragment = new ReadSearchMailsAccessorFragment();
        Bundle args = new Bundle();
        args.putSerializable("extra_mailbox_search", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With no saved state this is a fresh fragment, so the query comes from the arguments.
        // Otherwise the value written in onSaveInstanceState is used, so both keys must stay in
        // step.
        if (savedInstanceState == null) {
            mailboxSearch = (MailboxSearch) getArguments().getSerializable("extra_mailbox_search");
        } else {
            mailboxSearch = (MailboxSearch) savedInstanceState.getSerializable("state_mailbox_search");
        }
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    protected HeadersAccessor<MailboxSearch> createDataSource() {
        // Loads search results in pages capped at 100 items, using the search manager factory for
        // the stored query.
        return new MoreMailLoader<>(this, new SearchManagerFactory(), mailboxSearch, 100);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("state_mailbox_search", mailboxSearch);
    }

    public ReadSearchMailsAccessorFragment self() {
        return this;
    }

    @Override
    public BaseMailMessagesAdapter<MailMessage, ?> getMessagesAdapter() {
        // Casts the host to ReadSearchActivity, so a different host activity throws
        // ClassCastException. The adapter is cast to a MailMessage adapter without a check.
        return (BaseMailMessagesAdapter<MailMessage, ?>) ((ReadSearchActivity) getActivity()).getMailListHolder()
                .getAdapterProvider().getAdapter();
    }

    @Override
    public AdapterProvider<BaseMailMessagesAdapter<?, ?>> getAdapterHolder() {
        return ((ReadSearchActivity) getActivity()).getMailListHolder().getAdapterProvider();
    }

    @Override
    public void setMessages(List messages) {
        // The raw list is handed to the shared adapter unchecked, so its items must be MailMessage
        // for the adapter's cast to hold.
        getMessagesAdapter().setItems(messages);
    }

    @Override
    protected MailItemsObserveEvent createObserveEvent(MailFragment fragment, UpdateQuery query) {
        return new ObserveSearchMessagesEvent(fragment, query);
    }

}
