/*
 * Loads one message's content for an account, using the local database first and the mail
 * transport when nothing is stored. A SelectMailContent queued in the constructor reads the stored
 * content. onExecuteCommand then passes each finished child command to a handler, and that handler
 * queues the next step. When nothing is stored, the transport's load command fetches the content,
 * InsertMailContentCommand saves it, and a second SelectMailContent reads it back, so fetched
 * content goes through the same formatting check as stored content. Failures set an ERROR status
 * and queue a ReportErrorCommand, while a NO_MSG answer queues DeletePushCmd and
 * DeleteMessageCommand for that message.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.DeleteMessageCommand;
import ru.pelraro.mailbox.cmd.database.DeletePushCmd;
import ru.pelraro.mailbox.cmd.database.FormatMailContentCommand;
import ru.pelraro.mailbox.cmd.database.InsertMailContentCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.MailboxCommandGroup;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.cmd.server.ServerRequest;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.ErrorReportUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "GetMailMessageCmd", logLevel = Level.V)
public class GetMailMessageCmd extends MailboxCommandGroup {

    private static final Log log = Log.getLog(GetMailMessageCmd.class);

    private final String messageId;
    private final String login;
    /**
     * Requested content types as a list; an empty list, from params built with no types, counts as
     * asking for the formatted HTML body in handleSelectContent.
     */
    private final List<SelectMailContent.ContentType> contentTypes;
    private final RequestInitiator requestInitiator;
    /**
     * Incremented only by retryLoad; because the check is loadAttempts < 1, a second NO_BODY
     * answer falls through to the NO_MSG or error branches.
     */
    private int loadAttempts = 0;
    /**
     * The latest transport load command, matched by identity in onExecuteCommand; retryLoad
     * replaces it, so only the newest load reaches handleLoadResult.
     */
    private AsyncCommand<?, ?> loadContentCommand;
    /**
     * Content from a successful load, handed to the SelectMailContent queued after the insert
     * succeeds.
     */
    private MailMessageContent messageContent;

    public GetMailMessageCmd(Context context, MailboxContext mailboxContext, MessageContentParams messageContentParams, RequestInitiator requestInitiator) {
        super(context, mailboxContext);
        messageId = messageContentParams.getMessageId();
        login = messageContentParams.getLogin();
        this.requestInitiator = requestInitiator;
        contentTypes = Arrays.asList(messageContentParams.getContentTypes());
        addCommand(new SelectMailContent(mContext, new SelectMailContent.Params(messageId, login, messageContentParams.getContentTypes())));
    }

    /**
     * The order of checks matters: the formatter's result becomes the group result even when it is
     * null, while a null result from any other child becomes a reported EMPTY_RESULT_ERROR before
     * any handler sees it, and null is returned in that case.
     */
    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(AsyncCommand<?, T> command, CommandContext context) {
        T result = super.onExecuteCommand(command, context);

        if (command instanceof FormatMailContentCommand) {
            setResult(command.getResult());
        } else if (result == null) {
            setResult(new MailCommandStatus.EMPTY_RESULT_ERROR());
            reportLoadError(getResult());
            return null;
        } else if (command instanceof SelectMailContent) {
            handleSelectContent((AsyncDbHandler.CommonResponse<MailMessageContent, Integer>) result);
        } else if (command == loadContentCommand) {
            handleLoadResult(command, result);
        } else if (command instanceof InsertMailContentCommand) {
            handleInsertResult((AsyncDbHandler.CommonResponse<MailMessage, String>) result);
        }
        return result;
    }

    private void handleSelectContent(AsyncDbHandler.CommonResponse<MailMessageContent, Integer> response) {
        // A failed read, or a count above zero with no item, matches neither branch below, so no
        // step is queued and no status is set.
        final MailMessageContent selectedContent = response.getItem();
        log.d("handleSelectMailContent isEmpty=" + (selectedContent != null));
        if (selectedContent != null) {
            final boolean hasFormattedBody = !TextUtils.isEmpty(selectedContent.getFormattedBodyHtml());
            final boolean formattedBodyRequested = (contentTypes.contains(SelectMailContent.ContentType.FORMATTED_HTML) || contentTypes.isEmpty());
            // Example: with no types requested and stored content lacking formatted HTML,
            // hasFormattedBody is false and formattedBodyRequested is true, so
            // FormatMailContentCommand is queued; if only non-HTML types were requested, the
            // stored content is returned as is.
            if (hasFormattedBody || !formattedBodyRequested) {
                onSetStatusFromExecutedCommand(new CommandStatus.OK<>(selectedContent));
            } else {
                addCommand(new FormatMailContentCommand(getContext(), selectedContent, login));
            }
        } else if (!response.isFailed() && response.getCount() == 0) {
            // Nothing stored locally yet, so load the content from the server
            requestMessageContent();
        }
    }

    private void requestMessageContent() {
        loadContentCommand = getMailboxContext()
                .getTransport()
                .createLoadMessageContentCommand(mContext, getMailboxContext(), messageId, requestInitiator);
        addCommand(loadContentCommand);
    }

    private <T> void handleLoadResult(AsyncCommand<?, T> loadCommand, T loadResult) {
        if (ServerCommand.statusOK(loadResult)) {
            handleContentLoaded((CommandStatus.OK<MailMessageContent>) loadResult);
        } else if (loadResult instanceof MailCommandStatus.NO_BODY && loadAttempts < 1) {
            // A missing body is retried once
            retryLoad();
        } else if (loadCommand.getResult() instanceof MailCommandStatus.NO_MSG) {
            handleNoMessage(loadCommand);
        } else {
            setResult(new CommandStatus.ERROR<>());
            reportLoadError(getResult());
        }
    }

    /**
     * Queues an error report whose details merge the failing status with details of the Android
     * context; each caller sets the group status first and passes it in.
     */
    private void reportLoadError(Object status) {
        addCommand(new ReportErrorCommand(getContext(),
                new ReportErrorCommand.Params("cannot_load_message_content",
                        "Not loaded message",
                        ErrorReportUtils.merge(ErrorReportUtils.statusDetails(status), ErrorReportUtils.contextDetails(getContext())))));
    }

    /**
     * On success the status becomes OK with no data, and the re-select queued here can then
     * replace it through handleSelectContent, which may also queue formatting.
     */
    private void handleInsertResult(AsyncDbHandler.CommonResponse<MailMessage, String> possibleInsertResult) {
        if (possibleInsertResult.isFailed()) {
            setResult(new CommandStatus.ERROR<>());
            reportLoadError(getResult());
        } else {
            addCommand(new SelectMailContent(mContext, new SelectMailContent.Params(messageId, getLogin()), messageContent));
            setResult(new CommandStatus.OK<>());
        }
    }

    /**
     * The loaded content becomes the status before it is stored, and the insert's outcome then
     * decides the next step in handleInsertResult.
     */
    private void handleContentLoaded(CommandStatus.OK<MailMessageContent> result) {
        messageContent = result.getData();
        onSetStatusFromExecutedCommand(result);
        addCommand(new InsertMailContentCommand(mContext, new InsertMailContentCommand.Params(result.getData())));
    }

    private void retryLoad() {
        loadAttempts++;
        requestMessageContent();
    }

    private <T> void handleNoMessage(AsyncCommand<?, T> loadCommand) {
        // The NO_MSG status carries the ServerRequest of the missing message; its first value is
        // cast to String for DeletePushCmd, and both values go to DeleteMessageCommand, with no
        // group status set here.
        MailCommandStatus.NO_MSG errorStatus = (MailCommandStatus.NO_MSG) loadCommand.getResult();
        final ServerRequest request = (ServerRequest) errorStatus.getData();
        addCommand(new DeletePushCmd(mContext, new DeletePushCmd.Params((String) request.getFirst(), request.getSecond())));
        addCommand(new DeleteMessageCommand(mContext, new ServerRequest<>(request.getFirst(), request.getSecond())));
    }

    public static class MessageContentParams {

        private final String messageId;
        private final String login;
        private final SelectMailContent.ContentType[] contentTypes;

        public MessageContentParams(String messageId, String login, SelectMailContent.ContentType... types) {
            this.messageId = messageId;
            this.login = login;
            contentTypes = types;
        }

        public String getLogin() {
            return login;
        }

        public String getMessageId() {
            return messageId;
        }

        public SelectMailContent.ContentType[] getContentTypes() {
            // Returns a copy, so callers cannot change the stored array; a null array makes this
            // throw NullPointerException.
            return Arrays.copyOf(contentTypes, contentTypes.length);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MessageContentParams that = (MessageContentParams) o;

            if (login != null ? !login.equals(that.login) : that.login != null)
                return false;
            if (messageId != null ? !messageId.equals(that.messageId) : that.messageId != null) return false;
            return Arrays.equals(contentTypes, that.contentTypes);
        }

        @Override
        public int hashCode() {
            int result = login != null ? login.hashCode() : 0;
            result = 31 * result + (messageId != null ? messageId.hashCode() : 0);
            result = 31 * result + Arrays.hashCode(contentTypes);
            return result;
        }
    }


}
