/*
 * Registers an observer with the CommonDataManager for one fixed UpdateQuery once access to the
 * fragment's data is granted, and unregisters it when detached. Calls coming from the data manager
 * are passed to the owner's handler only while an owner exists. Subclasses choose which
 * registration method to use.
 */
package ru.pelraro.mailbox.content.folders;

import java.io.Serializable;

import ru.pelraro.fragments.mailbox.ObservedFragment;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.UpdateQuery;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public abstract class BaseObserveEvent<F extends ObservedFragment, C extends DataManager.ResourceListener, ID extends Serializable> extends FragmentAccessEvent<F, C> {

	private final UpdateQuery<ID> mQuery;

	public BaseObserveEvent(F owner, UpdateQuery<ID> query) {
		super(owner);
		mQuery = query;
	}

	@Override
	public void access(AccessCallBackHolder holder) throws AccessibilityException {
		// getDataManagerOrThrow throws AccessibilityException when no data manager can be reached,
		// so registration is skipped and the exception propagates.
		registerObserver(holder, getDataManagerOrThrow(), mQuery);
	}

	@Override
	public void onDetach() {
		// Unregisters before the superclass detach; the null check below covers the case where no
		// data manager is available at that point.
		unregisterObserver();
		super.onDetach();
	}

	private void unregisterObserver() {
		final CommonDataManager dataManager = getDataManager();
		if (dataManager != null) {
			dataManager.unregisterResourceObserver(this);
		}
	}

	@Override
	public void handle(DataManager.Call<C> call) {
		// Calls that arrive after the owner is gone are dropped instead of being delivered to a
		// handler.
		if (getOwner() != null) {
			call.call(getCallHandler(getOwner()));
		}
	}

	protected abstract void registerObserver(AccessCallBackHolder holder, CommonDataManager dataManager, UpdateQuery<ID> query) throws AccessibilityException;
}
