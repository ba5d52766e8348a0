/*
 * Wraps a list that is already known as a finished task. The constructor copies the items once,
 * and get returns that copy at once, with any timeout ignored. Each observe posts its callback to
 * the given executor at HIGH priority right away. Cancelling has no effect, so isCancelled is
 * false and isDone is true from the start.
 */
package ru.pelraro.mailbox.cmd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.arbiter.ResultListener;

/**
 * A task whose list is already at hand, such as items read from a cache.
 */
public class CompletedCommandTask<E> implements CommandTask<List<E>> {
	private final List<E> mResult;

	public CompletedCommandTask(Collection<? extends E> items) {
		// The copy keeps later changes to the caller's collection out of the result.
		mResult = new ArrayList<>(items);
	}

	@Override
	public CommandTask<List<E>> observe(CodeExecutor executor, final ResultListener<List<E>> listener) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				listener.onDone(mResult);
			}
		}, Priority.HIGH);
		return this;
	}

	@Override
	public CommandTask<List<E>> observe(CodeExecutor executor, final SimpleObserver<List<E>> observer) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// There is no error or cancel path, so a SimpleObserver only ever gets onComplete.
				observer.onComplete();
			}
		}, Priority.HIGH);
		return this;
	}

	@Override
	public void cancel() {
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return true;
	}

	@Override
	public List<E> get() {
		return mResult;
	}

	@Override
	public List<E> get(long timeout, TimeUnit unit) {
		return mResult;
	}
}
