/*
 * Controller for search results that reuses the virtual-folder controller with the search config
 * and a search-specific headers accessor built from the MailboxSearch. It wraps the results
 * adapter with no banner sources. It also marks each opened item's header info as coming from the
 * search activity.
 */
package ru.pelraro.mailbox.content.folders;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;

import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.SearchMessagesAdapter;
import ru.pelraro.fragments.mailbox.EditModeController;
import ru.pelraro.fragments.mailbox.SearchHeaderInfo;
import ru.pelraro.fragments.mailbox.MailFragment;
import ru.pelraro.fragments.mailbox.BaseMailLoader;
import ru.pelraro.fragments.mailbox.MailboxControllerConfig;
import ru.pelraro.fragments.mailbox.SearchHeadersAccessor;
import ru.pelraro.fragments.mailbox.ControllerListener;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.MailDataSource;

public class SearchController extends VirtualFolderController {
	public SearchController(MailFragment mailFragment, SwipeRefreshLayout swipeRefreshLayout,
							OnRefreshControllerCallback<MailMessage> callback, MailDataSource dataSource,
							MailboxSearch search, EditModeController editModeController,
							ControllerListener controllerListener) {
		super(mailFragment, swipeRefreshLayout, callback, dataSource, MailboxControllerConfig.forSearch(),
				search, editModeController, createAccessor(mailFragment, search), controllerListener);
	}

	/**
	 * Static because it runs as an argument to the super constructor, before the instance exists.
	 */
	@NonNull
	private static BaseMailLoader<MailMessage, MailboxSearch> createAccessor(MailFragment mailFragment,
																			 MailboxSearch search) {
		return new SearchHeadersAccessor(mailFragment, search);
	}

	@Override
	protected BannersAdapterWrapper createBannersAdapterWrapper(SearchMessagesAdapter messagesAdapter, Activity parentActivity) {
		// Only the messages adapter is wrapped, with no banners adapter, meta-threads adapter or
		// plate provider.
		return new BannersAdapterWrapper(messagesAdapter);
	}

	@Override
	public SearchHeaderInfo<MailMessage> getHeaderInfoFromItem(MailMessage item) {
		SearchHeaderInfo<MailMessage> itemSearchHeaderInfo = super.getHeaderInfoFromItem(item);
		// The flag is set on the header info built by the superclass before that header info is
		// returned.
		itemSearchHeaderInfo.setFromSearchActivity(true);
		return itemSearchHeaderInfo;
	}
}
