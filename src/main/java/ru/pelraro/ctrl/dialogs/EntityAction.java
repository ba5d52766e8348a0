package ru.pelraro.ctrl.dialogs;

import ru.pelraro.ui.RequestCode;

/**
 * An action on mail items that answers with a RequestCode, and the kind of item it was on.
 */
public enum EntityAction {
	SPAM, MOVE, REMOVE, ARCHIVE;

	/** The action the code answers, or null for a code of no action. */
	public static EntityAction from(RequestCode requestCode) {
		return requestCode.getAction();
	}

	public static Entity getEntity(RequestCode requestCode) {
		return requestCode.getEntity();
	}

	public enum Entity {
		THREAD, MAIL
	}
}
