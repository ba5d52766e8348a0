package ru.pelraro.mailbox.cmd;

import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.arbiter.RequestArbiter;

/**
 * Stops the arbiter: no further request starts until resume(), and the running ones are waited
 * for up to the timeout. The result tells whether all of them finished. Run it through the
 * arbiter's logout selector, outside the executors it waits for.
 */
public class StopRequestArbiterCommand extends AsyncCommand<RequestArbiter, Boolean> {
	private final long mTimeout;
	private final TimeUnit mUnit;

	public StopRequestArbiterCommand(RequestArbiter arbiter, long timeout, TimeUnit unit) {
		super(arbiter);
		mTimeout = timeout;
		mUnit = unit;
	}

	@Override
	protected Boolean onExecute(CommandContext context) {
		return getParams().stop(mTimeout, mUnit);
	}
}
