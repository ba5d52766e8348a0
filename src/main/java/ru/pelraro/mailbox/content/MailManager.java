package ru.pelraro.mailbox.content;

/**
 * Reads and edits messages.
 */
public interface MailManager {
}
