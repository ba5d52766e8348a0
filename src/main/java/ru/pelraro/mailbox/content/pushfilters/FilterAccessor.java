package ru.pelraro.mailbox.content.pushfilters;

import java.util.List;

/**
 * The push notification rules as loaded.
 */
public interface FilterAccessor {
    List<PushFilter> getFilters();
}
