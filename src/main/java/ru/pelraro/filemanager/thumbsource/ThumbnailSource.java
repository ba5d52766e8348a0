package ru.pelraro.filemanager.thumbsource;

/**
 * Where the file picker takes its thumbnails from (the gallery or a folder).
 */
public interface ThumbnailSource {
}
