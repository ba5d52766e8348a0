package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.UndoableOperation;

/**
 * Runs an editor's command; the command's OK data, of dataClass, is what undoes it.
 */
public interface EditorCommandSubmitter {

    <T> UndoableOperation submitRequest(AsyncCommand<?, ?> command, Class<T> dataClass);
}
