package ru.pelraro.fragments.adapter.items;

/**
 * The kinds of rows a mail list shows; each adapter's view type is its kind's ordinal.
 */
public enum AdapterItemType {
    HEADER, PLATE, META_THREAD, MAIL, THREAD, BANNER
}
