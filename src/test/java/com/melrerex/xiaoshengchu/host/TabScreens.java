package com.melrerex.xiaoshengchu.host;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

/**
 * Host setting (robolectric.properties): starts a TabActivity's tab screens, which Robolectric's
 * ActivityThread can't, through Robolectric itself; each tab's window is then shown in the tab host
 * as on a device. A tab screen is started once and kept, as LocalActivityManager does, until the
 * tab activity is destroyed.
 */
@Implements(LocalActivityManager.class)
public class TabScreens {

	private final Map<String, ActivityController<? extends Activity>> started = new HashMap<String, ActivityController<? extends Activity>>();

	@Implementation
	protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
		ActivityController<? extends Activity> activity = started.get(id);
		if (activity == null) {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			activity = Robolectric.buildActivity(screen, intent).create().start().postCreate(null).resume();
			started.put(id, activity);
		}
		return activity.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		return started.containsKey(id) ? started.get(id).get() : null;
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> activity : started.values()) {
			activity.pause().stop().destroy();
		}
		started.clear();
	}
}
