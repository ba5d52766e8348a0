/*
 * Hands out editors tied to the data manager and its application context: a new CompositeEditor on
 * each call, or a message-mode MailItemsEditor over the given ids.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.Arrays;

import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.MailManager;

/**
 * The data manager's editors of messages.
 */
public class MailManagerImpl implements MailManager {

    private final CommonDataManager mDataManager;

    public MailManagerImpl(CommonDataManager dataManager) {
        mDataManager = dataManager;
    }

    @Override
    public CompositeEditor getCompositeEditor() {
        return new CompositeEditor(mDataManager.getApplicationContext(), mDataManager);
    }

    @Override
    public Editor<?> getMailsEditor(String... messageIds) {
        // The varargs become a fixed list, which the editor copies. Passing no ids gives an editor
        // over an empty list.
        return MailItemsEditor.forMessages(mDataManager.getApplicationContext(), mDataManager, Arrays.asList(messageIds));
    }
}
