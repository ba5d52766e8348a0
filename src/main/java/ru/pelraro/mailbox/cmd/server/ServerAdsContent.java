package ru.pelraro.mailbox.cmd.server;

import java.util.Collection;

import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingParameters;

/**
 * Ads as the ad server sent them.
 */
public interface ServerAdsContent {

    Collection<AdvertisingContent> getContents();

    AdvertisingParameters getParameters();
}
