package ru.pelraro.mailbox.cmd.server;

/**
 * Uploads a new avatar.
 */
public class ChangeAvatarCommand {

    /** How much of the image has been sent. */
    public static class ProgressData {
        private final long mSent;
        private final long mTotal;

        public ProgressData(long sent, long total) {
            mSent = sent;
            mTotal = total;
        }

        public long getSent() {
            return mSent;
        }

        public long getTotal() {
            return mTotal;
        }
    }
}
