package mailserver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.ui.SlideStackActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app (run by the README's start command): starts the mail server
 * stand-in with a demo account, adds the account as the device would, launches the launcher
 * activity under Robolectric with the real application, lets the inbox load and prints what the
 * screen shows: the toolbar title and the list rows. The screen tests share its steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		MailServer server = new MailServer();
		server.seedDemo();
		try {
			signIn(server);
			SlideStackActivity activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
			final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler_view);
			final SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_refresh_layout);
			await(() -> !rows(list).isEmpty() && !refresh.isRefreshing());
			System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
			for (String row : rows(list)) {
				System.out.println("  " + row);
			}
		} finally {
			server.stop();
		}
	}

	/** Starts the server, points the app at it and adds its demo account as the device would. */
	public static void signIn(MailServer server) throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_base_uri", server.start()).commit();
		Account account = new Account(MailServer.DEMO_LOGIN, Authenticator.ACCOUNT_TYPE);
		AccountManager.get(app).addAccountExplicitly(account, MailServer.DEMO_PASSWORD, null);
		AccountManager.get(app).setAuthToken(account, Authenticator.TOKEN_TYPE,
				server.login(MailServer.DEMO_LOGIN, MailServer.DEMO_PASSWORD));
	}

	/** Runs the main thread's work, frames included, until the condition holds; at most 10 s. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("The screen did not get there in time");
			}
			Thread.sleep(20);
		}
	}

	/** The texts each shown row of the list holds, joined by " | ". */
	public static List<String> rows(RecyclerView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			String row = rowText(list.getChildAt(i));
			if (!row.isEmpty()) {
				rows.add(row);
			}
		}
		return rows;
	}

	public static String rowText(View row) {
		List<String> texts = new ArrayList<>();
		collectTexts(row, texts);
		return String.join(" | ", texts);
	}

	private static void collectTexts(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
