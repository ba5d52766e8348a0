package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.EntityManagerFactory;

/**
 * Gives the data manager's loader of a thread's messages. T is the item type the caller sees: the
 * loader's own item type or a supertype of it.
 */
public class ThreadMessagesManagerFactory<T> implements EntityManagerFactory<T, String> {

    @SuppressWarnings("unchecked")
    @Override
    public EntityManager<T, String> create(CommonDataManager dataManager) {
        return (EntityManager<T, String>) (EntityManager<?, String>) dataManager.getThreadMessagesLoader();
    }
}
