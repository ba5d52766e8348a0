package ru.pelraro.mailbox.content;

import java.io.Serializable;

/**
 * The places and kinds of ads, and the size of the list they are shown in.
 */
public final class Advertising {

    private Advertising() {
    }

    public enum Location {
        FOLDER, THREAD, MESSAGE, MSG_BODY, MESSAGEBELOW
    }

    public enum Type {
        BANNERS, INTERSTITIAL
    }

    public static class MailListSize implements Serializable {
        private static final long serialVersionUID = 1L;
        private final int mWidth;
        private final int mHeight;

        public MailListSize(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof MailListSize && mWidth == ((MailListSize) o).mWidth && mHeight == ((MailListSize) o).mHeight;
        }

        @Override
        public int hashCode() {
            return 31 * mWidth + mHeight;
        }
    }
}
