/*
 * Sends "folder_login" with the folder id and password. The Request returns no data, so only its
 * status matters. When the group takes an OK status from it, onSetStatusFromExecutedCommand stores
 * a FolderLogin with the same id and password in the mailbox context. Any other status leaves the
 * context unchanged.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.FolderLoginParams;
import ru.pelraro.mailbox.cmd.server.CommandGroup;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailboxRequest;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

/**
 * Opens a password-protected folder: the server checks the password (FOLDER_ACCESS_DENIED when
 * wrong), then the context keeps a folder login with that password, which is what lets the
 * folder's mail be read.
 */
public class FolderLoginCommand extends CommandGroup {
	private final FolderLoginParams mParams;

	public FolderLoginCommand(Context context, MailboxContext mailboxContext, FolderLoginParams params) {
		super(context, mailboxContext);
		mParams = params;
		addCommand(new Request(context, new MailboxRequest(mailboxContext), params));
	}

	@Override
	protected void onSetStatusFromExecutedCommand(Object status) {
		super.onSetStatusFromExecutedCommand(status);
		// super runs first, so the group's status is set before the login is kept. The login is
		// kept only when the context is a BaseMailboxContext; any other context gets the OK status
		// but no folder login.
		if (status instanceof CommandStatus.OK && getMailboxContext() instanceof BaseMailboxContext) {
			((BaseMailboxContext) getMailboxContext()).setFolderLogin(new FolderLogin(mParams.getFolderId(), mParams.getPassword()));
		}
	}

	private static class Request extends ServerCommand<MailboxRequest, Void> {
		private final FolderLoginParams mLogin;

		Request(Context context, MailboxRequest params, FolderLoginParams login) {
			super(context, params);
			mLogin = login;
		}

		@Override
		protected String getMethod() {
			return "folder_login";
		}

		@Override
		protected JSONObject getRequestParams() throws JSONException {
			// The password is sent as given, in the request parameters.
			return new JSONObject().put("folder", mLogin.getFolderId()).put("password", mLogin.getPassword());
		}

		@Override
		protected Void onPostExecuteRequest(NetworkCommand.Response response) {
			// Nothing is read from the body; whether the password was right shows only in the
			// status.
			return null;
		}
	}
}
