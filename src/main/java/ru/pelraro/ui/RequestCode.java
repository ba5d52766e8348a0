package ru.pelraro.ui;

import ru.pelraro.ctrl.dialogs.EntityAction;

/**
 * What an activity or a dialog was started for; its ordinal is the request code. The action codes
 * say which action on which kind of item answers.
 */
public enum RequestCode {
	ADD_ADDRESS, MOVE_TO_FOLDER, FILTER_ADDED_SUCCESS, SEND_TO_SHARE, READ_MAIL,
	SPAM_THREAD(EntityAction.SPAM, EntityAction.Entity.THREAD),
	MOVE_THREAD(EntityAction.MOVE, EntityAction.Entity.THREAD),
	REMOVE_THREAD(EntityAction.REMOVE, EntityAction.Entity.THREAD),
	SPAM_MAIL(EntityAction.SPAM, EntityAction.Entity.MAIL),
	MOVE_MAIL(EntityAction.MOVE, EntityAction.Entity.MAIL),
	REMOVE_MAIL(EntityAction.REMOVE, EntityAction.Entity.MAIL);

	private final EntityAction mAction;
	private final EntityAction.Entity mEntity;

	RequestCode() {
		this(null, null);
	}

	RequestCode(EntityAction action, EntityAction.Entity entity) {
		mAction = action;
		mEntity = entity;
	}

	public EntityAction getAction() {
		return mAction;
	}

	public EntityAction.Entity getEntity() {
		return mEntity;
	}

	/** The code of a request code, or null when it is none of these. */
	public static RequestCode from(int requestCode) {
		return requestCode >= 0 && requestCode < values().length ? values()[requestCode] : null;
	}
}
