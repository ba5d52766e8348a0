/*
 * Loads the ads chunk with GetNewAdvertisingChunkCmd from a MailServer started for each test, and
 * checks which contents are kept and which parallax images are picked for the device's display
 * size. Each image URL is the "WxH" string of its size, so the assertions can read off which size
 * was chosen. The second half replaces the server's contents and checks that two plain banner sets
 * both come back.
 */
package ru.pelraro.mailbox.cmd;

import android.app.Application;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import mailserver.MailServer;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.AdvertisingChunk;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.BannersContent;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

/**
 * The ads chunk from the server stand-in, stored and fitted to the list size.
 */
@RunWith(RobolectricTestRunner.class)
public class GetNewAdvertisingChunkCmdTest {
	private final MailServer mServer = new MailServer();
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("server_base_uri", mServer.start()).commit();
		mServer.ads.ttl = -1;
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void chunkKeepsTheParallaxImagesNearestTheListSize() throws Exception {
		// The system display metrics give the list size that the image sizes are compared against.
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		int w = metrics.widthPixels, h = metrics.heightPixels;
		// Three size pairs relative to the display: w+50 by h, w+10 by h+10, and h by w. The
		// portrait pick is w+10 by h+10, which is off by 10 in each dimension (20 in total) rather
		// than by 50 in width alone.
		mServer.ads.addBanners("FOLDER", w + 50, h, w + 10, h + 10, h, w);
		mServer.ads.addBanners("FOLDER");
		List<BannersContent> kept = load();
		// Of the two banner sets added above, the test expects only one content to be kept.
		assertEquals(1, kept.size());
		AdsProvider provider = kept.get(0).getBanners().iterator().next().getAdsProviders().iterator().next();
		assertEquals((w + 10) + "x" + (h + 10), provider.getCurrentParallaxPortraitImage().getUrl());
		assertEquals(h + "x" + w, provider.getCurrentParallaxLandscapeImage().getUrl());

		// A new empty array drops the earlier banners, so the next load sees only the two sets
		// added below.
		mServer.ads.contents = new JSONArray();
		mServer.ads.addBanners("FOLDER");
		mServer.ads.addBanners("FOLDER");
		assertEquals(2, load().size());
	}

	@SuppressWarnings("unchecked")
	private List<BannersContent> load() throws Exception {
		Object result = new GetNewAdvertisingChunkCmd(mApp).execute(RequestArbiter.from(mApp)).get(10, SECONDS);
		// getContents() is cast to a raw List and copied into a new list, so the caller gets a
		// plain List of BannersContent.
		return new ArrayList<>((List) ((AdvertisingChunk) ((CommandStatus.OK<?>) result).getData()).getContents());
	}
}
