package ru.pelraro.util;

import ru.pelraro.mailbox.cmd.AsyncCommand;

/**
 * Names the error a finished command ended with: the class of its result (the status, such as
 * ERROR_RETRY_LIMIT_EXCEEDED), CANCELLED, or NO_RESULT.
 */
public class ErrorClassNameResolver {

	public String resolve(AsyncCommand<?, ?> command) {
		Object result = command.getResult();
		if (result == null) {
			return command.isCancelled() ? "CANCELLED" : "NO_RESULT";
		}
		return result.getClass().getSimpleName();
	}
}
