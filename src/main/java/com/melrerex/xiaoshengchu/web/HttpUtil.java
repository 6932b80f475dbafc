package com.melrerex.xiaoshengchu.web;

import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.melrerex.xiaoshengchu.define.Define;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** One shared client; get and post take a path relative to Define.SERVER_URL_PREFIX. */
public class HttpUtil {

	private static final AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * The handlers of replies still on their way. loopj 1.4.4 points at a handler only weakly once
	 * its request has ended, so a handler nothing else holds could be collected before the main
	 * thread reads its reply; each stays here until its last message was handled.
	 */
	private static final Set<Object> awaited = Collections.synchronizedSet(new HashSet<Object>());

	private static ResponseHandlerInterface kept(final AsyncHttpResponseHandler handler) {
		awaited.add(handler);
		final Handler main = new Handler(Looper.getMainLooper());
		return (ResponseHandlerInterface) Proxy.newProxyInstance(HttpUtil.class.getClassLoader(),
				new Class<?>[] { ResponseHandlerInterface.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						try {
							return method.invoke(handler, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						} finally {
							if (method.getName().equals("sendFinishMessage")) {
								main.post(new Runnable() {
									public void run() {
										awaited.remove(handler);
									}
								});
							}
						}
					}
				});
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(Define.SERVER_URL_PREFIX + url, params, kept(handler));
	}

	/** Like get, with a whole URL. */
	public static void getAbsolute(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.get(url, params, kept(handler));
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		client.post(Define.SERVER_URL_PREFIX + url, params, kept(handler));
	}
}
