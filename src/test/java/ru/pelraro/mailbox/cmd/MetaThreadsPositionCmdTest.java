/*
 * Checks where MetaThreadsPositionCmd places meta threads among a list of messages, and the folder
 * size it reports. The test turns threads off and waits until the data manager is initialized with
 * the demo login. It then stores three meta threads dated 7, 4 and 0 and four messages dated 9, 8,
 * 6 and 5, and passes the messages, newest first, to the command.
 */
package ru.pelraro.mailbox.cmd;

import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mailserver.MailServer;
import ru.pelraro.Answer;
import ru.pelraro.ServerRule;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.MetaThreadsPosition;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MetaThreadsPositionCmdTest {
	@Rule
	public final ServerRule rule = new ServerRule();

	@Test
	public void metaThreadsGoBeforeTheFirstOlderItemAndTheFolderIsCounted() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(rule.app).edit().putBoolean("threads_enabled", false).commit();
		final CommonDataManager dm = CommonDataManager.from(rule.app);
		// Everything after this relies on the data manager being initialized with the demo login,
		// as checked in holds().
		Answer.until(new Answer.Condition() {
			@Override
			public boolean holds() {
				return dm.isInitialized() && MailServer.DEMO_LOGIN.equals(dm.getActiveLogin());
			}
		});
		SqliteHelper helper = (SqliteHelper) MailContentProvider.getDataBaseHelper(rule.app, MailContentProvider.AUTHORITY);
		Dao<MetaThread, Long> metaThreads = helper.getDao(MetaThread.class);
		for (String lastId : new String[]{"7", "4", "0"}) {
			MetaThread metaThread = new MetaThread();
			metaThread.setAccountName(MailServer.DEMO_LOGIN);
			// Gives each meta thread its own folder: 107, 104 and 100.
			metaThread.setFolderId(100 + Long.parseLong(lastId));
			metaThread.setLastMessageId(lastId);
			// The date equals the id, so ordering by date is the same as ordering by these
			// numbers.
			metaThread.setDate(Long.parseLong(lastId));
			metaThreads.create(metaThread);
		}
		Dao<MailMessage, Long> messages = helper.getDao(MailMessage.class);
		List<MailItem<?>> items = new ArrayList<>();
		for (String id : new String[]{"9", "8", "6", "5"}) {
			MailMessage message = new MailMessage();
			message.setId(id);
			message.setAccountName(MailServer.DEMO_LOGIN);
			message.setDate(Long.parseLong(id));
			messages.create(message);
			// items keeps the messages in the order they were created, newest first: 9, 8, 6, 5.
			items.add(message);
		}
		Object result = new MetaThreadsPositionCmd(rule.app, "0", 6L, items).execute(RequestArbiter.from(rule.app)).get(10, SECONDS);
		MetaThreadsPosition position = (MetaThreadsPosition) ((CommandStatus.OK<?>) result).getData();
		// Merging by date gives 9, 8, M7, 6, 5, M4, M0, so the meta threads sit at indices 2, 5
		// and 6, each just before the first older message or at the end of the list.
		assertEquals(Arrays.asList(2, 5, 6), position.getPositions());
		// Three meta threads were stored, and the folder size is expected to be 3.
		assertEquals(3, position.getFolderSize());
	}
}
