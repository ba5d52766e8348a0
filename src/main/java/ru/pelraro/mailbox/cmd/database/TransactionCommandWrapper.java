/*
 * Runs the wrapped command, through the parent's onExecute, as the body of an ORMLite transaction
 * on the current helper's connection source. A failed CommonResponse is thrown as RolledBack so
 * that the transaction aborts, then caught and returned unchanged. Any other SQL failure becomes a
 * new failed response, which is also set as this command's result.
 */
package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SqliteHelper;

/**
 * Runs a command, or a group of them, in one database transaction: a failed database response
 * undoes all its writes.
 */
public class TransactionCommandWrapper extends DbCommandWrapper {

    private TransactionCommandWrapper(AsyncCommand<?, ?> command) {
        super(command);
    }

    public static TransactionCommandWrapper wrap(AsyncCommand<?, ?> command) {
        return new TransactionCommandWrapper(command);
    }

    @Override
    protected Object onExecute(final CommandContext context) {
        try {
            return TransactionManager.callInTransaction(SqliteHelper.getCurrent().getConnectionSource(), new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    Object result = TransactionCommandWrapper.super.onExecute(context);
                    // Any other result, including an object that is not a CommonResponse, commits.
                    if (result instanceof AsyncDbHandler.CommonResponse && ((AsyncDbHandler.CommonResponse<?, ?>) result).isFailed()) {
                        throw new RolledBack(result);
                    }
                    return result;
                }
            });
        } catch (SQLException e) {
            // The transaction manager rethrows what the callable threw as an SQLException with it
            // as the cause. Finding RolledBack here means the rollback was chosen, not hit.
            if (e.getCause() instanceof RolledBack) {
                return ((RolledBack) e.getCause()).mResult;
            }
            AsyncDbHandler.CommonResponse<Object, Object> failed = AsyncDbHandler.CommonResponse.failed(e);
            setResult(failed);
            return failed;
        }
    }

    /**
     * Only carries the result across the throw; transient keeps that result out of serialization.
     */
    private static class RolledBack extends Exception {
        private static final long serialVersionUID = 1L;
        private final transient Object mResult;

        RolledBack(Object result) {
            mResult = result;
        }
    }
}
