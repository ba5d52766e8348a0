/*
 * Drives account operations of CommonDataManager against the mail server held by ServerRule, with
 * a second signed-in account added in setUp so that switching and logout have somewhere to go.
 * Each test calls a data manager method and waits through Answer, which records which listener
 * method was invoked and with what arguments. It then checks that outcome and, where relevant, the
 * server's demo profile, the AccountManager entries or the app database. The helpers at the end
 * read the database and AccountManager directly, so these checks do not pass through the data
 * manager itself.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import ru.pelraro.Answer;
import ru.pelraro.ServerRule;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.pin.CheckPinStatus;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.DataManager.AccountActionListener;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;

import static mailserver.MailServer.DEMO_LOGIN;
import static mailserver.MailServer.DEMO_PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The account's jobs through the application's data manager: PIN, profile, consents, avatar,
 * phone, deletion, sessions and logout, with a second account on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * PHONE is put into the demo profile before each test, and NEW_PHONE is the number the phone
	 * change moves to.
	 */
	private static final String SECOND = "second@example.com", PHONE = "+7 900 123-45-67", NEW_PHONE = "+7 911 000-11-22";
	@Rule
	public final ServerRule rule = new ServerRule();
	/**
	 * A holder with both arguments null, shared by every call that takes one.
	 */
	private final AccessCallBackHolder mHolder = new AccessCallBackHolder(null, null);
	private CommonDataManager mDm;

	@Before
	public void setUp() throws Exception {
		// The account must exist on the server first, because its token on the line below comes
		// from a server login.
		rule.server.addAccount(SECOND, DEMO_PASSWORD);
		Account second = new Account(SECOND, Authenticator.ACCOUNT_TYPE);
		AccountManager.get(rule.app).addAccountExplicitly(second, DEMO_PASSWORD, null);
		AccountManager.get(rule.app).setAuthToken(second, Authenticator.TOKEN_TYPE, rule.server.login(SECOND, DEMO_PASSWORD));
		// Written before the data manager is obtained, so its start picks the demo login as the
		// active account rather than the second one.
		PreferenceManager.getDefaultSharedPreferences(rule.app).edit().putString("cur_account_login", DEMO_LOGIN).commit();
		rule.demo.profile.put("phone", PHONE);
		mDm = CommonDataManager.from(rule.app);
		// The data manager starts asynchronously, so tests would otherwise race the account
		// selection.
		Answer.until(() -> mDm.getActiveLogin() != null);
	}

	@Test
	public void savedPinIsCheckedAndAWrongOneRefused() throws Exception {
		Answer.of(DataManager.OnCompleteListener.class, a -> mDm.savePin(new PinCode("1234"), a));
		// The first listener argument is the check status: WRONG for a code other than the saved
		// one, and OK for the saved one.
		assertEquals(CheckPinStatus.WRONG, Answer.of(DataManager.CheckPinListener.class, a -> mDm.checkPin(new PinCode("0000"), a)).args[0]);
		assertEquals(CheckPinStatus.OK, Answer.of(DataManager.CheckPinListener.class, a -> mDm.checkPin(new PinCode("1234"), a)).args[0]);
	}

	@Test
	public void refreshedUserDataIsStoredAndALostSessionMarksTheAccount() throws Exception {
		for (String login : new String[]{DEMO_LOGIN, SECOND}) { // each profile under its own account
			Answer.of(DataManager.OnCompleteListener.class, a -> mDm.refreshUserData(new BaseMailboxContext(new MailboxProfile(login, null)), a));
			// Waits for exactly one stored row per login, which shows that each refresh wrote its
			// profile under its own login and did not overwrite the other.
			Answer.until(() -> MailContentProvider.getDataBaseHelper(rule.app, MailContentProvider.AUTHORITY).getDao(UserProfileData.class)
					.queryRaw("select mFirstName from user_profile_data where mLogin = ?", login).getResults().size() == 1);
		}
		// refreshUserDataWithoutAuth returns a future, and its result must be the OK status.
		assertTrue(mDm.refreshUserDataWithoutAuth().get() instanceof CommandStatus.OK);
		// Replacing the demo account's token with one the server does not know makes the next
		// refresh fail authorization, and the data manager then records the marker user data
		// checked below.
		AccountManager.get(rule.app).setAuthToken(rule.account, Authenticator.TOKEN_TYPE, "stale");
		Answer.of(DataManager.OnCompleteListener.class, a -> mDm.refreshUserData(mDm.getMailboxContext(), a));
		assertEquals("value_unauthorized", AccountManager.get(rule.app).getUserData(rule.account, "key_unauthorized"));
	}

	@Test
	public void nameAndConsentsReachTheServer() throws Exception {
		assertEquals("onSuccess", Answer.of(DataManager.ChangeNameListener.class, a -> mDm.changeName(DEMO_LOGIN, mHolder, "Ivan", "Petrov", a)).method);
		assertEquals("onSuccess", Answer.of(DataManager.SetPersonalDataProcessingListener.class,
				a -> mDm.setDenyPersonalDataProcessing(mHolder, DEMO_LOGIN, true, a)).method);
		assertEquals("onSuccess", Answer.of(DataManager.AgreeReceiveNewslettersListener.class,
				a -> mDm.setAgreeReceiveNewsletters(mHolder, DEMO_LOGIN, true, a)).method);
		// setPrivacyPolicyAccepted takes no listener, so the sync is awaited through its flag.
		mDm.setPrivacyPolicyAccepted(mDm.getMailboxContext(), true);
		Answer.until(() -> mDm.isPrivacyPolicyAcceptanceSynced(DEMO_LOGIN));
		// The regex removes the phone entry together with its trailing comma, so the expected text
		// holds only while phone is not the last key; the text also fixes the key order.
		assertEquals("{\"firstName\":\"Ivan\",\"lastName\":\"Petrov\",\"denyPersonalDataProcessing\":true,\"agreeReceiveNewsletters\":true,"
				+ "\"privacyPolicyAccepted\":true}", rule.demo.profile.toString().replaceAll("\"phone\":\"[^\"]*\",", ""));
		// Resetting clears the synced flag, so the next check reads false.
		mDm.resetPrivacyPolicyAcceptanceSync();
		assertFalse(mDm.isPrivacyPolicyAcceptanceSynced(DEMO_LOGIN));
	}

	@Test
	public void consentFlagsAreKept() {
		// On a fresh start every newsletter flag is false and no acceptance date is stored.
		assertFalse(mDm.isAcceptReceiveNewsletters(DEMO_LOGIN) || mDm.wasSelectedAgreeReceiveNewsletters(DEMO_LOGIN)
				|| mDm.isAcceptReceiveNewslettersShared() || mDm.wasShownReceiveNewslettersCheckbox());
		assertNull(mDm.getPrivacyPolicyAcceptanceDate());
		mDm.setAcceptReceiveNewsletters(DEMO_LOGIN, true);
		mDm.setSelectedAgreeReceiveNewsletters(DEMO_LOGIN, true);
		mDm.setAcceptReceiveNewslettersShared(true);
		mDm.setWasShownReceiveNewslettersCheckbox(true);
		// 5000 ms after the epoch is stored and must come back as an equal Date.
		mDm.savePrivacyPolicyAcceptanceDate(new Date(5000));
		assertTrue(mDm.isAcceptReceiveNewsletters(DEMO_LOGIN) && mDm.wasSelectedAgreeReceiveNewsletters(DEMO_LOGIN)
				&& mDm.isAcceptReceiveNewslettersShared() && mDm.wasShownReceiveNewslettersCheckbox());
		// Newsletter acceptance is stored per login: setting it for the demo login leaves the
		// second account false.
		assertFalse(mDm.isAcceptReceiveNewsletters(SECOND));
		assertEquals(new Date(5000), mDm.getPrivacyPolicyAcceptanceDate());
	}

	@Test
	public void avatarIsUploadedWithProgressAndAFileNotAnImageRefused() throws Exception {
		File image = File.createTempFile("avatar", ".png"), text = File.createTempFile("avatar", ".txt");
		Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 0, 0, 0, 0});
		Files.write(text.toPath(), "not an image".getBytes());
		Answer<ProgressListener> progress = new Answer<>(ProgressListener.class);
		assertEquals("onSuccess", Answer.of(DataManager.ChangeAvatarListener.class,
				a -> mDm.startSendingAvatarImage(DEMO_LOGIN, mHolder, image.getPath(), progress.listener, a)).method);
		assertTrue(rule.demo.profile.getString("avatarUrl").endsWith("/8"));
		// The one upload makes two progress calls; the same listener is reused below, so its count
		// keeps growing across the later calls.
		assertEquals(2, progress.calls);
		Answer<DataManager.ChangeAvatarListener> refused = Answer.of(DataManager.ChangeAvatarListener.class,
				a -> mDm.startSendingAvatarImage(DEMO_LOGIN, mHolder, text.getPath(), progress.listener, a));
		// The refusal comes through onErrorWithInfo, whose first argument names the format error.
		assertEquals(Arrays.asList("onErrorWithInfo", "UNSUPPORTED_FORMAT"), Arrays.asList(refused.method, refused.args[0].toString()));
		// addAvatar takes a CommandCompleteListener, passed here through a.listener; once it
		// completes, the source file no longer exists.
		Answer.of(CommandCompleteListener.class, a -> mDm.addAvatar(mDm.getMailboxContext(), image.getPath(), progress.listener, a.listener));
		assertFalse(image.exists());
	}

	@Test
	public void phoneIsCheckedThenChangedByCodesAndAWrongCodeRefused() throws Exception {
		// The asserted 4567 equals the last four digits of PHONE; the 6 is checked as the server
		// returns it.
		Answer<AccountActionListener> check = Answer.of(AccountActionListener.class, a -> mDm.checkPhone(mHolder, DEMO_LOGIN, a));
		assertEquals(Arrays.asList("onSuccess", 4567, 6), Arrays.asList(check.method, check.args[1], check.args[2]));
		// A code other than the one held in the demo profile is refused with onError.
		assertEquals("onError", Answer.of(DataManager.CheckPhoneConfirmListener.class, a -> mDm.checkPhoneConfirm(mHolder, DEMO_LOGIN, PHONE, "000", a)).method);
		assertEquals("onSuccess", Answer.of(AccountActionListener.class, a -> mDm.callForCheckPhone(mHolder, DEMO_LOGIN, PHONE, a)).method);
		// sms() is evaluated inside the lambda, after the earlier requests, so it reads the code
		// as the server left it; the key from this confirmation authorizes the change and its
		// repeat call.
		String key = Answer.of(DataManager.CheckPhoneConfirmListener.class, a -> mDm.checkPhoneConfirm(mHolder, DEMO_LOGIN, PHONE, sms(), a)).arg(0);
		assertEquals("onSuccess", Answer.of(AccountActionListener.class, a -> mDm.changePhone(mHolder, DEMO_LOGIN, NEW_PHONE, key, a)).method);
		Answer<AccountActionListener> again = Answer.of(AccountActionListener.class, a -> mDm.callForChangePhone(mHolder, DEMO_LOGIN, NEW_PHONE, key, a));
		// The asserted 1122 equals the last four digits of NEW_PHONE.
		assertEquals(Arrays.asList("onSuccess", 1122), Arrays.asList(again.method, again.args[1]));
		Answer<DataManager.ConfirmNewPhoneListener> changed = Answer.of(DataManager.ConfirmNewPhoneListener.class,
				a -> mDm.changePhoneConfirm(mHolder, DEMO_LOGIN, NEW_PHONE, sms(), a));
		// The confirmed number comes back in the listener and is also the phone the server's
		// profile now holds.
		assertEquals(Arrays.asList("onSuccess", NEW_PHONE, NEW_PHONE), Arrays.asList(changed.method, changed.args[0], rule.demo.profile.get("phone")));
	}

	@Test
	public void accountIsDeletedByCode() throws Exception {
		// Deletion takes three steps: request, call, then confirmation with the code; afterwards
		// the server refuses a login for that account.
		assertEquals("onSuccess", Answer.of(AccountActionListener.class, a -> mDm.deleteAccount(mHolder, DEMO_LOGIN, a)).method);
		assertEquals("onSuccess", Answer.of(AccountActionListener.class, a -> mDm.callForDeleteAccount(mHolder, DEMO_LOGIN, PHONE, a)).method);
		assertEquals("onSuccess", Answer.of(DataManager.DeleteAccountListener.class, a -> mDm.deleteAccountConfirm(mHolder, DEMO_LOGIN, PHONE, sms(), a)).method);
		assertNull(rule.server.login(DEMO_LOGIN, DEMO_PASSWORD));
	}

	@Test
	public void terminatedSessionLeavesTheAccountSignedOut() throws Exception {
		assertEquals("onSuccess", Answer.of(DataManager.TerminateSessionListener.class, a -> mDm.terminateSession(DEMO_LOGIN, a)).method);
		AccountManager am = AccountManager.get(rule.app);
		// After the termination the account has no auth token and carries the unauthorized marker.
		assertEquals(Arrays.asList(null, "value_unauthorized"), Arrays.asList(am.peekAuthToken(rule.account, Authenticator.TOKEN_TYPE),
				am.getUserData(rule.account, "key_unauthorized")));
	}

	@Test
	public void logoutSwitchesToTheNextAccountAndTheLastOneIsReported() throws Exception {
		// One recorder serves both logouts, and zero calls after the first shows that only leaving
		// the last account reports through it.
		Answer<DataManager.LogoutLastAccountListener> last = new Answer<>(DataManager.LogoutLastAccountListener.class);
		mDm.requestLogout(last.listener);
		// Logout finishes asynchronously, so the profile count is polled from the database.
		Answer.until(() -> profiles() == 1);
		assertEquals(Arrays.asList(SECOND, 0, 1, 1), Arrays.asList(mDm.getActiveLogin(), last.calls, accountsOnDevice(), mDm.getAccountsFromDB().size()));
		mDm.requestLogout(last.listener);
		// await returns the name of the listener method that was called.
		assertEquals("onLogout", last.await());
		Answer.until(() -> profiles() == 0);
		// The reported profile belongs to the second account, which was the active one when the
		// last logout ran.
		assertEquals(Arrays.asList(null, SECOND, 0), Arrays.asList(mDm.getActiveLogin(), ((MailboxProfile) last.args[0]).getLogin(), accountsOnDevice()));
	}

	@Test
	public void logoutOfAllClearsEveryAccount() throws Exception {
		// Takes no listener, so completion is seen when the profile table is empty.
		mDm.requestLogoutAll();
		Answer.until(() -> profiles() == 0);
		// Afterwards the active login is null and the device accounts, the accounts held by the
		// data manager and the stored accounts are all empty.
		assertEquals(Arrays.asList(null, 0, Collections.emptyList(), Collections.emptyList()),
				Arrays.asList(mDm.getActiveLogin(), accountsOnDevice(), mDm.getAccounts(), mDm.getAccountsFromDB()));
	}

	/** The stored profiles, read apart from the data manager, whose reads also fill its cache. */
	private long profiles() throws Exception {
		return MailContentProvider.getDataBaseHelper(rule.app, MailContentProvider.AUTHORITY).getDao(MailboxProfile.class).countOf();
	}

	/**
	 * Counts the app's accounts in AccountManager, apart from the data manager.
	 */
	private int accountsOnDevice() {
		return AccountManager.get(rule.app).getAccountsByType(Authenticator.ACCOUNT_TYPE).length;
	}

	private String sms() throws Exception {
		// Reads the confirmation code the server keeps under "sms" in the demo profile.
		return rule.demo.profile.getString("sms");
	}
}
