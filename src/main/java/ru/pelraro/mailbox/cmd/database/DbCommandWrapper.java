/*
 * Puts one command into a group and runs the group on the database executor. This places any
 * command in the same queue as the database commands. Only the wrapped command's result becomes
 * the group's result.
 */
package ru.pelraro.mailbox.cmd.database;

import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandGroup;

/**
 * Runs a command on the database executor, after the other database commands; its result is the
 * command's.
 */
public class DbCommandWrapper extends CommandGroup {

    private final AsyncCommand<?, ?> mCommand;

    protected DbCommandWrapper(AsyncCommand<?, ?> command) {
        mCommand = command;
        // The wrapped command is added at construction, so the group is never empty.
        addCommand(command);
    }

    public static DbCommandWrapper wrap(AsyncCommand<?, ?> command) {
        return new DbCommandWrapper(command);
    }

    public Class<?> getCommandClass() {
        return mCommand.getClass();
    }

    public AsyncCommand<?, ?> getWrappedCommand() {
        return mCommand;
    }

    @Override
    protected <T> T onExecuteCommand(AsyncCommand<?, T> command, CommandContext context) {
        T result = super.onExecuteCommand(command, context);
        // Compared by identity, so the result of any other command in the group is not taken.
        if (command == mCommand) {
            setResult(result);
        }
        return result;
    }

    @NonNull
    @Override
    protected CodeExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor(DatabaseCommandUtils.DATABASE_EXECUTOR);
    }
}
