package ru.pelraro.mailbox.content;

/**
 * A list row that stands for one message: the message itself, or a thread by its last message.
 */
public interface MailItem<ID> extends MailListItem<ID> {
    String getMailMessageId();
}
