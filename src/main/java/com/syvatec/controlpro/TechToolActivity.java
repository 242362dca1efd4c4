package com.syvatec.controlpro;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Help page from the web service: the menu hands the page's message in the "link" argument.
 */
public class TechToolActivity extends Fragment {

	WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.techtool, container, false);
		webView = (WebView) view.findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(LoadActivity.CP5_baseUrl + getArguments().getString("link"));
		return view;
	}
}
