package ru.pelraro.fragments.adapter;

import android.support.v4.app.FragmentActivity;

import ru.pelraro.fragments.adapter.items.AdapterItemType;

/**
 * Stand-in for the ad service's plates above a mail list: that service is not rebuilt, so there
 * are no plates and the provider has no rows.
 */
public class BannerProvider extends BannersAdapter implements AdapterItem.BannerListener {

    public BannerProvider(FragmentActivity activity) {
        super(activity, activity);
    }

    @Override
    public int getItemViewType(int position) {
        return AdapterItemType.PLATE.ordinal();
    }

    @Override
    public void onRefresh() {
        notifyDataSetChanged();
    }
}
