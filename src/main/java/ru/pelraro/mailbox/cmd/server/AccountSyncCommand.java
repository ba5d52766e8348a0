/*
 * Posts the logins of the given profiles as {accounts: [...]}. On an OK status it records a synced
 * flag in the Android account manager for each profile's account. onExecute gates the whole run on
 * a stored acceptance date and writes the flags only after the server call succeeds, so a failed
 * call leaves every account unmarked.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.PostResult;
import ru.pelraro.mailbox.cmd.database.SelectAccountWithSyncedStatus;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Sends the privacy agreement acceptance of the given accounts ("accounts_sync"), only once it was
 * given (its date saved, else NOT_EXECUTED); once the server has it, each account is marked synced
 * in the account manager.
 */
public class AccountSyncCommand extends ServerCommand<MailboxRequest, PostResult> {
	private final List<MailboxProfile> mProfiles;

	public AccountSyncCommand(Context context, MailboxContext mailboxContext, List<MailboxProfile> profiles) {
		super(context, new MailboxRequest(mailboxContext));
		mProfiles = profiles;
	}

	@Override
	protected String getMethod() {
		return "accounts_sync";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		// Logins go in profile list order; an empty list sends an empty array.
		JSONArray logins = new JSONArray();
		for (MailboxProfile profile : mProfiles) {
			logins.put(profile.getLogin());
		}
		return new JSONObject().put("accounts", logins);
	}

	@Override
	protected PostResult onPostExecuteRequest(NetworkCommand.Response response) {
		return new PostResult();
	}

	@Override
	protected CommandStatus<?> onExecute(CommandContext context) {
		// Checked before any network work; with no stored date the command returns without sending
		// a request.
		if (CommonDataManager.getPrivacyPolicyAcceptanceDate(getContext()) == null) {
			return new CommandStatus.NOT_EXECUTED<>();
		}
		CommandStatus<?> status = super.onExecute(context);
		// Only an OK status leads to account writes; any other status is returned unchanged.
		if (statusOK(status)) {
			AccountManagerWrapper accountManager = Authenticator.getAccountManager(getContext());
			for (MailboxProfile profile : mProfiles) {
				// Accounts are addressed by login and the authenticator's account type, under the
				// key constant of SelectAccountWithSyncedStatus, and the value stored is the
				// string "true".
				accountManager.setUserData(new Account(profile.getLogin(), Authenticator.ACCOUNT_TYPE),
						SelectAccountWithSyncedStatus.KEY_SYNCED, "true");
			}
		}
		return status;
	}
}
