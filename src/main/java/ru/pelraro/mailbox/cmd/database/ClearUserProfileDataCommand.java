/*
 * Removes the profile-data row keyed by the account login, through the shared database command
 * base, and answers how many rows went.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Deletes the stored personal data of an account.
 */
public class ClearUserProfileDataCommand extends DatabaseCommandUtils<String, UserProfileData, String> {

    public ClearUserProfileDataCommand(Context context, String login) {
        super(context, UserProfileData.class, login);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<UserProfileData, String> request(Dao<UserProfileData, String> dao) throws SQLException {
        // The count is 0 when no row has this login.
        return AsyncDbHandler.CommonResponse.count(dao.deleteById(getParams()));
    }
}
