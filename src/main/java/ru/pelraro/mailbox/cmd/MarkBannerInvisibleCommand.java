/*
 * Clears the banner's visible flag on the given object and writes it with an update of its row;
 * the result is the count of updated rows.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommandUtils;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Stores that a banner is not to be shown any more.
 */
public class MarkBannerInvisibleCommand extends DatabaseCommandUtils<AdvertisingBanner, AdvertisingBanner, Long> {

    public MarkBannerInvisibleCommand(Context context, AdvertisingBanner banner) {
        super(context, AdvertisingBanner.class, banner);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<AdvertisingBanner, Long> request(Dao<AdvertisingBanner, Long> dao) throws SQLException {
        // Set before the update, so the caller's object shows the change even if the update
        // throws.
        getParams().setVisible(false);
        return AsyncDbHandler.CommonResponse.count(dao.update(getParams()));
    }
}
