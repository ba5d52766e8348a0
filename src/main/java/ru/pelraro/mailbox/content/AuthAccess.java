package ru.pelraro.mailbox.content;

/**
 * Whether an account may be used: it must be signed in.
 */
public final class AuthAccess {

    private AuthAccess() {
    }

    /** The account is not signed in. */
    public static class AuthAccessException extends Exception {
        private static final long serialVersionUID = 1L;
        private final transient MailboxProfile mProfile;

        public AuthAccessException(MailboxProfile profile) {
            super("Not signed in: " + (profile == null ? null : profile.getLogin()));
            mProfile = profile;
        }

        public MailboxProfile getProfile() {
            return mProfile;
        }
    }
}
