/*
 * Message mode and thread mode differ only in how params() builds the command. Remove, spam and
 * unspam go through move, so they share its target-folder check and its undo result. Each command
 * is submitted with UndoData as its result type, and the caller gets an UndoableOperation back.
 * The id list is copied when the editor is built, and the same ids are used for each later call on
 * that editor.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.UndoableOperation;
import ru.pelraro.mailbox.cmd.database.EditMailItemsCommand;
import ru.pelraro.mailbox.cmd.database.UndoData;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Edits messages, or the threads of a folder, of the account: each operation checks the access,
 * then runs one EditMailItemsCommand through the request submitter. Removing moves to the trash,
 * spam to the spam folder and unspam back to the inbox. Unsubscribing from newsletters has no
 * command yet, so it changes nothing.
 */
@LogConfig(logTag = "MailItemsEditor")
public class MailItemsEditor extends BaseEditor<MailItemsEditor> {
    private static final Log LOG = Log.getLog(MailItemsEditor.class);

    /**
     * Null means the ids are message ids. A value means the ids are thread ids inside that folder.
     * The only writers are the constructor via forMessages (null) and forThreads (folder id), and
     * the field never changes afterwards.
     */
    private final Long mThreadsFolderId;
    private final Collection<String> mIds;

    private MailItemsEditor(Context context, CommonDataManager dataManager, Long threadsFolderId, Collection<String> ids) {
        super(context, dataManager);
        mThreadsFolderId = threadsFolderId;
        // Copied into a new ArrayList, so later changes to the caller's collection do not change
        // which items this editor edits.
        mIds = new ArrayList<>(ids);
    }

    static MailItemsEditor forMessages(Context context, CommonDataManager dataManager, Collection<String> messageIds) {
        return new MailItemsEditor(context, dataManager, null, messageIds);
    }

    static MailItemsEditor forThreads(Context context, CommonDataManager dataManager, long folderId, Collection<String> threadIds) {
        return new MailItemsEditor(context, dataManager, folderId, threadIds);
    }

    @Override
    public UndoableOperation mark(MarkOperation markOperation) throws AccessibilityException {
        getAccessChecker().executeChecks();
        // Marking leaves items where they are, so no folder check is added; only the checks the
        // checker already holds run before the command is built.
        return submit(new EditMailItemsCommand(getContext(), params().mark(markOperation)), UndoData.class);
    }

    @Override
    public UndoableOperation move(long folderId) throws AccessibilityException {
        // The target folder is checked too. Moving into a password-protected folder with no kept
        // folder login or password throws AccessibilityException before any command is submitted.
        getAccessChecker().addPendingFolderAccessCheck(folderId).executeChecks();
        return submit(new EditMailItemsCommand(getContext(), params().move(folderId)), UndoData.class);
    }

    @Override
    public UndoableOperation remove() throws AccessibilityException {
        // Using move gives the trash folder the same access check and undo handling as any other
        // target.
        return move(MailBoxFolder.FOLDER_ID_TRASH);
    }

    @Override
    public UndoableOperation spam() throws AccessibilityException {
        return move(MailBoxFolder.FOLDER_ID_SPAM);
    }

    @Override
    public UndoableOperation unspam() throws AccessibilityException {
        return move(MailBoxFolder.FOLDER_ID_INBOX);
    }

    @Override
    public MailItemsEditor unsubscribe() throws AccessibilityException {
        getAccessChecker().executeChecks();
        LOG.w("Unsubscribing is not supported, " + mIds + " unchanged");
        return this;
    }

    /**
     * Built anew on each call from getMailboxContext(), so each command carries the mailbox
     * context at the moment it is submitted.
     */
    private EditMailItemsCommand.Params params() {
        return mThreadsFolderId == null ? EditMailItemsCommand.Params.messages(getMailboxContext(), mIds)
                : EditMailItemsCommand.Params.threads(getMailboxContext(), mThreadsFolderId, mIds);
    }
}
