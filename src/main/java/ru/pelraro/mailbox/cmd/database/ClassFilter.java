/*
 * Filters a collection down to the items that are instances of one class, in their iteration
 * order. Two filters are equal when they hold the very same Class object.
 */
package ru.pelraro.mailbox.cmd.database;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps the items of one class.
 */
public class ClassFilter<T> implements ContentFilter<T> {

    private final Class<? extends T> mClass;

    public ClassFilter(Class<? extends T> clazz) {
        mClass = clazz;
    }

    @Override
    public Collection<T> filterCollection(Collection<T> in) {
        Collection<T> result = new ArrayList<>();
        for (T item : in) {
            // Subclass instances pass, and a null item never does, so nulls are dropped.
            if (mClass.isInstance(item)) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClassFilter && mClass == ((ClassFilter<?>) o).mClass;
    }

    @Override
    public int hashCode() {
        return mClass.hashCode();
    }
}
