/*
 * Requests ads from the server's "ads" method with the RbParams JSON and reads the answer into an
 * AdvertisingChunk. RbParams is not a MailboxRequest, so ServerCommand sends no token. Reading
 * failures surface as PostExecuteException, which onExecute and onErrorStatus both turn into
 * ADS_POST_EXECUTE_ERROR. A BANNERS_NOT_FOUND answer is still read, so its ttl reaches the caller.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.content.AdsParallaxImage;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * Asks the ad server for the ads: method "ads", the RbParams, no account. The answer is
 * {ttl, contents: [{location, banners: [{id, providers: [{name, placement, title, text, images:
 * [{url, width, height}]}]}]} or {location, interstitial: {placement, url}}]}; it gives OK with the
 * chunk, BANNERS_NOT_FOUND with the chunk of the new ttl, or ADS_POST_EXECUTE_ERROR when it cannot
 * be read.
 */
public class RbAdsRequest extends ServerCommand<RbParams, AdvertisingChunk> {

	public RbAdsRequest(Context context, RbParams params) {
		super(context, params);
	}

	@Override
	protected String getMethod() {
		return "ads";
	}

	@Override
	protected JSONObject getRequestParams() throws JSONException {
		return getParams().toJson();
	}

	@Override
	protected CommandStatus<?> onExecute(CommandContext context) {
		// ServerCommand.onExecute wraps a PostExecuteException from reading an OK or NOT_MODIFIED
		// answer in ERROR. That case is swapped for the ads status, and other statuses pass
		// unchanged.
		CommandStatus<?> status = super.onExecute(context);
		return status.getData() instanceof PostExecuteException ? new MailCommandStatus.ADS_POST_EXECUTE_ERROR<>(status.getData()) : status;
	}

	@Override
	protected CommandStatus<?> onErrorStatus(String status, NetworkCommand.Response response) {
		// Any other status goes through ServerCommand's lookup by name.
		if (!"BANNERS_NOT_FOUND".equals(status)) {
			return super.onErrorStatus(status, response);
		}
		try {
			// A not-found body is parsed the same way; without a ttl it gives
			// ADS_POST_EXECUTE_ERROR instead.
			return new MailCommandStatus.BANNERS_NOT_FOUND<>(onPostExecuteRequest(response));
		} catch (PostExecuteException e) {
			return new MailCommandStatus.ADS_POST_EXECUTE_ERROR<>(e);
		}
	}

	@Override
	protected AdvertisingChunk onPostExecuteRequest(NetworkCommand.Response response) throws PostExecuteException {
		try {
			JSONObject body = response.getBody();
			List<AdvertisingContent> contents = new ArrayList<>();
			JSONArray array = body.optJSONArray("contents");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				// An unknown location name makes valueOf throw IllegalArgumentException, caught
				// below with the JSON errors, so one bad entry fails the whole answer.
				Advertising.Location location = Advertising.Location.valueOf(json.getString("location"));
				JSONObject interstitial = json.optJSONObject("interstitial");
				// An entry that has an interstitial object is read as one, and only otherwise are
				// its banners required.
				contents.add(interstitial != null
						? new Interstitial(location, interstitial.optString("placement"), interstitial.optString("url"))
						: banners(location, json.getJSONArray("banners")));
			}
			// The ttl is required even when contents is absent, which gives an empty list.
			return new AdvertisingChunk(contents, new AdvertisingParameters(body.getLong("ttl"), 0));
		} catch (JSONException | IllegalArgumentException e) {
			throw new PostExecuteException("bad ads answer", e);
		}
	}

	private static BannersContent banners(Advertising.Location location, JSONArray banners) throws JSONException {
		BannersContent content = new BannersContent(location);
		for (int i = 0; i < banners.length(); i++) {
			JSONObject bannerJson = banners.getJSONObject(i);
			// The banner's array position goes with its id, so the first banner gets 0.
			AdvertisingBanner banner = new AdvertisingBanner(bannerJson.optString("id"), i);
			JSONArray providers = bannerJson.getJSONArray("providers");
			for (int j = 0; j < providers.length(); j++) {
				JSONObject providerJson = providers.getJSONObject(j);
				AdsProvider provider = new AdsProvider(providerJson.optString("name"), providerJson.optString("placement"),
						providerJson.optString("title"), providerJson.optString("text"));
				JSONArray images = providerJson.optJSONArray("images");
				// Images may be missing, but each image present needs url, width and height.
				for (int k = 0; images != null && k < images.length(); k++) {
					JSONObject image = images.getJSONObject(k);
					provider.addParallaxImage(new AdsParallaxImage(image.getString("url"), image.getInt("width"), image.getInt("height")));
				}
				banner.addAdsProvider(provider);
			}
			content.addBanner(banner);
		}
		return content;
	}
}
