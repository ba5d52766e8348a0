package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import ru.pelraro.mailbox.cmd.GetAppsFlyerParamsCommand;

/**
 * The parameters of an ads request.
 */
public class RbParams {
	private final JSONObject mValues = new JSONObject();

	JSONObject toJson() {
		return mValues;
	}

	/**
	 * What every ads request tells: the ad network's buyer id (none without it), the install's id,
	 * the screen size and the language.
	 */
	public static class Default extends RbParams {

		public static Default fromBuyerUid(Context context, String buyerUid) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			Default params = new Default();
			try {
				params.toJson().putOpt("buyerUid", buyerUid).put("installId", GetAppsFlyerParamsCommand.getInstallId(context))
						.put("width", metrics.widthPixels).put("height", metrics.heightPixels)
						.put("language", Locale.getDefault().getLanguage());
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
			return params;
		}
	}
}
