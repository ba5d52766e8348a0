package ru.pelraro.fragments.mailbox.newmail;

/**
 * Where a message body's images are downloaded from. The reader shows bodies without it.
 */
public interface ImageDownloadFactory {
}
