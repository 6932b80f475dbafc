package com.melrerex.xiaoshengchu.host;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;

/**
 * Host setting (robolectric.properties): a receiver registered on an activity gets that activity
 * as onReceive's context, as on a device (ContextImpl registers it with its outer context);
 * Robolectric hands every receiver the sender's ContextImpl instead. The app never unregisters.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ReceiversGetTheirActivity extends ShadowContextImpl {

	@RealObject
	private Context contextImpl;

	private Intent register(final BroadcastReceiver app, IntentFilter filter, String permission, Handler scheduler,
			int flags) {
		final Context outer = outerContext();
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context sender, Intent intent) {
				app.onReceive(outer, intent);
			}
		};
		Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		return ReflectionHelpers.callInstanceMethod(instrumentation, "registerReceiver",
				ClassParameter.from(BroadcastReceiver.class, receiver), ClassParameter.from(IntentFilter.class, filter),
				ClassParameter.from(String.class, permission), ClassParameter.from(Handler.class, scheduler),
				ClassParameter.from(int.class, flags), ClassParameter.from(Context.class, outer));
	}

	/** The activity this is the base of (Robolectric sets no outer context on it), else the outer context. */
	private Context outerContext() {
		Map<?, ?> records = ReflectionHelpers.getField(ActivityThread.currentActivityThread(), "mActivities");
		for (Object record : records.values()) {
			Activity activity = ReflectionHelpers.getField(record, "activity");
			if (activity != null && activity.getBaseContext() == contextImpl) {
				return activity;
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
}
