package ru.pelraro.mailbox.content;

/**
 * Reads and edits messages.
 */
public interface MailManager {

    /** An editor of the current account's messages with these ids. */
    Editor<?> getMailsEditor(String... messageIds);
}
