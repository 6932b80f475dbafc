/*
 * get builds a new DefaultHttpClient for each call, runs a GET and returns that client with its
 * response. The caller can then read the body through getInputStream and shut the same client down
 * through getClientConnectionManager.
 */
package com.melrerex.xiaoshengchu.util;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.io.InputStream;

/** Blocking HTTP through Apache HttpClient; the caller reads the body, then shuts the client down. */
public class NetUtil {

	public static class Response {
		private final HttpClient client;
		private final HttpResponse response;

		Response(HttpClient client, HttpResponse response) {
			this.client = client;
			this.response = response;
		}

		public InputStream getInputStream() throws IOException {
			return response.getEntity().getContent();
		}

		public ClientConnectionManager getClientConnectionManager() {
			return client.getConnectionManager();
		}
	}

	public static Response get(String url) throws IOException {
		HttpClient client = new DefaultHttpClient();
		// execute throws IOException when the exchange fails; any HTTP status, errors included,
		// still comes back as a Response.
		return new Response(client, client.execute(new HttpGet(url)));
	}
}
