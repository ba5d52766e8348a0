/*
 * Chains content filters: each added filter gets the previous one's output, and addFilter returns
 * the composite so a chain can be built in one expression.
 */
package ru.pelraro.mailbox.cmd.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Applies its filters one after the other, in the order they were added.
 */
public class CompositeFilter<T> implements CollectionFilter<T> {

    private final List<ContentFilter<T>> mFilters = new ArrayList<>();

    public static <T> CompositeFilter<T> create() {
        return new CompositeFilter<>();
    }

    public CompositeFilter<T> addFilter(ContentFilter<T> filter) {
        mFilters.add(filter);
        return this;
    }

    @Override
    public Collection<T> filterCollection(Collection<T> in) {
        // With no filters added, the input collection itself comes back, not a copy.
        Collection<T> result = in;
        for (ContentFilter<T> filter : mFilters) {
            result = filter.filterCollection(result);
        }
        return result;
    }
}
