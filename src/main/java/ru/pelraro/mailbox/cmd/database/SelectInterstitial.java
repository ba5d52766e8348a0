/*
 * Adds nothing of its own: SelectAdsContentCommand does the lookup by place, with Interstitial as
 * the row type.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.content.Interstitial;

/**
 * Reads the interstitial stored for a place.
 */
public class SelectInterstitial extends SelectAdsContentCommand<Interstitial> {

    public SelectInterstitial(Context context, AdsLocationParams params) {
        super(context, Interstitial.class, params);
    }
}
