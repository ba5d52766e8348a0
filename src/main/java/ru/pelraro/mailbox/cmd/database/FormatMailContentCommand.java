/*
 * Turns a stored message body into the page the reading screen shows, saves that page on the
 * matching content row, and answers with the updated content. onExecute calls format first, which
 * picks the HTML body or falls back to the plain text and wraps the result in a fixed head. It
 * then writes only the formatted column of the row matching the content's id and the command's
 * login. The command runs on the database executor from selectCodeExecutor.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.SqliteHelper;

/**
 * Builds the body the reading screen shows: the HTML body's inner part without scripts (or the
 * plain text, escaped), in a page that fits the screen. Stores it with the account's body and
 * answers OK with the content, or ERROR with the database error.
 */
public class FormatMailContentCommand extends AsyncCommand<MailMessageContent, CommandStatus<?>> {

    /**
     * Case-insensitive and dot-matches-newline; the greedy group spans from the first opening body
     * tag to the last closing one.
     */
    private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*)</body>");
    /**
     * Sets the page's charset and the viewport to the device width, and scales images down to the
     * screen width.
     */
    private static final String HEAD = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            + "<style>body{margin:8px;word-wrap:break-word}img{max-width:100%;height:auto}</style></head><body>";
    private final Context mContext;
    private final String mLogin;

    /**
     * The login becomes the account condition of the update, so the same message id under another
     * account is left alone.
     */
    public FormatMailContentCommand(Context context, MailMessageContent content, String login) {
        super(content);
        mContext = context;
        mLogin = login;
    }

    @Override
    protected CommandStatus<?> onExecute(CommandContext context) {
        MailMessageContent content = getParams();
        // Set on the in-memory content before the write, so the content keeps the formatted page
        // even when the update then fails.
        content.setFormattedBodyHtml(format(content));
        try {
            // The helper comes from the content provider's authority, and the cast assumes it is
            // the app's SqliteHelper.
            SqliteHelper helper = (SqliteHelper) MailContentProvider.getDataBaseHelper(mContext, MailContentProvider.AUTHORITY);
            Dao<MailMessageContent, Integer> dao = helper.getDao(MailMessageContent.class);
            UpdateBuilder<MailMessageContent, Integer> update = dao.updateBuilder();
            // Only this column is written; the SelectArg binds the page as a query argument
            // instead of putting it into the SQL text.
            update.updateColumnValue("mFormattedBodyHtml", new SelectArg(content.getFormattedBodyHtml()));
            update.where().eq(MailMessageContent.COL_NAME_ID, new SelectArg(content.getId()))
                    .and().eq(MailMessageContent.COL_NAME_ACCOUNT, new SelectArg(mLogin));
            // The update's row count isn't used.
            update.update();
            return new CommandStatus.OK<>(content);
        } catch (SQLException e) {
            // Only an SQLException becomes an ERROR; other exceptions leave onExecute.
            return new CommandStatus.ERROR<>(e);
        }
    }

    /**
     * Package-private and static, so it builds the page without touching the database.
     */
    static String format(MailMessageContent content) {
        String body;
        // An empty or null HTML body falls through to the plain text.
        if (!TextUtils.isEmpty(content.getBodyHtml())) {
            Matcher matcher = BODY.matcher(content.getBodyHtml());
            // Example: "<html><BODY class=x>Hi<script>x()</script></body></html>" gives group
            // "Hi<script>x()</script>", and stripping scripts leaves "Hi". HTML without a body tag
            // is kept whole before the scripts are stripped.
            body = (matcher.find() ? matcher.group(1) : content.getBodyHtml()).replaceAll("(?is)<script.*?</script>", "");
        } else {
            // A missing plain body becomes an empty string, so the result is an empty div rather
            // than an error.
            String plain = content.getBodyPlain() == null ? "" : content.getBodyPlain();
            // Escaping makes "a<b" show as text ("a&lt;b"), and pre-wrap keeps the plain text's
            // line breaks and spaces.
            body = "<div style=\"white-space:pre-wrap\">" + TextUtils.htmlEncode(plain) + "</div>";
        }
        // Both branches are closed with the same tags that HEAD leaves open.
        return HEAD + body + "</body></html>";
    }

    @NonNull
    @Override
    protected CodeExecutor selectCodeExecutor(CommandContext context) {
        // Database commands share the executor registered under DATABASE_EXECUTOR.
        return context.getSingleCommandExecutor(DatabaseCommandUtils.DATABASE_EXECUTOR);
    }
}
