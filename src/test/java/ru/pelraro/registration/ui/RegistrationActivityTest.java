/*
 * Checks that setting up the registration screen creates a safety token only when the app
 * configuration's "safety_verification_enabled" flag is on. Both flag values run in one loop
 * against the same safety component.
 */
package ru.pelraro.registration.ui;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.AppComponent;
import ru.pelraro.SafetyComponent;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

	@Test
	public void safetyCheckStartsOnlyWhenTheConfigurationEnablesIt() throws Exception {
		SafetyComponent safety = SafetyComponent.from(RuntimeEnvironment.getApplication());
		// The false case runs first, so a token left by the enabled run cannot cover for a missing
		// check. After the true run's setup, the token must be non-null.
		for (boolean enabled : new boolean[]{false, true}) {
			AppComponent.from(RuntimeEnvironment.getApplication()).setConfiguration(new JSONObject().put("safety_verification_enabled", enabled));
			Robolectric.buildActivity(RegistrationActivity.class).setup();
			assertEquals(enabled, safety.getToken() != null);
		}
	}
}
