package ru.pelraro.fragments.adapter;

/**
 * The outbox shows no banners among the messages waiting to be sent.
 */
public class OutboxBannerStrategy extends BannerStrategy {
    @Override
    public boolean isBannerAt(int index) {
        return false;
    }
}
