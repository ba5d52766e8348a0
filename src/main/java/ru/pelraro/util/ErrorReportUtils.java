package ru.pelraro.util;

import android.content.Context;
import android.os.Build;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.utils.NetworkUtils;

/**
 * Builds the details of an error report as name-value pairs.
 */
public final class ErrorReportUtils {

	private ErrorReportUtils() {
	}

	public static Map<String, String> merge(Map<String, String> first, Map<String, String> second) {
		Map<String, String> merged = new LinkedHashMap<>(first);
		merged.putAll(second);
		return merged;
	}

	/** The status's kind and data, or the result itself when it is no status. */
	public static Map<String, String> statusDetails(Object result) {
		Map<String, String> details = new LinkedHashMap<>();
		if (result instanceof CommandStatus) {
			details.put("status", result.getClass().getSimpleName());
			details.put("status_data", String.valueOf(((CommandStatus<?>) result).getData()));
		} else {
			details.put("result", String.valueOf(result));
		}
		return details;
	}

	/** The app, the system version and whether the device is online. */
	public static Map<String, String> contextDetails(Context context) {
		Map<String, String> details = new LinkedHashMap<>();
		details.put("package", context.getPackageName());
		details.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
		details.put("online", String.valueOf(NetworkUtils.hasInternetConnection(context)));
		return details;
	}
}
