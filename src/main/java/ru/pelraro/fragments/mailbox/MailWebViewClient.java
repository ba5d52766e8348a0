package ru.pelraro.fragments.mailbox;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.pelraro.fragments.mailbox.newmail.ImageDownloadFactory;

/**
 * The client of a message body's web view: a link opens outside the app, and the fragment hears
 * when the body is shown.
 */
public class MailWebViewClient<T extends ObservedFragment> extends WebViewClient {
	private final T mFragment;
	private final Callback mCallback;

	public MailWebViewClient(T fragment, ImageDownloadFactory imageDownloadFactory, Callback callback) {
		mFragment = fragment;
		mCallback = callback;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (mFragment.isAdded()) {
			try {
				mFragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		mCallback.onPageFinished();
	}

	public interface Callback {
		void onPageFinished();
	}
}
