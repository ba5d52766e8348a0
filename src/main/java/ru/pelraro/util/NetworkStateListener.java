/*
 * Callback through which listeners learn of a changed network state.
 */
package ru.pelraro.util;

import ru.pelraro.mailbox.NetworkStateReceiver;

/**
 * Follows the network state.
 */
public interface NetworkStateListener {
	void onNetworkStateChanged(NetworkStateReceiver.NetworkState networkState);
}
