/*
 * Caches one ImageLoader per login for the life of this instance, each built on the shared mail
 * cache directory. Both methods lock the instance, so two first calls for the same login still
 * make one loader.
 */
package ru.pelraro;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.util.bitmapfun.upgrade.ImageLoader;
import ru.pelraro.utils.Locator;

/**
 * The image loader of each account.
 */
public class ImageLoaderRepository {
	private final Context mContext;
	private final Map<String, ImageLoader> mLoaders = new HashMap<>();

	public ImageLoaderRepository(Context context) {
		mContext = context;
	}

	public static ImageLoaderRepository from(Context context) {
		return Locator.from(context).locate(ImageLoaderRepository.class);
	}

	public synchronized ImageLoader getOrCreateLoader(String login) {
		ImageLoader loader = mLoaders.get(login);
		if (loader == null) {
			// Made on the first request; later calls for the login get this same loader, and
			// nothing here removes it.
			loader = new ImageLoader(AppDirectories.from(mContext).getCacheDirectory(), login);
			mLoaders.put(login, loader);
		}
		return loader;
	}

	/** The account's loader, or null when none was made. */
	public synchronized ImageLoader getLoader(String login) {
		return mLoaders.get(login);
	}
}
