/*
 * Callers register checks with the addPending methods in any order, chain the calls, and then call
 * executeChecks. The flags and the folder list only record what to run. The work is delegated to a
 * MailboxAccessChecker built from the same context, mailbox context and data manager. The first
 * check that fails throws, and the later ones are skipped.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Collects the access checks of a data action and runs them together, always in the order data
 * manager, PIN, authorization, folders, so the first refusal is the most basic one.
 */
public class PendingAccessChecker {

    private final MailboxAccessChecker mChecker;
    private final DataManager mDataManager;
    private final AccessCallBackHolder mHolder;
    /**
     * A list, not a set: adding the same id twice checks that folder twice. Ids are turned into
     * folders only when the checks run, not when they are added.
     */
    private final List<Long> mFolders = new ArrayList<>();
    private boolean mDataManagerCheck;
    private boolean mPinCheck;
    private boolean mAuthorizedCheck;

    public PendingAccessChecker(Context context, MailboxContext mailboxContext, DataManager dataManager, AccessCallBackHolder holder) {
        mChecker = new MailboxAccessChecker(context, mailboxContext, dataManager);
        mDataManager = dataManager;
        mHolder = holder;
    }

    public PendingAccessChecker addPendingDataManagerAccessCheck() {
        mDataManagerCheck = true;
        return this;
    }

    public PendingAccessChecker addPendingPinAccessCheck() {
        mPinCheck = true;
        return this;
    }

    public PendingAccessChecker addPendingAuthorizedAccessCheck() {
        mAuthorizedCheck = true;
        return this;
    }

    public PendingAccessChecker addPendingFolderAccessCheck(Long folderId) {
        mFolders.add(folderId);
        return this;
    }

    /**
     * Nothing is cleared afterwards, so a second call reruns every registered check. A folder id
     * the data manager cannot resolve gives null, and checkFolderAccess lets null pass.
     */
    public void executeChecks() throws AccessibilityException {
        if (mDataManagerCheck) {
            mChecker.checkDataManagerAccess();
        }
        if (mPinCheck) {
            mChecker.checkPinAccess();
        }
        if (mAuthorizedCheck) {
            mChecker.checkAuthorizedAccess();
        }
        for (Long folderId : mFolders) {
            // The folder is looked up through the holder given at construction, at check time, so
            // the folder's current restricted state is what gets checked.
            mChecker.checkFolderAccess(mDataManager.getFolder(mHolder, folderId));
        }
    }
}
