package ru.pelraro.mailapp;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListView;

import com.my.mail.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.Answer;
import ru.pelraro.sync.SyncAdapter;
import ru.pelraro.ServerRule;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegShareActivityTest {
	@Rule
	public final ServerRule rule = new ServerRule();

	/** The device's contacts: three people with a phone. */
	public static class Contacts extends SyncAdapter.Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Rows follow the projection the caller asks for, so name and phone must be its first
			// two columns. Selection and sort order are ignored.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[]{"Anna", "+7 900 111-22-33"});
			cursor.addRow(new Object[]{"Bob", "+7 900 444-55-66"});
			cursor.addRow(new Object[]{"Carl", "+7 900 777-88-99"});
			return cursor;
		}
	}

	@Before
	public void setUp() throws Exception {
		shadowOf(rule.app).grantPermissions(Manifest.permission.READ_CONTACTS);
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Idles the main looper until the account ServerRule added becomes the data manager's
		// active login, so the activities start signed in.
		Answer.until(() -> CommonDataManager.from(rule.app).getActiveLogin() != null);
	}

	@Test
	public void smsInvitationGoesToTheChosenContactsAndAnEmptyChoiceIsRefused() throws Exception {
		RegShareActivity share = Robolectric.buildActivity(RegShareActivity.class).setup().get();
		share.findViewById(R.id.share_sms_btn).performClick();
		Intent intent = shadowOf(share).getNextStartedActivity();
		// The SMS button reuses the email chooser activity and passes a different layout as an
		// extra. That is why the next line builds RegShareEmailActivity from this intent.
		assertEquals(R.layout.reg_share_sms_chooser_activity, intent.getIntExtra("extra_content_view", 0));
		RegShareEmailActivity chooser = Robolectric.buildActivity(RegShareEmailActivity.class, intent).setup().get();
		ListView list = chooser.findViewById(R.id.contacts_list);
		// There are four rows for three contacts, so position 0 is not a contact and the contacts
		// sit at positions 1 to 3.
		Answer.until(() -> list.getCount() == 4);

		chooser.findViewById(R.id.send_btn).performClick();
		assertEquals(chooser.getString(R.string.reg_share_chooser_empty_error), ShadowToast.getTextOfLatestToast());

		// Positions 1 and 3 are Anna and Carl, and their phones must be the two sent, in that
		// order.
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 3, 3);
		chooser.findViewById(R.id.send_btn).performClick();
		Answer.until(chooser::isFinishing);
		assertEquals(1, rule.server.shares.sent.size());
		JSONObject sent = rule.server.shares.sent.get(0);
		assertEquals("sms share_my_address [\"+7 900 111-22-33\",\"+7 900 777-88-99\"]",
				sent.getString("channel") + " " + sent.getString("template") + " " + sent.getJSONArray("to"));
	}

	@Test
	public void cancellingTheSendingDialogCancelsTheShareItShowsForAlsoTheSecond() throws Exception {
		RegShareActivity share = Robolectric.buildActivity(RegShareActivity.class).setup().get();
		share.findViewById(R.id.share_sms_btn).performClick();
		RegShareEmailActivity chooser = Robolectric.buildActivity(RegShareEmailActivity.class, shadowOf(share).getNextStartedActivity()).setup().get();
		ListView list = chooser.findViewById(R.id.contacts_list);
		Answer.until(() -> list.getCount() == 4);
		list.performItemClick(null, 1, 1);
		synchronized (rule.server) { // the server answers neither share until both are cancelled
			for (int i = 0; i < 2; i++) {
				// The second pass checks that a new send shows its own dialog and that cancelling
				// it works again.
				chooser.findViewById(R.id.send_btn).performClick();
				Answer.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
				ShadowDialog.getLatestDialog().cancel();
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		// Once the server is released, a share that was not cancelled would finish the chooser.
		// The wait ends on two toasts or on a finish, and a finish must not be what ended it.
		Answer.until(() -> ShadowToast.shownToastCount() == 2 || chooser.isFinishing());
		assertFalse(chooser.isFinishing());
	}
}
