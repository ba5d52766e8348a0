package ru.pelraro.mailbox.content;

/**
 * A feature an account's server may or may not support; P is the kind of the parameters a check
 * takes.
 */
public final class MailFeature<P> {

    public static final MailFeature<Void> ATTACHMENTS_SEARCH = new MailFeature<>("attachments_search");
    public static final MailFeature<Void> THREADS = new MailFeature<>("threads");
    public static final MailFeature<Void> META_THREADS = new MailFeature<>("meta_threads");

    private final String mName;

    private MailFeature(String name) {
        mName = name;
    }

    /** The name under which the configuration lists the feature. */
    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mName;
    }
}
