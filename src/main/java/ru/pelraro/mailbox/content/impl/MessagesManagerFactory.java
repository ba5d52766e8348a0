package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.EntityManagerFactory;

/**
 * Gives the data manager's loader of a folder's messages. T is the item type the caller sees: the
 * loader's own item type or a supertype of it.
 */
public class MessagesManagerFactory<T> implements EntityManagerFactory<T, Long> {

    @SuppressWarnings("unchecked")
    @Override
    public EntityManager<T, Long> create(CommonDataManager dataManager) {
        return (EntityManager<T, Long>) (EntityManager<?, Long>) dataManager.getMessagesLoader();
    }
}
