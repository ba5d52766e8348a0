/*
 * Reads the whole image file, sends it base64-encoded as the "image" field of the "avatar" request
 * and returns the answer's "avatarUrl". mSize is set while the request parameters are built and
 * read again when the answer arrives, so progress comes in two reports: 0 of the size before the
 * upload, then the full size after the answer. With a null handler nothing is reported.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ru.pelraro.mailbox.cmd.ProgressHandler;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Uploads a new avatar. The progress tells how much of the image has been sent; the result is
 * the avatar's new address. A refused image fails with the reason as the error's description.
 */
public class ChangeAvatarCommand extends ServerCommand<ChangeAvatarCommand.Params, String> {
    private final ProgressHandler<Progress> mProgress;
    /**
     * Byte count of the image; it stays 0 until getRequestParams has run, which must happen before
     * the answer's final report.
     */
    private long mSize;

    public ChangeAvatarCommand(Context context, Params params, ProgressHandler<Progress> progress) {
        super(context, params);
        mProgress = progress;
    }

    @Override
    protected String getMethod() {
        return "avatar";
    }

    @Override
    protected JSONObject getRequestParams() throws JSONException {
        File file = new File(getParams().mPath);
        // The buffer is sized from the file length and readFully fills it exactly; a file that
        // ends early throws EOFException, an IOException, which is rethrown below.
        byte[] image = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(image);
        } catch (IOException e) {
            // Rethrown unchecked because this method may only throw JSONException.
            throw new IllegalStateException("Cannot read " + file, e);
        }
        mSize = image.length;
        onProgress(0);
        // NO_WRAP keeps the base64 text on one line; every 3 image bytes become 4 characters.
        return new JSONObject().put("image", Base64.encodeToString(image, Base64.NO_WRAP));
    }

    @Override
    protected String onPostExecuteRequest(NetworkCommand.Response response) {
        onProgress(mSize);
        // null when the answer has no avatarUrl.
        return response.getBody().optString("avatarUrl", null);
    }

    private void onProgress(long sent) {
        if (mProgress != null) {
            mProgress.onProgress(new Progress(sent, mSize));
        }
    }

    public static class Params extends MailboxRequest {
        private final String mPath;

        public Params(MailboxContext mailboxContext, String path) {
            super(mailboxContext);
            mPath = path;
        }
    }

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

    /** The progress this command reports. */
    public static class Progress extends ProgressData {
        public Progress(long sent, long total) {
            super(sent, total);
        }
    }
}
