/*
 * Saves one account's personal data, inserting it or overwriting the stored row with the same id.
 * The response holds the same object.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Stores the personal data of its account, in place of what was stored for it.
 */
public class InsertUserProfileDataCommand extends DatabaseCommandUtils<UserProfileData, UserProfileData, String> {

    public InsertUserProfileDataCommand(Context context, UserProfileData data) {
        super(context, UserProfileData.class, data);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<UserProfileData, String> request(Dao<UserProfileData, String> dao) throws SQLException {
        // createOrUpdate inserts when no row has this id and updates it otherwise, so repeated
        // saves leave one row.
        dao.createOrUpdate(getParams());
        return new AsyncDbHandler.CommonResponse<>(getParams());
    }
}
