package ru.pelraro.mailbox.content;

/**
 * Who deals with a refusal of a data action (the error listener, usually the activity) and who
 * hears how it ended. Either may be null.
 */
public class AccessCallBackHolder {

    private final AccessibilityErrorDelegate mErrorListener;
    private final AccessCallBack mAccessCallBack;

    public AccessCallBackHolder(AccessibilityErrorDelegate errorListener, AccessCallBack accessCallBack) {
        mErrorListener = errorListener;
        mAccessCallBack = accessCallBack;
    }

    public AccessibilityErrorDelegate getErrorListener() {
        return mErrorListener;
    }

    public AccessCallBack getAccessCallBack() {
        return mAccessCallBack;
    }

    /** Hands a refusal to the error listener; does nothing without one. */
    public void onAccessDenied(AccessibilityException error) {
        if (mErrorListener == null) {
            return;
        }
        if (error.getReason() == AccessibilityException.Reason.FOLDER) {
            mErrorListener.onFolderAccessDenied(mAccessCallBack, error.getFolder());
        } else {
            mErrorListener.onAccessDenied(error, mAccessCallBack);
        }
    }
}
