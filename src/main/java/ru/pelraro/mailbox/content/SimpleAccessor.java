/*
 * Runs an AccessibilityAction with a callback holder, and refuses to run it while the data manager
 * is not initialized. Any AccessibilityException is logged as a warning and passed to the holder
 * as a denial, whether the check raised it or the action threw it. Callers therefore learn of
 * refusals through their callback, not as exceptions.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs a data action once the data manager is ready, and hands a refusal to the error delegate
 * instead of throwing it.
 */
@LogConfig(logTag = "SimpleAccessor")
public class SimpleAccessor {

    private static final Log LOG = Log.getLog(SimpleAccessor.class);
    private final AccessibilityErrorDelegate mErrorDelegate;
    private final DataManager mDataManager;

    public SimpleAccessor(AccessibilityErrorDelegate errorDelegate, DataManager dataManager) {
        mErrorDelegate = errorDelegate;
        mDataManager = dataManager;
    }

    public void access(AccessibilityAction action, AccessCallBack callBack) {
        // The holder pairs the callback with the error delegate, and both the action and the
        // denial path use this one holder.
        AccessCallBackHolder holder = new AccessCallBackHolder(mErrorDelegate, callBack);
        try {
            if (!mDataManager.isInitialized()) {
                // When there is no mailbox context, the profile attached to the refusal is null.
                throw new AccessibilityException(AccessibilityException.Reason.DATA_MANAGER,
                        mDataManager.getMailboxContext() == null ? null : mDataManager.getMailboxContext().getProfile());
            }
            action.access(holder);
        } catch (AccessibilityException e) {
            LOG.w("access refused: " + e.getMessage());
            holder.onAccessDenied(e);
        }
    }
}
