package ru.pelraro.mailbox.content;

/**
 * Why the server refused a new avatar.
 */
public enum ChangeAvatarError {
    FILE_TOO_LARGE, IMAGE_TOO_SMALL, UNSUPPORTED_FORMAT, UNKNOWN
}
