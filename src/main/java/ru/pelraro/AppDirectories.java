package ru.pelraro;

import android.content.Context;

import java.io.File;

import ru.pelraro.utils.Locator;

/**
 * Where the app keeps its files: the cache directory shared by the accounts (downloaded attachments,
 * images) and the cache file (the debug data archive). Both go when the last account logs out.
 */
public class AppDirectories {
	private final Context mContext;

	public AppDirectories(Context context) {
		mContext = context;
	}

	public static AppDirectories from(Context context) {
		return Locator.from(context).locate(AppDirectories.class);
	}

	public File getCacheDirectory() {
		return new File(mContext.getCacheDir(), "mail");
	}

	public File getCacheFile() {
		return new File(mContext.getCacheDir(), "debug_data.zip");
	}
}
