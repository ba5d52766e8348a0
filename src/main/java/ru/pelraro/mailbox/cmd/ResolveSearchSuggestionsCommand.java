/*
 * Loads search suggestions in two steps within one command. The server's "suggestions" request
 * runs through super.onExecute. Only if it succeeds are the account's recent searches read from
 * the local database. Both lists are kept in fields for the getters. The returned status is the
 * server's, or an error if the database read fails.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.RecentMailboxSearch;

/**
 * Gets the server's search suggestions for the account ("suggestions") and the account's recent
 * searches, newest first, from the database.
 */
public class ResolveSearchSuggestionsCommand extends ServerCommand<MailboxRequest, List<SearchSuggestion>> {
	/**
	 * Both lists start empty, so the getters return an empty list rather than null before
	 * execution or after a failure.
	 */
	private List<SearchSuggestion> mSuggestions = Collections.emptyList();
	private List<RecentMailboxSearch> mRecentSearches = Collections.emptyList();

	public ResolveSearchSuggestionsCommand(Context context, MailboxContext mailboxContext) {
		super(context, new MailboxRequest(mailboxContext));
	}

	public List<SearchSuggestion> getSuggestions() {
		return mSuggestions;
	}

	public List<RecentMailboxSearch> getRecentSearches() {
		return mRecentSearches;
	}

	@Override
	protected String getMethod() {
		return "suggestions";
	}

	@Override
	protected List<SearchSuggestion> onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
		try {
			List<SearchSuggestion> suggestions = new ArrayList<>();
			JSONArray array = response.getBody().getJSONArray("suggestions");
			for (int i = 0; i < array.length(); i++) {
				JSONObject suggestion = array.getJSONObject(i);
				// Each entry needs both text and type. A missing one raises JSONException, and the
				// whole reply is rejected.
				suggestions.add(new SearchSuggestion(suggestion.getString("text"), suggestion.getString("type")));
			}
			return suggestions;
		} catch (JSONException e) {
			throw new NetworkCommand.PostExecuteException("bad suggestions", e);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected CommandStatus<?> onExecute(CommandContext context) {
		CommandStatus<?> status = super.onExecute(context);
		if (statusOK(status)) {
			try {
				Dao<RecentMailboxSearch, Integer> dao = MailContentProvider.getDataBaseHelper(getContext(), MailContentProvider.AUTHORITY)
						.getDao(RecentMailboxSearch.class);
				// Results are ordered by date descending (false) and filtered by the command's
				// login, passed as a bound argument.
				mRecentSearches = dao.queryBuilder().orderBy(RecentMailboxSearch.COL_NAME_DATE, false).where()
						.eq(RecentMailboxSearch.COL_NAME_ACCOUNT, new SelectArg(getLogin())).query();
			} catch (SQLException e) {
				// On a database failure the server's suggestions are dropped too, because
				// mSuggestions is set only after the query succeeds.
				return new CommandStatus.ERROR<>(e);
			}
			mSuggestions = (List<SearchSuggestion>) status.getData();
		}
		return status;
	}
}
