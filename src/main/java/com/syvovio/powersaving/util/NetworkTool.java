/*
 * Fetches a URL with an HTTP GET and returns the body decoded as UTF-8. Any status other than 200,
 * and any exception, gives an empty string instead.
 */
package com.syvovio.powersaving.util;

import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Reads a page over HTTP.
 */
public class NetworkTool {
	private static final String TAG = "NetworkTool";

	/** The page's text, or "" when it can't be had. */
	public static String getContent(String url) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return "";
			}
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "getContent " + url + ": " + e);
			return "";
		} finally {
			// This runs on every return path, including the early ones, so each call's client
			// releases its connections.
			client.getConnectionManager().shutdown();
		}
	}
}
