/*
 * Lists a thread's messages like MessagesAdapter and, when the base adapter reports denied access,
 * finishes the activity that hosts the fragment given through setThreadFragment.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;

import ru.pelraro.mailbox.MailDataSource;
import ru.pelraro.mailbox.content.AccessCallBackHolder;

/**
 * The messages of one thread. When the thread's folder can't be opened, its screen closes.
 */
public class ThreadMessagesAdapter extends MessagesAdapter implements ThreadAwareAdapter {

    private Fragment mThreadFragment;

    /**
     * dataSource and holder are not kept; the adapter is built through the constructor without a
     * notifier.
     */
    public ThreadMessagesAdapter(Context context, MailDataSource dataSource, AccessCallBackHolder holder) {
        super(context);
    }

    @Override
    public void setThreadFragment(Fragment threadFragment) {
        mThreadFragment = threadFragment;
    }

    @Override
    public void onAccessDenied() {
        super.onAccessDenied();
        // The fragment may not be set yet, or may no longer be attached to an activity.
        if (mThreadFragment != null && mThreadFragment.getActivity() != null) {
            mThreadFragment.getActivity().finish();
        }
    }
}
