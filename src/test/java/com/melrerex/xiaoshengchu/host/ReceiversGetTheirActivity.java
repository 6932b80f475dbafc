package com.melrerex.xiaoshengchu.host;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Host setting (robolectric.properties): a receiver registered on an activity gets that activity
 * as onReceive's context, as on a device (ContextImpl registers it with its outer context).
 * Robolectric hands every receiver the sender's context instead, and its activities share one
 * ContextImpl, so the registering activity is taken to be the one being created or last resumed.
 * unregisterReceiver finds the wrapper it registered for the app's receiver.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ReceiversGetTheirActivity extends ShadowContextImpl {

	@RealObject
	private Context contextImpl;

	private final Map<BroadcastReceiver, BroadcastReceiver> wrappers = new IdentityHashMap<>();

	private Intent register(final BroadcastReceiver app, IntentFilter filter, String permission, Handler scheduler,
			int flags) {
		final Context activity = currentActivity();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context sender, Intent intent) {
				app.onReceive(activity, intent);
			}
		};
		wrappers.put(app, receiver);
		Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		return ReflectionHelpers.callInstanceMethod(instrumentation, "registerReceiver",
				ClassParameter.from(BroadcastReceiver.class, receiver), ClassParameter.from(IntentFilter.class, filter),
				ClassParameter.from(String.class, permission), ClassParameter.from(Handler.class, scheduler),
				ClassParameter.from(int.class, flags), ClassParameter.from(Context.class, activity));
	}

	/**
	 * The activity that the application's Tracker holds (read by name: Robolectric may load the
	 * shadow classes more than once), else the outer context.
	 */
	private Context currentActivity() {
		List<?> callbacks = ReflectionHelpers.getField(contextImpl.getApplicationContext(), "mActivityLifecycleCallbacks");
		for (Object callback : callbacks) {
			if (callback.getClass().getName().equals(Tracker.class.getName())) {
				Context current = ReflectionHelpers.getField(callback, "current");
				if (current != null) {
					return current;
				}
			}
		}
		return ReflectionHelpers.callInstanceMethod(contextImpl, "getOuterContext");
	}

	@Override
	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		return register(receiver, filter, null, null, 0);
	}

	@Override
	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
		return register(receiver, filter, null, null, flags);
	}

	@Override
	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission,
			Handler scheduler) {
		return register(receiver, filter, permission, scheduler, 0);
	}

	@Override
	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission,
			Handler scheduler, int flags) {
		return register(receiver, filter, permission, scheduler, flags);
	}

	@Override
	@Implementation
	protected void unregisterReceiver(BroadcastReceiver receiver) {
		BroadcastReceiver wrapper = wrappers.remove(receiver);
		super.unregisterReceiver(wrapper != null ? wrapper : receiver);
	}

	/** Puts a Tracker on the application as it starts. */
	@Implements(Application.class)
	public static class Activities extends ShadowApplication {

		@RealObject
		private Application application;

		@Implementation
		protected void onCreate() {
			application.registerActivityLifecycleCallbacks(new Tracker());
		}
	}

	/** Keeps the activity being created or last resumed. */
	static class Tracker implements Application.ActivityLifecycleCallbacks {
		Activity current;

		public void onActivityPreCreated(Activity activity, Bundle state) {
			current = activity;
		}

		public void onActivityResumed(Activity activity) {
			current = activity;
		}

		public void onActivityCreated(Activity activity, Bundle state) {
		}

		public void onActivityStarted(Activity activity) {
		}

		public void onActivityPaused(Activity activity) {
		}

		public void onActivityStopped(Activity activity) {
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle state) {
		}

		public void onActivityDestroyed(Activity activity) {
		}
	}
}
