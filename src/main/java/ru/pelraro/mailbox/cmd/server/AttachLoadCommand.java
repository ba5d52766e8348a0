package ru.pelraro.mailbox.cmd.server;

/**
 * Holds the progress of an attachment download (ProgressData).
 */
public class AttachLoadCommand {

    /** How much of which attachment has been received. */
    public static class ProgressData {
        private final String mName;
        private final long mLoaded;
        private final long mTotal;

        public ProgressData(String name, long loaded, long total) {
            mName = name;
            mLoaded = loaded;
            mTotal = total;
        }

        public String getName() {
            return mName;
        }

        public long getLoaded() {
            return mLoaded;
        }

        public long getTotal() {
            return mTotal;
        }
    }
}
