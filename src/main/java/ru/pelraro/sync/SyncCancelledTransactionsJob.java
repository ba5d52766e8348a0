/*
 * Reads the transfers in state TO_CANCEL from the database, sends a money_cancel request for each
 * and, when the server accepts it, stores state CANCELLED. Every command runs through the request
 * arbiter with a one-minute wait. The run reports true only when the selection and every request
 * succeeded.
 */
package ru.pelraro.sync;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.Collections;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.cmd.database.UpdateAttachMoney;
import ru.pelraro.mailbox.cmd.database.UpdateAttachMoneyInternalState;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.scheduling.JobParams;

/**
 * Tells the server of the money transfers cancelled on the device (TO_CANCEL) and marks each
 * CANCELLED once the server has it; the others wait for the next run.
 */
@LogConfig(logTag = "SyncCancelledTransactionsJob")
public class SyncCancelledTransactionsJob implements JobParams.Job {
	private static final Log LOG = Log.getLog(SyncCancelledTransactionsJob.class);

	@Override
	public boolean run(Context context) {
		try {
			CommonResponse<AttachMoney, Long> toCancel = execute(context, new SelectToCancel(context));
			// A failed selection leaves done false and the loop empty.
			boolean done = DatabaseCommandUtils.statusOK(toCancel);
			for (AttachMoney transfer : done ? toCancel.getList() : Collections.<AttachMoney>emptyList()) {
				// Only the server's status decides done; the local update's result is not checked.
				if (ServerCommand.statusOK(execute(context, new CancelCommand(context, transfer)))) {
					execute(context, new UpdateAttachMoneyInternalState(context,
							new UpdateAttachMoney.Params<>(transfer.getId(), AttachMoney.State.CANCELLED)));
				} else {
					// A failed request does not stop the loop; the other transfers are still sent.
					done = false;
				}
			}
			// Observers of the transfers are told on every run that reaches here, changed or not.
			context.getContentResolver().notifyChange(AttachMoney.CONTENT_URI, null);
			return done;
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			LOG.w("Cancelled transfers not sent", e);
			return false;
		}
	}

	private static <R> R execute(Context context, AsyncCommand<?, R> command)
			throws InterruptedException, ExecutionException, TimeoutException {
		return command.execute(RequestArbiter.from(context)).get(1, TimeUnit.MINUTES);
	}

	private static class SelectToCancel extends DatabaseCommandUtils<AttachMoney.State, AttachMoney, Long> {

		SelectToCancel(Context context) {
			super(context, AttachMoney.class, AttachMoney.State.TO_CANCEL);
		}

		@Override
		protected CommonResponse<AttachMoney, Long> request(Dao<AttachMoney, Long> dao) throws SQLException {
			// Matches the state column against the TO_CANCEL parameter.
			return CommonResponse.list(dao.queryForEq(AttachMoney.COL_NAME_STATE, getParams()));
		}
	}

	private static class CancelCommand extends ServerCommand<AttachMoney, Void> {

		CancelCommand(Context context, AttachMoney transfer) {
			super(context, transfer);
		}

		@Override
		protected String getLogin() {
			// Each request goes out under the login of the account that owns the transfer.
			return getParams().getAccount();
		}

		@Override
		protected String getMethod() {
			return "money_cancel";
		}

		@Override
		protected JSONObject getRequestParams() throws JSONException {
			// The request body holds only the transfer's id.
			return new JSONObject().put("id", getParams().getId());
		}

		@Override
		protected Void onPostExecuteRequest(NetworkCommand.Response response) {
			// The body is ignored; only the status matters.
			return null;
		}
	}
}
