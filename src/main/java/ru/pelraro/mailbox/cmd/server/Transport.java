package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Collection;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Makes the commands that talk to an account's mail server.
 */
public interface Transport {

    AsyncCommand<?, ?> createLoadMessageContentCommand(Context context, MailboxContext mailboxContext, String messageId, RequestInitiator initiator);

    AsyncCommand<?, ?> createSearchSuggestionsCommand(Context context, MailboxContext mailboxContext);

    /** Loads a page of a folder with the account's folder list. */
    AsyncCommand<?, ?> createSmartLoadCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator);

    /**
     * The commands that send the account's local changes; notifyAuthFailure says whether a
     * refused sign-in is to be reported.
     */
    Collection<AsyncCommand<?, ?>> createSyncChangesCommands(Context context, MailboxContext mailboxContext, boolean notifyAuthFailure);
}
