/*
 * Runs the whole MergeFolders merge unchanged and overrides only answer(), so callers receive the
 * written folders instead of their count.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * {@link MergeFolders} answering the list of the inserted and changed folders.
 */
public class MergeFoldersGetChanged extends MergeFolders {

    public MergeFoldersGetChanged(Context context, Params<MailBoxFolder> params) {
        super(context, params);
    }

    @Override
    protected CommonResponse<MailBoxFolder, Integer> answer(List<MailBoxFolder> changed) {
        // These are the same objects that were written and cached.
        return CommonResponse.list(changed);
    }
}
