package ru.pelraro.fragments.mailbox;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.FragmentAccessEvent;

/**
 * A fragment that reaches the data manager through access events. It keeps the events it runs
 * until they complete or are cancelled, and detaches the rest when it is destroyed.
 */
public abstract class BaseMailboxFragment extends BaseFragment {
	private final List<FragmentAccessEvent<?, ?>> mEvents = new ArrayList<>();

	public void runAccessEvent(FragmentAccessEvent<?, ?> event) {
		if (!mEvents.contains(event)) {
			mEvents.add(event);
		}
		event.execute();
	}

	public void cancelAccessEvent(FragmentAccessEvent<?, ?> event) {
		mEvents.remove(event);
		event.onDetach();
	}

	public void onEventComplete(FragmentAccessEvent<?, ?> event) {
		mEvents.remove(event);
	}

	protected List<FragmentAccessEvent<?, ?>> getRunningEvents() {
		return new ArrayList<>(mEvents);
	}

	@Override
	public void onDestroy() {
		for (FragmentAccessEvent<?, ?> event : getRunningEvents()) {
			cancelAccessEvent(event);
		}
		super.onDestroy();
	}
}
