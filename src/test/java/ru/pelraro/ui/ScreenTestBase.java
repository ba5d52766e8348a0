/*
 * Base for screen tests. Each test instance creates a MailServer seeded with the demo account and
 * stops it afterwards. start() writes the thread preference, signs in against that server and then
 * sets up the activity. list(), rows(), tap() and body() read the RecyclerView at
 * R.id.recycler_view and the reader's WebView bodies, which subclasses poll with Launcher.await.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.my.mail.R;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

import mailserver.Launcher;
import mailserver.MailServer;
import ru.pelraro.fragments.mailbox.MailViewFragment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's screens against the mail server stand-in with the demo account, as the launcher
 * starts them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
	/**
	 * JUnit creates a new instance for each test method, so each test gets its own server.
	 */
	protected final MailServer mServer = new MailServer();
	/**
	 * The seeded account that tests change to alter what the server answers.
	 */
	protected final MailServer.Account mDemo = mServer.seedDemo();

	@After
	public void stopServer() {
		mServer.stop();
	}

	protected <A extends Activity> A start(Class<A> type, boolean threads) throws Exception {
		// commit() writes the preference synchronously, so the value is stored before the activity
		// is set up.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("threads_enabled", threads).commit();
		Launcher.signIn(mServer);
		return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	protected static <A extends Activity> A open(Class<A> type, Intent intent) {
		// setup() takes the activity through create, start and resume before it is returned.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static RecyclerView list(Activity activity) {
		return (RecyclerView) activity.findViewById(R.id.recycler_view);
	}

	protected static List<String> rows(Activity activity) {
		return Launcher.rows(list(activity));
	}

	/** Taps the shown row holding the text and gives what it starts. */
	protected static Intent tap(Activity activity, String text) throws Exception {
		RecyclerView list = list(activity);
		// Waits until pending adapter updates are applied, so the children match the current data
		// before they are searched.
		Launcher.await(() -> !list.hasPendingAdapterUpdates());
		// Only rows laid out as children are searched, and the first one containing the text wins.
		// A row scrolled off screen is not found and raises the AssertionError.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (Launcher.rowText(row).contains(text)) {
				row.performClick();
				// Gives null if the click started no activity.
				return shadowOf(activity).getNextStartedActivity();
			}
		}
		throw new AssertionError("No row " + text);
	}

	/** The body the reader shows for the message, or "" while it has none. */
	protected static String body(FragmentActivity reader, String messageId) {
		// Finds the MailViewFragment that has a view and whose header carries messageId, then
		// returns the last HTML loaded into its WebView. Awaits poll this until the body arrives.
		for (Fragment fragment : reader.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof MailViewFragment && fragment.getView() != null
					&& ((MailViewFragment) fragment).getHeaderInfo().getMailMessageId().equals(messageId)) {
				ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) fragment.getView().findViewById(R.id.body)).getLastLoadDataWithBaseURL();
				return data == null ? "" : data.data;
			}
		}
		return "";
	}
}
