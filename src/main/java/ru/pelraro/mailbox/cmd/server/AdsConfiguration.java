package ru.pelraro.mailbox.cmd.server;

/**
 * The ads configuration loaded from the ad server: the contents and how long they stay valid.
 */
public interface AdsConfiguration extends ServerAdsContent {
}
