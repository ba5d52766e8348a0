/*
 * Loads the FOLDER banners through the data manager and keeps, for each banner, one provider to
 * show as a row. load() asks for the ads parameters. onCompleted then either refreshes from the
 * server first or goes straight to the stored ads. The stored content arrives in
 * onSuccess(AdvertisingContent), which rebuilds the rows and notifies observers. Every row has the
 * BANNER view type and binds the title, the text and the address of the image for the current
 * orientation.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.pelraro.fragments.adapter.items.AdapterItemType;
import ru.pelraro.mailbox.cmd.database.BannersAdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.server.ServerAdsContent;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * The banners inside a mail list: the stored FOLDER banners still to be shown, read after the
 * server's chunk when the ads parameters are missing or past their ttl. A banner shows the title
 * and text of its first provider with a picked image, and that image's address (not the image).
 */
public class BannersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DataManager.GetAdsParametersListener,
        DataManager.LoadServerAdsListener, DataManager.LoadLocalAdsListener {

    private final CommonDataManager mDataManager;
    /**
     * One request description, reused for the server refresh and for each local read, so both ask
     * for the same FOLDER location.
     */
    private final BannersAdvertisingContentInfo mInfo = new BannersAdvertisingContentInfo(Advertising.Location.FOLDER);
    /**
     * Holds at most one provider per stored banner, in the banners' order; its size is the row
     * count.
     */
    private final List<AdsProvider> mBanners = new ArrayList<>();

    public BannersAdapter(Context context, Activity activity) {
        mDataManager = CommonDataManager.from(context);
    }

    void load() {
        // Starts the chain of loads; the same object receives every answer, since the callback
        // runs each call against this adapter.
        mDataManager.getAdsParameters(callback(this));
    }

    @Override
    public void onCompleted(AdvertisingParameters parameters) {
        // ttl is in seconds and lastRefresh in milliseconds: with a ttl of 600 and a last refresh
        // at time t, the parameters are stale once now passes t + 600000. Missing parameters count
        // as stale.
        if (parameters == null || TimeUnit.SECONDS.toMillis(parameters.getTtl()) + parameters.getLastRefresh() < System.currentTimeMillis()) {
            mDataManager.loadServerAds(mInfo, callback(this));
        } else {
            mDataManager.loadLocalAds(mInfo, callback(this));
        }
    }

    @Override
    public void onSuccess(ServerAdsContent chunk) {
        // The server's chunk is not read here; rows always come from the stored ads, read again
        // after the refresh.
        mDataManager.loadLocalAds(mInfo, callback(this));
    }

    @Override
    public void onSuccess(AdvertisingContent<?> content) {
        // Clearing first makes each read replace the rows instead of adding to them.
        mBanners.clear();
        for (AdvertisingBanner banner : ((BannersContent) content).getBanners()) {
            for (AdsProvider provider : banner.getAdsProviders()) {
                // Only the first provider with a portrait image is kept, and a banner with none
                // adds no row, so the row count can be lower than the banner count.
                if (provider.getCurrentParallaxPortraitImage() != null) {
                    mBanners.add(provider);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * An error leaves the current rows as they are.
     */
    @Override
    public void onError() {
    }

    /**
     * Wraps a listener in a callback that runs whatever call the data manager hands it against
     * that listener.
     */
    private static <T> DataManager.Callback<T> callback(final T listener) {
        return new DataManager.Callback<T>() {
            @Override
            public void handle(DataManager.Call<T> call) {
                call.call(listener);
            }
        };
    }

    @Override
    public int getItemCount() {
        return mBanners.size();
    }

    @Override
    public int getItemViewType(int position) {
        return AdapterItemType.BANNER.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.banner_item, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AdsProvider provider = mBanners.get(position);
        View view = holder.itemView;
        // Read at each bind, so rows bound after a rotation pick the other image.
        boolean landscape = view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        ((TextView) view.findViewById(R.id.subject)).setText(provider.getTitle());
        ((TextView) view.findViewById(R.id.snippet)).setText(provider.getText());
        // Only the image's address goes into the tag; nothing here loads the picture.
        view.findViewById(R.id.image).setTag((landscape ? provider.getCurrentParallaxLandscapeImage() : provider.getCurrentParallaxPortraitImage()).getUrl());
    }

    /**
     * Empties the rows; a wrapper following this adapter rebuilds its own rows from the change.
     */
    public void clear() {
        mBanners.clear();
        notifyDataSetChanged();
    }
}
