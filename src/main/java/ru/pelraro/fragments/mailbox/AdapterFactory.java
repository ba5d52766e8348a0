package ru.pelraro.fragments.mailbox;

/**
 * The kind of adapters a list screen shows: its controller builds them.
 */
public class AdapterFactory {

    /** A thread's messages. */
    public static class ThreadAdapterFactory<T> extends AdapterFactory {
    }
}
