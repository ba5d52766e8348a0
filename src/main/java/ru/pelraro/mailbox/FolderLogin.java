/*
 * Holds a folder id and the password entered for it, both set once in the constructor and only
 * read afterwards.
 */
package ru.pelraro.mailbox;

/**
 * Credentials entered for a password-protected folder.
 */
public class FolderLogin {

    private final long mFolderId;
    private final String mPassword;

    public FolderLogin(long folderId, String password) {
        mFolderId = folderId;
        mPassword = password;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public String getPassword() {
        return mPassword;
    }
}
