package ru.pelraro.mailbox.content;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import java.io.Serializable;
import java.lang.ref.WeakReference;

import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * A data action a fragment runs: it reaches the data manager while the fragment exists, and hands
 * the results to the fragment through the call handler C. The owner is held weakly and dropped on
 * detach, so calls after the owner is gone are dropped. The event is its own error delegate: a
 * refusal goes on to the host activity, and a granted access runs the event again.
 */
public abstract class FragmentAccessEvent<F extends BaseMailboxFragment, C>
        implements AccessibilityAction, AccessibilityErrorDelegate, AccessCallBack, DataManager.Callback<C>, Serializable {
    private static final long serialVersionUID = 1L;

    private transient WeakReference<F> mOwner;
    private transient Context mContext;

    protected FragmentAccessEvent(F owner) {
        mOwner = new WeakReference<>(owner);
    }

    @Override
    public abstract void access(AccessCallBackHolder holder) throws AccessibilityException;

    @NonNull
    protected abstract C getCallHandler(@NonNull F owner);

    @Nullable
    public F getOwner() {
        return mOwner == null ? null : mOwner.get();
    }

    public F getOwnerOrThrow() throws AccessibilityException {
        F owner = getOwner();
        if (owner == null) {
            throw new AccessibilityException(AccessibilityException.Reason.DATA_MANAGER, null);
        }
        return owner;
    }

    @Nullable
    public CommonDataManager getDataManager() {
        F owner = getOwner();
        if (mContext == null && owner != null && owner.getActivity() != null) {
            mContext = owner.getActivity().getApplicationContext();
        }
        return mContext == null ? null : CommonDataManager.from(mContext);
    }

    public CommonDataManager getDataManagerOrThrow() throws AccessibilityException {
        CommonDataManager dataManager = getDataManager();
        if (dataManager == null) {
            throw new AccessibilityException(AccessibilityException.Reason.DATA_MANAGER, null);
        }
        return dataManager;
    }

    /** Runs the action now; a refusal, a not yet started data manager included, goes to the error delegate. */
    public void execute() {
        AccessCallBackHolder holder = new AccessCallBackHolder(this, this);
        try {
            if (!getDataManagerOrThrow().isInitialized()) {
                throw new AccessibilityException(AccessibilityException.Reason.DATA_MANAGER, null);
            }
            onAccess();
            access(holder);
        } catch (AccessibilityException e) {
            holder.onAccessDenied(e);
        }
    }

    /** Hook: the action is about to run. */
    protected void onAccess() {
    }

    @Override
    public void handle(DataManager.Call<C> call) {
        F owner = getOwner();
        if (owner != null) {
            call.call(getCallHandler(owner));
        }
    }

    /** The event has done its work: the owner stops keeping it. */
    public void onEventComplete() {
        F owner = getOwner();
        if (owner != null) {
            owner.onEventComplete(this);
        }
    }

    /** The owner is going away: nothing reaches it any more. */
    public void onDetach() {
        mOwner = null;
    }

    @Override
    public void onAccessed() {
        if (getOwner() != null) {
            execute();
        }
    }

    @Override
    public boolean onCancelled() {
        return false;
    }

    @Override
    public void onAccessDenied(AccessibilityException error, AccessCallBack callBack) {
        AccessibilityErrorDelegate delegate = getHostDelegate();
        if (delegate != null) {
            delegate.onAccessDenied(error, callBack);
        }
    }

    @Override
    public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder) {
        AccessibilityErrorDelegate delegate = getHostDelegate();
        if (delegate != null) {
            delegate.onFolderAccessDenied(callBack, folder);
        }
    }

    @Nullable
    private AccessibilityErrorDelegate getHostDelegate() {
        F owner = getOwner();
        FragmentActivity activity = owner == null ? null : owner.getActivity();
        return activity instanceof AccessibilityErrorDelegate ? (AccessibilityErrorDelegate) activity : null;
    }
}
