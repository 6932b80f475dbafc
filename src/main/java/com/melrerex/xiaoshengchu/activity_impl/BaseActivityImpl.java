/*
 * Base for screen logic objects that wrap an inflated content view together with the hosting
 * context and intent. Subclasses implement the init and lifecycle hooks and look up views through
 * findViewById against contentView. They can also start another activity after a delay through a
 * Handler. onDestroy unregisters whatever receiver a subclass stored in registeredReceiver.
 */
package com.melrerex.xiaoshengchu.activity_impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseActivityImpl {
	View contentView;
	Context context;
	Intent intent;
	/** The receiver the logic registers on context, unregistered by onDestroy. */
	BroadcastReceiver registeredReceiver;

	// Handler
	private static final int WHAT_START_ACTIVITY = 0x0;
	private static final int WHAT_START_ACTIVITY_AND_FINISH = 0x1;
	/**
	 * Created with no looper argument, so it is bound to the looper of the thread that constructs
	 * this object and handles messages on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_START_ACTIVITY:
				context.startActivity((Intent) msg.obj);
				break;
			// Requires context to be an Activity, since it is finished right after the start.
			case WHAT_START_ACTIVITY_AND_FINISH:
				context.startActivity((Intent) msg.obj);
				((Activity) context).finish();
				break;
			default:
				break;
			}
		}
	};

	// 启动ACTIVITY
	public void startActivityDelayed(Intent intent, long delayMillis, boolean isFinish) {
		Message message = handler.obtainMessage();
		message.what = isFinish ? WHAT_START_ACTIVITY_AND_FINISH : WHAT_START_ACTIVITY;
		message.obj = intent;
		handler.sendMessageDelayed(message, delayMillis);
	}

	public View findViewById(int id) {
		return contentView.findViewById(id);
	}

	public View findViewWithTag(Object tag) {
		return contentView.findViewWithTag(tag);
	}

	// 加载布局
	public BaseActivityImpl(Context context, int view_res, Intent intent) {
		this.context = context;
		this.intent = intent;
		this.contentView = LayoutInflater.from(context).inflate(view_res, null);
		// 无父布局时inflate不带LayoutParams
		if (this.contentView.getLayoutParams() == null) {
			this.contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Applied even when the layout already supplied params, so any width or height from the
		// XML root is overridden.
		this.contentView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		this.contentView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
	}

	/**
	 * Uses the given view as it is, with no change to its layout params.
	 */
	public BaseActivityImpl(Context context, View contentView, Intent intent) {
		this.context = context;
		this.intent = intent;
		this.contentView = contentView;
	}

	public abstract void initialize();

	public abstract void onStart();

	public abstract void onStop();

	/** Called as the screen is destroyed. */
	public void onDestroy() {
		// Skipped when no receiver was stored; a subclass must assign registeredReceiver for the
		// unregistration to happen.
		if (registeredReceiver != null) {
			context.unregisterReceiver(registeredReceiver);
		}
	}

	public abstract void initData();

	public abstract void loadData();

	public abstract void initViews();

	public View getContentView() {
		return contentView;
	}

	public void setContentView(View contentView) {
		this.contentView = contentView;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}
}
