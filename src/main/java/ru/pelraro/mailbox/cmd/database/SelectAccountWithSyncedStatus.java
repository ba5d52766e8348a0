package ru.pelraro.mailbox.cmd.database;

import android.accounts.Account;
import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Reads the stored accounts whose account data (the privacy policy acceptance) is, or is not yet,
 * synced with the server, by the account manager's mark.
 */
public class SelectAccountWithSyncedStatus extends DatabaseCommandUtils<Boolean, MailboxProfile, String> {

    /** The account manager's mark of an account whose data the server has. */
    public static final String KEY_SYNCED = "is_synced_account_acceptance_privacy_agreement";

    public SelectAccountWithSyncedStatus(Context context, boolean synced) {
        super(context, MailboxProfile.class, synced);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        AccountManagerWrapper am = Authenticator.getAccountManager(getContext());
        List<MailboxProfile> profiles = new ArrayList<>();
        for (MailboxProfile profile : dao.queryForAll()) {
            Account account = new Account(profile.getLogin(), Authenticator.ACCOUNT_TYPE);
            if (Boolean.parseBoolean(am.getUserData(account, KEY_SYNCED)) == getParams()) {
                profiles.add(profile);
            }
        }
        return AsyncDbHandler.CommonResponse.list(profiles);
    }
}
