package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Reads the stored body of a message with the asked forms of the body (all of them when none is
 * asked); the others are left out. The response is empty when nothing is stored. Given the
 * content just loaded, it answers that content when the store does not hold it.
 */
public class SelectMailContent extends DatabaseCommandUtils<SelectMailContent.Params, MailMessageContent, Integer> {

    private final MailMessageContent mLoaded;

    public SelectMailContent(Context context, Params params) {
        this(context, params, null);
    }

    public SelectMailContent(Context context, Params params, MailMessageContent loaded) {
        super(context, MailMessageContent.class, params);
        mLoaded = loaded;
    }

    @Override
    protected AsyncDbHandler.CommonResponse<MailMessageContent, Integer> request(Dao<MailMessageContent, Integer> dao) throws SQLException {
        MailMessageContent content = dao.queryBuilder().where()
                .eq(MailMessageContent.COL_NAME_ID, new SelectArg(getParams().mMessageId))
                .and().eq(MailMessageContent.COL_NAME_ACCOUNT, new SelectArg(getParams().mLogin))
                .queryForFirst();
        if (content == null) {
            return new AsyncDbHandler.CommonResponse<>(mLoaded);
        }
        List<ContentType> types = getParams().mTypes;
        if (!types.isEmpty()) {
            if (!types.contains(ContentType.HTML)) {
                content.setBodyHtml(null);
            }
            if (!types.contains(ContentType.FORMATTED_HTML)) {
                content.setFormattedBodyHtml(null);
            }
            if (!types.contains(ContentType.PLAIN)) {
                content.setBodyPlain(null);
            }
        }
        return new AsyncDbHandler.CommonResponse<>(content);
    }

    /** The forms of the body a reader asks for. */
    public enum ContentType {
        HTML, FORMATTED_HTML, PLAIN
    }

    public static class Params {
        private final String mMessageId;
        private final String mLogin;
        private final List<ContentType> mTypes;

        public Params(String messageId, String login, ContentType... types) {
            mMessageId = messageId;
            mLogin = login;
            mTypes = Arrays.asList(types);
        }
    }
}
