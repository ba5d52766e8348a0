package mailserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.Set;

import mailserver.MailServer.Handler;

/**
 * Stand-in for the ad server (test code only; ad services are not rebuilt): "ads" takes no token,
 * looks at none of its parameters and answers the contents kept here, as tests seed them, with
 * the ttl: {ttl, contents}, or BANNERS_NOT_FOUND {ttl, contents: []} while there are none. A
 * content is {location, banners: [{id, providers: [{name, placement, title, text, images: [{url,
 * width, height}]}]}]} or {location, interstitial: {placement, url}}.
 */
public class AdsMethods {
	public JSONArray contents = new JSONArray();
	/** Seconds the answer stays valid; below zero it is stale at once. */
	public long ttl = 600;

	AdsMethods(Map<String, Handler> methods, Set<String> publicMethods) {
		publicMethods.add("ads");
		methods.put("ads", (a, p) -> new JSONObject().put("status", contents.length() > 0 ? "OK" : "BANNERS_NOT_FOUND")
				.put("body", new JSONObject().put("ttl", ttl).put("contents", contents)));
	}

	/** Adds banners at the location: one banner n of one provider, "Ad n", "Offer n", with images of the sizes (width, height, ...), url "WxH". */
	public void addBanners(String location, int... sizes) throws JSONException {
		JSONArray images = new JSONArray();
		for (int i = 0; i + 1 < sizes.length; i += 2) {
			images.put(new JSONObject().put("url", sizes[i] + "x" + sizes[i + 1]).put("width", sizes[i]).put("height", sizes[i + 1]));
		}
		int n = contents.length();
		JSONObject provider = new JSONObject().put("name", "network").put("placement", "p" + n).put("title", "Ad " + n)
				.put("text", "Offer " + n).put("images", images);
		JSONObject banner = new JSONObject().put("id", "b" + n).put("providers", new JSONArray().put(provider));
		contents.put(new JSONObject().put("location", location).put("banners", new JSONArray().put(banner)));
	}
}
