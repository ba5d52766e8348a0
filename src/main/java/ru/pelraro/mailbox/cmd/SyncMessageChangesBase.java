package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.CacheItemWriter;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.cmd.database.SelectChangedMessagesCommand;
import ru.pelraro.mailbox.cmd.database.WriteDbCommand;
import ru.pelraro.mailbox.cmd.server.CommandGroup;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.cmd.server.MessagesChangeRequest;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends one kind of the account's local message changes (a ChangesBitmask bit) to the server and
 * clears that bit on the messages the server took. The result stays OK unless a request fails;
 * then it is the first failure.
 */
public abstract class SyncMessageChangesBase extends CommandGroup {
	private final int mChange;
	private final Map<AsyncCommand<?, ?>, List<MailMessage>> mRequests = new HashMap<>();

	SyncMessageChangesBase(Context context, MailboxContext mailboxContext, int change) {
		super(context, mailboxContext);
		mChange = change;
		addCommand(new SelectChangedMessagesCommand(context, new MailboxRequest(mailboxContext)));
		setResult(new CommandStatus.OK<>());
	}

	/** Whether the message's change is this command's to send. */
	boolean accepts(MailMessage message) {
		return true;
	}

	/** Adds the requests that send the changes of the messages (see addRequest). */
	abstract void addRequests(List<MailMessage> messages);

	/** Whether the change is cleared once the server has it. */
	boolean clearsChange() {
		return true;
	}

	void addRequest(String method, List<MailMessage> messages, Object... nameValues) {
		if (!messages.isEmpty()) {
			AsyncCommand<?, ?> request = new MessagesChangeRequest(getContext(), getMailboxContext(), method, messages, nameValues);
			mRequests.put(request, messages);
			addCommand(request);
		}
	}

	@SuppressWarnings("unchecked")
	@Nullable
	@Override
	protected <T> T onExecuteCommand(AsyncCommand<?, T> command, CommandContext context) {
		T result = super.onExecuteCommand(command, context);
		if (command instanceof SelectChangedMessagesCommand && DatabaseCommandUtils.statusOK(result)) {
			List<MailMessage> changed = new ArrayList<>();
			for (MailMessage message : ((AsyncDbHandler.CommonResponse<MailMessage, ?>) result).getList()) {
				if ((message.getChanges() & mChange) != 0 && accepts(message)) {
					changed.add(message);
				}
			}
			if (!changed.isEmpty()) {
				addRequests(changed);
			}
		} else if (mRequests.containsKey(command) && ServerCommand.statusOK(result) && clearsChange()) {
			addCommand(new ClearMessagesChanges(getContext(), getLogin(), mRequests.get(command), mChange));
		}
		return result;
	}

	@Override
	protected boolean takesStatusOf(AsyncCommand<?, ?> command, Object result) {
		return result instanceof CommandStatus && !ServerCommand.statusOK(result) && ServerCommand.statusOK(getResult());
	}

	/**
	 * Clears a change bit on the account's stored messages. Answers the number of messages cleared.
	 */
	static class ClearMessagesChanges extends WriteDbCommand<List<MailMessage>, MailMessage, Integer> {
		private final String mAccount;
		private final int mChange;

		ClearMessagesChanges(Context context, String account, List<MailMessage> messages, int change) {
			super(context, MailMessage.class, messages);
			mAccount = account;
			mChange = change;
		}

		@Override
		protected AsyncDbHandler.CommonResponse<MailMessage, Integer> write() throws SQLException {
			List<String> ids = new ArrayList<>();
			for (MailMessage message : getParams()) {
				ids.add(message.getId());
			}
			Dao<MailMessage, Long> dao = getDao(MailMessage.class);
			Collection<MailMessage> stored = queryByIds(dao, mAccount, ids).values();
			for (MailMessage message : stored) {
				message.setChanges(message.getChanges() & ~mChange);
				dao.update(message);
				cache(MailMessage.class, CacheItemWriter.put(message));
			}
			return AsyncDbHandler.CommonResponse.count(stored.size());
		}
	}
}
