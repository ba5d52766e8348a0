/*
 * Runs CommonDataManager's advertising, outgoing-queue, sync and configuration jobs against the
 * demo server from ServerRule. Checks cover listener results, rows in the content provider's
 * ORMLite database, and Robolectric's records of sync requests, started services and scheduled
 * jobs. setUp only waits for an active login. Sending is driven by queueAndSend: it runs each
 * SendMailService start the queue leaves behind until the service stops itself. Pointing the
 * server_base_uri preference at a closed local port makes a run fail.
 */
package ru.pelraro.mailbox.content.impl;

import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;
import com.my.target.nativeads.NativeAppwallAd;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import mailserver.MailServer;

import ru.pelraro.AppComponent;
import ru.pelraro.Answer;
import ru.pelraro.ServerRule;
import ru.pelraro.appwall.AppwallLoader;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.cmd.database.BannersAdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.server.AdvertisingChunk;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.cmd.sendmessage.SelectOutdatedSendingMessagesForNotification;

import static mailserver.MailServer.DEMO_LOGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Ads, the outgoing-mail queue, sync requests and the configuration through the application's data
 * manager.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
	@Rule
	public final ServerRule rule = new ServerRule();
	private CommonDataManager mDm;

	@Before
	public void setUp() throws Exception {
		mDm = CommonDataManager.from(rule.app);
		Answer.until(() -> mDm.getActiveLogin() != null);
	}

	@Test
	public void serverAdsAreStoredWithTheirParametersAndABannerHidden() throws Exception {
		// Before any server ads are loaded, the parameters listener gets null.
		assertNull(Answer.of(DataManager.GetAdsParametersListener.class, a -> mDm.getAdsParameters(a)).args[0]);
		rule.server.ads.addBanners("FOLDER", 100, 200);
		Answer<DataManager.LoadServerAdsListener> server = Answer.of(DataManager.LoadServerAdsListener.class,
				a -> mDm.loadServerAds(new BannersAdvertisingContentInfo(Advertising.Location.FOLDER), a));
		// Loading folder banners from the server gives one content and stores the parameters, so a
		// second read returns a TTL of 600.
		assertEquals(1, server.<AdvertisingChunk>arg(0).getContents().size());
		assertEquals(600, Answer.of(DataManager.GetAdsParametersListener.class, a -> mDm.getAdsParameters(a)).<AdvertisingParameters>arg(0).getTtl());
		// Nothing is stored for the THREAD location, so the local load reaches onError; the FOLDER
		// location returns what the server load stored.
		assertEquals("onError", Answer.of(DataManager.LoadLocalAdsListener.class,
				a -> mDm.loadLocalAds(new BannersAdvertisingContentInfo(Advertising.Location.THREAD), a)).method);
		BannersContent local = Answer.of(DataManager.LoadLocalAdsListener.class,
				a -> mDm.loadLocalAds(new BannersAdvertisingContentInfo(Advertising.Location.FOLDER), a)).arg(0);
		// Hiding the first banner is written to its database row as not visible.
		Answer.of(DataManager.OnCompleteListener.class, a -> mDm.markBannersInvisible(local.getBanners().iterator().next(), a));
		assertFalse(dao(AdvertisingBanner.class).queryForAll().get(0).isVisible());
		assertEquals("onSectionsLoaded", Answer.of(AppwallLoader.Listener.class, a -> mDm.loadMyTargetAds(new NativeAppwallAd(), a)).method);
	}

	@Test
	public void adsUrlsAreKeptUntilCalled() throws Exception {
		// The first URL is on the demo server; the second points at port 1 on localhost, where the
		// server rule does not listen.
		String reached = rule.server.getBaseUri() + "api/ads", unreachable = "http://127.0.0.1:1/pong";
		Answer.of(DataManager.OnCompleteListener.class, a -> mDm.insertAdvertisingUrl(AdsStatistic.ActionType.SHOW,
				Collections.singletonList(new AdvertisingUrl(reached, null)), a));
		assertEquals("onSuccess", Answer.of(DataManager.SavePongUrlListener.class, a -> mDm.savePongUrl(unreachable, a.listener)).method);
		// After syncing, the reached URL has been removed and only the pong URL, which could not
		// be called, is still stored.
		Answer.of(DataManager.OnCompleteListener.class, a -> mDm.syncAdvertising(a));
		List<AdvertisingUrl> left = dao(AdvertisingUrl.class).queryForAll();
		assertEquals(Arrays.asList(1, unreachable), Arrays.asList(left.size(), left.get(0).getUrl()));
	}

	@Test
	public void queuedMessageIsReplacedReadOutdatedAndDeleted() throws Exception {
		long first = Answer.of(DataManager.SendMessageListener.class, a -> mDm.addMessageToQueueForSending(message("first"), a)).<SendMessagePersistParamsImpl>arg(0).getId();
		// Replacing deletes "first" and queues "second" under a new id, so reading "first"
		// afterwards reaches onError.
		long second = Answer.of(DataManager.SendMessageListener.class,
				a -> mDm.deleteAndAddMessageToQueueForSending(first, message("second"), a)).<SendMessagePersistParamsImpl>arg(0).getId();
		assertEquals(Arrays.asList("onError", "second"), Arrays.asList(queued(first), queued(second)));
		// Backdates every queued row to one second past SENDING_TIMEOUT_MS, so the future returned
		// by getOutdatedSendingMessages lists "second".
		dao(SendMessagePersistParamsImpl.class).updateRaw("update send_message_params set mCreated = ?",
				String.valueOf(System.currentTimeMillis() - SelectOutdatedSendingMessagesForNotification.SENDING_TIMEOUT_MS - 1000));
		assertEquals(second, mDm.getOutdatedSendingMessages().get(10, TimeUnit.SECONDS).get(0).getId());
		// Clearing the queue for the login leaves "second" unreadable too.
		mDm.deleteAllSendMessageParams(DEMO_LOGIN);
		assertEquals("onError", queued(second));
	}

	@Test
	public void queuedMessagesAreSentAndOneThatFailedGoesWithTheNextRun() throws Exception {
		// Text that the demo server's Sent folder already holds before anything is sent.
		String seeded = "Yes, let's meet at nine.";
		assertEquals(seeded + "|one|two, 0 queued", queueAndSend("one", "two"));
		// A closed local port as base address makes the run for "three" fail, so it stays queued;
		// once the address is restored, the next run sends it along with "four".
		PreferenceManager.getDefaultSharedPreferences(rule.app).edit().putString("server_base_uri", "http://127.0.0.1:1/").commit();
		assertEquals(seeded + "|one|two, 1 queued", queueAndSend("three"));
		PreferenceManager.getDefaultSharedPreferences(rule.app).edit().putString("server_base_uri", rule.server.getBaseUri()).commit();
		assertEquals(seeded + "|one|two|three|four, 0 queued", queueAndSend("four"));
	}

	/** Queues the messages, runs the sending service for each start as Android would; tells the server's Sent and what stays queued. */
	private String queueAndSend(String... bodies) throws Exception {
		for (String body : bodies) {
			Answer.of(DataManager.SendMessageListener.class, a -> mDm.addMessageToQueueForSending(message(body), a));
		}
		// Takes each service start that Robolectric recorded, runs it through create and
		// startCommand with flags 0 and start id 1, and waits until the service calls stopSelf.
		for (Intent intent; (intent = shadowOf(rule.app).getNextStartedService()) != null; ) {
			SendMailService service = Robolectric.buildService(SendMailService.class, intent).create().startCommand(0, 1).get();
			Answer.until(() -> shadowOf(service).isStoppedBySelf());
		}
		// Joins the bodies in the server's SENT folder with "|" and appends the number of rows
		// still in the queue table.
		return rule.demo.messages.values().stream().filter(m -> m.folder == MailServer.SENT).map(m -> m.text).collect(Collectors.joining("|"))
				+ ", " + dao(SendMessagePersistParamsImpl.class).countOf() + " queued";
	}

	@Test
	public void syncsAreRequestedAndPollingScheduled() throws Exception {
		Bundle extras = new Bundle();
		extras.putString("reason", "test");
		mDm.requestSync(rule.account, "com.my.mailbox.offline", extras);
		mDm.requestUrgentSync("com.my.mailbox.contacts");
		mDm.requestSettingsSync();
		Answer.until(() -> requested("com.my.mailbox.offline") != null && requested("com.my.mailbox.contacts") != null
				&& requested(AppSettingsSync.AUTHORITY) != null);
		// requestSync passes its extras through unchanged; the urgent request is expected to be
		// marked expedited, and the settings request manual.
		assertEquals("test", requested("com.my.mailbox.offline").getString("reason"));
		assertTrue(requested("com.my.mailbox.contacts").getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED)
				&& requested(AppSettingsSync.AUTHORITY).getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
		mDm.scheduleLocalPushPolling();
		JobScheduler scheduler = (JobScheduler) rule.app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		Answer.until(() -> !scheduler.getAllPendingJobs().isEmpty());
		// The first pending job repeats every 15 minutes.
		assertEquals(TimeUnit.MINUTES.toMillis(15), scheduler.getAllPendingJobs().get(0).getIntervalMillis());
	}

	@Test
	public void configurationAndSystemPropertiesAreLoaded() throws Exception {
		// The start loads the configuration; this flag turning true shows that the load has
		// finished.
		Answer.until(() -> AppComponent.from(rule.app).getConfiguration().isSafetyVerificationEnabled()); // the start loads it
		assertEquals("onSuccess", Answer.of(DataManager.LoadActualConfiguration.class, a -> mDm.checkLoadActualConfiguration(1L, TimeUnit.HOURS, a)).method);
		// The listener's first argument is the server's system property string, joined with "|".
		assertEquals("Thanks!|Sounds good.|See you there.", Answer.of(DataManager.GetSystemPropertiesListener.class, a -> mDm.getSystemProperties(a)).args[0]);
	}

	private static SendMessagePersistParamsImpl message(String body) {
		return new SendMessagePersistParamsImpl(DEMO_LOGIN, DEMO_LOGIN, "anna@example.com", "Hi", body);
	}

	private String queued(long id) throws Exception {
		Answer<DataManager.GetSendMessagePersistParamListener> read = Answer.of(DataManager.GetSendMessagePersistParamListener.class, a -> mDm.getSendMessagePersistParams(id, a));
		// Returns the queued body, or the name of the listener method reached when the row cannot
		// be read.
		return read.method.equals("onSuccess") ? read.<SendMessagePersistParamsImpl>arg(0).getBody() : read.method;
	}

	private <T> Dao<T, ?> dao(Class<T> type) throws Exception {
		// ORMLite DAO for a table in the content provider's database.
		return MailContentProvider.getDataBaseHelper(rule.app, MailContentProvider.AUTHORITY).getDao(type);
	}

	private Bundle requested(String authority) {
		// Extras of the sync that Robolectric recorded for the rule's account and this authority;
		// null until one is requested.
		return ShadowContentResolver.getStatus(rule.account, authority, true).syncExtras;
	}
}
