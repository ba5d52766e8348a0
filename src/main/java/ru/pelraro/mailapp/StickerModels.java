/*
 * Holds a parsed sticker configuration in three levels: the root, the catalog with its list of
 * packs, and each pack with its name, optional thumbnail and image URLs. Each constructor stores
 * the reference it is given, and each getter returns that same reference.
 */
package ru.pelraro.mailapp;

import java.util.List;

/**
 * A loaded sticker configuration: the catalog of sticker packs.
 */
public class StickerModels {
	private final StickerCatalog mConfig;

	public StickerModels(StickerCatalog config) {
		mConfig = config;
	}

	public StickerCatalog getConfig() {
		return mConfig;
	}

	public static class StickerCatalog {
		/**
		 * Packs, in the order of the configuration's array.
		 */
		private final List<Sticker> mStickers;

		public StickerCatalog(List<Sticker> stickers) {
			mStickers = stickers;
		}

		public List<Sticker> getStickers() {
			return mStickers;
		}

		/**
		 * One sticker pack: its name, thumbnail and the images it holds.
		 */
		public static class Sticker {
			private final String mName;
			private final String mThumbnailUrl;
			private final List<String> mImageUrls;

			public Sticker(String name, String thumbnailUrl, List<String> imageUrls) {
				mName = name;
				mThumbnailUrl = thumbnailUrl;
				mImageUrls = imageUrls;
			}

			public String getName() {
				return mName;
			}

			/**
			 * Null when the pack in the configuration had no thumbnailUrl.
			 */
			public String getThumbnailUrl() {
				return mThumbnailUrl;
			}

			public List<String> getImageUrls() {
				// The pack's image URLs in document order; the list may be empty.
				return mImageUrls;
			}
		}
	}
}
