package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.mailbox.cmd.MarkOperation;

/**
 * The actions a screen takes on the threads it shows, by thread id.
 */
public interface MailOperations {
	void mark(MarkOperation operation, String[] ids);

	/** Asks the user for the folder to move to. */
	void move(long fromFolderId, String[] ids);

	/** Into the given folders; with none, the pending move is called off. */
	void moveToFolders(List<?> folders, String[] ids);

	void markSpam(String id);

	void delete(String id);
}
