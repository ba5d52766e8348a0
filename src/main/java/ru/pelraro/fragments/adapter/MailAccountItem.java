/*
 * Holds an account's login and unread count as fixed values for one row of the account list.
 */
package ru.pelraro.fragments.adapter;

/**
 * An account as the account list shows it.
 */
public class MailAccountItem {
    private final String mLogin;
    private final int mUnreadCount;

    public MailAccountItem(String login, int unreadCount) {
        mLogin = login;
        mUnreadCount = unreadCount;
    }

    public String getLogin() {
        return mLogin;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }
}
