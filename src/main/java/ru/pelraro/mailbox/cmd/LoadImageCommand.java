/*
 * Loads the image at a URL with the image loader of an account. The Builder resolves that loader
 * from the repository when build is called. onExecute turns IOException and runtime failures into
 * an ERROR result instead of throwing them.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoader;

/**
 * Loads an image through the image loader of its account; the result is OK with the cached file,
 * or ERROR with the failure.
 */
public class LoadImageCommand extends AsyncCommand<LoadImageCommand.Params, CommandStatus<?>> {

	public LoadImageCommand(Params params) {
		super(params);
	}

	@Override
	protected CommandStatus<?> onExecute(CommandContext context) {
		try {
			return new CommandStatus.OK<>(getParams().mLoader.load(getParams().mUrl));
		} catch (IOException | RuntimeException e) {
			return new CommandStatus.ERROR<>(e);
		}
	}

	public static class Params {
		private final String mUrl;
		private final ImageLoader mLoader;

		private Params(String url, ImageLoader loader) {
			mUrl = url;
			mLoader = loader;
		}

		public static class Builder {
			private final String mUrl;
			private String mAccount;

			public Builder(String url) {
				mUrl = url;
			}

			public Builder setAccount(String account) {
				mAccount = account;
				return this;
			}

			public Params build(Context context) {
				// The loader is looked up here, so setAccount must come before build; without it
				// the lookup gets a null account.
				return new Params(mUrl, ImageLoaderRepository.from(context).getOrCreateLoader(mAccount));
			}
		}
	}
}
