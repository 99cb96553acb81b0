/*
 * Builds an Apache DefaultHttpClient whose connection manager always accepts plain http on port
 * 80, and accepts https on port 443 only when a BKS truststore can be loaded from the app assets.
 * DefaultHttpClient asks for the connection manager only when it first needs one, which is after
 * the constructor has stored the context. createSslSocketFactory then reads the assets, and a null
 * return from it leaves https unregistered rather than failing the client.
 */
package com.garlarex.location.mwmapplib.cdp;

import android.content.Context;

import com.garlarex.location.mwmapplib.util.Logger;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

public class CdpHttpClient extends DefaultHttpClient {
	/**
	 * Used only to open the truststore asset, so it must be set before the connection manager is
	 * first requested.
	 */
	final Context context;

	public CdpHttpClient(Context context) {
		this.context = context;
	}

	/**
	 * Any failure, such as a missing asset, wrong keystore type, bad password or unreadable
	 * certificate, is logged and turned into null instead of an exception.
	 */
	private SSLSocketFactory createSslSocketFactory() {
		try {
			KeyStore trusted = KeyStore.getInstance("BKS");
			InputStream in = context.getAssets().open("cdpkeystore.bks");
			try {
				trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
			} finally {
				// Closing in finally releases the asset stream even when load throws.
				in.close();
			}
			SSLSocketFactory factory = new SSLSocketFactory(trusted);
			factory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			return factory;
		} catch (Exception ex) {
			Logger.error("CdpHttpClient Truststore not loaded, https stays off. Cause: {}", ex.getMessage());
			return null;
		}
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(
				new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		SSLSocketFactory sslSocketFactory = createSslSocketFactory();
		if (sslSocketFactory != null) {
			registry.register(new Scheme("https", sslSocketFactory, 443));
		}
		// SingleClientConnManager keeps one connection at a time, so this client is not meant for
		// parallel requests.
		return new SingleClientConnManager(getParams(), registry);
	}
}
