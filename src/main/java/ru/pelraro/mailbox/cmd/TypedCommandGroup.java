package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;

/**
 * A group whose result comes from its children of one class.
 */
public class TypedCommandGroup extends CommandGroup2 {

	public TypedCommandGroup(Context context, MailboxContext mailboxContext, Class<?> resultClass) {
		super(context, mailboxContext, resultClass);
	}
}
