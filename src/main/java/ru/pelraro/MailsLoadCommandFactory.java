/*
 * Creates MailItemsLoadCommand instances that load a folder page into the database; callers that
 * name no request initiator get STANDARD.
 */
package ru.pelraro;

import android.content.Context;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MailItemsLoadCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;

/**
 * Makes the commands that load a folder page from the server into the database.
 */
public class MailsLoadCommandFactory {
	private final Context mContext;

	private MailsLoadCommandFactory(Context context) {
		mContext = context;
	}

	public static MailsLoadCommandFactory from(Context context) {
		return new MailsLoadCommandFactory(context);
	}

	public AsyncCommand<?, ?> createLoadMailsCommand(LoadMailsParams<Long> params) {
		return createLoadMailsCommand(params, RequestInitiator.STANDARD);
	}

	public AsyncCommand<?, ?> createLoadMailsCommand(LoadMailsParams<Long> params, RequestInitiator initiator) {
		// Both overloads end here with false, so no caller of this factory can set that flag.
		return new MailItemsLoadCommand(mContext, params, initiator, false);
	}
}
