package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The row above a mail list (a thread header or a plate): refresh() binds it again and tells the
 * listeners.
 */
public class AdapterItem {
    private final RecyclerView.Adapter<?> mContent;
    private final List<BannerListener> mListeners = new ArrayList<>();

    AdapterItem(RecyclerView.Adapter<?> content) {
        mContent = content;
    }

    public void addListener(BannerListener listener) {
        mListeners.add(listener);
    }

    /** The provider of plates hears the refreshes too; it is added once in either role. */
    public void addListener(BannerProvider provider) {
        if (!mListeners.contains(provider)) {
            mListeners.add(provider);
        }
    }

    public void setBannerListener(BannerListener listener) {
        addListener(listener);
    }

    public void setBannerProvider(BannerProvider provider) {
        addListener(provider);
    }

    public void refresh() {
        mContent.notifyDataSetChanged();
        for (BannerListener listener : mListeners) {
            listener.onRefresh();
        }
    }

    void release() {
        mListeners.clear();
    }

    public interface BannerListener {
        void onRefresh();
    }
}
