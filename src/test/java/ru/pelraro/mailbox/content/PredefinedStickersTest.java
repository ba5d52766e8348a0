/*
 * Checks that the built-in sticker packs load in a fixed order, with 12 images in the first pack
 * and 149 images in total, using an AppContext that overrides nothing.
 */
package ru.pelraro.mailbox.content;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailapp.AppContext;
import ru.pelraro.mailapp.StickerModels;

import static org.junit.Assert.assertEquals;

public class PredefinedStickersTest {

	@Test
	public void builtInPacksLoadWithTheirImages() {
		List<StickerModels.StickerCatalog.Sticker> packs = PredefinedStickers.getStickers(new AppContext() {
		});
		List<String> names = new ArrayList<>();
		int images = 0;
		for (StickerModels.StickerCatalog.Sticker pack : packs) {
			names.add(pack.getName());
			images += pack.getImageUrls().size();
		}
		assertEquals("[pack_5, pack_1, pack_2, pack_3, pack_4, agent_95, agent_157, agent_124]", names.toString());
		assertEquals(12, packs.get(0).getImageUrls().size());
		assertEquals(149, images);
	}
}
