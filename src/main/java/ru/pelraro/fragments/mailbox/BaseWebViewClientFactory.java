package ru.pelraro.fragments.mailbox;

import ru.pelraro.fragments.mailbox.newmail.ImageDownloadFactory;

/**
 * Gives the web view client that shows a message body in the fragment.
 */
public abstract class BaseWebViewClientFactory<T extends ObservedFragment> {
	public abstract MailWebViewClient<T> get(T fragment, ImageDownloadFactory imageDownloadFactory, MailWebViewClient.Callback callback);
}
