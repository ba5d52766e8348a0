/*
 * Tests attachment downloads and refreshed attachment links against a local MailServer. Setup
 * seeds the demo account, starts the server, writes its base URI to the default shared
 * preferences, registers the Android account, and stores an auth token obtained from a real login.
 * Each test then runs commands through the RequestArbiter and inspects their raw status objects.
 * The server is stopped after each test.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mailserver.AttachMethods;
import mailserver.MailServer;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.AsyncCommand;
import ru.pelraro.mailbox.cmd.RefreshAttachLinksCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Attachment downloads and cloud links against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachCommandsTest {
	private static final String LOGIN = MailServer.DEMO_LOGIN;
	private final MailServer mServer = new MailServer();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final MailboxContext mMailbox = new BaseMailboxContext(new MailboxProfile(LOGIN, null));
	/**
	 * Demo message "1"; every attachment in these tests is added to it.
	 */
	private MailServer.Message mMessage;

	@Before
	public void setUp() throws Exception {
		mMessage = mServer.seedDemo().messages.get("1");
		// start() returns the base URI, and commit writes it synchronously so the commands read it
		// on their first request.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("server_base_uri", mServer.start()).commit();
		Account account = new Account(LOGIN, Authenticator.ACCOUNT_TYPE);
		AccountManager.get(mApp).addAccountExplicitly(account, null, null);
		// The token comes from the server's own login, so authorised requests are accepted.
		Authenticator.getAccountManager(mApp).setAuthToken(account, Authenticator.TOKEN_TYPE, mServer.login(LOGIN, MailServer.DEMO_PASSWORD));
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void attachmentsDownloadToFiles() throws Exception {
		// A four-byte text attachment, matching the size 4 that load() declares.
		AttachMethods.Attachment at = mServer.attaches.addAttach(mMessage, "plan.txt", "text/plain", "nine".getBytes("UTF-8"), false);
		Object result = load(at.url);
		// On success the data is a map from each requested URL to the file it was saved to.
		File file = (File) ((Map<?, ?>) ((CommandStatus.OK<?>) result).getData()).get(at.url);
		assertArrayEquals(at.data, Files.readAllBytes(file.toPath()));
		assertEquals(new File(mApp.getCacheDir(), "mail/attaches/" + LOGIN + "/1/plan.txt"), file);
		// A URL the server does not know yields ERROR_ATTACH_NOT_FOUND rather than a generic
		// error.
		assertTrue(load("attach/none") instanceof MailCommandStatus.ERROR_ATTACH_NOT_FOUND);
	}

	@Test
	public void refreshedLinksAreStoredAndOnlyTheNewOnesLoad() throws Exception {
		AttachMethods.Attachment at = mServer.attaches.addAttach(mMessage, "video.mp4", "video/mp4", new byte[]{1, 2}, true);
		// The URL is captured before the refresh; afterwards at.url holds a different, refreshed
		// link.
		String stale = at.url;
		MailMessageContent content = new MailMessageContent("1", LOGIN);
		content.setAttachLinkGroupId("g1");
		// The refresh for link group "g1" runs AttachLinkLoadCommand and returns the new links as
		// a list.
		Object result = run(new RefreshAttachLinksCommand(mApp, mMailbox, content,
				new AttachLinkLoadCommand(mApp, new AttachLinkLoadCommand.Params(mMailbox, "g1", null, "1"))));
		List<?> links = ((AsyncDbHandler.CommonResponse<?, ?>) result).getList();
		// Exactly one AttachLink row is stored for the one attachment.
		assertEquals(1, MailContentProvider.getDataBaseHelper(mApp, MailContentProvider.AUTHORITY).getDao(AttachLink.class).queryForAll().size());
		assertEquals(at.url, ((AttachLink) links.get(0)).getUrl());
		// The old URL no longer downloads, while the refreshed one does.
		assertTrue(load(stale) instanceof MailCommandStatus.ERROR_ATTACH_NOT_FOUND);
		assertTrue(load(at.url) instanceof CommandStatus.OK);
	}

	private Object load(String url) throws Exception {
		// One Attach named plan.txt, size 4, pointing at the given URL, loaded for message "1" of
		// LOGIN.
		AttachInformation info = new Attach("0", "plan.txt", url, 4, "text/plain");
		return run(new LoadAttachesCommand(mApp, mMailbox, Collections.singletonList(info), LOGIN, "0", "1", null));
	}

	private Object run(AsyncCommand<?, ?> command) throws Exception {
		// Returns the raw result without checking for failure, so tests can assert on error
		// statuses.
		return command.execute(RequestArbiter.from(mApp)).get(10, SECONDS);
	}
}
