package ru.pelraro.fragments.view.quickactions.model;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.MailListItem;

/**
 * A quick action on a mail list row: showing the actions, a mark, or moving to the bin.
 */
public class QuickActionItem {
	public enum Action {
		SHOW, MARK, MOVE_TO_BIN
	}

	private final Action mAction;
	private final MarkOperation mMarkOperation;
	private final MailListItem<?> mItem;

	public QuickActionItem(Action action, MarkOperation markOperation, MailListItem<?> item) {
		mAction = action;
		mMarkOperation = markOperation;
		mItem = item;
	}

	public Action getAction() {
		return mAction;
	}

	/** The mark of a MARK action. */
	public MarkOperation getMarkOperation() {
		return mMarkOperation;
	}

	public MailListItem<?> getItem() {
		return mItem;
	}
}
