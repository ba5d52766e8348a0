/*
 * Holds one ad server answer as a copied list of contents plus its parameters, and exposes them
 * through the AdsConfiguration getters.
 */
package ru.pelraro.mailbox.cmd.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingParameters;

/**
 * One answer of the ad server.
 */
public class AdvertisingChunk implements AdsConfiguration {

    private final List<AdvertisingContent> mContents;
    private final AdvertisingParameters mParameters;

    public AdvertisingChunk(List<AdvertisingContent> contents, AdvertisingParameters parameters) {
        // Because of the copy, later changes to the caller's list do not show here; a null list
        // throws NullPointerException.
        mContents = new ArrayList<>(contents);
        mParameters = parameters;
    }

    @Override
    public Collection<AdvertisingContent> getContents() {
        // Returns the internal copy as is, so callers can change it.
        return mContents;
    }

    @Override
    public AdvertisingParameters getParameters() {
        return mParameters;
    }
}
