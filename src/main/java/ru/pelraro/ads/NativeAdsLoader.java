package ru.pelraro.ads;

import ru.pelraro.appwall.AppwallLoader;

/**
 * Loads native ads; its listener is the app wall's.
 */
public class NativeAdsLoader extends AppwallLoader {
}
