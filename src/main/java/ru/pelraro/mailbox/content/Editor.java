package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.UndoPreparedListener;
import ru.pelraro.mailbox.cmd.UndoableOperation;

/**
 * Changes a set of mail items. Each change is made locally at once and sent to the server by the
 * next sync; it can be undone until then. T is the editor's own type, which the setters return.
 */
public interface Editor<T extends Editor<T>> {

    UndoableOperation mark(MarkOperation markOperation) throws AccessibilityException;

    UndoableOperation move(long folderId) throws AccessibilityException;

    UndoableOperation remove() throws AccessibilityException;

    UndoableOperation spam() throws AccessibilityException;

    UndoableOperation unspam() throws AccessibilityException;

    T unsubscribe() throws AccessibilityException;

    T withAccessCallBack(AccessCallBackHolder holder);

    T withUndoListener(UndoPreparedListener listener);

    T withoutPinAccessCheck();

    /** Skips the access check of the given folder. */
    T withoutAccessCheck(long folderId);

    T withCustomProfile(MailboxProfile profile);

    /** The editor's commands go through the submitter, which gathers their undo. */
    T withRequestSubmitter(EditorCommandSubmitter submitter);
}
