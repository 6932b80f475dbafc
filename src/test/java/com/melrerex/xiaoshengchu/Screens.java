package com.melrerex.xiaoshengchu;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Drives the app's screens as the system and a user would: start, follow, click, look. */
public class Screens {

	private static final List<ActivityController<? extends Activity>> open = new ArrayList<ActivityController<? extends Activity>>();

	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		open.add(controller);
		idle(0);
		return controller.get();
	}

	/** Closes the screens a test left open, as leaving the app does: their countdowns stop with them. */
	public static void closeAll() {
		for (ActivityController<? extends Activity> controller : open) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		open.clear();
	}

	/** Starts the screen the app asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	public static Activity follow() throws ClassNotFoundException {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen was started", next);
		return start((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
	}

	private static final Map<Activity, Object[]> asked = new HashMap<Activity, Object[]>();

	/** Starts the screen that caller started for a result, as the system would. */
	public static Activity startAsked(Activity caller) {
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		assertNotNull("no screen was started for a result", request);
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity screen;
		try {
			screen = start(Class.forName(request.intent.getComponent().getClassName()).asSubclass(Activity.class),
					request.intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		asked.put(screen, new Object[] { caller, request });
		return screen;
	}

	/** Hands the finished screen's result to the screen that asked for it. */
	public static void answer(Activity screen) {
		assertTrue("still open", screen.isFinishing());
		Object[] request = asked.remove(screen);
		shadowOf((Activity) request[0]).receiveResult(((ShadowActivity.IntentForResult) request[1]).intent,
				shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle(0);
	}

	private static android.net.NetworkInfo network;

	/** Takes the device off the network (as the app sees it) or puts it back. */
	public static void offline(boolean off) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (off) {
			network = manager.getActiveNetworkInfo();
		}
		shadowOf(manager).setActiveNetworkInfo(off ? null : network);
	}

	/** Lets the main thread run what is due within ms milliseconds. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets replies already on their way arrive: ms of real time, the main thread running. */
	public static void settle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle(10);
			Thread.sleep(10);
		}
	}

	/** Waits out HomeActivity's 800 ms guard against a second tap (it reads the wall clock). */
	public static void pause() throws InterruptedException {
		Thread.sleep(850);
		idle(850);
	}

	/** The first shown view under root whose text is text, or null. */
	public static TextView withText(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static TextView withText(Activity activity, String text) {
		TextView view = withText(activity.getWindow().getDecorView(), text);
		assertNotNull("nothing shows " + text, view);
		return view;
	}

	public static void click(View view) {
		view.performClick();
		idle(0);
	}

	/** A small PNG image, as a camera or a page would hand over. */
	public static byte[] pngOf(int width, int height) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Writes what the screen shows to target/screens/name.png. */
	public static File shot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
