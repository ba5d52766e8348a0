package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.ClearDirectoryCommand;
import ru.pelraro.utils.FileUtils;

/**
 * Loads the images of one account, keeping each downloaded image in the account's disk cache.
 */
public class ImageLoader {
	private final File mDirectory;

	public ImageLoader(File cacheDirectory, String login) {
		mDirectory = new File(new File(cacheDirectory, "images"), login);
	}

	/** The cached copy of the image at url, downloaded first when there is none. */
	public synchronized File load(String url) throws IOException {
		File file = new File(mDirectory, Integer.toHexString(url.hashCode()) + "_" + url.length());
		return file.exists() ? file : FileUtils.copy(new URL(url).openStream(), file);
	}

	public AsyncCommand createClearCacheCommand(Context context) {
		return new ClearDirectoryCommand(mDirectory);
	}
}
