/*
 * Taps the inbox row "Re: Weekend plans", checks that the reader starts and shows message 3's
 * body, then moves the pager to position 1 and waits for message 1's body.
 */
package ru.pelraro.ui;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.my.mail.R;

import org.junit.Test;

import mailserver.Launcher;

import static org.junit.Assert.assertEquals;

/**
 * A tapped message opens in the reader with its body, and paging reaches the next message.
 */
public class ReadScreenTest extends ScreenTestBase {

	@Test
	public void aTapOpensTheMessageAndPagingReachesTheNext() throws Exception {
		final SlideStackActivity inbox = start(SlideStackActivity.class, false);
		Launcher.await(() -> rows(inbox).size() == 3);
		// tap() only returns the intent that the click started; open() then builds the reader from
		// it.
		Intent read = tap(inbox, "Re: Weekend plans");
		assertEquals(ReadActivity.class.getName(), read.getComponent().getClassName());

		final ReadActivity reader = open(ReadActivity.class, read);
		Launcher.await(() -> body(reader, "3").contains("Great, see you at the station."));
		((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(1);
		Launcher.await(() -> body(reader, "1").contains("Shall we go hiking on Saturday?"));
	}
}
