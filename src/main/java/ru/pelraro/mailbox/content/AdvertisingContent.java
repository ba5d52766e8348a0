package ru.pelraro.mailbox.content;

/**
 * Ads stored for one place; T is the kind of its items.
 */
public interface AdvertisingContent<T> {
    Advertising.Type getType();

    Advertising.Location getLocation();
}
