package ru.pelraro.mailbox.content;

/**
 * Gives the ads to show.
 */
public interface AdsManager {
}
