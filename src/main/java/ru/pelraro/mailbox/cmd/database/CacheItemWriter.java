package ru.pelraro.mailbox.cmd.database;

/**
 * One change of a cached table, applied after the database has it.
 */
public interface CacheItemWriter<T> {

    void writeTo(CacheTable<T> table);

    /** Stores the item, replacing the row with its key. */
    static <T> CacheItemWriter<T> put(final T item) {
        return new CacheItemWriter<T>() {
            @Override
            public void writeTo(CacheTable<T> table) {
                table.put(item);
            }
        };
    }

    /** Drops the row with the item's key. */
    static <T> CacheItemWriter<T> remove(final T item) {
        return new CacheItemWriter<T>() {
            @Override
            public void writeTo(CacheTable<T> table) {
                table.remove(table.keyOf(item));
            }
        };
    }
}
