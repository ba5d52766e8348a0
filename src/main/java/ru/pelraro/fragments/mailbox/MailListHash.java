/*
 * Keeps a light fingerprint of a shown list so two snapshots can be compared without holding on to
 * the items. The constructor reduces each item to an array of the fields that change its row, and
 * stores one Arrays.hashCode per row in list order. equals compares the container with equals and
 * the row ints element by element. hashCode combines the same two parts, so it agrees with equals.
 */
package ru.pelraro.fragments.mailbox;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * What a shown list looks like: the container and, for each row in order, its id and the state
 * the row shows. Two hashes are equal when the list would look the same.
 */
public class MailListHash {
	private final Object mContainer;
	/**
	 * One int per item, in list order, so a reordered list gives a different array and compares
	 * unequal.
	 */
	private final int[] mRows;

	public MailListHash(Object container, List<?> items) {
		mContainer = container;
		mRows = new int[items.size()];
		for (int i = 0; i < mRows.length; i++) {
			// For example, if a message's unread flag flips, its state array differs and so, as a
			// rule, does this row's int.
			mRows[i] = Arrays.hashCode(stateOf(items.get(i)));
		}
	}

	private static Object[] stateOf(Object item) {
		if (item instanceof MailMessage) {
			MailMessage m = (MailMessage) item;
			return new Object[]{m.getId(), m.getFolderId(), m.isUnread(), m.isFlagged(), m.isReplied(), m.isForwarded(),
					m.hasAttaches(), m.getDate(), m.getFrom(), m.getSubject(), m.getSnippet()};
		} else if (item instanceof MailThreadRepresentation) {
			MailThreadRepresentation t = (MailThreadRepresentation) item;
			return new Object[]{t.getId(), t.getMailThreadId(), t.getMessagesCount(), t.getLastMessageId(), t.isUnread(),
					t.isFlagged(), t.hasAttach(), t.getDate(), t.getFrom(), t.getSubject(), t.getSnippet()};
		} else if (item instanceof MetaThread) {
			MetaThread t = (MetaThread) item;
			return new Object[]{t.getId(), t.getName(), t.getMessagesCount(), t.getUnreadCount(), t.getNewEmailsCount(),
					t.getLastMessageId(), t.getDate()};
		} else if (item instanceof MailBoxFolder) {
			MailBoxFolder f = (MailBoxFolder) item;
			return new Object[]{f.getId(), f.getName(), f.getIndex(), f.getMessagesCount(), f.getUnreadCount(), f.isAccessRestricted()};
		}
		// Any other type, and also null (instanceof fails on it), contributes only itself. Such a
		// row then depends on the object's own hashCode, and a null item gives Arrays.hashCode of
		// {null}, which is 31.
		return new Object[]{item};
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MailListHash)) {
			return false;
		}
		MailListHash that = (MailListHash) o;
		// A null container matches only another null container.
		return (mContainer == null ? that.mContainer == null : mContainer.equals(that.mContainer)) && Arrays.equals(mRows, that.mRows);
	}

	@Override
	public int hashCode() {
		return 31 * (mContainer == null ? 0 : mContainer.hashCode()) + Arrays.hashCode(mRows);
	}
}
