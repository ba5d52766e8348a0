/*
 * Sends a helper change to the server as a "helper" command and, for the thread helper, brings the
 * device's copy in line with it. update submits an UpdateHelperCommand to the RequestArbiter, and
 * the optional callback gets the command's status. The command posts the index and the enabled
 * flag. In its post-execute step for index 1, it compares the new state with the stored
 * per-account one, clears the account's folder stamps when they differ, and only then stores the
 * new state. For any other index, nothing local changes.
 */
package ru.pelraro.helpers;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;

import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.cache.MailCache;
import ru.pelraro.utils.Locator;

/**
 * Changes the account's helpers on the server and keeps the state of the thread helper on the
 * device, under ThreadPreferenceActivity.getAccountKey(login).
 */
public class HelpersRepository {
    /**
     * Used for the arbiter lookup and passed to every command this repository creates.
     */
    private final Context mContext;

    public HelpersRepository(Context context) {
        mContext = context;
    }

    public static HelpersRepository from(Context context) {
        // Returns whatever instance the Locator holds for this type, not a new one.
        return Locator.from(context).locate(HelpersRepository.class);
    }

    /** The callback, which may be null, hears on the main thread whether the server took the change. */
    public void update(MailboxContext mailboxContext, HelperParams params, @Nullable final HelperUpdater.Callback callback) {
        // The listener runs when the command completes, whatever the outcome; command.statusOK()
        // is what the callback receives.
        RequestArbiter.from(mContext).submit(new UpdateHelperCommand(mContext, mailboxContext, params), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(AsyncCommand command) {
                // With a null callback the change is still sent and only its result is dropped.
                if (callback != null) {
                    callback.onHelperUpdated(command.statusOK());
                }
            }
        }, null);
    }

    private static class UpdateHelperCommand extends ServerCommand<MailboxRequest, Void> {
        private final HelperParams mHelper;

        UpdateHelperCommand(Context context, MailboxContext mailboxContext, HelperParams helper) {
            super(context, new MailboxRequest(mailboxContext));
            mHelper = helper;
        }

        @Override
        protected String getMethod() {
            return "helper";
        }

        @Override
        protected JSONObject getRequestParams() throws JSONException {
            // For example, index 1 with enabled true sends {"index":1,"enabled":true}. mEnabled
            // defaults to false, so a HelperParams whose setEnabled was never called turns the
            // helper off.
            return new JSONObject().put("index", mHelper.getIndex()).put("enabled", mHelper.isEnabled());
        }

        @Override
        protected Void onPostExecuteRequest(NetworkCommand.Response response) throws NetworkCommand.PostExecuteException {
            // Only the thread helper, index 1, keeps local state.
            if (mHelper.getIndex() == HelperType.THREAD_HELPER.getIndex()) {
                // This comparison must come before the put below; afterwards the stored value
                // would already equal the new one and the stamps would never be reset. When the
                // account has no value of its own, the app-wide setting is read.
                if (ThreadPreferenceActivity.isThreadsEnabled(getContext(), getLogin()) != mHelper.isEnabled()) {
                    resetFolderStamps();
                }
                // The new state is stored even when it did not change. It is not stored when
                // resetFolderStamps throws.
                PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                        .putBoolean(ThreadPreferenceActivity.getAccountKey(getLogin()), mHelper.isEnabled()).apply();
            }
            return null;
        }

        /** The account's folders are stored in the other mode: their server stamps go, so that the next load brings them in this one. */
        private void resetFolderStamps() throws NetworkCommand.PostExecuteException {
            try {
                // Reaches the folder table through the content provider's ORMLite database helper.
                UpdateBuilder<MailBoxFolder, Long> stamps = MailContentProvider.getDataBaseHelper(getContext(), MailContentProvider.AUTHORITY)
                        .<Dao<MailBoxFolder, Long>, MailBoxFolder>getDao(MailBoxFolder.class).updateBuilder();
                // Sets the stamp to 0 on this login's folder rows only; SelectArg binds the login
                // as a query argument.
                stamps.updateColumnValue("mServerLastModified", 0).where().eq(MailBoxFolder.COL_NAME_ACCOUNT, new SelectArg(getLogin()));
                stamps.update();
                // After the database update, the in-memory folder table is invalidated so that
                // later reads do not come from cached rows that still hold the old stamps.
                MailCache.from(getContext()).getTable(MailBoxFolder.class).invalidate();
            } catch (SQLException e) {
                // An SQL failure fails the post-execute step, and the thread state is then not
                // saved, because the put runs after this call.
                throw new NetworkCommand.PostExecuteException("Folder stamps not reset", e);
            }
        }
    }
}
