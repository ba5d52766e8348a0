package ru.pelraro.mailapp.service.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.Priority;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteAllSendMessageParamsCmdByLogin;

/**
 * The sending of queued messages; for now only its cancelling.
 */
public class SendMailService {

	/** Drops the account's queued messages, so that none of them is sent. */
	public static void cancelSending(Context context, String login) {
		RequestArbiter.from(context).submit(new DeleteAllSendMessageParamsCmdByLogin(context, login), Priority.HIGH);
	}
}
