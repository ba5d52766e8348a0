/*
 * Runs the filter, folder, phone and account-deletion commands through RequestArbiter against a
 * MailServer seeded with the demo account. It then checks both the returned statuses and the
 * server's own state. Each test points the server_base_uri preference at a started server and
 * stores a login token, and the server is stopped after the test. Among the helpers, data insists
 * on OK and unwraps the payload, and action expects a session id back.
 */
package ru.pelraro.mailbox.cmd;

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

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mailserver.MailServer;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.AccountActionResult;
import ru.pelraro.mailbox.cmd.server.ChangePhoneCommand;
import ru.pelraro.mailbox.cmd.server.ChangePhoneConfirmCommand;
import ru.pelraro.mailbox.cmd.server.CheckPhoneCommand;
import ru.pelraro.mailbox.cmd.server.CheckPhoneConfirmCommand;
import ru.pelraro.mailbox.cmd.server.CommandGroup;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CreateFolder;
import ru.pelraro.mailbox.cmd.server.DeleteAccountCommand;
import ru.pelraro.mailbox.cmd.server.DeleteAccountConfirmCommand;
import ru.pelraro.mailbox.cmd.server.DeleteFilter;
import ru.pelraro.mailbox.cmd.server.DeleteFolder;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand;
import ru.pelraro.mailbox.cmd.server.UpdateFolder;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.cache.FiltersCache;
import ru.pelraro.mailbox.content.cache.MailCache;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The account, filter and folder commands against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServerCommandsTest {
	private static final String LOGIN = MailServer.DEMO_LOGIN;
	private final MailServer mServer = new MailServer();
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final MailboxContext mMailbox = new BaseMailboxContext(new MailboxProfile(LOGIN, null));
	private MailServer.Account mAccount;

	@Before
	public void setUp() throws Exception {
		// The seeded account reflects the server's state, so later asserts read messages, filters,
		// folders and profile fields straight from it.
		mAccount = mServer.seedDemo();
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("server_base_uri", mServer.start()).commit();
		Account account = new Account(LOGIN, Authenticator.ACCOUNT_TYPE);
		AccountManager.get(mApp).addAccountExplicitly(account, null, null);
		Authenticator.getAccountManager(mApp).setAuthToken(account, Authenticator.TOKEN_TYPE, mServer.login(LOGIN, MailServer.DEMO_PASSWORD));
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void createdFilterIsListedAndDeletedOneIsGone() throws Exception {
		// Builds a filter that moves one sender's mail to folder 100 and marks it read, also
		// applied to folder 0. The server must therefore update existing messages 1 and 3.
		FilterParameters toWork = new FilterParameters.Builder().setFromEmails(Collections.singletonList("anna@example.com"))
				.setFolderId(100).setMarkAsRead(true).setApplyToFolderIds(new Long[]{0L}).build();
		assertTrue(run(new CreateFilterCommand(mApp, mMailbox, toWork)) instanceof CommandStatus.OK);
		assertTrue(run(new FiltersReloadCommand(mApp, mMailbox)) instanceof CommandStatus.OK);
		List<Filter> filters = filters();
		assertEquals(1, filters.size());
		assertEquals(Arrays.asList("anna@example.com", "100"), Arrays.asList(filters.get(0).getFrom().get(0), "" + filters.get(0).getFolderId()));
		assertEquals(Arrays.asList(false, false), Arrays.asList(mAccount.messages.get("1").unread, mAccount.messages.get("3").unread));
		assertEquals(100, mAccount.messages.get("3").folder);

		CreateFilterCommand again = new CreateFilterCommand(mApp, mMailbox, toWork);
		// A second filter for the same sender is refused, and the command reports which senders
		// already had one.
		assertTrue(run(again) instanceof CommandStatus.ERROR);
		assertTrue(again.hasError());
		assertEquals(Collections.singletonList("anna@example.com"), again.getAlreadyExistFroms());

		// The delete and a reload run as one group, so the filters cache is already current when
		// the group reports OK.
		CommandGroup2 delete = new CommandGroup2(mApp, mMailbox, DeleteFilter.class);
		delete.addCommand(new DeleteFilter(mApp, new DeleteFilter.Params(mMailbox, filters.get(0).getId())));
		delete.addCommand(new FiltersReloadCommand(mApp, mMailbox));
		assertTrue(run(delete) instanceof CommandStatus.OK);
		assertTrue(filters().isEmpty());
		assertTrue(mAccount.filters.isEmpty());
	}

	@Test
	public void phoneAndDeleteAccountStepsPassSessionAndCodeLength() throws Exception {
		// The phone is set directly in the server profile. The check then reports its last four
		// digits and a code length of 6.
		mAccount.profile.put("phone", "+7 900 123-45-67");
		AccountActionResult check = action(new CheckPhoneCommand(mApp, new DeleteAccountCommand.Params(mMailbox)));
		assertEquals(Arrays.asList(4567, 6), Arrays.asList(check.getPhone(), check.getCodeLength()));
		String key = ((CheckPhoneConfirmCommand.Result) data(new CheckPhoneConfirmCommand(mApp, confirm("+79001234567", sms())))).getToken();
		AccountActionResult change = action(new ChangePhoneCommand(mApp, new ChangePhoneCommand.Params(mMailbox, "+7 911 000-11-22", key)));
		assertEquals(1122, change.getPhone());
		assertEquals("+7 911 000-11-22", ((ChangePhoneConfirmCommand.Result) data(
				new ChangePhoneConfirmCommand(mApp, confirm("+7 911 000-11-22", sms())))).getPhone());
		assertEquals("+7 911 000-11-22", mAccount.profile.getString("phone"));

		AccountActionResult delete = action(new DeleteAccountCommand(mApp, new DeleteAccountCommand.Params(mMailbox)));
		// Resending codes for deletion opens a new session and reports the new phone's last digits
		// and the same code length.
		AccountActionResult resent = action(new TokensSendCommand(mApp, new TokensSendCommand.Params(mMailbox, "+79110001122",
				TokensSendCommand.Target.DELETE_ACCOUNT, null)));
		assertFalse(resent.getSessionId().equals(delete.getSessionId()));
		assertEquals(Arrays.asList(1122, 6), Arrays.asList(resent.getPhone(), resent.getCodeLength()));
		assertTrue(run(deleteConfirm("wrong")) instanceof CommandStatus.ERROR);
		assertTrue(run(deleteConfirm("wrong")) instanceof CommandStatus.ERROR);
		// The third wrong code turns the status into ATTEMPTS_EXCEEDED, whose data is 3.
		Object exceeded = run(deleteConfirm("wrong"));
		assertTrue(exceeded instanceof MailCommandStatus.ATTEMPTS_EXCEEDED);
		assertEquals(3, ((MailCommandStatus.ATTEMPTS_EXCEEDED) exceeded).getData().intValue());

		// A fresh deletion request starts a new session. The right code, sent inside a
		// CommandGroup request, then deletes the account, so logging in afterwards gives null.
		action(new DeleteAccountCommand(mApp, new DeleteAccountCommand.Params(mMailbox)));
		assertTrue(run(CommandGroup.createRequest(mApp, mMailbox, deleteConfirm(sms()))) instanceof CommandStatus.OK);
		assertNull(mServer.login(LOGIN, MailServer.DEMO_PASSWORD));
	}

	@Test
	public void folderIsCreatedRenamedAndDeletedOnServer() throws Exception {
		// The new folder's id comes back as the command's data and keys the server's folder map.
		long id = (Long) data(new CreateFolder(mApp, new CreateFolder.Params(mMailbox, "Travel")));
		assertEquals("Travel", mAccount.folders.get(id).name);
		// A name that differs only in case is refused as a duplicate.
		assertTrue(run(new CreateFolder(mApp, new CreateFolder.Params(mMailbox, "travel"))) instanceof CommandStatus.ERROR);
		assertTrue(run(new UpdateFolder(mApp, new UpdateFolder.Params(mMailbox, id, "Trips"))) instanceof CommandStatus.OK);
		assertEquals("Trips", mAccount.folders.get(id).name);
		assertTrue(run(new DeleteFolder(mApp, new DeleteFolder.Params(mMailbox, id))) instanceof CommandStatus.OK);
		assertFalse(mAccount.folders.containsKey(id));
		// Renaming a deleted folder gives the specific folder-missing status, not the generic
		// error.
		assertTrue(run(new UpdateFolder(mApp, new UpdateFolder.Params(mMailbox, id, "Trips"))) instanceof MailCommandStatus.ERROR_FOLDER_NOT_EXIST);

		// After folder 100 is deleted, message 5 is found in trash, and deleting the inbox is
		// refused.
		assertTrue(run(new DeleteFolder(mApp, new DeleteFolder.Params(mMailbox, 100))) instanceof CommandStatus.OK);
		assertEquals(MailServer.TRASH, mAccount.messages.get("5").folder);
		assertTrue(run(new DeleteFolder(mApp, new DeleteFolder.Params(mMailbox, MailServer.INBOX))) instanceof CommandStatus.ERROR);
	}

	private Object run(AsyncCommand<?, ?> command) throws Exception {
		// Blocks on the handle for at most ten seconds, and a timeout throws out of the test.
		return command.execute(RequestArbiter.from(mApp)).get(10, SECONDS);
	}

	private Object data(AsyncCommand<?, ?> command) throws Exception {
		Object status = run(command);
		assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
		return ((CommandStatus<?>) status).getData();
	}

	private AccountActionResult action(AsyncCommand<?, ?> command) throws Exception {
		// Wraps the command in a CommandGroup request, which yields the AccountActionResult as its
		// data.
		AccountActionResult result = (AccountActionResult) data(CommandGroup.createRequest(mApp, mMailbox, command));
		assertTrue(result.getSessionId() != null);
		return result;
	}

	private DeleteAccountConfirmCommand.Params confirm(String phone, String code) {
		return new DeleteAccountConfirmCommand.Params(mMailbox, phone, code);
	}

	private AsyncCommand<?, ?> deleteConfirm(String code) {
		// This anonymous subclass ignores the response and returns an empty PostResult, so only
		// the status tells the outcome. The phone is always the changed one.
		return new DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, PostResult>(mApp, confirm("+7 911 000-11-22", code)) {
			@Override
			protected PostResult onPostExecuteRequest(NetworkCommand.Response response) {
				return new PostResult();
			}
		};
	}

	private String sms() {
		return mAccount.profile.optString("sms");
	}

	private List<Filter> filters() {
		FiltersCache cache = MailCache.from(mApp).getFiltersCache();
		// The cache is scoped by account name, so it is set to the demo login before reading.
		cache.setAccountName(LOGIN);
		return cache.getAll();
	}
}
