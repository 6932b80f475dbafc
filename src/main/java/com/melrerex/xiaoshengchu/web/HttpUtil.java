package com.melrerex.xiaoshengchu.web;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.melrerex.xiaoshengchu.define.Define;

/** One shared client; get and post take a path relative to Define.SERVER_URL_PREFIX. */
public class HttpUtil {

	private static final AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(Define.SERVER_URL_PREFIX + url, params, handler);
	}

	/** Like get, with a whole URL. */
	public static void get0(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(url, params, handler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.post(Define.SERVER_URL_PREFIX + url, params, handler);
	}
}
