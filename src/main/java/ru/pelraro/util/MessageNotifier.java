package ru.pelraro.util;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

import com.my.mail.R;

/**
 * Shows a short message about what the user did as a toast; call on the main thread.
 */
public class MessageNotifier {
	private final Context mContext;

	protected MessageNotifier(Context context) {
		mContext = context;
	}

	public static MessageNotifier from(Context context) {
		return new MessageNotifier(context);
	}

	public Builder builder() {
		return new Builder();
	}

	public class Builder {
		@StringRes
		private int mText;

		public Builder text(@StringRes int text) {
			mText = text;
			return this;
		}

		/** Fills what was not given: the text becomes the general failure message. */
		public Builder withDefaults() {
			if (mText == 0) {
				mText = R.string.operation_unsuccess;
			}
			return this;
		}

		public void show() {
			Toast.makeText(mContext, mText, Toast.LENGTH_SHORT).show();
		}
	}
}
