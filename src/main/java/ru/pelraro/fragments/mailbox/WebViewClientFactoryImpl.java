/*
 * Supplies web view clients for mail fragments: get builds a new MailWebViewClient from the given
 * fragment, image download factory and callback on each call.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.Keep;

import ru.pelraro.fragments.mailbox.newmail.ImageDownloadFactory;

@Keep
public class WebViewClientFactoryImpl<T extends ObservedFragment> extends BaseWebViewClientFactory<T> {
    @Override
    public MailWebViewClient<T> get(T fragment, ImageDownloadFactory imageDownloadFactory, MailWebViewClient.Callback callback) {
        return new MailWebViewClient<T>(fragment, imageDownloadFactory, callback);
    }
}
