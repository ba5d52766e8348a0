package ru.pelraro.mailbox.content;

/**
 * Reads and edits threads.
 */
public interface ThreadManager {
}
