package ru.pelraro.mailbox.cmd.database;

/**
 * A content filter that judges the collection as a whole and may adjust the items it keeps.
 */
public interface CollectionFilter<T> extends ContentFilter<T> {
}
