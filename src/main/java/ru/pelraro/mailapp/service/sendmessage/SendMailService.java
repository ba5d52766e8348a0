/*
 * Handles one intent at a time on the IntentService worker thread. It shows a sending notice and
 * reads the login's queued messages from the database. It then sends each one with a "send"
 * command and deletes its queue row only when the server accepts it. Every command goes through
 * the RequestArbiter, and the worker blocks for up to one minute on each. The final notice reads
 * SENT only if the selection and every send succeeded. An exception, a timeout included, ends the
 * run with FAILED.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.dao.Dao;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import ru.pelraro.SendMessageProgressNotifier;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.Priority;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteAllSendMessageParamsCmdByLogin;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteSendMessageParamsCmd;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.SendMessageProgressDetachableStatus;
import ru.pelraro.util.log.Log;
import ru.pelraro.utils.Locator;

/**
 * Sends an account's queued messages to the server ("send"), one by one, each run started for the
 * login: each one sent leaves the queue, one that fails stays for a later run. The progress notice
 * shows how it goes.
 */
public class SendMailService extends IntentService {
	private static final Log LOG = Log.getLog(SendMailService.class);
	private static final String EXTRA_LOGIN = "login";

	public SendMailService() {
		super("SendMailService");
	}

	/** Starts a run for the account's queued messages. */
	public static void start(Context context, String login) {
		// The login travels as an extra under EXTRA_LOGIN, and onHandleIntent reads it back with
		// the same key.
		context.startService(new Intent(context, SendMailService.class).putExtra(EXTRA_LOGIN, login));
	}

	/** Drops the account's queued messages, so that none of them is sent. */
	public static void cancelSending(Context context, String login) {
		// Submitted without waiting; the deletion takes place whenever the arbiter runs it.
		RequestArbiter.from(context).submit(new DeleteAllSendMessageParamsCmdByLogin(context, login), Priority.HIGH);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String login = intent.getStringExtra(EXTRA_LOGIN);
		// The notice is shown before the selection, so it appears even if the selection fails.
		notifyProgress(login, NotificationType.SENDING);
		boolean sent;
		try {
			CommonResponse<SendMessagePersistParamsImpl, Long> queued = execute(new SelectQueued(this, login));
			// The run starts out as the selection's status, and below it can only go from true to
			// false.
			sent = DatabaseCommandUtils.statusOK(queued);
			for (SendMessagePersistParamsImpl params : queued.getList()) {
				// A rejected message keeps its row, so it stays queued for a later run, and the
				// loop goes on to the next one.
				if (ServerCommand.statusOK(execute(new SendCommand(this, params)))) {
					// The delete's result is not checked, and a failed delete leaves the run's
					// status unchanged.
					execute(new DeleteSendMessageParamsCmd(this, params.getId()));
				} else {
					sent = false;
				}
			}
		} catch (Exception e) {
			// An exception stops the rest of the loop; messages sent before it were already
			// deleted from the queue.
			LOG.w("Queued messages not sent", e);
			sent = false;
		}
		notifyProgress(login, sent ? NotificationType.SENT : NotificationType.FAILED);
	}

	private void notifyProgress(String login, NotificationType type) {
		// The notifier is looked up through the Locator on each call.
		Locator.from(this).locate(SendMessageProgressNotifier.class).notifyProgress(SendMessageProgressDetachableStatus.getBuilder()
				.setMessageAccount(login).setCurrentOperationStatus(type).build());
	}

	private <R> R execute(AsyncCommand<?, R> command) throws Exception {
		// Blocks this worker thread on the command's result; after one minute get throws
		// TimeoutException, which onHandleIntent's catch turns into FAILED.
		return command.execute(RequestArbiter.from(this)).get(1, TimeUnit.MINUTES);
	}

	private static class SelectQueued extends DatabaseCommandUtils<String, SendMessagePersistParamsImpl, Long> {

		SelectQueued(Context context, String login) {
			super(context, SendMessagePersistParamsImpl.class, login);
		}

		@Override
		protected CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> dao) throws SQLException {
			// Selects every queued row whose account column equals the login passed as the
			// parameter.
			return CommonResponse.list(dao.queryForEq(SendMessagePersistParamsImpl.COL_NAME_ACCOUNT, getParams()));
		}
	}

	/** The message's addresses, subject, body and the message it answers; the OK data is none. */
	private static class SendCommand extends ServerCommand<SendMessagePersistParamsImpl, Void> {

		SendCommand(Context context, SendMessagePersistParamsImpl params) {
			super(context, params);
		}

		@Override
		protected String getLogin() {
			// The account comes from the queued message itself, so each message is sent as the
			// account it was queued for.
			return getParams().getAccount();
		}

		@Override
		protected String getMethod() {
			return "send";
		}

		@Override
		protected JSONObject getRequestParams() throws JSONException {
			SendMessagePersistParamsImpl params = getParams();
			// In org.json, put with a null value removes the key, so absent fields such as cc or
			// bcc are left out of the request.
			return new JSONObject().put("from", params.getFrom()).put("to", params.getTo()).put("cc", params.getCc()).put("bcc", params.getBcc())
					.put("subject", params.getSubject()).put("body", params.getBody()).put("source", params.getSourceMessageId());
		}

		@Override
		protected Void onPostExecuteRequest(NetworkCommand.Response response) {
			// Nothing from the reply is kept; onHandleIntent reads success from the command
			// status.
			return null;
		}
	}
}
