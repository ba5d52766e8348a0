package ru.pelraro.mailbox.content;

import java.util.List;

import ru.pelraro.mailbox.cmd.CommandTask;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;

/**
 * Loads the items T of a container ID (a folder, a thread or a search): from the cache, fresh
 * from the server, or the next page.
 */
public interface EntityManager<T, ID> {

    EntityLoader<CommandTask<List<T>>, ?> getFromCache(ID id) throws AccessibilityException;

    EntityLoader<Void, ?> refresh(ID id);

    EntityLoader<Void, ?> getMore(ID id, int offset);

    /**
     * One load, set up step by step; S is the loader's own type, R what load() gives.
     */
    interface EntityLoader<R, S extends EntityLoader<R, ?>> {

        S limit(int limit);

        S requestInitiator(RequestInitiator initiator);

        RequestInitiator getRequestInitiator();

        S resetNewEmailsCounter(boolean reset);

        S withAccessCallBack(AccessCallBackHolder holder);

        S withCompleteCallback(DataManager.Callback<DataManager.HeaderEventListener> callback);

        S withCompleteListener(DataManager.Callback<DataManager.OnCompleteListener> callback);

        S withCustomProfile(MailboxProfile profile);

        S withoutPinAccessCheck();

        S withoutAuthorizedAccessCheck();

        /** Skips the access check of the given folder, which may not be loaded yet. */
        S withoutFolderResolveCheck(long folderId);

        R load() throws AccessibilityException;

        /** How many items the container holds, or -1 when unknown. */
        int countOf() throws AccessibilityException;
    }
}
