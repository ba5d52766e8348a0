package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Future;

import ru.pelraro.mailbox.arbiter.ResultListener;

/**
 * A running or finished command's result, which can be cancelled and observed. Each observer is
 * called once, on the given executor, when the task is done.
 */
public interface CommandTask<R> extends Future<R>, Cancelable {

	CommandTask<R> observe(CodeExecutor executor, ResultListener<R> listener);

	CommandTask<R> observe(CodeExecutor executor, SimpleObserver<R> observer);
}
