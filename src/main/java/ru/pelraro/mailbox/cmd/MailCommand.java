package ru.pelraro.mailbox.cmd;

/**
 * What the data manager hands out for a request it started: the caller can only cancel it.
 */
public interface MailCommand extends Cancelable {
}
