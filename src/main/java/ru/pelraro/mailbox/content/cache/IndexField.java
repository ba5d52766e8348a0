package ru.pelraro.mailbox.content.cache;

/**
 * A field of a cached item that a query can test.
 */
public interface IndexField<T, V> {

    V getValue(T item);

    /** True when the item's value satisfies the query value. */
    boolean matches(T item, Object value);
}
