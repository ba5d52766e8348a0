package ru.pelraro.mailbox.content.cache;

/**
 * Something that can make a fresh copy of itself, for example a command to queue again.
 */
public interface Copyable<T> {
    T copy();
}
