/* Stand-in for JPush, a push service that can't be had here (stubs/android): it keeps the stopped state. */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	private static boolean stopped;

	public static void stopPush(Context context) {
		stopped = true;
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	public static boolean isPushStopped(Context context) {
		return stopped;
	}
}
