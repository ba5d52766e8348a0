package ru.pelraro.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages to the user as toasts; call on the main thread.
 */
public class ToastNotifier {
	private final Context mContext;

	private ToastNotifier(Context context) {
		mContext = context;
	}

	public static ToastNotifier from(Context context) {
		return new ToastNotifier(context);
	}

	/** A message about a failure, shown for long. */
	public Builder error() {
		return new Builder(Toast.LENGTH_LONG);
	}

	public class Builder {
		private final int mDuration;
		private CharSequence mText;

		private Builder(int duration) {
			mDuration = duration;
		}

		public Builder text(CharSequence text) {
			mText = text;
			return this;
		}

		public Toast build() {
			return Toast.makeText(mContext, mText, mDuration);
		}
	}
}
