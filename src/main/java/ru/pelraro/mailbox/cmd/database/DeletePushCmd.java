package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationManagerCompat;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;

/**
 * Removes the new-mail notice of a message the server no longer has. A notice is posted with the
 * account as tag and the hash of the message id as id. Runs with the database commands, so it
 * follows the message's deletion order; answers one removed notice.
 */
public class DeletePushCmd extends AsyncCommand<DeletePushCmd.Params, CommonResponse<String, String>> {

    private final Context mContext;

    public DeletePushCmd(Context context, Params params) {
        super(params);
        mContext = context;
    }

    @Override
    protected CommonResponse<String, String> onExecute(CommandContext context) {
        NotificationManagerCompat.from(mContext).cancel(getParams().mAccount, getParams().mMessageId.hashCode());
        return CommonResponse.count(1);
    }

    @NonNull
    @Override
    protected CodeExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor(DatabaseCommandUtils.DATABASE_EXECUTOR);
    }

    public static class Params {
        private final String mMessageId;
        private final String mAccount;

        /** @param account the account login, as the second part of the message's request key */
        public Params(String messageId, Object account) {
            mMessageId = messageId;
            mAccount = String.valueOf(account);
        }
    }
}
