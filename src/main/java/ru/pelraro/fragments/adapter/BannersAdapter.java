package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.items.AdapterItemType;

/**
 * Stand-in for the ad SDK's banners inside a mail list: the ad service is not rebuilt, so there
 * are no banners and the list shows its mail rows only.
 */
public class BannersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public BannersAdapter(Context context, Activity activity) {
    }

    @Override
    public int getItemCount() {
        return 0;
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
    }

    public void clear() {
        notifyDataSetChanged();
    }
}
