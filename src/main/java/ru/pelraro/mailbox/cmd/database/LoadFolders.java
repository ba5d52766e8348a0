package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Reads the stored folders of an account in the server's order.
 */
public class LoadFolders extends LoadFolderOrdered {

    public LoadFolders(Context context, String account) {
        super(context, account, MailBoxFolder.COL_NAME_INDEX);
    }
}
