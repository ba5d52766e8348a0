/*
 * Wraps receiver registration on the application context as deferred operations. Each register or
 * unregister call only builds an Operation, and nothing reaches the context until commit() or
 * apply() runs it. Unregistering a receiver the context doesn't know is logged as a warning
 * instead of throwing.
 */
package ru.pelraro.utils.safeutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Registers receivers of system broadcasts on the application context; unregistering one that is
 * not registered is only logged. Each call gives an operation that runs on commit() or apply().
 */
@LogConfig(logTag = "BroadcastManager", logLevel = Level.D)
public class BroadcastManager {
	private static final Log LOG = Log.getLog(BroadcastManager.class);
	private final Context mContext;

	private BroadcastManager(Context context) {
		// The application context is kept instead of the caller's, so a registration made here is
		// not bound to an activity's lifetime.
		mContext = context.getApplicationContext();
	}

	public static BroadcastManager from(Context context) {
		return new BroadcastManager(context);
	}

	public static BroadcastManager getInstance(Context context) {
		return from(context);
	}

	public Operation registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		return new Operation() {
			@Override
			void run() {
				// RECEIVER_NOT_EXPORTED exists only from API 33 on, and it keeps other apps'
				// broadcasts away from the receiver.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					mContext.registerReceiver(receiver, filter);
				}
			}
		};
	}

	public Operation register(BroadcastReceiver receiver, IntentFilter filter) {
		return registerReceiver(receiver, filter);
	}

	public Operation unregisterReceiver(final BroadcastReceiver receiver) {
		return new Operation() {
			@Override
			void run() {
				try {
					mContext.unregisterReceiver(receiver);
				} catch (IllegalArgumentException e) {
					LOG.w("Not registered: " + receiver);
				}
			}
		};
	}

	public Operation unregister(BroadcastReceiver receiver) {
		return unregisterReceiver(receiver);
	}

	public abstract static class Operation {
		/**
		 * Both commit() and apply() call this once per call, so calling either twice registers or
		 * unregisters twice.
		 */
		abstract void run();

		public void commit() {
			run();
		}

		public void apply() {
			run();
		}
	}
}
