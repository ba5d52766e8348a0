package mailserver;

import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.ui.SlideStackActivity;

/**
 * The host's part of starting the app (run by the README's start command): launches the launcher
 * activity under Robolectric with the real application and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() {
		AppCompatActivity activity = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
		System.out.println("Screen: " + activity.getSupportActionBar().getTitle());
	}
}
