package ru.pelraro.mailbox.cmd;

/**
 * Finds which senders of messages or threads are in the address book.
 */
public class GetEmailsInAddressbookCmd {

    /** How many of the items have been checked. */
    public static class ProgressData {
        private final int mChecked;
        private final int mTotal;

        public ProgressData(int checked, int total) {
            mChecked = checked;
            mTotal = total;
        }

        public int getChecked() {
            return mChecked;
        }

        public int getTotal() {
            return mTotal;
        }
    }
}
