package ru.pelraro.mailbox.content.pushfilters;

/**
 * Turns push notification rules on and off.
 */
public interface PushFilterEditor {
    void setEnabled(PushFilter filter, boolean enabled);
}
