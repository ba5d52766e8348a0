package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A group bound to a mailbox. The first status a child returns becomes the group's result while it
 * has none (or NOT_EXECUTED); a subclass may set another one.
 */
public class CommandGroup extends ru.pelraro.mailbox.cmd.CommandGroup {
	protected final Context mContext;
	private final MailboxContext mMailboxContext;

	public CommandGroup(Context context, MailboxContext mailboxContext) {
		mContext = context;
		mMailboxContext = mailboxContext;
	}

	public static CommandGroup createRequest(Context context, MailboxContext mailboxContext) {
		return new CommandGroup(context, mailboxContext);
	}

	public static CommandGroup createRequest(Context context, MailboxContext mailboxContext, AsyncCommand<?, ?> command) {
		CommandGroup group = createRequest(context, mailboxContext);
		group.addCommand(command);
		return group;
	}

	public MailboxContext getMailboxContext() {
		return mMailboxContext;
	}

	protected Context getContext() {
		return mContext;
	}

	protected String getLogin() {
		return mMailboxContext.getProfile().getLogin();
	}

	@Nullable
	@Override
	protected <T> T onExecuteCommand(AsyncCommand<?, T> command, CommandContext context) {
		T result = super.onExecuteCommand(command, context);
		if (takesStatusOf(command, result)) {
			onSetStatusFromExecutedCommand(result);
		}
		return result;
	}

	/**
	 * Whether the child's result becomes the group's result.
	 */
	protected boolean takesStatusOf(AsyncCommand<?, ?> command, Object result) {
		return result instanceof CommandStatus && (getResult() == null || getResult() instanceof CommandStatus.NOT_EXECUTED);
	}

	protected void onSetStatusFromExecutedCommand(Object status) {
		setResult(status);
	}
}
