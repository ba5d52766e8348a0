/*
 * Header refresh that, when the server reports IMAP activation as not ready, schedules a fresh
 * copy of itself on the main looper with a delay that doubles each time. The expired event stays
 * logically incomplete until its runnable fires; the runnable then posts the copy to the owning
 * fragment and completes the old event. Any other outcome, or a delay past 300 seconds, falls back
 * to the superclass and completes the event.
 */
package ru.pelraro.fragments.mailbox;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.HeaderEventError;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "PollingRefreshMailHeaders", logLevel = Level.D)
class PollingRefreshMailHeaders<T extends MailListItem<?>, ID extends Serializable> extends RefreshMailHeadersEvent<T, ID> {

    private static final long serialVersionUID = 3578292186665434423L;
    /**
     * Static and tied to the main looper, so all instances share it; each event posts its retry
     * with itself as the token, so onDetach clears only this event's.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private static final Log log = Log.getLog(PollingRefreshMailHeaders.class);

    /**
     * Starts at five seconds; each retry copy inherits the value already doubled by the event that
     * scheduled it.
     */
    private long mPeriod = TimeUnit.SECONDS.toMillis(5);

    PollingRefreshMailHeaders(MailFragment<RefreshMailHeadersEvent.RefreshCallback<T>> fragment,
            EntityManagerFactory<T, ID> factory,
            ID id,
            RequestInitiator initiator,
            int position,
            int limit) {
        super(fragment, factory, position, id, initiator, limit);
    }

    @Override
    protected void onSuccess(@NonNull MailFragment<RefreshMailHeadersEvent.RefreshCallback<T>> fragment, long newCount) {
        super.onSuccess(fragment, newCount);
        setLogicallyComplete(true);
    }

    @Override
    protected void onError(@NonNull MailFragment<RefreshMailHeadersEvent.RefreshCallback<T>> fragment, HeaderEventError error, boolean hasConnection) {
        // retry with a doubling delay while IMAP activation is not ready
        if (error == HeaderEventError.IMAP_ACTIVATION_NOT_READY && mPeriod <= TimeUnit.SECONDS.toMillis(300)){
            // Keeps the event open until PollingRunnable completes it.
            setLogicallyComplete(false);
            handler.postAtTime(new PollingRunnable<>(this), this, SystemClock.uptimeMillis() + mPeriod);
            mPeriod *= 2;
        } else {
            super.onError(fragment, error, hasConnection);
            setLogicallyComplete(true);
        }
    }

    @Override
    public void onDetach() {
        handler.removeCallbacksAndMessages(this);
        super.onDetach();
    }

    private static class PollingRunnable<T extends MailListItem<?>, ID extends Serializable> implements Runnable {

        private final PollingRefreshMailHeaders<T, ID> mExpiredEvent;

        public PollingRunnable(PollingRefreshMailHeaders<T, ID> expiredEvent) {
            mExpiredEvent = expiredEvent;
        }

        @Override
        public void run() {
            // A null owner means the fragment is gone, so no new event is posted, but the old one
            // is still completed.
            MailFragment<RefreshMailHeadersEvent.RefreshCallback<T>> owner = mExpiredEvent.getOwner();
            if (owner != null) {
                PollingRefreshMailHeaders<T, ID> event = new PollingRefreshMailHeaders<>(owner,
                        mExpiredEvent.getFactory(), mExpiredEvent.getContainerId(),
                        mExpiredEvent.getRequestInitiator(), mExpiredEvent.getPosition(),
                        mExpiredEvent.getLimit());
                // Carries the doubled delay over so the backoff keeps growing across copies.
                event.mPeriod = mExpiredEvent.mPeriod;
                owner.postEvent(event);
            }
            mExpiredEvent.setLogicallyComplete(true);
            mExpiredEvent.onEventComplete();
        }
    }
}
