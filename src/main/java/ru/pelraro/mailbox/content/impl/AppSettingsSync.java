/*
 * Builds a manual, expedited sync request for the settings authority and hands it to the data
 * manager for the account named by the profile's login.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.utils.Locator;

/**
 * Asks the system to sync the app's settings of an account with the server at once.
 */
public class AppSettingsSync {
    /**
     * The content authority the sync request is addressed to.
     */
    public static final String AUTHORITY = "com.my.mailbox.settings";

    private final Context mContext;

    public AppSettingsSync(Context context) {
        mContext = context;
    }

    public static AppSettingsSync from(Context context) {
        return Locator.from(context).locate(AppSettingsSync.class);
    }

    /** Nothing without an account. */
    public void syncSettingsForAccount(MailboxProfile profile) {
        if (profile == null) {
            return;
        }
        Bundle extras = new Bundle();
        // Manual asks the system to sync even when automatic sync is off; expedited puts the
        // request ahead of other queued syncs.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        // The account is rebuilt from the profile's login and the app's account type.
        CommonDataManager.from(mContext).requestSync(new Account(profile.getLogin(), Authenticator.ACCOUNT_TYPE), AUTHORITY, extras);
    }
}
