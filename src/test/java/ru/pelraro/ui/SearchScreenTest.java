/*
 * Signs in on the launcher, then runs searches by opening SearchActivity with a query extra. The
 * first test also waits for two "MyTrackerTrace" log entries once firebase_performance_available
 * is set, and opens the match in ReadSearchActivity. The second test finds a message by a word
 * that appears only in its body.
 */
package ru.pelraro.ui;

import android.app.SearchManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import mailserver.Launcher;
import mailserver.MailServer;
import ru.pelraro.AppComponent;

import static org.junit.Assert.assertEquals;

/**
 * A search lists the messages that match, also those only the server finds, traces its parts and
 * opens one in the search's reader.
 */
public class SearchScreenTest extends ScreenTestBase {

	@Test
	public void aSearchListsTheMatchesAndOpensOne() throws Exception {
		start(SlideStackActivity.class, false);
		// after the start's own configuration load
		Launcher.await(() -> AppComponent.from(RuntimeEnvironment.getApplication()).getConfiguration().isSafetyVerificationEnabled());
		// The new configuration holds only firebase_performance_available. Setting it after the
		// loaded configuration has been seen keeps that load from replacing it.
		AppComponent.from(RuntimeEnvironment.getApplication()).setConfiguration(new JSONObject().put("firebase_performance_available", true));
		final SearchActivity search = open(SearchActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra(SearchManager.QUERY, "hiking"));
		Launcher.await(() -> rows(search).size() == 1 && rows(search).get(0).contains("Weekend plans"));
		// Counts the entries Robolectric captured under the trace tag; the search must produce
		// exactly two.
		Launcher.await(() -> ShadowLog.getLogsForTag("MyTrackerTrace").size() == 2);
		Intent read = tap(search, "Weekend plans");
		assertEquals(ReadSearchActivity.class.getName(), read.getComponent().getClassName());

		final ReadSearchActivity reader = open(ReadSearchActivity.class, read);
		// Message 1's body contains "hiking", the word that was searched for.
		Launcher.await(() -> body(reader, "1").contains("Shall we go hiking on Saturday?"));
	}

	@Test
	public void aWordOnlyInTheBodyBeyondTheSnippetIsListed() throws Exception {
		// The invoice number is only on the body's last line, not in the subject or the sender.
		mServer.addMessage(mDemo, MailServer.INBOX, null, "Shop <shop@example.com>", MailServer.DEMO_LOGIN, "Your order",
				"Thank you for shopping with us. Your parcel leaves our store today and should arrive within three days.\nInvoice INV-4711", 1700000000000L);
		start(SlideStackActivity.class, false);
		final SearchActivity search = open(SearchActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra(SearchManager.QUERY, "INV-4711"));
		Launcher.await(() -> rows(search).size() == 1 && rows(search).get(0).contains("Your order"));
	}
}
