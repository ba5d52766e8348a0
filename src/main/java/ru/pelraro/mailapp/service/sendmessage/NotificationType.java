package ru.pelraro.mailapp.service.sendmessage;

/**
 * What the sending of queued messages is doing, as its notification shows it.
 */
public enum NotificationType {
    SENDING, SENT, FAILED, LOGOUT
}
