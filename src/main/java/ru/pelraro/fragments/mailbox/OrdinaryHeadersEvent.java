/*
 * Base for header-loading events tied to one container id, whose entity manager comes from the
 * factory passed to the superclass. When an async step finishes, updateOnAsyncComplete pushes the
 * container's fresh count to the view and, if asked, reloads cached headers on the main thread
 * before marking the event complete. It also forwards folder access denial to the view, but only
 * for the folder currently open.
 */
package ru.pelraro.fragments.mailbox;

import java.io.Serializable;
import java.util.List;

import ru.pelraro.mailbox.arbiter.ResultListener;
import ru.pelraro.mailbox.cmd.CommandTask;
import ru.pelraro.mailbox.cmd.ExecutorSelectors;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.EntityManagerFactory;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ThreadsLoader", logLevel = Level.D)
public abstract class OrdinaryHeadersEvent<T extends MailListItem<?>, ID extends Serializable, V extends HeadersEvent.HeadersListener<T>, C>
        extends HeadersEvent<T, ID, V, C> {

    protected static final int ABSENT_CONTAINER = -1;
    private static final long serialVersionUID = -8199591804066656994L;

    private static final Log log = Log.getLog(OrdinaryHeadersEvent.class);
    private final ID mContainerId;

    protected OrdinaryHeadersEvent(MailFragment<V> fragment,
                                   EntityManagerFactory<T, ID> factory,
                                   ID containerId) {
        super(fragment, factory);
        mContainerId = containerId;
    }

    public ID getContainerId() {
        return mContainerId;
    }

    @Override
    public void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder updatedFolder) {
        super.onFolderAccessDenied(callBack, updatedFolder);
        V receiver = getReceiver();
        CommonDataManager dataManager = getDataManager();
        // The receiver and data manager can be null once the fragment is gone; the view hears
        // about denial only when the denied folder is the one currently shown.
        if (receiver != null && dataManager != null &&
                dataManager.getCurrentFolderId() == updatedFolder.getId()) {
            receiver.getFolderAccessHandler().onCurrentFolderAccessDenied();
        }
    }

    protected void updateOnAsyncComplete(final MailItemsView<T> receiver,
                                         final int prevCount,
                                         final boolean isSynchronizationRequired) {
        try {
            // The count is refreshed on every call, whether or not headers are reloaded.
            receiver.updateCount(getCurrentContainerCounter());
            if (isSynchronizationRequired) {
                // prevCount serves as the limit, so the reload brings back as many headers as the
                // list held before.
                getMailHeaders(prevCount).observe(ExecutorSelectors.mainThread(), new ResultListener<List<T>>() {
                    @Override
                    public void onDone(List<T> result) {
                        handleHeaders(result);
                    }

                    public void handleHeaders(final List<T> list) {
                        // Fetched again rather than using the captured receiver, since the view
                        // may have changed or gone by the time the load finishes.
                        MailItemsView<T> receiver = (MailItemsView<T>) getReceiver();
                        if (receiver != null) {
                            receiver.updateItems(list);
                        }
                        // Reached even when no receiver remains; within this method it is the only
                        // place the event is marked complete.
                        onEventComplete();
                    }
                });
            }
        } catch (AccessibilityException e) {
            // An access failure while counting or loading is only logged; neither the count nor
            // the items change.
            log.w("Unable to update headers");
        }
    }

    /**
     * Reads from the cache only, skipping the authorized and PIN access checks, capped at limit
     * items.
     */
    protected CommandTask<List<T>> getMailHeaders(int limit) throws AccessibilityException {
        return getFactory().create(getDataManager()).getFromCache(getContainerId())
                .withoutAuthorizedAccessCheck()
                .withoutPinAccessCheck()
                .limit(limit)
                .load();
    }

    /**
     * Counts through refresh for the same container, with the same two checks skipped.
     */
    protected int getCurrentContainerCounter() throws AccessibilityException {
        return getFactory().create(getDataManager()).refresh(getContainerId())
                    .withoutAuthorizedAccessCheck()
                    .withoutPinAccessCheck()
                    .countOf();
    }
}
