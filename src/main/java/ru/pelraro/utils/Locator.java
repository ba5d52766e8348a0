package ru.pelraro.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.MailApplication;

/**
 * The application's single instances by class. A class that was not handed in with register() is
 * created on first use through its (Context) constructor, with the application context.
 */
public class Locator {
	private final Context mContext;
	private final Map<Class<?>, Object> mInstances = new HashMap<>();

	public Locator(Context applicationContext) {
		mContext = applicationContext;
	}

	public static Locator from(Context context) {
		return ((MailApplication) context.getApplicationContext()).getLocator();
	}

	public synchronized <T> void register(Class<T> type, T instance) {
		mInstances.put(type, instance);
	}

	public synchronized <T> T locate(Class<T> type) {
		Object instance = mInstances.get(type);
		if (instance == null) {
			try {
				instance = type.getConstructor(Context.class).newInstance(mContext);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create " + type.getName(), e);
			}
			mInstances.put(type, instance);
		}
		return type.cast(instance);
	}
}
