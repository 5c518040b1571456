/*
 * Intercepts every link the message's WebView would load and hands it to
 * MessageViewFragment.openUrl; returning true keeps the WebView from loading the link itself.
 */
package com.quadevan.met.activity;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Links in a message open outside the message view: mailto in the editor, others in a viewer.
 */
final class MessageWebViewClient extends WebViewClient
{
	final MessageViewFragment fragment;

	MessageWebViewClient(MessageViewFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		MessageViewFragment.openUrl(fragment.getActivity(), url);
		return true;
	}
}
