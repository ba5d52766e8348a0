package ru.pelraro.mailbox.cmd;

import android.content.Context;

/**
 * Loads a page of a meta thread's folder, named by the folder id as text.
 */
public class MetaFolderLoadCommand extends MailItemsLoadCommand {

	public MetaFolderLoadCommand(Context context, LoadMailsParams<String> params) {
		super(context, new LoadMailsParams<>(params.getMailboxContext(), Long.valueOf(params.getContainerId()), params.getOffset(), params.getLimit()));
	}
}
