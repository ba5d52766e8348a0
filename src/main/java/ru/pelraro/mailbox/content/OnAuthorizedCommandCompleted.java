package ru.pelraro.mailbox.content;

import android.accounts.Account;

import java.util.Map;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Completion of a command run for an account. When the server refused the account's session
 * (NO_AUTH or BAD_SESSION, of the command or of a command in its group), the account is marked
 * unauthorized, so further actions ask for a sign-in, and the holder's error listener is told.
 */
@LogConfig(logTag = "OnAuthorizedCommandCompleted")
public class OnAuthorizedCommandCompleted implements CommandCompleteListener {
    private static final Log LOG = Log.getLog(OnAuthorizedCommandCompleted.class);

    private final AccessCallBackHolder mHolder;
    private final MailboxProfile mProfile;
    private final CommonDataManager mDataManager;
    private boolean mFailed;

    public OnAuthorizedCommandCompleted(AccessCallBackHolder holder, MailboxProfile profile, CommonDataManager dataManager) {
        mHolder = holder;
        mProfile = profile;
        mDataManager = dataManager;
    }

    @Override
    public void onCommandComplete(AsyncCommand command) {
        Object result = command.getResult();
        mFailed = command.isCancelled() || !(result instanceof CommandStatus.OK || DatabaseCommandUtils.statusOK(result));
        if (!command.isCancelled() && mProfile != null && isAuthFailure(command)) {
            LOG.w("Session of " + mProfile.getLogin() + " refused by " + command.getClass().getSimpleName());
            Authenticator.getAccountManager(mDataManager.getApplicationContext()).setUserData(
                    new Account(mProfile.getLogin(), Authenticator.ACCOUNT_TYPE), "key_unauthorized", "value_unauthorized");
            if (mHolder != null) {
                mHolder.onAccessDenied(new AccessibilityException(AccessibilityException.Reason.AUTHORIZATION, mProfile));
            }
        }
    }

    /**
     * Whether the command did not end with an OK status or a good database response; a cancelled
     * command counts as failed. Valid once onCommandComplete has run.
     */
    protected boolean isFailed() {
        return mFailed;
    }

    private static boolean isAuthFailure(AsyncCommand<?, ?> command) {
        if (isAuthFailure(command.getResult())) {
            return true;
        }
        if (command instanceof CommandGroup) {
            for (Map.Entry<AsyncCommand<?, ?>, CommandStatus<?>> entry : ((CommandGroup) command).getStatuses().entrySet()) {
                if (isAuthFailure(entry.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isAuthFailure(Object status) {
        return status instanceof CommandStatus.NO_AUTH || status instanceof CommandStatus.BAD_SESSION;
    }
}
