package ru.pelraro.filemanager.thumbsource;

import java.util.List;

/**
 * Where the file picker takes its thumbnails from (the gallery or a folder).
 */
public interface ThumbnailSource {

	/** The paths of up to count images from the offset on, in the order shown. */
	List<String> getPaths(int offset, int count);
}
