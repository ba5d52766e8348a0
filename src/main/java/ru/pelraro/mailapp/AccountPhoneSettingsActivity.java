package ru.pelraro.mailapp;

import android.content.Context;
import android.net.Uri;

/**
 * The account's phone settings screen; for now only the request data its phone steps send.
 */
public class AccountPhoneSettingsActivity {

	/** The account's request data for a phone step: the login and the app, as a query string. */
	public static String getAccountRequestParams(Context context, String login) {
		return new Uri.Builder().appendQueryParameter("login", login)
				.appendQueryParameter("app", context.getPackageName()).build().getEncodedQuery();
	}
}
