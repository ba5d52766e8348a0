package ru.pelraro.mailbox.content;

/**
 * A row of a mail list: a message, a thread or a meta thread.
 */
public interface MailListItem<ID> extends Identifier<ID> {
}
