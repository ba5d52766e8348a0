package ru.pelraro.fragments.settings;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;

/**
 * The ways to tell friends about the app and the icons of their buttons.
 */
public class SharingPreference {

	public enum ShareButtons {
		APPS(android.R.drawable.ic_menu_share),
		SMS(android.R.drawable.sym_action_chat),
		EMAIL(android.R.drawable.sym_action_email);

		@DrawableRes
		private final int mIcon;

		ShareButtons(@DrawableRes int icon) {
			mIcon = icon;
		}
	}

	private SharingPreference() {
	}

	public static Drawable getButtonDrawable(Context context, ShareButtons button) {
		return ContextCompat.getDrawable(context, button.mIcon);
	}
}
