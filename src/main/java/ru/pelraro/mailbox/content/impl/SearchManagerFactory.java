package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.EntityManagerFactory;

/**
 * Gives the data manager's loader of search results. T is the item type the caller sees: the
 * loader's own item type or a supertype of it.
 */
public class SearchManagerFactory<T> implements EntityManagerFactory<T, MailboxSearch> {

    @SuppressWarnings("unchecked")
    @Override
    public EntityManager<T, MailboxSearch> create(CommonDataManager dataManager) {
        return (EntityManager<T, MailboxSearch>) (EntityManager<?, MailboxSearch>) dataManager.getSearchLoader();
    }
}
