/*
 * Lists the cached server filters whose login equals the account name last given to
 * setAccountName. The name is volatile, so a value set on one thread is seen by readers on other
 * threads. Before any call to setAccountName it is null, and getAll returns an empty list.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.Filter;

/**
 * The server filters of the account last set.
 */
public class FiltersCache {

    private final MailCache mCache;
    private volatile String mAccountName;

    FiltersCache(MailCache cache) {
        mCache = cache;
    }

    public void setAccountName(String accountName) {
        mAccountName = accountName;
    }

    public List<Filter> getAll() {
        List<Filter> result = new ArrayList<>();
        for (Filter filter : mCache.getTable(Filter.class).getAll()) {
            if (filter.getLogin() != null && filter.getLogin().equals(mAccountName)) {
                result.add(filter);
            }
        }
        return result;
    }
}
