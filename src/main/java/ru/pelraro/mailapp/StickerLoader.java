/*
 * Turns the sticker configuration JSON into StickerModels, with one Sticker per pack and each
 * pack's image URLs kept in document order. A missing required key raises RequiredFieldException
 * naming the key, and a value of the wrong type raises JSONException from the org.json getters.
 */
package ru.pelraro.mailapp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a sticker configuration document: a top-level "stickers" array of packs, each with
 * "name", "thumbnailUrl" and "stickers" of {"imageUrl"}.
 */
public class StickerLoader {

	public StickerLoader(AppContext appContext) {
	}

	public StickerModels parse(JSONObject json) throws JSONException, RequiredFieldException {
		// An empty top-level array gives a catalog with no packs.
		JSONArray packs = required(json, "stickers").getJSONArray("stickers");
		List<StickerModels.StickerCatalog.Sticker> stickers = new ArrayList<>();
		for (int i = 0; i < packs.length(); i++) {
			JSONObject pack = packs.getJSONObject(i);
			JSONArray images = required(pack, "stickers").getJSONArray("stickers");
			List<String> imageUrls = new ArrayList<>();
			for (int j = 0; j < images.length(); j++) {
				imageUrls.add(required(images.getJSONObject(j), "imageUrl").getString("imageUrl"));
			}
			// The name is required. The thumbnail is optional: optString with a null fallback
			// leaves it null when the key is absent.
			stickers.add(new StickerModels.StickerCatalog.Sticker(required(pack, "name").getString("name"),
					pack.optString("thumbnailUrl", null), imageUrls));
		}
		return new StickerModels(new StickerModels.StickerCatalog(stickers));
	}

	/**
	 * Checks only that the key is present and returns the same object, so the typed getter can be
	 * chained on it.
	 */
	private static JSONObject required(JSONObject json, String field) throws RequiredFieldException {
		if (!json.has(field)) {
			throw new RequiredFieldException(field);
		}
		return json;
	}
}
