package ru.pelraro.mailbox.cmd;

import android.text.TextUtils;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.cache.CacheIndexField;
import ru.pelraro.mailbox.content.cache.IndexQuery;

/**
 * Turns a search into a query of the cached headers: always the account's mail outside spam, then
 * one condition for each condition the search sets; the text matches, or the server found it.
 */
public class SearchIndexQueryVisitor implements MailboxSearch.Visitor {
	private final IndexQuery.Builder mBuilder = new IndexQuery.Builder();

	public SearchIndexQueryVisitor(String account) {
		mBuilder.and(CacheIndexField.ACCOUNT, account).andNot(CacheIndexField.FOLDER, MailBoxFolder.FOLDER_ID_SPAM);
	}

	@Override
	public void visit(MailboxSearch search) {
		if (!TextUtils.isEmpty(search.getQuery())) {
			mBuilder.or(CacheIndexField.TEXT, search.getQuery());
			for (String id : search.getFoundIds()) {
				mBuilder.or(CacheIndexField.ID, id);
			}
		}
		if (search.getFolderId() != MailboxSearch.ALL_FOLDERS) {
			mBuilder.and(CacheIndexField.FOLDER, search.getFolderId());
		}
		if (search.isUnreadOnly()) {
			mBuilder.and(CacheIndexField.UNREAD, true);
		}
		if (search.isFlaggedOnly()) {
			mBuilder.and(CacheIndexField.FLAGGED, true);
		}
		if (search.isWithAttachments()) {
			mBuilder.and(CacheIndexField.HAS_ATTACH, true);
		}
		if (search.getDateFrom() > 0) {
			mBuilder.and(CacheIndexField.DATE_AFTER, search.getDateFrom());
		}
		if (search.getCategory() != null) {
			mBuilder.and(CacheIndexField.TRANSACTION_CATEGORY, search.getCategory());
		}
	}

	public IndexQuery.Builder getBuilder() {
		return mBuilder;
	}
}
