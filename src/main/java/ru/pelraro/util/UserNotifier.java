package ru.pelraro.util;

import android.content.Context;

/**
 * Tells the user how an action they started ended, as a toast.
 */
public class UserNotifier extends MessageNotifier {

	private UserNotifier(Context context) {
		super(context);
	}

	public static UserNotifier from(Context context) {
		return new UserNotifier(context);
	}
}
