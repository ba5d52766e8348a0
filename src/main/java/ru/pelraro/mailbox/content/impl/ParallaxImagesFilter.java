/*
 * For each banner content, picks for every ad provider the parallax image whose size is closest to
 * the mail list size, once for portrait and once for landscape, and stores both choices on the
 * provider. Providers are changed in place whether or not their item ends up in the result. Items
 * where at least one provider got an image are kept; when no item qualifies, the input collection
 * itself is returned.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

import ru.pelraro.mailbox.cmd.database.CollectionFilter;
import ru.pelraro.mailbox.content.AdsParallaxImage;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.BannersContent;

public class ParallaxImagesFilter implements CollectionFilter<BannersContent> {
    private final Advertising.MailListSize mVerticalMailListSize;

    public ParallaxImagesFilter(Advertising.MailListSize mailListSize) {
        mVerticalMailListSize = mailListSize;
    }

    @Override
    public Collection<BannersContent> filterCollection(Collection<BannersContent> in) {
        Collection<BannersContent> result = new ArrayList<>();
        for (BannersContent item : in) {
            boolean atLeastOneBannerWithParallaxImages = false;
            for (AdvertisingBanner banner : item.getBanners()) {
                Collection<AdsProvider> newProviders = banner.getAdsProviders();
                for (AdsProvider provider : newProviders) {
                    // The compound OR always calls the method, so every provider gets its images
                    // chosen even after an earlier provider has matched.
                    atLeastOneBannerWithParallaxImages |= setupParallaxImagesInProvider(provider);
                }
                banner.setAdsProviders(newProviders);
            }
            if (atLeastOneBannerWithParallaxImages) {
                result.add(item);
            }
        }
        // When no item qualifies, the same input collection is returned, not a new list.
        return result.isEmpty() ? in : result;
    }

    private boolean setupParallaxImagesInProvider(AdsProvider provider) {
        AdsParallaxImage maxUsabilityInPortraitOrientation = null;
        AdsParallaxImage maxUsabilityInLandscapeOrientation = null;
        // Starting at Double.MAX_VALUE makes the first image win both sides; a provider with no
        // images gets null for both and yields false.
        double bestLandscape = Double.MAX_VALUE;
        double bestPortrait = Double.MAX_VALUE;

        for (AdsParallaxImage parallaxImage : provider.getParallaxImages()) {
            double usabilityInPortraitOrientation = calculateSuitabilityMetric(parallaxImage.getWidth(), parallaxImage.getHeight());
            // Width and height are swapped, so the rotated image is measured against the same list
            // size: for a 720x1280 list, a 720x1280 image scores 0 in portrait and about 792 in
            // landscape.
            double usabilityInLandscapeOrientation = calculateSuitabilityMetric(parallaxImage.getHeight(), parallaxImage.getWidth());
            // The comparison is strict, so on a tie the earlier image in the list is kept.
            if (usabilityInPortraitOrientation < bestPortrait) {
                maxUsabilityInPortraitOrientation = parallaxImage;
                bestPortrait = usabilityInPortraitOrientation;
            }
            if (usabilityInLandscapeOrientation < bestLandscape) {
                maxUsabilityInLandscapeOrientation = parallaxImage;
                bestLandscape = usabilityInLandscapeOrientation;
            }
        }
        provider.setCurrentParallaxPortraitImage(maxUsabilityInPortraitOrientation);
        provider.setCurrentParallaxLandscapeImage(maxUsabilityInLandscapeOrientation);

        return maxUsabilityInPortraitOrientation != null || maxUsabilityInLandscapeOrientation != null;
    }

    // Euclidean distance between the image size and the mail list size; smaller is better
    private double calculateSuitabilityMetric(int paramWidth, int paramHeight) {
        return Math.sqrt(Math.pow(paramWidth - mVerticalMailListSize.getWidth(), 2)
                + Math.pow(paramHeight - mVerticalMailListSize.getHeight(), 2));
    }

    /**
     * Two filters are equal when their mail list sizes are equal, matching hashCode below.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ParallaxImagesFilter that = (ParallaxImagesFilter) o;
        return Objects.equals(mVerticalMailListSize, that.mVerticalMailListSize);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mVerticalMailListSize);
    }
}
