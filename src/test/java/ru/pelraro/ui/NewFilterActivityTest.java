/*
 * Exercises the new-filter screen against ServerRule's demo account. setUp waits until the active
 * login and folder 100 are cached. open() starts the screen with the sender addresses from its
 * intent and picks "Work" in the folder selection dialog. The tests then check the filter the
 * server stored, recreate the screen after a sender is removed, and try an invalid typed address.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ru.pelraro.Answer;
import ru.pelraro.ServerRule;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.mailbox.content.cache.MailCache;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import static mailserver.MailServer.DEMO_LOGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewFilterActivityTest {
	@Rule
	public final ServerRule rule = new ServerRule();

	@Before
	public void setUp() throws Exception {
		// open() picks "Work", which the saved filter shows to be folder 100. Waiting for that
		// folder in the cache first gives the selection dialog something to list.
		Answer.until(() -> CommonDataManager.from(rule.app).getActiveLogin() != null
				&& MailCache.from(rule.app).getFoldersCache().get(100, DEMO_LOGIN) != null);
	}

	@SuppressWarnings("unchecked")
	private NewFilterActivity open(String... from) throws Exception {
		Intent intent = new Intent(rule.app, NewFilterActivity.class).putExtra("account_name", DEMO_LOGIN).putExtra("from_emails", from);
		NewFilterActivity activity = Robolectric.buildActivity(NewFilterActivity.class, intent).setup().get();
		activity.findViewById(R.id.moveTo).performClick();
		// Both the dialog fragment and its "Work" entry appear asynchronously, so each is polled
		// for before use.
		Answer.until(() -> activity.getSupportFragmentManager().findFragmentByTag("FOLDER_SELECTION_DIALOG") != null);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FOLDER_SELECTION_DIALOG");
		ListView folders = ((AlertDialog) dialog.getDialog()).getListView();
		Answer.until(() -> ((ArrayAdapter<String>) folders.getAdapter()).getPosition("Work") >= 0);
		int work = ((ArrayAdapter<String>) folders.getAdapter()).getPosition("Work");
		// The click passes a null view, with the adapter position serving as both position and id.
		folders.performItemClick(null, work, work);
		assertEquals("Work", ((TextView) activity.findViewById(R.id.folder)).getText().toString());
		return activity;
	}

	@Test
	public void filterOfTwoSendersToAFolderIsSavedOnTheServer() throws Exception {
		NewFilterActivity activity = open("anna@example.com", "bob@example.com");
		shadowOf(activity).clickMenuItem(R.id.toolbar_action_save_filter);
		Answer.until(activity::isFinishing);
		JSONObject filter = rule.demo.filters.values().iterator().next();
		// Takes the first stored filter, which is the one just saved when only one exists. The
		// senders keep the order of the intent extra, and the folder is stored as id 100.
		assertEquals("[\"anna@example.com\",\"bob@example.com\"] 100", filter.getJSONArray("from") + " " + filter.getLong("folder"));
	}

	@Test
	public void aSenderRemovedStaysRemovedWhenTheScreenIsRecreated() throws Exception {
		Intent intent = new Intent(rule.app, NewFilterActivity.class).putExtra("account_name", DEMO_LOGIN).putExtra("from_emails", new String[]{"anna@example.com", "bob@example.com"});
		ActivityController<NewFilterActivity> screen = Robolectric.buildActivity(NewFilterActivity.class, intent).setup();
		((ViewGroup) ((ViewGroup) screen.get().findViewById(R.id.from)).getChildAt(0)).getChildAt(0).performClick();
		// Recreation restores the screen from its saved state, and the removal of the first sender
		// must survive it, leaving only bob.
		screen.recreate();
		assertEquals(Arrays.asList("bob@example.com"), ((CompoundLetterView) screen.get().findViewById(R.id.from)).getEmails());
	}

	@Test
	public void invalidAddressIsRefusedWithItsMessage() throws Exception {
		// Opened with no senders, so the only address is the incomplete text typed into the edit
		// field.
		NewFilterActivity activity = open();
		((CompoundLetterView) activity.findViewById(R.id.from)).getEditText().setText("bob@");
		shadowOf(activity).clickMenuItem(R.id.toolbar_action_save_filter);
		// The toast names the rejected text, the screen stays open and the server receives no
		// filter.
		assertEquals("Invalid address: bob@", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertTrue(rule.demo.filters.isEmpty());
	}
}
