/*
 * onExecute runs the inherited request once per attachment: it sets mCurrent, then calls
 * super.onExecute, whose request comes from getRequestParams and whose answer goes through
 * onPostExecuteRequest, both reading mCurrent. Progress is 0 of the declared size before each
 * request and the decoded length of both after.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.AppDirectories;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.ProgressHandler;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.utils.FileUtils;

/**
 * Downloads a message's attachments one by one ("attach" {message, folder, url} answers
 * {name, contentType, data: base64}) into the app's cache directory, under the account and the
 * message. The result is OK with the files by attachment url; the first failure (such as
 * ERROR_ATTACH_NOT_FOUND) ends the load.
 */
public class LoadAttachesCommand extends ServerCommand<LoadAttachesCommand.Params, File> {
	private final ProgressHandler<AttachLoadCommand.ProgressData> mProgress;
	/**
	 * The attachment being loaded, shared by the loop and the callbacks; null before the loop
	 * starts.
	 */
	private AttachInformation mCurrent;

	public LoadAttachesCommand(Context context, MailboxContext mailboxContext, Collection<AttachInformation> attaches, String user,
							   String folderId, String messageId, ProgressHandler<AttachLoadCommand.ProgressData> progress) {
		super(context, new Params(mailboxContext, attaches, user, folderId, messageId));
		mProgress = progress;
	}

	@Override
	protected String getMethod() {
		return "attach";
	}

	@Override
	protected String getLogin() {
		// A given user replaces the mailbox's login here, so it also names the cache folder the
		// files go to.
		return getParams().mUser != null ? getParams().mUser : super.getLogin();
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		return new JSONObject().put("message", getParams().mMessageId).put("folder", getParams().mFolderId).put("url", mCurrent.getUrl());
	}

	@Override
	protected CommandStatus<?> onExecute(CommandContext context) {
		// LinkedHashMap keeps the collection's order; a repeated url keeps its first position but
		// holds the later file.
		Map<String, File> files = new LinkedHashMap<>();
		for (AttachInformation attach : getParams().mAttaches) {
			// Cancellation is checked only between attachments; files already written stay in the
			// cache and are not returned.
			if (isCancelled()) {
				return new CommandStatus.CANCELLED<>();
			}
			mCurrent = attach;
			onProgress(0, attach.getSize());
			CommandStatus<?> status = super.onExecute(context);
			// The first status that is not OK or an OK subclass is returned as it is; later
			// attachments are never requested.
			if (!(status instanceof CommandStatus.OK)) {
				return status;
			}
			files.put(attach.getUrl(), (File) status.getData());
		}
		return new CommandStatus.OK<>(files);
	}

	@Override
	protected File onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
		try {
			byte[] data = Base64.decode(response.getBody().getString("data"), Base64.DEFAULT);
			// With login "user", message "7" and name "x.pdf", the file is attaches/user/7/x.pdf
			// in the cache directory.
			File dir = new File(AppDirectories.from(getContext()).getCacheDirectory(), "attaches/" + getLogin() + "/" + getParams().mMessageId);
			// getName keeps only the last segment of the attachment name, so "a/b.txt" is written
			// as b.txt inside dir.
			File file = FileUtils.copy(new ByteArrayInputStream(data), new File(dir, new File(mCurrent.getName()).getName()));
			onProgress(data.length, data.length);
			return file;
		} catch (JSONException | IOException e) {
			throw new NetworkCommand.PostExecuteException("cannot store " + mCurrent.getName(), e);
		}
	}

	private void onProgress(long loaded, long total) {
		if (mProgress != null) {
			mProgress.onProgress(new AttachLoadCommand.ProgressData(mCurrent.getName(), loaded, total));
		}
	}

	public static class Params extends MailboxRequest {
		private final Collection<AttachInformation> mAttaches;
		private final String mUser;
		private final String mFolderId;
		private final String mMessageId;

		Params(MailboxContext mailboxContext, Collection<AttachInformation> attaches, String user, String folderId, String messageId) {
			super(mailboxContext);
			mAttaches = attaches;
			mUser = user;
			mFolderId = folderId;
			mMessageId = messageId;
		}
	}
}
