package ru.pelraro.mailbox.content;

import android.net.Uri;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A signed-in mail account.
 */
@DatabaseTable(tableName = MailboxProfile.TABLE_NAME)
public class MailboxProfile {

    public static final String TABLE_NAME = "mailbox_profile";
    public static final String COL_NAME_LOGIN = "login";
    public static final String COL_NAME_PASSWORD = "password";

    @DatabaseField(id = true, columnName = COL_NAME_LOGIN)
    private String mLogin;

    @DatabaseField(columnName = COL_NAME_PASSWORD)
    private String mPassword;

    /** The optional features the account's server supports, comma separated. */
    @DatabaseField
    private String mFeatures;

    public MailboxProfile() {
    }

    public MailboxProfile(String login, String password) {
        mLogin = login;
        mPassword = password;
    }

    public static Uri getContentUri(String login) {
        return MailContentProvider.getContentUri(TABLE_NAME, login);
    }

    public String getLogin() {
        return mLogin;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public boolean hasFeature(String name) {
        return mFeatures != null && ("," + mFeatures + ",").contains("," + name + ",");
    }

    public void setFeatures(String features) {
        mFeatures = features;
    }

    public void clearPassword() {
        mPassword = null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MailboxProfile && mLogin != null && mLogin.equals(((MailboxProfile) o).mLogin);
    }

    @Override
    public int hashCode() {
        return mLogin == null ? 0 : mLogin.hashCode();
    }

    @Override
    public String toString() {
        return "MailboxProfile{login=" + mLogin + "}";
    }
}
