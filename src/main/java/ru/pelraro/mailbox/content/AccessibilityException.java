package ru.pelraro.mailbox.content;

/**
 * A data action was refused: the data manager is not ready, the PIN was not entered, the account
 * is not signed in, the folder is locked or a permission is missing.
 */
public class AccessibilityException extends Exception {
    private static final long serialVersionUID = 1L;

    public enum Reason {
        DATA_MANAGER, PIN, AUTHORIZATION, FOLDER, PERMISSION
    }

    private final Reason mReason;
    private final transient MailboxProfile mProfile;
    private final transient MailBoxFolder mFolder;
    private final Permission mPermission;

    public AccessibilityException(Reason reason, MailboxProfile profile, MailBoxFolder folder, Permission permission) {
        super(reason + (folder != null ? " " + folder.getId() : "") + (permission != null ? " " + permission : ""));
        mReason = reason;
        mProfile = profile;
        mFolder = folder;
        mPermission = permission;
    }

    public AccessibilityException(Reason reason, MailboxProfile profile) {
        this(reason, profile, null, null);
    }

    public Reason getReason() {
        return mReason;
    }

    /** The account the action was for; null when there is none. */
    public MailboxProfile getProfile() {
        return mProfile;
    }

    /** The locked folder, for {@link Reason#FOLDER}. */
    public MailBoxFolder getFolder() {
        return mFolder;
    }

    /** The missing permission, for {@link Reason#PERMISSION}. */
    public Permission getPermission() {
        return mPermission;
    }
}
