package ru.pelraro.mailbox.content;

/**
 * Which kinds of local change a selection or clean-up covers. Items keep their pending changes as
 * the same bits.
 */
public class ChangesBitmask {
    public static final int READ_UNREAD = 1;
    public static final int FLAG_UNFLAG = 1 << 1;
    public static final int MOVE = 1 << 2;

    private final int mMask;

    private ChangesBitmask(int mask) {
        mMask = mask;
    }

    public int getMask() {
        return mMask;
    }

    /** True when the item's pending changes include one of this mask's kinds. */
    public boolean matches(int changes) {
        return (changes & mMask) != 0;
    }

    public static class Builder {
        private int mMask;

        public Builder(int mask) {
            mMask = mask;
        }

        public Builder setReadUnreadChanged(boolean changed) {
            return set(READ_UNREAD, changed);
        }

        public Builder setFlagUnflagChanged(boolean changed) {
            return set(FLAG_UNFLAG, changed);
        }

        public Builder setMoveChanged(boolean changed) {
            return set(MOVE, changed);
        }

        private Builder set(int bit, boolean on) {
            mMask = on ? mMask | bit : mMask & ~bit;
            return this;
        }

        public ChangesBitmask build() {
            return new ChangesBitmask(mMask);
        }
    }
}
