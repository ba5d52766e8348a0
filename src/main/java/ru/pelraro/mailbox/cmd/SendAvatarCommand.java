package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ResponseError;
import ru.pelraro.mailbox.content.ChangeAvatarError;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Uploads the image at the path as the account's avatar and tells why the server refused it.
 */
public class SendAvatarCommand extends ChangeAvatarCommand {

	public SendAvatarCommand(Context context, MailboxContext mailboxContext, String path, ProgressHandler<Progress> progress) {
		super(context, new Params(mailboxContext, path), progress);
	}

	/** The reason the server gave for refusing the image, or null when it gave none. */
	public ChangeAvatarError getErrorDetails() {
		Object status = getResult();
		Object data = status instanceof CommandStatus.ERROR ? ((CommandStatus<?>) status).getData() : null;
		if (data instanceof ResponseError.Data) {
			for (ChangeAvatarError error : ChangeAvatarError.values()) {
				if (error.name().equals(((ResponseError.Data) data).description)) {
					return error;
				}
			}
		}
		return null;
	}
}
