/*
 * Asks the data manager to refresh the headers of one container and reports the outcome to the
 * fragment's RefreshCallback. access builds the refresh request from the factory with the
 * position, limit and request initiator. It resets the new-email counter only when the cached meta
 * thread of the current folder reports new mail. Success or error goes to the callback first, and
 * when isEmpty() is false the list is then updated up to position + limit. An
 * IMAP-activation-not-ready error hands the work to a PollingRefreshMailHeaders event and
 * completes this one.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.HeaderEventError;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.SingleDetach;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "RefreshMailHeadersEvent", logLevel = Level.V)
public class RefreshMailHeadersEvent<T extends MailListItem<?>, ID extends Serializable> extends OrdinaryHeadersEvent<T, ID, RefreshMailHeadersEvent.RefreshCallback<T>, DataManager.HeaderEventListener> {

    private static final long serialVersionUID = 8115214941493548206L;
    private static final Log log = Log.getLog(RefreshMailHeadersEvent.class);

    /**
     * Passed to the request so the data layer knows what started the refresh, and copied into any
     * polling event.
     */
    private final RequestInitiator requestInitiator;

    /**
     * Page size sent with the request. Together with mPosition it sets how far the list is updated
     * once the request finishes.
     */
    private final int mLimit;
    private final int mPosition;

    protected RefreshMailHeadersEvent(MailFragment<RefreshCallback<T>> fragment, EntityManagerFactory<T, ID> factory
            , int position, ID containerKey, RequestInitiator requestInitiator, int limit) {
        super(fragment, factory, containerKey);
        this.requestInitiator = requestInitiator;
        mLimit = limit;
        mPosition = position;
    }

    RequestInitiator getRequestInitiator() {
        return requestInitiator;
    }

    @Override
    public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
        log.d("access, getFactory() = " + getFactory());
        // Creates an entity manager for the container and refreshes it, with this event as the
        // completion callback. The folder resolve check is skipped with 0L. The new-email counter
        // is reset only if hasNewEmails is true, and the request is capped at mLimit items.
        getFactory().create(getDataManager()).refresh(getContainerId()).withAccessCallBack(callBackHolder).withCompleteCallback(this).
                withoutFolderResolveCheck(0L).requestInitiator(getRequestInitiator()).resetNewEmailsCounter(
                hasNewEmails(getDataManagerOrThrow())).limit(mLimit).load();
    }

    /**
     * A null active login is looked up as an empty string. The method returns false when no meta
     * thread is cached for that login and folder, or when its new-email count is zero or less.
     */
    private boolean hasNewEmails(@NonNull CommonDataManager dataManager) {
        final String activeLogin = dataManager.getActiveLogin();
        MetaThread metaThread = dataManager.getMetaThreadManager().getMetaThreadFromCache(activeLogin == null ? "" : activeLogin, dataManager.getCurrentFolderId());
        return metaThread != null && metaThread.getNewEmailsCount() > 0;
    }

    @NonNull
    @Override
    protected DataManager.HeaderEventListener getCallHandler(@NonNull final MailFragment<RefreshCallback<T>> fragment) {
        // Routes the data manager's callbacks back to this event's own onSuccess and onError. The
        // fragment is captured so that subclasses can override those methods.
        return new DataManager.HeaderEventListener() {
            @Override
            public void onSuccess(long newCount) {
                RefreshMailHeadersEvent.this.onSuccess(fragment, newCount);
            }

            @Override
            public void onError(HeaderEventError error, boolean hasConnection) {
                RefreshMailHeadersEvent.this.onError(fragment, error, hasConnection);
            }
        };
    }

    protected void onSuccess(@NonNull MailFragment<RefreshCallback<T>> owner, long newCount) {
        final RefreshCallback<T> receiver = owner.asHeadersCallback();
        receiver.setSuccess(newCount);
        if (!isEmpty()) {
            // The update range is position + limit; for example, position 0 with limit 100 updates
            // through 100. True marks the update as following a success.
            updateOnAsyncComplete(receiver, mPosition + mLimit, true);
        }
    }

    protected void onError(@NonNull MailFragment<RefreshCallback<T>> owner, HeaderEventError error, boolean hasConnection) {
        final RefreshCallback<T> receiver = owner.asHeadersCallback();
        receiver.setError(error, hasConnection);
        if (!isEmpty()) {
            // The receiver has already been told of the error above, and the list is still
            // refreshed up to the same range, with false marking failure.
            updateOnAsyncComplete(receiver, mPosition + mLimit, false);
            // Polling starts only on this error, only when isEmpty() is false, and not again from a
            // polling event past its cap. The poll reuses the same factory, container, initiator,
            // position and limit.
            if (error == HeaderEventError.IMAP_ACTIVATION_NOT_READY && !(this instanceof PollingRefreshMailHeaders)) {
                startPolling(owner);
            }
        }
    }

    private void startPolling(MailFragment<RefreshCallback<T>> owner) {
        // The new event carries the same factory, container, initiator, position and limit.
        // onEventComplete then ends this event, so that only the polling event stays active.
        owner.executeEvent(new PollingRefreshMailHeaders(owner, getFactory(), getContainerId(), getRequestInitiator(), mPosition, mLimit), new SingleDetach.True());
        onEventComplete();
    }

    @Override
    public boolean onCancelled() {
        // The event counts as cancelled once the receiver is gone or reports that it is cancelled.
        RefreshCallback<T> receiver = getReceiver();
        return receiver == null || receiver.isCancelled();
    }

    protected int getLimit() {
        return mLimit;
    }

    protected int getPosition() {
        return mPosition;
    }

    /**
     * Implemented by the fragment that receives refresh results. It combines the header listener
     * and the mail item view with success, error and cancel reporting.
     */
    public interface RefreshCallback<T extends MailListItem<?>> extends HeadersEvent.HeadersListener<T>, MailItemsView<T> {
        void setSuccess(long newCount);

        void setError(HeaderEventError error, boolean hasConnection);

        boolean isCancelled();
    }
}
