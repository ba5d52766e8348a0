package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandGroup;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A mailbox group whose result comes only from the children of the given classes: a status is
 * taken while the group has none or NOT_EXECUTED, and a later OK replaces an OK, but an OK never
 * replaces a failure. The group's listener hears the final status.
 */
public class CommandGroup2 extends CommandGroup {
	private final Class<?>[] mResultClasses;

	public CommandGroup2(Context context, MailboxContext mailboxContext, Class<?>... resultClasses) {
		super(context, mailboxContext);
		mResultClasses = resultClasses;
	}

	@Override
	protected boolean takesStatusOf(AsyncCommand<?, ?> command, Object result) {
		if (!(result instanceof CommandStatus) || !isResultCommand(command)) {
			return false;
		}
		Object current = getResult();
		return current == null || current instanceof CommandStatus.NOT_EXECUTED
				|| current instanceof CommandStatus.OK && result instanceof CommandStatus.OK;
	}

	private boolean isResultCommand(AsyncCommand<?, ?> command) {
		for (Class<?> resultClass : mResultClasses) {
			if (resultClass.isInstance(command)) {
				return true;
			}
		}
		return false;
	}

	public ResultNotifier.ResultListener createListener() {
		return ResultNotifier.logFailures();
	}

	/**
	 * Whether the commands made for this group report a failed authorization themselves.
	 */
	protected boolean notifyAuthFailure() {
		return true;
	}

	@Override
	protected void onDone() {
		super.onDone();
		Object result = getResult();
		createListener().onResult(result instanceof CommandStatus ? (CommandStatus<?>) result : null, this);
	}
}
