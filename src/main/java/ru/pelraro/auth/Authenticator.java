package ru.pelraro.auth;

import android.accounts.Account;
import android.content.Context;
import android.util.Patterns;

/**
 * The mail accounts in Android's AccountManager: their type, the server token kept there, the
 * deleting mark of an unfinished logout, and the e-mail address check.
 */
public final class Authenticator {
	public static final String ACCOUNT_TYPE = "com.my.mail";
	/** The type of the token the mail server hands out for the account. */
	public static final String TOKEN_TYPE = "ru.pelraro";
	private static final String KEY_DELETING = "account_deleting";

	public interface Validator {
		boolean isValid(String value);
	}

	public static final Validator EMAIL_VALIDATOR = new Validator() {
		@Override
		public boolean isValid(String value) {
			return value != null && Patterns.EMAIL_ADDRESS.matcher(value).matches();
		}
	};

	private Authenticator() {
	}

	public static AccountManagerWrapper getAccountManager(Context context) {
		return new AccountManagerWrapper(context.getApplicationContext());
	}

	/** Kept until the account is gone, so a logout cut short is finished later. */
	public static void markAccountAsDeleting(AccountManagerWrapper am, Account account) {
		am.setUserData(account, KEY_DELETING, Boolean.toString(true));
	}

	public static boolean isAccountDeleting(AccountManagerWrapper am, Account account) {
		return Boolean.parseBoolean(am.getUserData(account, KEY_DELETING));
	}

	/** The server token of the login's account, or null when it has none. */
	public static String peekToken(Context context, String login) {
		return getAccountManager(context).peekAuthToken(new Account(login, ACCOUNT_TYPE), TOKEN_TYPE);
	}
}
