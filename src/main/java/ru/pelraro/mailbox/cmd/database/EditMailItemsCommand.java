/*
 * Params picks the items and the change, and onExecute runs edit inside one database transaction.
 * After that it notifies observers of the login's message and thread URIs, and queues the
 * account's sync-changes commands on another executor. edit first takes a snapshot of the selected
 * messages and representations as undo data. Then it applies the mark or move to each message, and
 * updates or deletes the matching representations. The command runs on the shared database
 * executor, so edits are serialized with the other database commands.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.cache.MailCache;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Changes mail on this device: marks messages or threads, or moves them to a folder. Each changed
 * message or thread row notes the change among its pending changes, and the account's sync of
 * changes is started, so the next sync sends them (it waits behind a running undo delay). A moved
 * thread leaves its folder's thread list at once. The result is OK with the rows as they were
 * before (the undo data), or ERROR.
 */
@LogConfig(logTag = "EditMailItemsCommand")
public class EditMailItemsCommand extends AsyncCommand<EditMailItemsCommand.Params, CommandStatus<?>> {
    private static final Log LOG = Log.getLog(EditMailItemsCommand.class);
    /**
     * Used for the database helper, the content resolver, the cache and the sync commands.
     */
    private final Context mContext;

    public EditMailItemsCommand(Context context, Params params) {
        super(params);
        mContext = context;
    }

    /**
     * Which items: messages by id, or the threads with the given ids in a folder; and the change,
     * a mark or a move.
     */
    public static class Params {
        private final MailboxContext mMailboxContext;
        /**
         * Null selects message mode; a folder id selects thread mode, where ids are thread ids.
         */
        private final Long mThreadsFolderId;
        /**
         * Copied into a set, so duplicate ids collapse and membership tests are fast.
         */
        private final Collection<String> mIds;
        /**
         * A mark and a move may both be set; either may be null.
         */
        private MarkOperation mMark;
        private Long mTargetFolderId;

        private Params(MailboxContext mailboxContext, Long threadsFolderId, Collection<String> ids) {
            mMailboxContext = mailboxContext;
            mThreadsFolderId = threadsFolderId;
            // The copy also keeps later changes to the caller's collection out of the command.
            mIds = new HashSet<>(ids);
        }

        public static Params messages(MailboxContext mailboxContext, Collection<String> messageIds) {
            return new Params(mailboxContext, null, messageIds);
        }

        public static Params threads(MailboxContext mailboxContext, long folderId, Collection<String> threadIds) {
            return new Params(mailboxContext, folderId, threadIds);
        }

        /**
         * Returns this so the change can be chained after messages() or threads().
         */
        public Params mark(MarkOperation mark) {
            mMark = mark;
            return this;
        }

        public Params move(long folderId) {
            mTargetFolderId = folderId;
            return this;
        }

        /**
         * The login scopes every query and the notified URIs.
         */
        String getLogin() {
            return mMailboxContext.getProfile().getLogin();
        }
    }

    @NonNull
    @Override
    protected CodeExecutor selectCodeExecutor(CommandContext context) {
        // Shares the database queue, so the edit does not interleave with other database commands.
        return context.getSingleCommandExecutor(DatabaseCommandUtils.DATABASE_EXECUTOR);
    }

    @Override
    protected CommandStatus<?> onExecute(CommandContext context) {
        final SqliteHelper helper = (SqliteHelper) MailContentProvider.getDataBaseHelper(mContext, MailContentProvider.AUTHORITY);
        UndoData undoData;
        try {
            // Running edit in one transaction means an SQL error rolls back every row change made
            // so far.
            undoData = TransactionManager.callInTransaction(helper.getConnectionSource(), new Callable<UndoData>() {
                @Override
                public UndoData call() throws SQLException {
                    return edit(helper);
                }
            });
        } catch (SQLException e) {
            LOG.e("Edit failed", e);
            // Only SQL errors are caught here; on error no notification or sync is started.
            return new CommandStatus.ERROR<>(e);
        }
        String login = getParams().getLogin();
        // Observers are told after the transaction has committed, for both messages and threads.
        mContext.getContentResolver().notifyChange(MailMessage.getContentUri(login), null);
        mContext.getContentResolver().notifyChange(MailThreadRepresentation.getContentUri(login), null);
        final Collection<AsyncCommand<?, ?>> changes = getParams().mMailboxContext.getTransport()
                .createSyncChangesCommands(mContext, getParams().mMailboxContext, true);
        // The changes are sent from "SYNC", so they wait behind a running undo delay.
        new AsyncCommand<Void, Void>(null) {
            @NonNull
            @Override
            protected CodeExecutor selectCodeExecutor(CommandContext context) {
                return context.getSingleCommandExecutor("SYNC");
            }

            @Override
            protected Void onExecute(CommandContext context) {
                // Changes are sent one by one, each awaited before the next.
                for (AsyncCommand<?, ?> change : changes) {
                    try {
                        change.execute(context).get();
                    } catch (Exception e) {
                        LOG.e("Sending the changes failed", e);
                    }
                }
                return null;
            }
        }.execute(context);
        // The undo data holds the rows as selected before any change.
        return new CommandStatus.OK<>(undoData);
    }

    private UndoData edit(SqliteHelper helper) throws SQLException {
        Dao<MailMessage, Long> messages = helper.getDao(MailMessage.class);
        Dao<MailThreadRepresentation, Long> representations = helper.getDao(MailThreadRepresentation.class);
        // Messages come first, then representations, so the undo list keeps that order.
        List<Object> before = new ArrayList<>();
        before.addAll(selectMessages(messages));
        before.addAll(selectRepresentations(representations));
        // Queried again rather than reusing the snapshot list.
        for (MailMessage message : selectMessages(messages)) {
            // New bits are ORed into the pending changes already on the row, so earlier unsent
            // changes stay.
            int changes = message.getChanges();
            if (getParams().mMark != null) {
                changes |= mark(message, getParams().mMark);
            }
            // MOVE is noted only when the folder actually differs; moving to the current folder
            // changes nothing.
            if (getParams().mTargetFolderId != null && message.getFolderId() != getParams().mTargetFolderId) {
                message.setFolderId(getParams().mTargetFolderId);
                changes |= ChangesBitmask.MOVE;
            }
            message.setChanges(changes);
            messages.update(message);
            // The cache gets each updated message, so readers see the change at once.
            MailCache.from(mContext).getTable(MailMessage.class).put(message);
        }
        for (MailThreadRepresentation representation : selectRepresentations(representations)) {
            // A moved thread's representation is deleted from the source folder, and any mark is
            // not applied to it.
            if (getParams().mTargetFolderId != null && representation.getFolderId() != getParams().mTargetFolderId) {
                representations.delete(representation);
            } else if (getParams().mMark != null) {
                representation.setChanges(representation.getChanges() | mark(representation, getParams().mMark));
                representations.update(representation);
            }
        }
        return new UndoData(before);
    }

    private List<MailMessage> selectMessages(Dao<MailMessage, Long> dao) throws SQLException {
        Params params = getParams();
        Where<MailMessage, Long> where = dao.queryBuilder().where().eq(MailMessage.COL_NAME_ACCOUNT, new SelectArg(params.getLogin())).and();
        // Message mode selects by message id; thread mode selects the folder's messages whose
        // thread is among the ids.
        if (params.mThreadsFolderId == null) {
            return where.in(MailMessage.COL_NAME_ID, QueryArgs.of(params.mIds)).query();
        }
        return where.eq(MailMessage.COL_NAME_FOLDER, params.mThreadsFolderId).and()
                .in(MailMessage.COL_NAME_THREAD, QueryArgs.of(params.mIds)).query();
    }

    private List<MailThreadRepresentation> selectRepresentations(Dao<MailThreadRepresentation, Long> dao) throws SQLException {
        Params params = getParams();
        List<MailThreadRepresentation> result = new ArrayList<>();
        // Message mode touches no representations.
        if (params.mThreadsFolderId == null) {
            return result;
        }
        for (MailThreadRepresentation representation : dao.queryBuilder().where()
                .eq(MailThreadRepresentation.COL_NAME_ACCOUNT, new SelectArg(params.getLogin())).and()
                .eq(MailThreadRepresentation.COL_NAME_FOLDER, params.mThreadsFolderId).query()) {
            // The thread ids are matched in memory after loading all of the folder's
            // representations for the account.
            if (params.mIds.contains(representation.getMailThreadId())) {
                result.add(representation);
            }
        }
        return result;
    }

    /** Sets the mark on the message and gives the kind of change it is. */
    private static int mark(MailMessage message, MarkOperation mark) {
        // set is true only for UNREAD_SET and FLAG_SET: with FLAG_UNSET, set is false, the unread
        // branch is skipped, setFlagged(false) runs and FLAG_UNFLAG comes back.
        boolean set = mark == MarkOperation.UNREAD_SET || mark == MarkOperation.FLAG_SET;
        if (mark == MarkOperation.UNREAD_SET || mark == MarkOperation.UNREAD_UNSET) {
            message.setUnread(set);
            return ChangesBitmask.READ_UNREAD;
        }
        // Any operation other than the two unread ones lands here as a flag change.
        message.setFlagged(set);
        return ChangesBitmask.FLAG_UNFLAG;
    }

    private static int mark(MailThreadRepresentation representation, MarkOperation mark) {
        // Same decision as for messages, applied to a representation's unread and flagged state.
        boolean set = mark == MarkOperation.UNREAD_SET || mark == MarkOperation.FLAG_SET;
        if (mark == MarkOperation.UNREAD_SET || mark == MarkOperation.UNREAD_UNSET) {
            representation.setUnread(set);
            return ChangesBitmask.READ_UNREAD;
        }
        representation.setFlagged(set);
        return ChangesBitmask.FLAG_UNFLAG;
    }
}
