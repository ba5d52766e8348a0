/*
 * Schedules a periodic, network-bound PollJob that survives reboots, through JobsScheduler. Each
 * run fetches the newest inbox headers of every device account with InboxCommand. It notifies
 * unread messages dated after the date stored for that account, then stores the newest date seen.
 * A run reports not done if any account's fetch fails, so the scheduler runs it again later.
 */
package ru.pelraro.util.push;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailJson;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.scheduling.JobParams;
import ru.pelraro.util.scheduling.JobsScheduler;
import ru.pelraro.utils.Locator;

/**
 * The app's push of new mail: a periodic job polls each account's inbox and posts a notice for every
 * unread message newer than the newest seen before (an account's first poll only notes that).
 */
public class PushTransport {
	private static final String PREF_LAST_DATE = "push_last_date_";
	private static final int POLL_LIMIT = 20;
	private final Context mContext;

	public PushTransport(Context context) {
		mContext = context;
	}

	/** Polls every periodMs while there is a network, also after a reboot. */
	public void register(long periodMs) {
		// replaceExisting lets a new period replace a job that is already pending; without it, a
		// second register call would keep the old job.
		getScheduler().schedule(new JobParams.Builder(new PollJob()).requireNetwork().persisted().replaceExisting()
				.periodic(periodMs).build());
	}

	/** Stops push for the app. */
	public void unregister() {
		// Cancels by job class, which is what JobsScheduler derives the job id from.
		getScheduler().cancel(PollJob.class);
	}

	private JobsScheduler getScheduler() {
		return Locator.from(mContext).locate(JobsScheduler.class);
	}

	/**
	 * Public and static, with an implicit public no-argument constructor, because the scheduler's
	 * service recreates it by class name for each run.
	 */
	public static class PollJob implements JobParams.Job {

		@Override
		public boolean run(Context context) {
			boolean done = true;
			for (Account account : Authenticator.getAccountManager(context).getAccountsByType(Authenticator.ACCOUNT_TYPE)) {
				// &= still polls every account after one fails, and a single failure makes the
				// whole run report not done.
				done &= poll(context, account.name);
			}
			return done;
		}

		@SuppressWarnings("unchecked")
		private static boolean poll(Context context, String login) {
			Object result;
			try {
				// Blocks this job thread for up to one minute; interruption, failure or timeout
				// count as not done and leave the stored date untouched.
				result = new InboxCommand(context, login).execute(RequestArbiter.from(context)).get(1, TimeUnit.MINUTES);
			} catch (InterruptedException | ExecutionException | TimeoutException e) {
				return false;
			}
			// Any result other than OK also leaves the date unchanged, so the next run examines
			// the same messages again.
			if (!(result instanceof CommandStatus.OK)) {
				return false;
			}
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// -1 marks an account never polled. The check below then posts nothing, and this run
			// only records the newest date, so mail already present is not announced.
			long last = preferences.getLong(PREF_LAST_DATE + login, -1);
			long newest = last;
			for (MailMessage message : ((CommandStatus.OK<List<MailMessage>>) result).getData()) {
				// Example: with last 1000 and messages dated 1200 unread, 1100 read and 900
				// unread, only the 1200 message is notified, and newest becomes 1200. A date equal
				// to last counts as already seen.
				if (last >= 0 && message.getDate() > last && message.isUnread()) {
					NotificationHandler.from(context).notifyNewMessage(login, message);
				}
				// Read and older messages still take part in the maximum; since newest starts at
				// last, the stored date never decreases.
				newest = Math.max(newest, message.getDate());
			}
			// Written even when no message came back; then newest equals last, which stays -1
			// after an empty first poll.
			preferences.edit().putLong(PREF_LAST_DATE + login, newest).apply();
			return true;
		}
	}

	/** The newest headers of the account's inbox. */
	private static class InboxCommand extends ServerCommand<String, List<MailMessage>> {

		InboxCommand(Context context, String login) {
			super(context, login);
		}

		@Override
		protected String getLogin() {
			return getParams();
		}

		@Override
		protected String getMethod() {
			return "messages";
		}

		@Override
		protected JSONObject getRequestParams() throws JSONException {
			// Requests one page of up to POLL_LIMIT (20) inbox headers, starting at offset 0.
			return new JSONObject().put("folder", MailBoxFolder.FOLDER_ID_INBOX).put("offset", 0).put("limit", POLL_LIMIT);
		}

		@Override
		protected List<MailMessage> onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
			try {
				// JSON errors are rethrown as PostExecuteException for the command framework to
				// handle.
				return MailJson.messages(response.getBody().optJSONArray("messages"), getParams());
			} catch (JSONException e) {
				throw new NetworkCommand.PostExecuteException("Bad headers", e);
			}
		}
	}
}
