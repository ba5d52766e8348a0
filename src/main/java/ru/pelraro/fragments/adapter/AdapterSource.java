package ru.pelraro.fragments.adapter;

/**
 * Where a screen finds the adapter of the mail rows it keeps current.
 */
public interface AdapterSource {
    BaseMailMessagesAdapter<?, ?> getMessagesAdapter();
}
