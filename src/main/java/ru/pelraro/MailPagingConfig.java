package ru.pelraro;

import android.content.Context;

/**
 * How mail lists are paged: the number of items one server page holds.
 */
public class MailPagingConfig {
	private static final int CHUNK_SIZE = 60;

	private MailPagingConfig() {
	}

	public static MailPagingConfig from(Context context) {
		return new MailPagingConfig();
	}

	public int getChunkSize() {
		return CHUNK_SIZE;
	}
}
