/*
 * Routes java.net cookie handling to the WebView's CookieManager. put copies every Set-Cookie and
 * Set-Cookie2 value for the URI into it, and get reads back its cookie string as a single Cookie
 * request header.
 */
package com.syvatec.controlpro;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A java.net.CookieManager that keeps its cookies in the WebView's cookie store, so downloads and
 * web pages share one session.
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager {

	private final android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();

	public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
		// Passing null makes java.net.CookieManager create its own in-memory store, which the
		// overridden put and get do not use.
		super(null, cookiePolicy);
	}

	@Override
	public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
		if (uri == null || responseHeaders == null)
			return;
		for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
			String key = header.getKey();
			// The key test is case-insensitive and skips the null key that HttpURLConnection uses
			// for the status line.
			if (key != null && (key.equalsIgnoreCase("Set-Cookie") || key.equalsIgnoreCase("Set-Cookie2"))) {
				for (String cookie : header.getValue())
					webkitCookieManager.setCookie(uri.toString(), cookie);
			}
		}
	}

	@Override
	public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
		Map<String, List<String>> cookies = new HashMap<String, List<String>>();
		String cookie = uri == null ? null : webkitCookieManager.getCookie(uri.toString());
		// When no cookie is stored the map stays empty and no Cookie header is sent.
		if (cookie != null)
			cookies.put("Cookie", Collections.singletonList(cookie));
		return cookies;
	}
}
