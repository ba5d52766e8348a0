package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

/**
 * Starts checking the verified phone: the server sends it an SMS code for CheckPhoneConfirmCommand.
 */
public class CheckPhoneCommand extends DeleteAccountCommand {

	public CheckPhoneCommand(Context context, DeleteAccountCommand.Params params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "phone_check";
	}
}
