/*
 * Builds Apache HttpClient instances with pooled thread-safe connections and fixed timeouts, and
 * on a mobile connection routes them through the preferred APN's proxy. getHttpClient keeps one
 * shared client, while createDefaultHttpClient makes a new one on each call. Both rely on the
 * static context, which only getHttpClient assigns, and createDefaultHttpClient also records
 * target.
 */
package com.solvivo.util.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solvivo.neighbor.base.NeighborApplication;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientUtils {

	private static DefaultHttpClient client;

	private static Context context;

	private static HttpHost target;

	private HttpClientUtils() {
	}

	private static final int WAIT_TIMEOUT = 1000;
	private static final int MAX_TOTAL_CONNECTIONS = 150;
	private static final int CONNECT_TIMEOUT = 12000;
	private static final int READ_TIMEOUT = 20000;
	private static final int MAX_ROUTE_CONNECTIONS = 80;

	/**
	 * Refreshes context on every call; returns null while the application instance is unavailable
	 * and no client exists yet, so callers must handle null.
	 */
	public synchronized static DefaultHttpClient getHttpClient() {
		context = NeighborApplication.getSelf();
		if (client != null) {
			return client;
		} else if (context != null) {
			client = createDefaultHttpClient();
			return client;
		} else {
			return client;
		}
	}

	public static HttpHost getTarget() {
		return target;
	}

	public static DefaultHttpClient createDefaultHttpClient() {
		HttpParams params = createHttpParams();

		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
		DefaultHttpClient httpclient = new DefaultHttpClient(cm, params);
		// A result of 0 skips the APN lookup and clears target; any other value reads the
		// preferred APN row.
		if (Common.getNetWorkType(context) != 0) {
			// 获取apn
			final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
			Cursor c = context.getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
			if (c != null && c.moveToNext()) {
				String proxyStr = c.getString(c.getColumnIndex("proxy"));
				// Only a non-blank proxy column installs a proxy, always on port 80; otherwise
				// target keeps whatever value an earlier call left.
				if (proxyStr != null && !"".equals(proxyStr.trim())) {
					target = new HttpHost("YOUR_TARGET_IP", 80, HttpHost.DEFAULT_SCHEME_NAME);
					HttpHost proxy = new HttpHost(proxyStr, 80, HttpHost.DEFAULT_SCHEME_NAME);
					httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
				}
			}
			// Closed whether or not a row was found, since moveToNext can fail on an empty cursor.
			if (c != null) {
				c.close();
			}
		} else {
			target = null;
		}
		return httpclient;
	}

	/**
	 * Timeouts are in milliseconds: 1 s to get a pooled connection, 12 s to connect, 20 s between
	 * reads; the pool allows 150 connections in total and 80 per route.
	 */
	private static final HttpParams createHttpParams() {
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
		ConnManagerParams.setTimeout(params, WAIT_TIMEOUT);
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(MAX_ROUTE_CONNECTIONS);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpConnectionParams.setStaleCheckingEnabled(params, false);

		// Don't handle redirects -- return them to the caller.
		HttpClientParams.setRedirecting(params, false);
		return params;
	}
}
