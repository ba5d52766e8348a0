/*
 * Forwards each call unchanged, with its result, to the platform AccountManager, which is obtained
 * once in the constructor. The constructor is package-private, so only classes in this package
 * create instances; the rest of the app reaches account passwords, user data and tokens through
 * them.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Handler;

/**
 * The app's way to Android's AccountManager: passwords, user data and auth tokens of the accounts.
 */
public class AccountManagerWrapper {
	private final AccountManager mAccountManager;

	AccountManagerWrapper(Context context) {
		mAccountManager = AccountManager.get(context);
	}

	public void setPassword(Account account, String password) {
		mAccountManager.setPassword(account, password);
	}

	public String getUserData(Account account, String key) {
		return mAccountManager.getUserData(account, key);
	}

	public void setUserData(Account account, String key, String value) {
		mAccountManager.setUserData(account, key, value);
	}

	public void setAuthToken(Account account, String tokenType, String token) {
		mAccountManager.setAuthToken(account, tokenType, token);
	}

	public String peekAuthToken(Account account, String tokenType) {
		return mAccountManager.peekAuthToken(account, tokenType);
	}

	/**
	 * This removeAccount form is deprecated on newer API levels in favour of an overload that
	 * takes an Activity; the suppression only silences that warning. The future resolves to true
	 * when the account was removed.
	 */
	@SuppressWarnings("deprecation")
	public AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback, Handler handler) {
		return mAccountManager.removeAccount(account, callback, handler);
	}

	public Account[] getAccountsByType(String type) {
		return mAccountManager.getAccountsByType(type);
	}
}
