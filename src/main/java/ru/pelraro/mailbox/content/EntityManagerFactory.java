package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Picks the data manager's loader of one kind of list.
 */
public interface EntityManagerFactory<T, ID> {

    EntityManager<T, ID> create(CommonDataManager dataManager);
}
