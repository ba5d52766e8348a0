package ru.pelraro.mailbox.content;

/**
 * The screen side of refused data actions: asks for the PIN, the sign-in or the folder password,
 * and then tells the callback.
 */
public interface AccessibilityErrorDelegate {

    void onAccessDenied(AccessibilityException error, AccessCallBack callBack);

    void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder);
}
