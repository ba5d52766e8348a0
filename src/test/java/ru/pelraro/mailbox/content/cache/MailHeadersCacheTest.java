/*
 * Tests the headers cache's folder pages and index queries over five messages seeded into the
 * SQLite table before the cache is obtained. Two accounts and a private folder make the account
 * filter and folder exclusion visible. The current account is set to "me" before any lookup.
 */
package ru.pelraro.mailbox.content.cache;

import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.SqliteHelper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MailHeadersCacheTest {

    /**
     * A user folder used to show folder filtering.
     */
    private static final long PRIVATE_FOLDER = 100;
    private MailCache mCache;

    @Before
    public void setUp() throws Exception {
        SqliteHelper helper = (SqliteHelper) MailContentProvider.getDataBaseHelper(RuntimeEnvironment.getApplication(), MailContentProvider.AUTHORITY);
        Dao<MailMessage, Long> dao = helper.getDao(MailMessage.class);
        // Inbox dates 10, 30 and 20 for "me", "Trip secrets" at 40 in the private folder, and a
        // message of another account at 50.
        dao.create(message("1", "me", MailBoxFolder.FOLDER_ID_INBOX, 10, "Lunch"));
        dao.create(message("2", "me", MailBoxFolder.FOLDER_ID_INBOX, 30, "Trip plans"));
        dao.create(message("3", "me", MailBoxFolder.FOLDER_ID_INBOX, 20, "Trip tickets"));
        dao.create(message("4", "me", PRIVATE_FOLDER, 40, "Trip secrets"));
        dao.create(message("5", "other", MailBoxFolder.FOLDER_ID_INBOX, 50, "Trip elsewhere"));
        mCache = MailCache.from(RuntimeEnvironment.getApplication());
        // Folder pages are resolved for this account, which keeps message "5" out of them.
        mCache.setCurrentAccount("me");
    }

    @Test
    public void folderPageIsTheAccountsNewestHeaders() {
        // A limit of 2 returns the two newest inbox messages: "2" at 30, then "3" at 20.
        assertEquals("[2, 3]", ids(mCache.getMailHeadersCache().getAll(MailBoxFolder.FOLDER_ID_INBOX, 2)));
        assertEquals("[4]", ids(mCache.getMailHeadersCache().getAll(PRIVATE_FOLDER, 0)));
    }

    @Test
    public void indexQueryLeavesOutExcludedFolders() {
        IndexQuery.Builder builder = new IndexQuery.Builder()
                .and(CacheIndexField.ACCOUNT, "me")
                .and(CacheIndexField.SUBJECT, "trip");
        // The lowercase "trip" matches subjects beginning "Trip", and results come newest first:
        // 40, 30, 20.
        assertEquals("[4, 2, 3]", ids(mCache.getMailHeadersCache().query(builder.build())));

        // The same builder gains the folder exclusion and limit 1, leaving only the newest
        // remaining match, "2".
        IndexQuery query = builder.andNot(CacheIndexField.FOLDER, PRIVATE_FOLDER).limit(1).build();
        assertEquals("[2]", ids(mCache.getMailHeadersCache().query(query)));
    }

    private static MailMessage message(String id, String account, long folder, long date, String subject) {
        MailMessage message = new MailMessage();
        message.setId(id);
        message.setAccountName(account);
        message.setFolderId(folder);
        message.setDate(date);
        message.setSubject(subject);
        return message;
    }

    /**
     * Keeps the collection's own order so the assertions check ordering.
     */
    private static String ids(Collection<MailMessage> messages) {
        List<String> ids = new ArrayList<>();
        for (MailMessage message : messages) {
            ids.add(message.getId());
        }
        return ids.toString();
    }
}
