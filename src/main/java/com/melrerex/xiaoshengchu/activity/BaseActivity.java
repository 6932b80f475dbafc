package com.melrerex.xiaoshengchu.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;

import com.melrerex.xiaoshengchu.activity_impl.BaseActivityImpl;
import com.melrerex.xiaoshengchu.view.BaseView;

/**
 * The screens' base: view is the screen's content, baseActivityImpl its logic where it has one.
 * onCreate adds no content, because subclasses ask for no title after super.onCreate.
 * registeredReceiver, the receiver a screen registers, and the logic's are unregistered when the
 * screen is destroyed.
 */
public class BaseActivity extends Activity {
	protected BaseView view;
	protected BaseActivityImpl baseActivityImpl;
	protected BroadcastReceiver registeredReceiver;

	@Override
	protected void onDestroy() {
		if (registeredReceiver != null) {
			unregisterReceiver(registeredReceiver);
		}
		if (baseActivityImpl != null) {
			baseActivityImpl.onDestroy();
		}
		super.onDestroy();
	}
}
