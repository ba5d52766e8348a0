/*
 * Replaces the interstitial stored for a place. The base flow only needs deleteStored here.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.UpdatePubNativeResultCommand;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * Stores an interstitial from the server in place of the one stored for its place.
 */
public class UpdateInterstitials extends UpdatePubNativeResultCommand<Interstitial> {

    public UpdateInterstitials(Context context, Interstitial interstitial) {
        super(context, Interstitial.class, interstitial);
    }

    @Override
    protected void deleteStored(Dao<Interstitial, Integer> dao, Interstitial item) throws SQLException {
        // Every row with the item's location is deleted, however many there are, so at most the
        // new one remains for that place.
        DeleteBuilder<Interstitial, Integer> delete = dao.deleteBuilder();
        delete.where().eq(Interstitial.COL_NAME_LOCATION, item.getLocation());
        delete.delete();
    }
}
