package ru.pelraro;

import android.app.Application;

import ru.pelraro.mailapp.AppContext;
import ru.pelraro.utils.Locator;

/**
 * The app: owns the locator of the application-wide instances.
 */
public class MailApplication extends Application implements AppContext {
	private Locator mLocator;

	@Override
	public void onCreate() {
		super.onCreate();
		mLocator = new Locator(this);
	}

	public Locator getLocator() {
		return mLocator;
	}
}
