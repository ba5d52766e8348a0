package ru.pelraro.mailbox.cmd;

import java.util.EnumMap;
import java.util.Map;

/**
 * Works out how large the images attached to a new message get at each scale.
 */
public class CalcImageAttachSizes {

    public enum Scale {
        SMALL, MEDIUM, LARGE, ORIGINAL
    }

    /** The total size of the images in bytes at each scale. */
    public static class AttachScalesData {
        private final Map<Scale, Long> mSizes = new EnumMap<>(Scale.class);

        public void setSize(Scale scale, long bytes) {
            mSizes.put(scale, bytes);
        }

        public long getSize(Scale scale) {
            Long size = mSizes.get(scale);
            return size == null ? 0 : size;
        }
    }
}
