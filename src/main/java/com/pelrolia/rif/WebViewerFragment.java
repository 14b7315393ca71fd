package com.pelrolia.rif;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Shows the help and credits pages. A url given before the view exists is loaded once it does.
 */
public class WebViewerFragment extends Fragment {
	private WebView mWebView;
	private String mUrl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mWebView = new WebView(getActivity());
		if (mUrl != null) {
			mWebView.loadUrl(mUrl);
		}
		return mWebView;
	}

	public void loadHTML(String url) {
		mUrl = url;
		if (mWebView != null) {
			mWebView.loadUrl(url);
		}
	}
}
