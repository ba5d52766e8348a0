/*
 * Each connectivity broadcast makes onReceive read the active network from the
 * ConnectivityManager, map it to a NetworkState and pass that to the subclass's
 * onNetworkStateChanged.
 */
package ru.pelraro.mailbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Hears connectivity broadcasts and tells the network state they leave.
 */
public abstract class NetworkStateReceiver extends BroadcastReceiver {

    public enum NetworkState {
        NONE, MOBILE, WIFI
    }

    public NetworkStateReceiver(Context context) {
    }

    protected abstract void onNetworkStateChanged(NetworkState networkState);

    @Override
    public void onReceive(Context context, Intent intent) {
        onNetworkStateChanged(getNetworkState(context, getNetworkInfo(context)));
    }

    public NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the service the info is null, which getNetworkState turns into NONE.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public NetworkState getNetworkState(Context context, NetworkInfo info) {
        // A missing network, or one that is not yet connected, counts as NONE.
        if (info == null || !info.isConnected()) {
            return NetworkState.NONE;
        }
        // Every connected type other than Wi-Fi counts as MOBILE, not only cellular ones.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkState.WIFI : NetworkState.MOBILE;
    }
}
