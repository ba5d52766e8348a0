package ru.pelraro.mailbox.content;

/**
 * Why an account request (phone, deletion) failed.
 */
public interface RequestError {

    enum Type {
        RETRY_LIMIT_EXCEEDED, ATTEMPTS_EXCEEDED, SERVER, UNKNOWN
    }

    Type getType();

    /** The server's error code, or the attempts left for ATTEMPTS_EXCEEDED; 0 when unknown. */
    int getCode();

    /** The server's description, or null. */
    String getDescription();
}
