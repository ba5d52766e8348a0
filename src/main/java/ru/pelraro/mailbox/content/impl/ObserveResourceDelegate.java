/*
 * Lets callers watch data manager resources through an Action that runs once at registration and
 * again on every change, invalidation or cleanup of the given keys. Each registration creates one
 * HashStorage that the first run and all later reruns share, so the action sees the same storage
 * on every call. Observers are kept in a map keyed by callback, and that map is how unregistering
 * finds the observer to detach. Registering the same callback again overwrites its map entry, so
 * only the newest observer for it can then be unregistered.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.fragments.mailbox.MailListHash;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityAction;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.utils.datastructures.HashStorage;

public class ObserveResourceDelegate {

    /**
     * Keyed by the callback's equals and hashCode; one entry per callback.
     */
    private final Map<DataManager.Callback<? extends DataManager.ResourceListener>, ResourceObserver> mObserverMap =
            new HashMap<DataManager.Callback<? extends DataManager.ResourceListener>, ResourceObserver>();

    private final CommonDataManager mDataManager;

    public ObserveResourceDelegate(CommonDataManager dataManager) {
        mDataManager = dataManager;
    }

    public <L extends DataManager.ResourceListener> void registerObserver(final AccessCallBackHolder accessCallBackHolder,
                                                              final DataManager.Callback<L> callback,
                                                              final Action<L> action,
                                                              String[] keys) throws AccessibilityException {
        final HashStorage<MailListHash> hashStorage = new HashStorage<MailListHash>();
        // The first run is synchronous; if it throws AccessibilityException, nothing is stored or
        // registered.
        action.doAction(accessCallBackHolder, hashStorage, callback);
        AccessibilityAction accessibilityAction = new AccessibilityAction() {

            @Override
            public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
                action.doAction(accessCallBackHolder, hashStorage, callback);
            }
        };

        // Reruns go through a SimpleAccessor built from the holder's error listener and the data
        // manager, and report to the holder's access callback.
        AccessResourceObserver observer = new AccessResourceObserver(new SimpleAccessor(accessCallBackHolder.getErrorListener(), mDataManager), accessibilityAction,
                accessCallBackHolder.getAccessCallBack(), keys);
        mObserverMap.put(callback, observer);
        mDataManager.registerObserver(observer);
    }

    public void unregisterResourceObserver(DataManager.Callback<? extends DataManager.ResourceListener> callback) {
        // A callback that was never registered, or is already unregistered, is ignored.
        ResourceObserver observer = mObserverMap.get(callback);
        if (observer != null) {
            mObserverMap.remove(callback);
            mDataManager.unregisterObserver(observer);
        }
    }

    /**
     * Change, invalidation and cleanup all lead to the same rerun of the action.
     */
    private static class AccessResourceObserver extends ResourceObserver {

        private final SimpleAccessor mAccessor;
        private final AccessibilityAction mAccessibilityAction;
        private final AccessCallBack mAccessCallBack;

        private AccessResourceObserver(SimpleAccessor accessor, AccessibilityAction accessibilityAction,
                                       AccessCallBack accessCallBack, String... keys) {
            super(keys);
            mAccessor = accessor;
            mAccessibilityAction = accessibilityAction;
            mAccessCallBack = accessCallBack;
        }

        @Override
        public void onChanged() {
            onResourceChanged();
        }

        @Override
        public void onInvalidated() {
            onResourceChanged();
        }

        @Override
        public void onCleanedUp() {
            onResourceChanged();
        }

        private void onResourceChanged() {
            mAccessor.access(mAccessibilityAction, mAccessCallBack);
        }
    }

    /**
     * Work run on registration and on each resource notification, given the shared hash storage
     * and the caller's callback.
     */
    public interface Action<T extends DataManager.ResourceListener> {
        void doAction(AccessCallBackHolder errorCallBack, HashStorage<MailListHash> hashStorage, DataManager.Callback<T> callBack) throws AccessibilityException;
    }
}
