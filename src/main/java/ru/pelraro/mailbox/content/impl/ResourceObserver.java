package ru.pelraro.mailbox.content.impl;

/**
 * An observer of resources, each named by a key (the content URI of a table, of an account's rows
 * of it, or below). A change of a key reaches the observers of that key, of a key above it and of
 * the keys below it.
 */
public abstract class ResourceObserver {

    private final String[] mKeys;

    public ResourceObserver(String... keys) {
        mKeys = keys;
    }

    /** Whether a change of the key concerns this observer. */
    boolean observes(String key) {
        for (String own : mKeys) {
            if (own.equals(key) || key.startsWith(own + "/") || own.startsWith(key + "/")) {
                return true;
            }
        }
        return false;
    }

    /** The resources changed. */
    public abstract void onChanged();

    /** The resources are no longer valid and have to be read again. */
    public abstract void onInvalidated();

    /** The resources were removed. */
    public abstract void onCleanedUp();
}
