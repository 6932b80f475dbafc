/*
 * Volley runs parseNetworkResponse on a worker thread, where the reply bytes are decoded as UTF-8
 * and handed to the shared Gson. It then passes the object to deliverResponse, which calls the
 * listener on the main thread. A decoding or JSON syntax failure becomes a ParseError, which
 * Volley sends to the error listener instead.
 */
package me.storm.volley.data;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

/** A GET whose UTF-8 JSON reply Gson turns into an object of the given class. */
public class GsonRequest<T> extends Request<T> {

	private static final Gson gson = new Gson();
	private final Class<T> clazz;
	private final Response.Listener<T> listener;

	public GsonRequest(String url, Class<T> clazz, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.clazz = clazz;
		this.listener = listener;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		try {
			String json = new String(response.data, "UTF-8");
			// An empty body makes fromJson return null, which still counts as success and reaches
			// the listener as null.
			return Response.success(gson.fromJson(json, clazz),
					HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(T response) {
		listener.onResponse(response);
	}
}
