package ru.pelraro.mailbox;

/**
 * The screen that owns the data a mail list shows.
 */
public interface MailDataSource {
}
