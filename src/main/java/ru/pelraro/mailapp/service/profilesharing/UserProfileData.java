/*
 * ORMLite maps each instance to one row of the user_profile_data table, with the login as the row
 * id and one column for each profile field. The filling constructor does not take the login, so
 * setLogin must be called before the row is written.
 */
package ru.pelraro.mailapp.service.profilesharing;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The personal data of an account as the server gave it, kept for the account's profile.
 */
@DatabaseTable(tableName = UserProfileData.TABLE_NAME)
public class UserProfileData {

    public static final String TABLE_NAME = "user_profile_data";
    public static final String COL_NAME_LOGIN = "mLogin";

    /**
     * id = true makes the login the table's primary key. The column name is given explicitly so
     * that queries can refer to it through COL_NAME_LOGIN.
     */
    @DatabaseField(id = true, columnName = COL_NAME_LOGIN)
    private String mLogin;
    @DatabaseField
    private String mFirstName;
    @DatabaseField
    private String mLastName;
    @DatabaseField
    private String mNickname;
    @DatabaseField
    private String mBirthday;
    @DatabaseField
    private String mGender;
    @DatabaseField
    private String mAvatarUrl;

    /**
     * Needed by ORMLite, which creates the object and then sets its fields when reading a row.
     */
    public UserProfileData() {
    }

    /**
     * The login is not among the arguments, so it stays null until setLogin is called.
     */
    public UserProfileData(String firstName, String lastName, String nickname, String birthday, String gender,
                           String avatarUrl) {
        mFirstName = firstName;
        mLastName = lastName;
        mNickname = nickname;
        mBirthday = birthday;
        mGender = gender;
        mAvatarUrl = avatarUrl;
    }

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        mLogin = login;
    }
}
