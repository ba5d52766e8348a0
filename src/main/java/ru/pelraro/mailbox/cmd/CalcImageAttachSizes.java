package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Works out how large the images attached to a new message get at each scale: an image scaled
 * down to fit the scale's longest side shrinks in bytes with its pixel count.
 */
public class CalcImageAttachSizes extends AsyncCommand<ArrayList<MailAttacheEntry>, CalcImageAttachSizes.AttachScalesData> {

    public enum Scale {
        SMALL(800), MEDIUM(1280), LARGE(1920), ORIGINAL(Integer.MAX_VALUE);

        private final int mMaxSide;

        Scale(int maxSide) {
            mMaxSide = maxSide;
        }
    }

    public CalcImageAttachSizes(Context context, MailboxContext mailboxContext, ArrayList<MailAttacheEntry> attaches) {
        super(attaches);
    }

    @Override
    protected AttachScalesData onExecute(CommandContext context) {
        AttachScalesData data = new AttachScalesData();
        for (MailAttacheEntry entry : getParams()) {
            if (!entry.isImage()) {
                continue;
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(entry.getPath(), bounds);
            int side = Math.max(bounds.outWidth, bounds.outHeight);
            for (Scale scale : Scale.values()) {
                double ratio = side > scale.mMaxSide ? (double) scale.mMaxSide / side : 1;
                data.setSize(scale, data.getSize(scale) + (long) (entry.getSize() * ratio * ratio));
            }
        }
        return data;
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
