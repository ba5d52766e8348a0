package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * The options of one data action, set step by step: who hears of refusals and of the end, which
 * access checks run, and the account it is for (the current one unless a profile is given). T is
 * the builder's own type, which the setters return.
 */
public abstract class ActionBuilderImpl<T> {

    private final Context mContext;
    private final CommonDataManager mDataManager;
    private final Set<Long> mUncheckedFolders = new HashSet<>();
    private AccessCallBackHolder mAccessCallBackHolder = new AccessCallBackHolder(null, null);
    private DataManager.Callback<DataManager.OnCompleteListener> mCmdCompleteListener;
    private MailboxContext mCustomContext;
    private boolean mPinCheck = true;
    private boolean mAuthorizedCheck = true;

    public ActionBuilderImpl(Context context, CommonDataManager dataManager) {
        mContext = context;
        mDataManager = dataManager;
    }

    protected Context getContext() {
        return mContext;
    }

    protected CommonDataManager getDataManager() {
        return mDataManager;
    }

    /** The context of the given profile, else the data manager's current one. */
    public MailboxContext getMailboxContext() {
        return mCustomContext != null ? mCustomContext : mDataManager.getMailboxContext();
    }

    public AccessCallBackHolder getAccessCallBackHolder() {
        return mAccessCallBackHolder;
    }

    public DataManager.Callback<DataManager.OnCompleteListener> getCmdCompleteListener() {
        return mCmdCompleteListener;
    }

    /**
     * The checks of this action: the data manager always, the PIN and the authorization unless
     * switched off; folder checks added later skip the folders switched off.
     */
    protected PendingAccessChecker getAccessChecker() {
        PendingAccessChecker checker = new PendingAccessChecker(mContext, getMailboxContext(), mDataManager, mAccessCallBackHolder) {
            @Override
            public PendingAccessChecker addPendingFolderAccessCheck(Long folderId) {
                return mUncheckedFolders.contains(folderId) ? this : super.addPendingFolderAccessCheck(folderId);
            }
        };
        checker.addPendingDataManagerAccessCheck();
        if (mPinCheck) {
            checker.addPendingPinAccessCheck();
        }
        if (mAuthorizedCheck) {
            checker.addPendingAuthorizedAccessCheck();
        }
        return checker;
    }

    @SuppressWarnings("unchecked")
    public T withAccessCallBack(AccessCallBackHolder holder) {
        mAccessCallBackHolder = holder != null ? holder : new AccessCallBackHolder(null, null);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withCompleteListener(DataManager.Callback<DataManager.OnCompleteListener> listener) {
        mCmdCompleteListener = listener;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withoutPinAccessCheck() {
        mPinCheck = false;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withoutAuthorizedAccessCheck() {
        mAuthorizedCheck = false;
        return (T) this;
    }

    /** Skips the access check of the given folder. */
    @SuppressWarnings("unchecked")
    public T withoutAccessCheck(long folderId) {
        mUncheckedFolders.add(folderId);
        return (T) this;
    }

    public T withoutFolderResolveCheck(long folderId) {
        return withoutAccessCheck(folderId);
    }

    @SuppressWarnings("unchecked")
    public T withCustomProfile(MailboxProfile profile) {
        mCustomContext = profile != null ? new BaseMailboxContext(profile) : null;
        return (T) this;
    }
}
