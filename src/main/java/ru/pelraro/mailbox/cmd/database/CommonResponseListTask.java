/*
 * Adapts a task of a database response into a task of that response's list. Waiting calls unpack
 * the response, observers get the list, and cancel and state queries go straight to the wrapped
 * task, so the two views never disagree about the command's state.
 */
package ru.pelraro.mailbox.cmd.database;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.mailbox.arbiter.ResultListener;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandTask;
import ru.pelraro.mailbox.cmd.SimpleObserver;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * The task of a database command seen as the task of its list of items. A failed response fails
 * get() with its error; a missing one gives null.
 */
public class CommonResponseListTask<T> implements CommandTask<List<T>> {

    private final CommandTask<? extends AsyncDbHandler.CommonResponse<T, ?>> mTask;

    public CommonResponseListTask(CommandTask<? extends AsyncDbHandler.CommonResponse<T, ?>> task) {
        mTask = task;
    }

    /**
     * A failed response becomes an ExecutionException carrying its error; a null response gives
     * null; otherwise the response's list.
     */
    private static <T> List<T> listOf(AsyncDbHandler.CommonResponse<T, ?> response) throws ExecutionException {
        if (response != null && response.isFailed()) {
            throw new ExecutionException(response.getError());
        }
        return response == null ? null : response.getList();
    }

    @Override
    public List<T> get() throws InterruptedException, ExecutionException {
        return listOf(mTask.get());
    }

    @Override
    public List<T> get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return listOf(mTask.get(timeout, unit));
    }

    @Override
    @SuppressWarnings("unchecked")
    public CommandTask<List<T>> observe(CodeExecutor executor, final ResultListener<List<T>> listener) {
        ((CommandTask<AsyncDbHandler.CommonResponse<T, ?>>) mTask).observe(executor, new ResultListener<AsyncDbHandler.CommonResponse<T, ?>>() {
            @Override
            public void onDone(AsyncDbHandler.CommonResponse<T, ?> response) {
                // Unlike get(), a listener never sees the error: a failed or missing response both
                // arrive as null.
                listener.onDone(response == null || response.isFailed() ? null : response.getList());
            }
        });
        // Returns this wrapper, not the inner task, so chained calls keep the list view.
        return this;
    }

    /** The observer is told only how the command ended, so it is the command's observer too. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public CommandTask<List<T>> observe(CodeExecutor executor, SimpleObserver<List<T>> observer) {
        // The raw cast lets the list-typed observer be registered on the response-typed task.
        mTask.observe(executor, (SimpleObserver) observer);
        return this;
    }

    @Override
    public void cancel() {
        // Cancelling here cancels the wrapped command itself.
        mTask.cancel();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return mTask.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return mTask.isCancelled();
    }

    @Override
    public boolean isDone() {
        return mTask.isDone();
    }
}
