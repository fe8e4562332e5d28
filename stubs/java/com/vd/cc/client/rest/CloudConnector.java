/*
 * Stand-in for the maker's Cloud Connector REST client, which no registry serves: only the members
 * that this plug-in calls, doing a real HTTP call.
 */
package com.vd.cc.client.rest;

import java.io.Closeable;
import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URI;

public class CloudConnector implements Closeable {
	private final URI base;
	private final int connectTimeout;
	private final int readTimeout;
	private final Authenticator credentials;
	private HttpURLConnection connection = null;

	public CloudConnector(URI base, int connectTimeout, int readTimeout, Authenticator credentials) {
		this.base = base;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.credentials = credentials;
	}

	/**
	 * @throws IOException where GET base + watchdog fails or answers anything but 200
	 */
	public void watchdog() throws IOException {
		this.connection = (HttpURLConnection) this.base.resolve("watchdog").toURL().openConnection();
		this.connection.setConnectTimeout(this.connectTimeout);
		this.connection.setReadTimeout(this.readTimeout);
		this.connection.setAuthenticator(this.credentials);
		int status = this.connection.getResponseCode();
		if (status != HttpURLConnection.HTTP_OK) {
			throw new IOException("The watchdog of " + this.base + " answered " + status);
		}
	}

	@Override
	public void close() throws IOException {
		if (this.connection != null) {
			this.connection.disconnect();
		}
	}
}
