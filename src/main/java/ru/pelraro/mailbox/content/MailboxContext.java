package ru.pelraro.mailbox.content;

import ru.pelraro.mailbox.FolderLogin;
import ru.pelraro.mailbox.cmd.server.Transport;

/**
 * The account (and folder) a data action runs for.
 */
public interface MailboxContext {

    /** The account, or null when none is signed in. */
    MailboxProfile getProfile();

    long getFolderId();

    /** The login entered for a password-protected folder, or null. */
    FolderLogin getFolderLogin(long folderId);

    /** The server of the account. */
    Transport getTransport();

    <P> boolean isFeatureSupported(MailFeature<P> feature, P... params);
}
