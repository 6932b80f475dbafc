/*
 * Runs ticks on the main looper: start posts a Runnable that reposts itself every interval
 * milliseconds and reads the fields on each run, so callback must be set before start.
 */
package com.melrerex.xiaoshengchu.util;

import android.os.Handler;
import android.os.Looper;

/** Counts repeatCount ticks, interval milliseconds apart, calling back on the main thread. */
public class MyTimer {

	public interface MyTimerCallback {
		void onStart();

		void onTick(int currentTick);

		void onEnd();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int interval = 1000;
	private int repeatCount;
	private MyTimerCallback callback;

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public void setCallback(MyTimerCallback callback) {
		this.callback = callback;
	}

	public void start() {
		handler.post(new Runnable() {
			int tick = 0;

			public void run() {
				if (tick == 0) {
					callback.onStart();
				}
				// Worked: repeatCount 2 gives onStart and onTick(1) at once, onTick(2) after one
				// interval and onEnd after another; 0 gives onStart then onEnd.
				if (tick < repeatCount) {
					callback.onTick(++tick);
					handler.postDelayed(this, interval);
				} else {
					callback.onEnd();
				}
			}
		});
	}
}
