package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.BannersContent;

/**
 * Reads the banners stored for a place that are still to be shown, passed through the filter.
 */
public class SelectBannersContent extends SelectAdsContentCommand<BannersContent> {

    private final CollectionFilter<BannersContent> mFilter;

    public SelectBannersContent(Context context, AdsLocationParams params, CollectionFilter<BannersContent> filter) {
        super(context, BannersContent.class, params);
        mFilter = filter;
    }

    /**
     * The providers are read into memory first: past the first level the database gives them anew
     * on every pass, which would drop the images the filter picks.
     */
    @Override
    protected List<BannersContent> filter(List<BannersContent> stored) {
        for (BannersContent content : stored) {
            List<AdvertisingBanner> visible = new ArrayList<>();
            for (AdvertisingBanner banner : content.getBanners()) {
                banner.setAdsProviders(new ArrayList<>(banner.getAdsProviders()));
                if (banner.isVisible()) {
                    visible.add(banner);
                }
            }
            content.setBanners(visible);
        }
        return new ArrayList<>(mFilter.filterCollection(stored));
    }
}
