package ru.pelraro.ui;

import android.app.SearchManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import mailserver.Launcher;

import static org.junit.Assert.assertEquals;

/**
 * A search lists the messages that match and opens one in the search's reader.
 */
public class SearchScreenTest extends ScreenTestBase {

	@Test
	public void aSearchListsTheMatchesAndOpensOne() throws Exception {
		start(SlideStackActivity.class, false);
		final SearchActivity search = open(SearchActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtra(SearchManager.QUERY, "hiking"));
		Launcher.await(() -> rows(search).size() == 1 && rows(search).get(0).contains("Weekend plans"));
		Intent read = tap(search, "Weekend plans");
		assertEquals(ReadSearchActivity.class.getName(), read.getComponent().getClassName());

		final ReadSearchActivity reader = open(ReadSearchActivity.class, read);
		Launcher.await(() -> body(reader, "1").contains("Shall we go hiking on Saturday?"));
	}
}
