// Stand-in for the myTarget ad SDK class com.my.target.nativeads.NativeAppwallAd (the appwall ad
// of the myTarget SDK, which is not available here). Without the SDK nothing is loaded, so it has
// no banners.
package com.my.target.nativeads;

import java.util.List;

public class NativeAppwallAd {

    /** The loaded banners; null while none are loaded. */
    public List<?> getBanners() {
        return null;
    }
}
