package ru.pelraro.fragments.settings.pin;

import android.accounts.Account;
import android.app.Application;
import android.text.TextUtils;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;

/**
 * Keeps the PIN with the mail accounts in the AccountManager, so it goes when they go. The app is
 * locked from its start until the PIN is entered; MAX_ATTEMPTS wrong ones in a row lock it for
 * good, until a PIN is saved again.
 */
public class AccountManagerPinStorage implements PinStorage {
    public static final int MAX_ATTEMPTS = 5;
    private static final String KEY_PIN = "pin_code";

    private final AccountManagerWrapper mAccountManager;
    private boolean mLocked = true;
    private int mWrongAttempts;

    public AccountManagerPinStorage(Application application) {
        mAccountManager = Authenticator.getAccountManager(application);
    }

    @Override
    public synchronized boolean isPinRequired() {
        return mLocked && getPin() != null;
    }

    /** A code that is null or empty removes the PIN. */
    public synchronized void savePin(PinCode pin) {
        String code = pin == null || TextUtils.isEmpty(pin.getCode()) ? null : pin.getCode();
        for (Account account : mAccountManager.getAccountsByType(Authenticator.ACCOUNT_TYPE)) {
            mAccountManager.setUserData(account, KEY_PIN, code);
        }
        mLocked = false;
        mWrongAttempts = 0;
    }

    /** OK unlocks the app. */
    public synchronized CheckPinStatus checkPin(PinCode pin) {
        String stored = getPin();
        if (mWrongAttempts >= MAX_ATTEMPTS) {
            return CheckPinStatus.ATTEMPTS_EXCEEDED;
        }
        if (stored == null || stored.equals(pin.getCode())) {
            mLocked = false;
            mWrongAttempts = 0;
            return CheckPinStatus.OK;
        }
        return ++mWrongAttempts < MAX_ATTEMPTS ? CheckPinStatus.WRONG : CheckPinStatus.ATTEMPTS_EXCEEDED;
    }

    private String getPin() {
        for (Account account : mAccountManager.getAccountsByType(Authenticator.ACCOUNT_TYPE)) {
            String pin = mAccountManager.getUserData(account, KEY_PIN);
            if (pin != null) {
                return pin;
            }
        }
        return null;
    }
}
