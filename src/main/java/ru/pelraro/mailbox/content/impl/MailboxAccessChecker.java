package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;

/**
 * The checks a data action passes before it runs; each refuses with an AccessibilityException.
 */
public class MailboxAccessChecker {

    static final String KEY_UNAUTHORIZED = "key_unauthorized";
    static final String VALUE_UNAUTHORIZED = "value_unauthorized";

    private final Context mContext;
    private final MailboxContext mMailboxContext;
    private final DataManager mDataManager;

    public MailboxAccessChecker(Context context, MailboxContext mailboxContext, DataManager dataManager) {
        mContext = context;
        mMailboxContext = mailboxContext;
        mDataManager = dataManager;
    }

    /** The data manager has started and an account is set. */
    public MailboxAccessChecker checkDataManagerAccess() throws AccessibilityException {
        if (!mDataManager.isInitialized() || getProfile() == null) {
            throw refuse(AccessibilityException.Reason.DATA_MANAGER);
        }
        return this;
    }

    /** No PIN is waiting to be entered. */
    public MailboxAccessChecker checkPinAccess() throws AccessibilityException {
        if (mDataManager.getPinStorage().isPinRequired()) {
            throw refuse(AccessibilityException.Reason.PIN);
        }
        return this;
    }

    /** The account is on the device and was not signed out by the server. */
    public MailboxAccessChecker checkAuthorizedAccess() throws AccessibilityException {
        MailboxProfile profile = getProfile();
        if (profile == null || !isAuthorized(profile.getLogin())) {
            throw refuse(AccessibilityException.Reason.AUTHORIZATION);
        }
        return this;
    }

    /**
     * A password-protected folder is open only while a folder login with the password it was
     * unlocked with is kept for it. A null folder is not checked.
     */
    public MailboxAccessChecker checkFolderAccess(MailBoxFolder folder) throws AccessibilityException {
        if (folder != null && folder.isAccessRestricted()) {
            FolderLogin login = mMailboxContext.getFolderLogin(folder.getId());
            if (login == null || TextUtils.isEmpty(login.getPassword())) {
                throw new AccessibilityException(AccessibilityException.Reason.FOLDER, getProfile(), folder, null);
            }
        }
        return this;
    }

    public MailboxAccessChecker checkPermissions(Permission... permissions) throws AccessibilityException {
        for (Permission permission : permissions) {
            if (!permission.isGranted(mContext)) {
                throw new AccessibilityException(AccessibilityException.Reason.PERMISSION, getProfile(), null, permission);
            }
        }
        return this;
    }

    private boolean isAuthorized(String login) {
        AccountManager manager = AccountManager.get(mContext);
        for (Account account : manager.getAccountsByType(Authenticator.ACCOUNT_TYPE)) {
            if (account.name.equals(login)) {
                return !VALUE_UNAUTHORIZED.equals(manager.getUserData(account, KEY_UNAUTHORIZED));
            }
        }
        return false;
    }

    private MailboxProfile getProfile() {
        return mMailboxContext == null ? null : mMailboxContext.getProfile();
    }

    private AccessibilityException refuse(AccessibilityException.Reason reason) {
        return new AccessibilityException(reason, getProfile());
    }
}
