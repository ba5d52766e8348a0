/*
 * Holds the same immutable pair of a folder id and its password, but Serializable, so it can
 * travel where Java serialization is used, such as Bundle or Intent extras.
 */
package ru.pelraro.mailbox;

import java.io.Serializable;

/**
 * The password entered for a password-protected folder.
 */
public class FolderLoginParams implements Serializable {
    /**
     * Declared explicitly, so the serialized form's id does not depend on the default that Java
     * would compute from the class.
     */
    private static final long serialVersionUID = 1L;

    private final long mFolderId;
    private final String mPassword;

    public FolderLoginParams(long folderId, String password) {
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
