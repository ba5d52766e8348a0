/*
 * Starts from the ordered, paged query that LoadMails.page builds and adds conditions to its where
 * clause: an optional text match, then the account, then the folder and each filter the search
 * sets, all joined with and. Filters left at their neutral value add nothing. The query runs once
 * and its rows are answered as a list.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Searches a page of the account's stored message headers, newest first: the text in sender,
 * recipients, subject or snippet, and the search's folder, flags, date and category.
 */
public class SearchLocalCommand extends DatabaseCommandUtils<LoadMailsParams<MailboxSearch>, MailMessage, Integer> {

    public SearchLocalCommand(Context context, LoadMailsParams<MailboxSearch> params) {
        super(context, MailMessage.class, params);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        MailboxSearch search = getParams().getContainerId();
        QueryBuilder<MailMessage, Integer> page = LoadMails.page(dao, getParams());
        Where<MailMessage, Integer> where = page.where();
        if (!search.getQuery().isEmpty()) {
            // The % on both sides makes LIKE match anywhere, so "bill" matches the subject "Your
            // bill for May". or() groups the four columns, and the trailing and() joins that group
            // to the account condition.
            String text = "%" + search.getQuery() + "%";
            where.or(where.like("mFrom", new SelectArg(text)), where.like("mTo", new SelectArg(text)),
                    where.like("mSubject", new SelectArg(text)), where.like("mSnippet", new SelectArg(text))).and();
        }
        where.eq(MailMessage.COL_NAME_ACCOUNT, new SelectArg(getParams().getAccount()));
        // ALL_FOLDERS skips the folder condition, so every folder of the account is searched.
        if (search.getFolderId() != MailboxSearch.ALL_FOLDERS) {
            LoadMails.inFolder(where, search.getFolderId());
        }
        if (search.isUnreadOnly()) {
            where.and().eq("mUnread", true);
        }
        if (search.isFlaggedOnly()) {
            where.and().eq("mFlagged", true);
        }
        if (search.isWithAttachments()) {
            where.and().eq("mHasAttaches", true);
        }
        // A date of zero or less means there is no lower date bound.
        if (search.getDateFrom() > 0) {
            where.and().ge(MailMessage.COL_NAME_DATE, new SelectArg(search.getDateFrom()));
        }
        // A null category adds no category condition.
        if (search.getCategory() != null) {
            where.and().eq("mTransactionCategory", new SelectArg(search.getCategory()));
        }
        return AsyncDbHandler.CommonResponse.list(page.query());
    }
}
