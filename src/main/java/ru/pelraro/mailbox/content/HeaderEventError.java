package ru.pelraro.mailbox.content;

/**
 * Why a refresh of a list of headers failed.
 */
public enum HeaderEventError {
    NULL, CANCELED, NOT_MODIFIED, NO_EXECUTED, ERROR_FOLDER_NOT_EXIST, FOLDER_ACCESS_DENIED,
    IMAP_ACTIVATION_NOT_READY, ERROR_RETRY_LIMIT_EXCEEDED, ERROR, UNDEFINED
}
