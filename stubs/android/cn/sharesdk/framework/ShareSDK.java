/* Stand-in for ShareSDK, a share and sign-in service that can't be had here (stubs/android). */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	public static void initSDK(Context context) {
	}
}
