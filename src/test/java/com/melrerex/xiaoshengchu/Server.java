package com.melrerex.xiaoshengchu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melrerex.xiaoshengchu.error.MyError;
import com.melrerex.xiaoshengchu.web.ApiCaller;

import java.io.IOException;
import java.time.Duration;

import stubserver.StubServer;

/** The stub server on port 80, started once for all tests, and waiting for ApiCaller replies. */
public class Server {

	private static StubServer server;

	public static synchronized StubServer get() throws IOException {
		if (server == null) {
			server = new StubServer("stubs/server/seed.json").start(80);
		}
		return server;
	}

	/**
	 * Starts the server again after a test stopped it. The app's client drops the connections that
	 * the stop closed, so that no request is sent on one.
	 */
	public static void restart() throws IOException {
		server.start(80);
		com.loopj.android.http.AsyncHttpClient client = org.robolectric.util.ReflectionHelpers.getStaticField(
				com.melrerex.xiaoshengchu.web.HttpUtil.class, "client");
		client.getHttpClient().getConnectionManager().closeIdleConnections(0, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/** What a handler got: the result and the error. */
	public static class Reply<T> {
		public T result;
		public MyError error;
		boolean done;
	}

	public interface Call<T> {
		void run(ApiCaller.ResultHandler<T> handler);
	}

	/** Runs the call and lets the main looper run, its clock going on, until the handler was called. */
	public static <T> Reply<T> call(Call<T> call) throws Exception {
		final Reply<T> reply = new Reply<T>();
		call.run(new ApiCaller.ResultHandler<T>() {
			public void doResult(T result, MyError error) {
				reply.result = result;
				reply.error = error;
				reply.done = true;
			}
		});
		idleUntil(() -> reply.done);
		return reply;
	}

	/**
	 * Lets the app's replies still on their way arrive and be handled, then closes the screens left
	 * open, so that no reply or countdown tick lands in the next test (during its set-up it finds no
	 * application yet).
	 */
	public static void awaitReplies() throws Exception {
		landReplies();
		Screens.closeAll();
	}

	/** Lets the app's replies still on their way arrive and be handled. */
	static void landReplies() throws Exception {
		java.lang.reflect.Field field = com.melrerex.xiaoshengchu.web.HttpUtil.class.getDeclaredField("awaited");
		field.setAccessible(true);
		java.util.Set<?> awaited = (java.util.Set<?>) field.get(null);
		idleUntil(awaited::isEmpty, 5000);
	}

	public interface Condition {
		boolean met();
	}

	public static void idleUntil(Condition condition) throws InterruptedException {
		assertTrue("timed out", idleUntil(condition, 15000));
	}

	/** Lets the main looper run, its clock going on, until the condition holds or ms have passed. */
	private static boolean idleUntil(Condition condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.met() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		return condition.met();
	}
}
