/*
 * Sets up the launcher without signing in and checks that it runs under MailApplication with the
 * action bar title "Mail".
 */
package ru.pelraro.ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.MailApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SlideStackActivityTest {

	@Test
	public void launcherStartsWithTheApplication() {
		SlideStackActivity activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
		assertTrue(activity.getApplication() instanceof MailApplication);
		// The title is a CharSequence, so it is turned into a String before it is compared.
		assertEquals("Mail", activity.getSupportActionBar().getTitle().toString());
	}
}
