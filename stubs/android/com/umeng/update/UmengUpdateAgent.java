/* Stand-in for the Umeng update agent (stubs/android); its update server always answers "no update". */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	/** What the listener gets when there is no newer version. */
	static final int NO_UPDATE = 1;
	private static UmengUpdateListener listener;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	public static void silentUpdate(Context context) {
	}

	public static void update(Context context) {
		if (listener != null) {
			listener.onUpdateReturned(NO_UPDATE, null);
		}
	}
}
