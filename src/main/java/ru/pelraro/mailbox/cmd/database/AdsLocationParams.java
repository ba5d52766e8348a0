package ru.pelraro.mailbox.cmd.database;

import ru.pelraro.mailbox.content.Advertising;

/**
 * The place whose stored ads a command reads.
 */
public class AdsLocationParams {

    private final Advertising.Location mLocation;

    public AdsLocationParams(Advertising.Location location) {
        mLocation = location;
    }

    public Advertising.Location getLocation() {
        return mLocation;
    }
}
