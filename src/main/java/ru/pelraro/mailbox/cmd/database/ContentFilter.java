package ru.pelraro.mailbox.cmd.database;

import java.util.Collection;

/**
 * Picks the items of stored content to use.
 */
public interface ContentFilter<T> {
    Collection<T> filterCollection(Collection<T> in);
}
