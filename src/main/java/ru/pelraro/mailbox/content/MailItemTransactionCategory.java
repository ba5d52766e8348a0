package ru.pelraro.mailbox.content;

/**
 * The kind of transaction a message is about, as the server classifies it.
 */
public enum MailItemTransactionCategory {
    NONE, ORDERS, FINANCE, TRAVEL, EVENTS, REGISTRATION
}
