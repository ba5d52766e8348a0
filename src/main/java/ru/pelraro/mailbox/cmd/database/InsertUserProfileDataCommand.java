package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.cache.MailCache;

/**
 * Stores the personal data of the current account, in place of what was stored for it.
 */
public class InsertUserProfileDataCommand extends DatabaseCommandUtils<UserProfileData, UserProfileData, String> {

    public InsertUserProfileDataCommand(Context context, UserProfileData data) {
        super(context, UserProfileData.class, data);
    }

    @Override
    protected AsyncDbHandler.CommonResponse<UserProfileData, String> request(Dao<UserProfileData, String> dao) throws SQLException {
        UserProfileData data = getParams();
        if (data.getLogin() == null) {
            String login = MailCache.from(getContext()).getCurrentAccount();
            if (login == null) {
                throw new IllegalStateException("No current account for the profile data");
            }
            data.setLogin(login);
        }
        dao.createOrUpdate(data);
        return new AsyncDbHandler.CommonResponse<>(data);
    }
}
