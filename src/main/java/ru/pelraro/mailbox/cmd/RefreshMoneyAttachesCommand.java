/*
 * Fetches the money transfer states of one message from the server. Once that request returns OK,
 * the group queues one internal-state update for each transfer whose state is final. The server
 * child parses the reply into an id-to-state map. The group's onExecuteCommand walks that map and
 * appends the update children, which run after it.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.database.UpdateAttachMoney;
import ru.pelraro.mailbox.cmd.database.UpdateAttachMoneyInternalState;
import ru.pelraro.mailbox.cmd.server.CommandGroup;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Asks the server for the states of a message's money transfers ("money" {message} answers
 * {transfers: [{id, state}]}) and stores the final ones (cancelled, completed); a cancel still
 * pending on the device stays while the server reports the transfer active.
 */
public class RefreshMoneyAttachesCommand extends CommandGroup {

	public RefreshMoneyAttachesCommand(Context context, MailboxContext mailboxContext, final String account, final String messageId) {
		super(context, mailboxContext);
		addCommand(new ServerCommand<MailboxRequest, Map<String, AttachMoney.State>>(context, new MailboxRequest(mailboxContext)) {
			@Override
			protected String getMethod() {
				return "money";
			}

			@Override
			protected String getLogin() {
				return account;
			}

			@Override
			protected JSONObject getRequestParams() throws JSONException {
				return new JSONObject().put("message", messageId);
			}

			@Override
			protected Map<String, AttachMoney.State> onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
				try {
					// LinkedHashMap keeps the server's order. A repeated id keeps its first
					// position but takes the last state.
					Map<String, AttachMoney.State> states = new LinkedHashMap<>();
					JSONArray transfers = response.getBody().getJSONArray("transfers");
					for (int i = 0; i < transfers.length(); i++) {
						// valueOf throws IllegalArgumentException for a state name the enum lacks.
						// getString throws JSONException for a missing id or state. Both errors
						// end the parse in the catch below.
						states.put(transfers.getJSONObject(i).getString("id"), AttachMoney.State.valueOf(transfers.getJSONObject(i).getString("state")));
					}
					return states;
				} catch (JSONException | IllegalArgumentException e) {
					// One bad entry discards the whole map rather than skipping that transfer.
					throw new NetworkCommand.PostExecuteException("bad transfers", e);
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	protected <T> T onExecuteCommand(AsyncCommand<?, T> command, CommandContext context) {
		T result = super.onExecuteCommand(command, context);
		if (command instanceof ServerCommand && result instanceof CommandStatus.OK) {
			for (Map.Entry<String, AttachMoney.State> state : ((Map<String, AttachMoney.State>) ((CommandStatus<?>) result).getData()).entrySet()) {
				// Only CANCELLED and COMPLETED lead to a write; every other state leaves the
				// stored transfer as it is. For example, a reply with t1 COMPLETED and t2 in any
				// other state queues one update, for t1.
				if (state.getValue() == AttachMoney.State.CANCELLED || state.getValue() == AttachMoney.State.COMPLETED) {
					addCommand(new UpdateAttachMoneyInternalState(getContext(), new UpdateAttachMoney.Params<>(state.getKey(), state.getValue())));
				}
			}
		}
		return result;
	}
}
