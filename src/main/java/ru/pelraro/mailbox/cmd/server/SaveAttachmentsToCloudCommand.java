/*
 * Asks the server's "cloud_save" method to copy attachments, given by their URLs, into a folder
 * path of the account's cloud. It reads back the saved file names and the folder the server used.
 * Failed answers become statuses found by name in ServerCommand.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Has the server copy attachments into a folder of the account's cloud ("cloud_save" {folder,
 * attaches: [url]} answers {folder, files: [name]}); ERROR_CLOUD_IS_FULL when they do not fit.
 */
public class SaveAttachmentsToCloudCommand extends ServerCommand<SaveAttachmentsToCloudCommand.Params, SaveAttachmentsToCloudCommand.Result> {

	public SaveAttachmentsToCloudCommand(Context context, Params params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "cloud_save";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		JSONArray urls = new JSONArray();
		// URLs follow the collection's iteration order, and an empty collection sends an empty
		// array.
		for (Attach attach : getParams().mAttaches) {
			urls.put(attach.getUrl());
		}
		return new JSONObject().put("folder", getParams().mPath).put("attaches", urls);
	}

	@Override
	protected Result onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
		try {
			// Both files and folder are required; a missing one becomes a PostExecuteException,
			// which ServerCommand reports as ERROR.
			JSONArray names = response.getBody().getJSONArray("files");
			List<String> files = new ArrayList<>();
			for (int i = 0; i < names.length(); i++) {
				files.add(names.getString(i));
			}
			// The folder is taken from the answer rather than from the path sent, so the result
			// shows where the server put the files.
			return new Result(files, response.getBody().getString("folder"));
		} catch (JSONException e) {
			throw new NetworkCommand.PostExecuteException("bad cloud answer", e);
		}
	}

	public static class Params extends MailboxRequest {
		private final Collection<Attach> mAttaches;
		private final String mPath;

		public Params(MailboxContext mailboxContext, Collection<Attach> attaches, String path) {
			super(mailboxContext);
			mAttaches = attaches;
			mPath = path;
		}
	}

	public static class Result {
		private final List<String> mSavedFiles;
		private final String mTargetFolder;

		Result(List<String> savedFiles, String targetFolder) {
			mSavedFiles = savedFiles;
			mTargetFolder = targetFolder;
		}

		public List<String> getSavedFiles() {
			return mSavedFiles;
		}

		public String getTargetFolder() {
			return mTargetFolder;
		}
	}
}
