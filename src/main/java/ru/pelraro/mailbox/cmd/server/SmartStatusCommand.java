package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Asks the server for a page of a folder together with the account's folder list ("status"). For
 * the first page the folder's stamp goes along; while it still holds the server answers
 * NOT_MODIFIED. A deeper page is not stored yet, so it is always asked for.
 */
public class SmartStatusCommand extends ServerCommand<LoadMailsParams<Long>, SmartStatusCommand.StatusResult<MailListItem<String>>> {

	public SmartStatusCommand(Context context, LoadMailsParams<Long> params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "status";
	}

	@Override
	protected String getLogin() {
		return getParams().getAccount();
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		return new JSONObject().put("folder", getParams().getContainerId()).put("offset", getParams().getOffset())
				.put("limit", getParams().getLimit()).put("lastModified", getParams().getOffset() == 0 ? getParams().getServerLastModified() : 0);
	}

	@Override
	protected StatusResult<MailListItem<String>> onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
		try {
			JSONObject body = response.getBody();
			String account = getParams().getAccount();
			return new StatusResult<>(MailJson.folders(body.optJSONArray("folders"), account),
					MailJson.messages(body.optJSONArray("messages"), account), MailJson.threads(body.optJSONArray("threads"), account),
					MailJson.metaThreads(body.optJSONArray("metaThreads"), account), body.optLong("lastModified"), body.optBoolean("countersOnly"), body.optBoolean("threadsEnabled"));
		} catch (JSONException e) {
			throw new NetworkCommand.PostExecuteException("bad status answer", e);
		}
	}

	/**
	 * A status page: the folder's messages, or its threads while threads are on, and the inbox's
	 * meta threads while they are on.
	 */
	public static class StatusResult<T> implements LoadResult<T, MailBoxFolder> {
		private final List<MailBoxFolder> mFolders;
		private final List<MailMessage> mMessages;
		private final List<MailThread> mThreads;
		private final List<MetaThread> mMetaThreads;
		private final long mLastModified;
		private final boolean mCountersOnly;
		private final boolean mThreadsEnabled;

		public StatusResult(List<MailBoxFolder> folders, List<MailMessage> messages, List<MailThread> threads, List<MetaThread> metaThreads,
				long lastModified, boolean countersOnly, boolean threadsEnabled) {
			mFolders = folders;
			mMessages = messages;
			mThreads = threads;
			mMetaThreads = metaThreads;
			mLastModified = lastModified;
			mCountersOnly = countersOnly;
			mThreadsEnabled = threadsEnabled;
		}

		public List<MailMessage> getMessages() {
			return mMessages;
		}

		public List<MailThread> getThreads() {
			return mThreads;
		}

		public List<MetaThread> getMetaThreads() {
			return mMetaThreads;
		}

		public boolean isThreadsEnabled() {
			return mThreadsEnabled;
		}

		@SuppressWarnings("unchecked")
		@Override
		public List<T> getItems() {
			List<Object> items = new ArrayList<Object>(mMessages);
			items.addAll(mThreads);
			return (List<T>) items;
		}

		@Override
		public List<MailBoxFolder> getContainers() {
			return mFolders;
		}

		@Override
		public long getLastModified() {
			return mLastModified;
		}

		@Override
		public boolean isCountersOnly() {
			return mCountersOnly;
		}
	}
}
