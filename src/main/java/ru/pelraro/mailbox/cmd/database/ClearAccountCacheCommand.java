/*
 * Wraps the cache removal in an async command whose parameter is the account login, so it can be
 * queued like other commands.
 */
package ru.pelraro.mailbox.cmd.database;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.content.cache.MailCache;

/**
 * Forgets everything the in-memory cache holds for an account.
 */
public class ClearAccountCacheCommand extends AsyncCommand<String, Void> {

    private final MailCache mCache;

    public ClearAccountCacheCommand(MailCache cache, String login) {
        super(login);
        mCache = cache;
    }

    @Override
    protected Void onExecute(CommandContext context) {
        // The result is always null.
        mCache.removeAccount(getParams());
        return null;
    }
}
