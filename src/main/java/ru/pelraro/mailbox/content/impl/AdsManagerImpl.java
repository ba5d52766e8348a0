package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.AdsManager;

/**
 * The data manager's ads manager. The ads themselves are read and loaded through the data
 * manager (loadLocalAds, loadServerAds); nothing asks this manager for more yet.
 */
public class AdsManagerImpl implements AdsManager {

    public AdsManagerImpl(CommonDataManager dataManager) {
    }
}
