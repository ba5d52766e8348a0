package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.folders.MailItemsObserveEvent;

/**
 * A fragment whose lists observe the data manager: its observers are events it keeps running
 * until they are removed or it is destroyed.
 */
public abstract class ObservedFragment extends BaseMailboxFragment {

	public void runEvent(FragmentAccessEvent<?, ?> event) {
		runAccessEvent(event);
	}

	public void cancelEvent(FragmentAccessEvent<?, ?> event) {
		cancelAccessEvent(event);
	}

	public void addObserver(MailItemsObserveEvent<?, ?> event) {
		runEvent(event);
	}

	public void removeObserver(MailItemsObserveEvent<?, ?> event) {
		cancelEvent(event);
	}
}
