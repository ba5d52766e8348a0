package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.content.impl.CompositeEditor;

/**
 * Reads and edits messages.
 */
public interface MailManager {

    /** An editor that runs the editors added to it as one change with one undo. */
    CompositeEditor getCompositeEditor();

    /** An editor of the current account's messages with these ids. */
    Editor<?> getMailsEditor(String... messageIds);
}
